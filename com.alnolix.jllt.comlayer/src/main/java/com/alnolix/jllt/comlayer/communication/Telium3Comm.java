package com.alnolix.jllt.comlayer.communication;

import com.alnolix.jllt.comlayer.NGIPSocketImpl;
import com.alnolix.jllt.common.CommonMessages;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3ClientType;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.session.NTPT3Session;
import com.alnolix.ntpt3.session.NTPT3SessionFactory;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Telium3Comm {

	private static Logger logger = LogManager.getLogger(Telium3Comm.class);

	/**
	 * Expected T3 server IP address.
	 */
	public static final String EXPECTED_T3_SERVER_IP_ADDRESS = "10.0.0.1";

	/**
	 * Max echo NTP message delay.
	 */
	public static final int ECHO_DELAY = 5000;

	/**
	 * Default NTP port.
	 */
	public static final int NTP_SERVER_PORT = 6000;

	/**
	 * Current supported manufacturing code (used during NTP handshake).
	 */
	private static final String MANUFACTURING_CODE_INGENICO = "INGENICO";

	/**
	 * NTP communication server.
	 */
	private CtrlServer ctrlServer;

	/**
	 * Socket used to instantiate an NTP server.
	 */
	private NGIPSocketImpl serverSocket = null;

	/**
	 * Socket connected to the terminal.
	 */
	private Socket connectedSocket = null;

	/**
	 * NTP session.
	 */
	private NTPT3Session ntpt3Session;

	/**
	 * NTP log output.
	 */
	private static NTPLogger ntpLogger = new NTPLogger(NTPLogger.INFO);

	/**
	 * PPP management class.
	 */
	Telium3PPPComm pppComm;

	/**
	 * Create communication object associated with a serial port.
	 * 
	 * @param serialPort
	 *            Serial port to use.
	 */
	public Telium3Comm(String serialPort) {
		pppComm = new Telium3PPPComm(serialPort);
	}

	/**
	 * PPP management class.
	 */
	class Telium3PPPComm extends CommonPPPComm {

		protected Telium3PPPComm(String serialPort) {
			super(serialPort, "", "");
		}

		@Override
		public void beginActivity(byte activity) throws IOException {
			// Nothing to do
		}
	}

	/**
	 * NTP management class (controller and server).
	 */
	class CtrlServer implements Runnable {

		/**
		 * Three states: false while waiting for the terminal, true once the NTP session is up or
		 * the server is closed, and null on failure or stop.
		 */
		private Boolean pppReady = false;

		public CtrlServer(Writer dbgOut) throws IOException {

			// Create the server socket
			serverSocket = new NGIPSocketImpl(NTP_SERVER_PORT);
			logger.debug("serverSocket = " + serverSocket);
			pppReady = false;

			// One thread per control server; run() accepts a single terminal connection, then
			// ends.
			Thread t = new Thread(this, "T3ControlServer");
			t.start();
		}

		public void close() {
			pppReady = true;
			try {
				serverSocket.close();
			}
			catch (IOException e) {
				pppReady = null;
			}
		}

		/**
		 * Returns 0 when the session was created; otherwise returns -1 and sets pppReady to null,
		 * which ends any waiting in waitUntilPppReady.
		 */
		public synchronized int beginActivity() {

			int result = -1;

			pppReady = false;

			try {
				logger.debug("- NTPT3/createNTPT3Session...");
				ntpt3Session = NTPT3SessionFactory.createNTPT3Session(connectedSocket, ntpLogger);

				result = 0;
				pppReady = result == 0;
			}
			catch (Exception e) {
				pppReady = null;
			}
			return result;

		}

		/**
		 * Sets the session field to null, so getSession() returns null after a successful end.
		 * Returns 0, or -1 with pppReady set to null if closing throws.
		 */
		public synchronized int endActivity() {

			int result = -1;

			pppReady = false;

			try {
				logger.debug("- NTPT3/closeNTPT3Session...");
				// Close NTP Session
				if (ntpt3Session != null) {
					ntpt3Session.close(false);
					ntpt3Session = null;
				}

				result = 0;
				pppReady = result == 0;
			}
			catch (Exception e) {
				pppReady = null;
			}
			return result;
		}

		public void run() {
			logger.debug("Start control server and waiting terminal connection...");
			try {
				// Blocks until the terminal opens its NTP connection over PPP; only the first
				// connection is taken.
				connectedSocket = serverSocket.accept();
				logger.debug("connectedSocket = " + connectedSocket);

				InetSocketAddress addr;
				addr = (InetSocketAddress) connectedSocket.getRemoteSocketAddress();
				if (addr != null) {
					logger.debug("A connection was accepted from: " + addr.getAddress() + ":" + addr.getPort());
				}

				try {
					if (beginActivity() != 0) {
						throw new IOException("Unable to create NTP session");
					}
					pppReady = true;
				}
				catch (Exception e) {
					logger.error("Control server terminated", e);
					connectedSocket.close();
					pppReady = null;
				}
			}
			catch (Exception e) {
				logger.error(e.getLocalizedMessage(), e);
				close();
				pppReady = null;
			}
		}

		/**
		 * A null state (error or stop) also yields true, so callers that poll this method stop
		 * waiting rather than spinning.
		 */
		public boolean isPppReady() {
			if (pppReady == null) {
				return true;
			}
			return pppReady;

		}

		/**
		 * Polls every 20 ms while the state is false and PPP reports no error. An interrupt sets
		 * the state to null, which ends the loop.
		 */
		public void waitUntilPppReady() throws IOException {
			try {
				while (!pppComm.isPppError() && pppReady != null && !pppReady) {
					try {
						Thread.sleep(20);
					}
					catch (InterruptedException e) {
						pppReady = null;
					}
				}
			}
			// Stop polling on stop communication
			catch (NullPointerException e) {
			}
			// On failure the whole link is torn down before the error is raised, so the next
			// connect() starts from PPP again.
			if (pppReady == null || pppComm.isPppError()) {
				disconnect(false);
				throw new IOException("Communication error");
			}
		}
	}

	/**
	 * Returns whether the comm object is connected to NTP server and/or terminal.
	 * 
	 * @return <code>true</code> if the comm object is connected to NTP server and terminal; <code>false</code>
	 *         otherwise.
	 */
	private boolean isConnected() {
		return !(ctrlServer == null || connectedSocket == null || getServerSocket().isClosed() || !getConnectedSocket().isConnected());
	}

	/**
	 * On Telium Tetra: <br/>
	 * 1. Start PPP connection to internal router of terminal through serial connection. <br/>
	 * 2. Instantiate NTP server. <br/>
	 * 3. Conclude NTP handshake through socket with terminal.
	 * 
	 * @return {@link NTPT3SessionInformation} which contains information about the terminal just connected
	 * @throws NTPT3Exception
	 *             if connection or identification failed
	 * @throws IOException
	 *             if PPP or control server setup failed, or no NTP session was started
	 */
	public synchronized NTPT3SessionInformation connect() throws NTPT3Exception, IOException {

		// PPP connection and NTP request server instantiation
		if (!isConnected()) {
			logger.debug("PPP connecting...");
			try {
				// PPP must be up before the control server exists, since the terminal reaches the
				// NTP port through this link.
				pppComm.connectPPP();
			}
			catch (Exception e) {
				throw new IOException("Unable to connect PPP", e);
			}

			// Instantiate NTP Server
			if (ctrlServer != null) {
				// Closes any earlier server socket so the new server can open the NTP port again.
				ctrlServer.close();
			}
			try {
				logger.debug("Instanciate a control server on " + pppComm.getSerialPort());
				ctrlServer = new CtrlServer(pppComm.dbgWriter);
			}
			catch (Exception e) {
				if (ctrlServer != null) {
					ctrlServer.close();
					ctrlServer = null;
				}
				throw new IOException("Unable to instanciate a control server", e);
			}
		}

		// Clears any stale PPP error first; otherwise the wait below would fail at once on an old
		// error.
		pppComm.clearPppError();
		ctrlServer.waitUntilPppReady();

		logger.debug("PPP ready");

		/*
		 * NTP handshake
		 */
		String server = null;

		// If PPP reported no terminal address, server stays null and the call ends with the
		// IOException below.
		if (pppComm.ipTerminal != null) {
			server = pppComm.ipTerminal.getHostAddress();
			logger.debug("Terminal IP is " + server);
			// Only a terminal at EXPECTED_T3_SERVER_IP_ADDRESS is accepted; any other address ends
			// the call with UnknownHostException before identification.
			if (!EXPECTED_T3_SERVER_IP_ADDRESS.equals(server)) {
				throw new UnknownHostException("Wrong terminal range (expected Telium Tetra) for " + pppComm.getSerialPort());
			}
		}

		// Identification needs both a verified terminal address and a session created by the
		// control server thread.
		if (server != null && ntpt3Session != null) {
			logger.debug("- NTPT3/new NTPT3Client...");
			NTPT3Client client = new NTPT3Client(CommonMessages.LoadingTool_Name, new Version(CommonMessages.LoadingTool_VersionMajor,
					CommonMessages.LoadingTool_VersionMinor, CommonMessages.LoadingTool_VersionRevision), NTPT3ClientType.LLT,
					MANUFACTURING_CODE_INGENICO, ECHO_DELAY);
			// Identification
			logger.debug("- NTPT3/identify...");
			// The client sends the loading tool name and version, the LLT client type, the
			// manufacturing code and the 5000 ms echo delay.
			NTPT3SessionInformation info = ntpt3Session.identify(client);

			return info;
		}
		throw new IOException("No terminal IP retrieved or no NTP session started");
	}

	/**
	 * Disconnects the comm object from terminal: <br/>
	 * - Ends the NTP session and closes the control server.<br/>
	 * - Stops PPP communication depending on its state.
	 * 
	 * @param sendQuitCmd
	 *            Unused.
	 */
	public synchronized void disconnect(boolean sendQuitCmd) {
		// Close NTP/PPP communication
		if (ctrlServer != null) {
			// Setting the state to null first makes a concurrent waitUntilPppReady loop exit.
			ctrlServer.pppReady = null;
			logger.debug("Control server disconnecting...");

			// The NTP session is ended before the server socket is closed.
			ctrlServer.endActivity();

			// Stop control server
			ctrlServer.close();
			ctrlServer = null;
			logger.debug("Control server disconnected");
		}
		if (pppComm.getPppState() == 2) {
			// Stop PPP
			if (pppComm.getPppState() == 2) {
				logger.debug("PPP disconnecting...");
				pppComm.disconnectPPP();
				logger.debug("PPP disconnected");
			}
		}
	}

	/**
	 * Register a listener to be notified when status changes.
	 * 
	 * @param listener
	 *            Object of implemented IPPPCommListener to be notified when status changes.
	 */
	public void addPPPCommListener(IPPPCommListener listener) {
		pppComm.addPPPCommListener(listener);
	}

	/**
	 * Remove a listener.
	 * 
	 * @param listener
	 *            Object of implemented IPPPCommListener to remove.
	 */
	public void removePPPCommListener(IPPPCommListener listener) {
		pppComm.removePPPCommListener(listener);
	}

	/**
	 * NTP client-server communication session.
	 * 
	 * @return {@link NTPT3Session}.
	 */
	public NTPT3Session getSession() {
		return ntpt3Session;
	}

	/**
	 * NTP server exclusive socket.
	 * 
	 * @return {@link NGIPSocketImpl}.
	 */
	public NGIPSocketImpl getServerSocket() {
		return serverSocket;
	}

	/**
	 * Socket connected to the terminal.
	 * 
	 * @return {@link Socket}.
	 */
	public Socket getConnectedSocket() {
		return connectedSocket;
	}
}
