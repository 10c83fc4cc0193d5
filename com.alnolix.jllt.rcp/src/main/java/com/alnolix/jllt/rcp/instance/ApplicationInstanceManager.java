package com.alnolix.jllt.rcp.instance;

import com.alnolix.jllt.common.LLTExecutionManager;
import com.alnolix.jllt.ui.common.UIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps one running instance: the first binds a local port and listens; later ones send it their
 * arguments and quit.
 */
public class ApplicationInstanceManager
{		

	static Logger logger = LogManager.getLogger(ApplicationInstanceManager.class);
	
	/**
	 * Read once from the instancePort system property; a non-numeric value fails class
	 * initialisation.
	 */
	public static final int SINGLE_INSTANCE_NETWORK_PORT = Integer.valueOf(System.getProperty("instancePort", "60007"));
	
	/** Exact remote allowed IP separated with comma (ex: 127.0.0.1,192.168.1.10,192.168.1.5) */
	public static final List<String> ALLOWED_REMOTE_IP = Arrays.asList(System.getProperty("allowedRemoteIP", "").split(",")); 
	
	/**
	 * Lenient: when notifying the first instance fails, this instance starts anyway.
	 */
	public static final boolean RETURN_VALUE_ON_ERROR = true;	

	/**
	 * Registers this instance of the application.
	 *
	 * @return true if first instance, false if not.
	 */
	public static boolean registerInstance()
	{
		// returnValueOnError should be true if lenient (allows app to run on network error) or false if strict.

		try
		{
			// Binds all local addresses with a backlog of 10; binding fails with IOException when
			// another instance holds the port.
			final ServerSocket socket = new ServerSocket(SINGLE_INSTANCE_NETWORK_PORT, 10);
			logger.debug("Listening for LLT instances on local port " + SINGLE_INSTANCE_NETWORK_PORT);
			
			// listen in background thread.
			startInstanceListenerThread(socket);
			
			return true;
		}
		catch (UnknownHostException e)
		{
			// Caught before IOException, of which it is a subclass; the instance starts without
			// listening.
			logger.error(e.getMessage());
			return true;
		}
		catch (IOException e)
		{
			StringBuilder message = new StringBuilder();
			message.append("Port ").append(SINGLE_INSTANCE_NETWORK_PORT).append(" is already taken");
			logger.debug(message.toString());
			
			// Any other bind failure is taken as another instance on the port.
			return notifyFirstInstance();
		}
	}

	/**
	 * Listens for other instances.
	 *
	 * @param socket server socket to listen on.
	 */
	@SuppressWarnings("resource")
	private static void startInstanceListenerThread(final ServerSocket socket)
	{
		Thread instanceListenerThread = new Thread(new Runnable()
		{

			public void run()
			{
				// The loop ends once the server socket is closed or an accept, read or close
				// fails; the socket is then closed below.
				boolean socketClosed = false;
				while (!socketClosed)
				{
					if (socket.isClosed())
					{
						socketClosed = true;
					}
					else
					{
						Socket client = null;
						BufferedReader in = null;
						try
						{
							client = socket.accept();
							
							// check that the other instance is on local host (127.0.0.1), or is allowed by configuration (allowedRemoteIP)
							InetAddress serverSocketAddress = client.getLocalAddress();
							InetSocketAddress clientSocketAddress = (InetSocketAddress)client.getRemoteSocketAddress();
							// Allowed when the client reached this socket from its own address,
							// that is the same host; otherwise its address must be listed exactly
							// in allowedRemoteIP.
							boolean allowConnection = clientSocketAddress.getAddress().equals(serverSocketAddress);
							if(!allowConnection) {
								allowConnection = ALLOWED_REMOTE_IP.contains(clientSocketAddress.getAddress().getHostAddress());
							}
							
							if(!allowConnection) {
								logger.warn("Connection refused");
								// The finally block still runs and closes the refused client.
								continue;
							}
							
							in = new BufferedReader(new InputStreamReader(client.getInputStream()));
							// One line per connection: the sender writes no line end and closes,
							// so readLine returns at end of stream.
							String readLine = in.readLine();
							if(readLine != null) {
								final String message = readLine.trim();
								if(!message.isEmpty()) {
									logger.debug("Received arguments from another instance: " + message);
									
									// parse command line	
									final ShellAction shellAction = ShellActionProvider.parseArguments(message);
									if (shellAction == null) {
										logger.debug("Nothing else to do");
									}
									// start download
									else {					
										// Fired on the listener thread, before the action is
										// queued.
										LLTExecutionManager.fireLLTStartedFromShellAction(message);
										
										final Display display = Display.getDefault();
										// asyncExec runs the action on the UI thread without
										// holding the listener back from the next accept.
										display.asyncExec(new Runnable()
										{
											public void run()
											{
												try
												{
													shellAction.run();
												}
												catch (Exception e)
												{
													UIUtil.popupNotification(display, e.getLocalizedMessage(), UIUtil.MessageType.ERROR_MESSAGE);
												}
											}
										});
									}
								}
							}
						}
						catch (IOException e)
						{
							// An accept or read failure stops listening for good; later instances
							// then fail to notify.
							socketClosed = true;
						}
						finally
						{
							try
							{
								if (in != null)
									in.close();
								if (client != null)
									client.close();
							}
							catch (IOException e)
							{
								socketClosed = true;
							}
						}
					}
				}
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					// ignored
				}	
			}
		}, "Application instance listener");
		
		// start the thread that will listen for requests from another instance.
		instanceListenerThread.start();
	}

	/**
	 * Notifies primary instance that there was an attempt to launch a second instance.
	 *
	 * @return true if first instance should continue launching, or false if should quit.
	 */
	private static boolean notifyFirstInstance()
	{
		try
		{
		
			String[] args = Platform.getApplicationArgs();
			
			// multi-instance argument => nothing to do
			boolean hasMultiInstanceArg = false;
			// concatenate files to open with quote if space found in folder or file name
			StringBuilder argsInline = new StringBuilder();
			
			// With no arguments nothing is sent, yet false is still returned, so this instance
			// quits without contacting the first.
			if (args.length > 0) {	
				for(int i = 0; i < args.length && !hasMultiInstanceArg; ++i) {					
					String arg = args[i];
					if(ShellActionProvider.Argument.MULTI_INSTANCE.getArgumentStr().equals(arg)) {
						hasMultiInstanceArg = true;
					}
					else {
						if(argsInline.length() > 0) {
							argsInline.append(" ");
						}
						// An argument containing a space is quoted so the receiver can split the
						// line back into arguments.
						if(arg.contains(" ")) {
							argsInline.append('"').append(arg).append('"');
						}
						else {
							argsInline.append(arg);
						}
					}					
				}
				
				if(!hasMultiInstanceArg) {					
					// Loopback, so the listener sees the client on its own address and accepts it.
					Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), SINGLE_INSTANCE_NETWORK_PORT);
					OutputStream out = clientSocket.getOutputStream();
					// Default charset, no line end: the listener's readLine ends when this side
					// closes.
					out.write(argsInline.toString().getBytes());
					out.close();
					clientSocket.close();
					logger.debug("Successfully notified first LLT instance");
				}
				
				
			}
			
			// Don't launch second instance.
			return false;
		}
		catch (IOException e)
		{
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("Error connecting to local port ").append(SINGLE_INSTANCE_NETWORK_PORT).append(" for single instance notification");
			
			// Connecting failed, for example nothing accepting on the port; RETURN_VALUE_ON_ERROR
			// lets this instance start.
			logger.error(errorMessage, e);

			return RETURN_VALUE_ON_ERROR;
		}
	}
}
