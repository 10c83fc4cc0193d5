package com.alnolix.jllt.comlayer.communication;

import com.alnolix.jllt.comlayer.FTPClient;
import com.alnolix.jllt.comlayer.FTPClientCallback;
import com.alnolix.jllt.comlayer.NGIPSocketImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *	
 * Class that handles the PPP protocol managing both Control channel
 * and FTP protocol. Application can simply communicate through available
 * serial port Control channel and Data channel will be separately 
 * available at the application level through FTP. 
 *  
 * */
public class TeliumLegacyComm extends FTPClient
{
	private static Logger logger = LogManager.getLogger(TeliumLegacyComm.class);

	/** NTP server local port number */
	public static final int NTP_SERVER_PORT = 6000;
	/** Delay between each echo in ms*/
	public static final int ECHO_DELAY = 5000;
	/** Number of delay segments between each echo */
	public static final int ECHO_DELAY_SEGMENTS = 5;
	/** Appropriate delay used to check PPP or FTP interruption, wait between end activity and change activity, prod end */
	public static final int ECHO_DELAY_PART = (int)Math.floor(ECHO_DELAY / (double)ECHO_DELAY_SEGMENTS);
	
	/** The field {@link #ctrlServer} is the instance of the Control server */
	private CtrlServer ctrlServer;

	// Constants used in client declaration
	/** No activity running*/
	public final static byte ACTIVITY_NONE = 0;
	/** Telium equipment is in Download mode (also applicable to Production path)*/
	public final static byte ACTIVITY_DOWNLOAD = 1;
	/** Telium equipment is in Diagnostic mode*/
	public final static byte ACTIVITY_DIAGNOSTIC = 2;
	/** Telium equipment is in Maintenance mode*/
	public final static byte ACTIVITY_MAINTENANCE = 3;
	
	// NTP FTP info
	/** The field {@link #ftpCallback} is the instance of the listener for FTP progress notification */
	private final FTPClientCallback ftpCallback;
	private NTPLegacySessionInformation sessionInfo;
	
	// Multithreading and error handling
	/** The field {@link #pppComm} is the instance of the Ppp thread */
	TeliumLegacyPPPComm pppComm;
	
	ParametersFTP previousParameters;
	
	// Internal objects
	/**	
	 * Class that handles the PPP protocol
	 * @see {@link CommonPPPComm} 
	 * */
	class TeliumLegacyPPPComm extends CommonPPPComm{
		/**
		 * Constructor
		 * 
		 * @param serialPort	Name of the serial port used
		 * 
		 * @see	{@link CommonPPPComm#CommonPPPComm(String, String, String)}	 
		 */
		protected TeliumLegacyPPPComm(final String serialPort) {
			super(serialPort, "pppuser", "123456");
		}// End Constructor

		@Override
		public void beginActivity(byte activity) throws Exception
		{
			ctrlServer.beginActivity(activity);
		}

		/**
		 * Use to raise appropriate events according to the activity.
		 * 
		 * @param CR_code	CR code returned by the terminal
		 */
		public void fireActivityError(int CR_code, String description)
		{
			// Check if there was an error when joining ppp thread
			if(pppComm != null)
			{
				// Fire PPP comm error
				for(Object listener : pppComm.listenersActivity.getListeners())				
					((ITerminalActivityListener)listener).activityErrorEvent(CR_code, description);
			}	
		}// End fireActivityError()

	} // End Class TeliumLegacyPPPComm

	/**	
	 * Class that handles the connection parameters for FTP connection
	 * */
	private class ParametersFTP
	{
		private final String server;
		private final int port;
		private final String user;
		private final String passwd;
		public ParametersFTP(final String server, final int port, final String user, final String passwd)
		{
			super();
			this.server = server;
			this.port = port;
			this.user = user;
			this.passwd = passwd;
		}
		
		public String getServer() {
			return server;
		}
		public int getPort() {
			return port;
		}
		public String getUser() {
			return user;
		}
		public String getPasswd() {
			return passwd;
		}
	}// End Class ParametersFTP

	/**
	 * Constructor
	 * 
	 * @param serialPort	Serial port name in the OS
	 * @param ftpCallback	Event for FTP notification
	 * */
	public TeliumLegacyComm(final String serialPort, final FTPClientCallback ftpCallback) 
	{
		this.ftpCallback = ftpCallback;
		pppComm = new TeliumLegacyPPPComm(serialPort);
	} // End Constructor

	private void connectPPP() throws Exception
	{
		// Just in case of multiple calls
		if(ctrlServer != null) // in case of multiple calls
			ctrlServer.close();
		try
		{
			logger.debug("Instanciate a CtrlServer on " + pppComm.getSerialPort());
			ctrlServer = new CtrlServer(pppComm.dbgWriter);
			pppComm.connectPPP();
		}
		catch(Exception e)
		{
			// A half-built control server is closed so the port is freed for the next attempt.
			if(ctrlServer != null)
			{
				ctrlServer.close();
				ctrlServer = null;
			}
			// Rethrow exception in order to be handled in a superior level
			throw new IOException("Unable to instanciate a control server", e);
		}
	}

	private void disconnectPPP() throws IOException
	{
		// Queues the end command for the control thread, then waits for its reply before the
		// socket and pipes are closed.
		try
		{
			ctrlServer.endCommunication();
			try {Thread.sleep(1000);} catch (InterruptedException ie) {}
			ctrlServer.waitUntilPppReady(); // Wait for ctrlServer to be ready in order to close the socket
		}
		finally
		{
			if(ctrlServer != null)
			{
				ctrlServer.close();
				ctrlServer = null;
			}
			pppComm.disconnectPPP();
		}
	}

	/**	
	 * Class that handles the LLT Control protocol
	 * */
	class CtrlServer implements Runnable
	{
		// Private constants
		private static final char ACTIVITY_END = 'E';
		private static final char ACTIVITY_CHANGE = 'C';
		private static final char ACTIVITY_BEGIN = 'B';
		private static final char COMMUNICATION_END = '0';
		
		// NTP protocol control field
		private static final byte NTP_IDENTIFICATION = 0x10;
		private static final byte NTP_IDENTIFICATION_ACK = 0x11;
		private static final byte NTP_ACTIVITY_BEGIN = 0x20;
		private static final byte NTP_ACTIVITY_ACK = 0x21;
		private static final byte NTP_ACTIVITY_END = 0x22;
		private static final byte NTP_COMMUNICATION_END = 0x00;
		
		protected static final int ACTIVITY_CR_CODE_SHIFT = 20;
		
		/** The field {@link #server} is instance of the LLT NTP Server for PPP link */
		private final NGIPSocketImpl server;		
		
		/** The field {@link #cmdOut} is used to store in memory client activity commands */
		private final PipedWriter cmdOut;
		/** The field {@link #cmdIn} is used to retrieve client activity commands for ACK processing */
		private final PipedReader cmdIn;

		/** The field {@link #pppReady} indicates the service is ready */  
		private Boolean pppReady = false;
		
		/**
		 * Constructor
		 * 
		 * @param dbgOut	Debug output stream
		 * 
		 * @throws IOException
		 */
		public CtrlServer(Writer dbgOut) throws IOException
		{
			// Listens on NTP_SERVER_PORT for the single terminal connection accepted in run().
			server = new NGIPSocketImpl(NTP_SERVER_PORT);
			
			// Initialize buffer to receive commands from drivers side - commands from client
			cmdOut = new PipedWriter();
			cmdIn = new PipedReader(cmdOut);
			
			// Waiting for terminal server availability			
			pppReady = false;
			Thread t = new Thread(this, "LegacyControlServer");
			t.start();
			try	{
				// Gives the control thread a moment to start before the caller brings up PPP.
				Thread.sleep(5);
			} catch (InterruptedException e) {}
		} // End Constructor
		
		public void close() throws IOException
		{
			// Setting true releases any thread blocked in waitUntilPppReady once the server is
			// closed.
			pppReady = true;
			try
			{
				server.close();
				cmdOut.close();
				cmdIn.close();
			}
			catch(IOException e)
			{
				pppReady = null;
				throw e;
			}
		} // End close()
		
		// Activity synchronization commands

		/**
		 * Use to inform Ppp server than an activity must be started. 
		 * @throws IOException
		 * */
		public synchronized void beginActivity(byte activity) throws IOException
		{
			// Cleared before queuing so waitUntilPppReady blocks until the control thread answers;
			// a failed write marks an error with null.
			pppReady = false;
			pppComm.requestedActivity = activity;
			try	{
				cmdOut.write(ACTIVITY_BEGIN);
			} catch (IOException e)	{
				pppReady = null;
				throw e;
			}
		} // End beginActivity()
		
		/**
		 * Use to inform Ppp server than company contract has changed retaining telium in same running mode (FTP link-up needed by client) 
		 * @throws IOException
		 * */
		public synchronized void changeActivity(byte activity) throws IOException
		{
			pppReady = false;
			pppComm.requestedActivity = activity;
			try	{
				cmdOut.write(ACTIVITY_CHANGE);
			} catch (IOException e)	{
				pppReady = null;
				throw e;
			}
		} // End changeActivity()
		
		/**
		 * Use to inform Ppp server than an activity must be stopped. 
		 * @throws IOException
		 * */
		public synchronized void endActivity() throws IOException
		{
			pppReady = false;
			try	{
				cmdOut.write(ACTIVITY_END);
			} catch (IOException e)	{
				pppReady = null;
				throw e;
			}
		} // End endActivity()
		
		/**
		 * Use to inform Ppp server that communication must be stopped 
		 * @throws IOException
		 * */
		public synchronized void endCommunication() throws IOException
		{
			pppReady = false;
			try	{
				cmdOut.write(COMMUNICATION_END);
			} catch (IOException e)	{
				pppReady = null;
				throw e;
			}
		} // End endCommunication()
		
		/**
		 * get a full NTP message
		 * 
		 * @param in
		 * @param buf buffer to get data
		 * @return number of bytes in buffer if ok, -1 is buffer size is insufficient
		 */
		private int getMessage(InputStream in, byte[] buf) {
			int len = 0;
			int msglen = 0;

			while (len < buf.length)
			{			
				int rd;
				try	{
					// Reads one byte at a time until the two-byte header (id, length) is in, then
					// asks only for the rest of the message, so no bytes of the next message are
					// taken.
					rd = in.read(buf, len, (msglen == 0 ? 1 : msglen - len));
				} catch (IOException e) {
					// A read failure returns whatever was received so far, never throws.
					return len;
				}
				if (rd <= 0)
					break;
				len += rd;
				
				// len reaches exactly 2 because only single bytes are read before msglen is known;
				// buf[1] is a signed byte, e.g. 0x13 gives msglen 21.
				if (len == 2)
				{
					// compute maslen only after data received has allowed us to read buf[1]
					msglen = 2 + buf[1];
					// Returns -1 when the announced message cannot fit in buf; callers check n >=
					// 3 or n >= 22, so -1 is treated like a short read.
					if (msglen > buf.length)
					{
						len = -1;
						break;
					}
				}
				if (msglen != 0)
				{
					if (len == msglen)
						break;
				}
			}
			return len;
		}
		
		public void run()
		{
			Socket socket;
			byte[] ack;
			
			try
			{
				logger.debug("Start control server and waiting terminal connection...");
				socket = server.accept();
				final InetSocketAddress addr = (InetSocketAddress)socket.getRemoteSocketAddress();
				if (addr != null)
				{
					logger.debug("Get connection from: " + addr.getAddress() + ":" + addr.getPort());
				}
				try
				{
					final byte[] buf = new byte[128];
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();

					int n = getMessage(in, buf);
					// The identification must hold at least 22 bytes; parseSessionInformation then
					// reads up to index 42 of the same 128-byte buffer.
					if (n >= 22 && buf[0] == NTP_IDENTIFICATION)
					{
						logger.debug("Terminal ID=" +
								new String(buf, 2, 3) + "-" +
								new String(buf, 5, 2) + "." +
								new String(buf, 7, 2) + "-" +
								new String(buf, 9, 8) + "-" +
								new String(buf, 17, 2) + "." +
								new String(buf, 19, 2));
						
						// parse message to retrieve information and store in NTPLegacySessionInformation object
						parseSessionInformation(buf);
						
						// Send server identification
						final byte host[] = {
								0x10,	// Message identification
								0x13,	// Message length
								'L', 'L', 'T', '0', '1', '0', '1',
								'I', 'N', 'G', 'E', 'N', 'I', 'C', 'O',
								'0', '0', '0', '0'
							};
						out.write(host);

						// The server identification must be answered by an identification ACK with
						// length 1 before any activity command is served.
						n = getMessage(in, buf);
						if (n >= 3 && buf[0] == NTP_IDENTIFICATION_ACK && buf[1] == 0x01)
						{
							// Get confirm in begin and in change activity message, need to wait for FTP initialization before sending activity Ack to ppp-client
							logger.debug("Confirm=" + buf[2]);
							
							// Commands are consumed in the order the public methods wrote them to
							// the pipe; read blocks until one arrives and returns -1 once the pipe
							// is closed.
							while (true)
							{
								// Only synchronize writing activity in activity command fifo
								int command = cmdIn.read();
								if (command ==  -1)
									break;	// Connection closed
								// check if end was asked before begin or change activity
								if(command == ACTIVITY_END ||
								   command == ACTIVITY_CHANGE ||
								   command == COMMUNICATION_END)
								{
									ack = new byte[] {NTP_ACTIVITY_END, 0x01, 0x00};
									logger.debug("Send end activity");
									// send ack to Terminal
									out.write(ack);				
									n = getMessage(in, buf);
									logger.debug("Activity ACK size = " +  n);
									if (n >= 3)
									{
										int CR_code = buf[2];
										logger.debug("Activity CR="+CR_code);
										if(CR_code == 0) // CR==0 means success
										{
											pppComm.currentActivity = TeliumLegacyComm.ACTIVITY_NONE;										
										} 
										else
										{
											String message = getMessageFromBuffer(buf);
											// put back activity set in pppComm.activity in order to know which activity failed to end
											pppComm.currentActivity = (byte)-pppComm.currentActivity;

											pppComm.fireActivityError(CR_code, message);
										}
									}
									// Waiters in waitUntilPppReady are released here whatever the
									// CR code was.
									pppReady = true;
									// Note that socket is NOT closed
								}
								if(command == ACTIVITY_BEGIN || command == ACTIVITY_CHANGE)
								{
									// Get current activity mode 
									ack = new byte[] {NTP_ACTIVITY_BEGIN, 0x01, pppComm.requestedActivity};
									logger.debug("Send begin activity " + pppComm.requestedActivity);
									// send "begin activity" command to Terminal
									out.write(ack);

									// Wait for acknowledgment from Terminal about activity start
									n = getMessage(in, buf);
									// If the reply is short or not an activity ACK, pppReady is set
									// to null so waitUntilPppReady reports an error.
									if ((n >= 3) && (buf[0] == NTP_ACTIVITY_ACK))
									{
										int CR_code = buf[2];
										logger.debug("Activity CR="+CR_code);
										if (CR_code == 0) // CR==0 means success
										{
											pppComm.currentActivity = pppComm.requestedActivity;
											//Wait for FTP initialization in case of Change
											if(command == ACTIVITY_CHANGE)
											{
													// A change reconnects FTP with the parameters of the
													// last successful connection; changeActivity closed
													// FTP beforehand, otherwise connectFTP would throw.
													connectFTP(previousParameters);

													pppComm.fireActivityChange(pppComm.currentActivity);										
											}
										}
										else
										{
											String message = getMessageFromBuffer(buf);									
											// Begin failures are shifted by ACTIVITY_CR_CODE_SHIFT
											// so listeners can tell them from end failures, e.g.
											// CR 3 is reported as 23.
											pppComm.fireActivityError(CR_code+ACTIVITY_CR_CODE_SHIFT, message);
										}									
										pppReady = true;
									}
									else
										pppReady = null;
								}
								if(command == COMMUNICATION_END)
								{
									ack = new byte[] {NTP_COMMUNICATION_END, 0x01, 0x00};
									logger.debug("Send end communication");
									// send ack to Terminal
									out.write(ack);				
									n = getMessage(in, buf);
									if (n >= 3)
									{
										int CR_code = buf[2];
										logger.debug("Communication end CR="+CR_code);
										if(CR_code == 0) // CR==0 means success
											pppComm.currentActivity = TeliumLegacyComm.ACTIVITY_NONE;
										else
											pppComm.currentActivity = (byte)-pppComm.currentActivity;
									}	
									pppReady = true;
									// Note that socket is NOT closed
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// null in pppReady means error; waitUntilPppReady turns it into an
					// IOException.
					pppReady = null;
					logger.error(e);
				}
				finally
				{
					socket.close();
				}
			}
			catch (SocketException se)
			{
				// Normal case
			}
			catch (Exception e)
			{
				logger.error("Control server error", e);
			}
			// Signal to Ppp drivers the server terminated
			logger.debug("Control server terminated");
		} 
		
		/**
		 * Retrieves a NTP message from a buffer
		 * 
		 * @param buf	Buffer from which message is retrieved
		 * 
		 * @return	String containing activity commands from NTP message
		 */
		private String getMessageFromBuffer(byte[] buf) {
			String message = null;
			// buf[1] counts the CR byte plus the text, so a length of 3 or less means there is no
			// text and null is returned.
			int len = buf[1];// Length include CR field
			if( (len > 3) && (len <= buf.length) )
			{
				int i;
				// The text ends at the message end or the first zero or negative byte, then one trailing LF and one
				// trailing CR are dropped; text starts at index 3, after id, length and CR.
				for(i = 3; i < len + 2 && i < buf.length && buf[i] > 0; i++);
				if(i > 3 && buf[i-1] == 0x0A) i--; // remove LF 
				if(i > 3 && buf[i-1] == 0x0D) i--; // remove CR
				byte msg[] = new byte[i-3];//CR+1st character posit
				System.arraycopy(buf, 3, msg, 0, i-3);
				message = new String(msg);
			}
			logger.debug(message);
			return message;
		
		}// End getMessageFromBuffer()
		
		/** 
		 * Allows to check if Ppp link is ready  
		 * @return {@code true} if the Ppp link is ready, {@code false} otherwise
		 */
		public boolean isPppReady() {
			// pppReady is three-state: false while a command is pending, true when done, null
			// after an error; only false counts as not ready.
			return (!((pppReady != null) && pppReady==false));
		}
		
		/** 
		 * Used to wait until Ppp link is created and allows FTP link to be created   
		 * if start procedure has failed, throw an Exception
		 * @throws IOException is thrown an error occurred or ppp link closed unexpectedly 
		 */
		public void waitUntilPppReady() throws IOException
		{
			try
			{
				// Polls every 20 ms until the control thread sets pppReady or the PPP layer
				// reports an error; an interrupt is recorded as an error.
				while(!pppComm.isPppError() && pppReady != null && !pppReady)
				{
					try {Thread.sleep(20);} catch (InterruptedException e) {pppReady = null;}
				}
			}
			catch ( NullPointerException ne ) { // in case pppComm was set to null during loop
				// do nothing: exception is catch and thrown after
			}
			// throw new Exception if start procedure has failed
			if (pppReady == null || pppComm.isPppError())
			{
				// close ppp if possible
				if (pppReady != null && pppReady)
				{
					// launch only "ppp disconnection" without "ftp disconnection"
					disconnect(false);
				}
				throw new IOException("Communication error");
			}
		}
		
	}// End Class CtrlServer()
	
	/**
	 * Connect to FTP data channel 	 
	 * */
	private void connectFTP(ParametersFTP parameters) throws IOException 
	{
		String server = parameters.getServer();

		if (server == null || server.isEmpty())
			throw new IOException("No terminal IP retrieved");

		if(!isConnected())
		{
			//Avoid connecting to the default PPP value
			//It should  appear when DHCP not enabled on the terminal 
			if("10.0.0.1".equals(server))
			{
				throw new UnknownHostException("Wrong terminal range (expected Telium 1 or Telium 2) for " + pppComm.getSerialPort());
			}
			
			logger.debug("FTP connecting...");
				super.connect(server, parameters.getPort(), parameters.getUser(), parameters.getPasswd(), ftpCallback);
				// Saved only after a successful connect, so a later activity change reuses working
				// parameters.
				previousParameters = parameters;
			logger.debug("FTP connected");
		}
		else
		{
			throw new IOException("FTP is already connected");
		}
	}// End connectFTP()

	/**
	 * Connect ppp then ftp
	 * 
	 * @see com.alnolix.jllt.comlayer.FTPClient#connect(String, int, String, String, FTPClientCallback)
	 * */
	@Override
	public synchronized void connect(String server, int port, String user, String passwd, FTPClientCallback cb) throws IOException
	{
		// A previous error (null) is reset to false so isPppReady reports not ready and PPP is
		// rebuilt below.
		if(ctrlServer!=null && ctrlServer.pppReady == null)
		{
			// set to false even if an error was present in a precedent call
			ctrlServer.pppReady = false;
		}
		if(ctrlServer==null || !ctrlServer.isPppReady())
		{
			try
			{
				connectPPP();
			}
			catch (Exception e)
			{
				logger.error(e, e);
				throw new IOException(e);
			}
		}
		logger.debug("PPP connecting...");
		ctrlServer.waitUntilPppReady();
		logger.debug("PPP ready");

		// An empty server name means use the terminal address learned over PPP.
		if("".equals(server) && pppComm.ipTerminal != null)
			server = pppComm.ipTerminal.getHostAddress();
		connectFTP(new ParametersFTP(server, port, user, passwd));
	} // End connect()
	
	/**
	 * Parse the authentication message query received from terminal in order to retrieve information
	 * and store it in a sessionInformation object that can be accessible through getSessionInfo() interface 
	 * @param buf
	 */
	public void parseSessionInformation(byte[] buf)
	{
		logger.debug(buf);
		logger.debug(new String(buf));
		// Field offsets follow the identification layout logged in run(): product code at 2,
		// protocol version at 5, manufacturing code at 9, boot version at 17, and the binary
		// fields from 31 on.
		sessionInfo = new NTPLegacySessionInformation();
		
		sessionInfo.setProductCode(new String(buf,2,3));
		sessionInfo.setProtocolVersion(new String(buf,5,4));
		sessionInfo.setManufacturingCode(new String(buf,9,8));
		sessionInfo.setBootVersion(new String(buf,17,4));
		sessionInfo.setContractNumber(new String(buf,22,9));
		byte[] productIdentifier = new byte[4];
		System.arraycopy(buf, 31, productIdentifier, 0, 4);
		sessionInfo.setProductIdentifier(productIdentifier);
		byte[] serialNumber = new byte[4];
		System.arraycopy(buf, 35, serialNumber, 0, 4);
		sessionInfo.setTerminalSerialNumber(serialNumber);
		byte[] activities = new byte[4];
		System.arraycopy(buf, 39, activities, 0, 4);
		sessionInfo.setActivities(activities);
	}// End parseSessionInformation()
	
	/**
	 * Returns sessionInfo object previously filled at startup and accessible when ppp link is established  
	 * @return NTPLegacySessionInformation object containing all startup information
	 */
	public NTPLegacySessionInformation getSessionInfo() {
		return sessionInfo;
	}// End getSessionInfo()
		
	/**	
	 * Disconnect FTP data channel
	 * */
	private void disconnectFTP(boolean sendQuitCmd) 
	{
		if(isConnected())
		{			
			// Spins until the current transfer finishes, so the disconnect does not cut it off.
			while (isBusy()){ }
			logger.debug("FTP disconnecting...");
				super.disconnect(sendQuitCmd);
			
		}
		if(ctrlServer != null)
		{
			logger.debug("FTP disconnected");
			//Give FTP some time to communicate with the server
			try {Thread.sleep(200);} catch (InterruptedException e) {}
		}
	} // End disconnectFTP()
	
	/**
	 * Disconnect ftp then ppp
	 * @see com.alnolix.jllt.comlayer.FTPClient#disconnect(boolean)
	 * */
	@Override
	public synchronized void disconnect(boolean sendQuitCmd) throws IllegalStateException
	{
		disconnectFTP(sendQuitCmd);
		// PPP is taken down only after FTP, and only when a control server exists; errors while
		// closing PPP are ignored.
		if(ctrlServer != null)
		{
			//Give FTP some time to communicate with the server
			try {Thread.sleep(200);	} catch (InterruptedException e) {}
			
			try 
			{
				logger.debug("PPP disconnecting...");
				disconnectPPP();
				logger.debug("PPP disconnected");
			}
			catch(IOException i)
			{
			}	
		}
	} // End disconnect()
	
	/**
	 * Change operating mode of multiplexing when internal Ppp is used 
	 * @throws IOException
	 */
	public void changeActivity(byte activity) throws IOException 
	{
		// FTP must be closed before the change is queued because the control thread reconnects it
		// once the terminal accepts the new activity.
		disconnectFTP(true);
		ctrlServer.changeActivity(activity);
	}

	/**
	 * Register component interested by networks status notification.	
	 * */
	public void addPPPCommListener(IPPPCommListener listener) {
		pppComm.addPPPCommListener(listener);
	} // End addPPPCommListener()
	
	/**
	 * Remove registered component.	
	 * */
	public void removePPPCommListener(IPPPCommListener listener) {
		pppComm.removePPPCommListener(listener);
	} // End removePPPCommListener()
	
	/**
	 * Register component interested by Ppp activity notification.	
	 * */
	public void addActivityListener(ITerminalActivityListener listener) {
		pppComm.addActivityListener(listener);
	} // End addActivityListener()
	
	/**
	 * Remove registered component.	
	 * */
	public void removeActivityListener(ITerminalActivityListener listener) {
		pppComm.removeActivityListener(listener);
	} // End removeActivityListener()
	
	/**
	 * Returns current activity	
	 * */
	public byte getCurrentActivity() {
		return pppComm.currentActivity;
	} // End getCurrentActivity()

	
} // End Class TeliumLegacyComm
