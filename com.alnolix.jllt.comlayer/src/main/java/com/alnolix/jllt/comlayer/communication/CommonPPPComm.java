/*
 * Base for a PPP link to a terminal that, once the link opens, asks the subclass to start the
 * requested activity and reports link errors to listeners. All instances share one NGIPCom link
 * object, which is initialised once when the class loads. They also share one static list of error
 * listeners, while activity listeners belong to each instance. connectPPP installs a PPPConnection
 * callback and starts PPP. The callback reacts only to state changes: it calls beginActivity when
 * the link opens, and on failure it sets pppError and fires errorEvent. disconnectPPP stops the
 * link and clears the error flag.
 */
package com.alnolix.jllt.comlayer.communication;

import com.alnolix.jllt.comlayer.NGIPCom;
import com.alnolix.jllt.comlayer.NGIPConfig;
import com.alnolix.jllt.comlayer.PPPCallback;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;

public abstract class CommonPPPComm {

	// static data
	/** Business logic dedicated logger. */
	private static Logger logger = LogManager.getLogger(CommonPPPComm.class);
	/**
	 * Static, so an error fired by any instance reaches every listener registered through any
	 * instance.
	 */
	protected static ListenerList listenersPPPComm = new ListenerList();
	protected ListenerList listenersActivity = new ListenerList();
	
	private final String serialPort;
	private final String pppLogin;
	private final String pppPass;
	private boolean pppError = false;
	
	private static NGIPCom comm = NGIPCom.getNGIPCom();

	// static initialization
	static {
		// Runs once per class load; a failure is only logged and the class still loads.
		try {
			comm.init( new NGIPConfig() );
		} catch (Exception e) {
			logger.error( "Unable to initialize the PPP link", e );
		}
	}
	
	/**
	 * Remote PPP address, stored by the callback when the link reaches state 2.
	 */
	protected InetAddress ipTerminal;
	
	protected DebugWriter dbgWriter = new DebugWriter();
	
	protected byte currentActivity = 0;
    /**
     * Activity code passed to beginActivity when the link opens; starts at 1.
     */
    protected byte requestedActivity = 1;
	

	protected CommonPPPComm( String serialPort,
			String pppLogin, String pppPass ) {
		this.serialPort = serialPort;
		this.pppLogin = pppLogin;
		this.pppPass = pppPass;
	}

	/**
	 * @throws Exception
	 */
	protected void connectPPP() throws Exception {
		// Cleared first so a flag from an earlier attempt does not carry over into this
		// connection.
		pppError = false;
		PPPConnection ppp = new PPPConnection();
		// The callback and debug output are set before startPPP, so state events and debug text
		// produced during the start are already handled.
		comm.setPPPCallback( ppp );
		comm.setDebugOutput( dbgWriter );
		comm.setDebugLevel( "IP", 0 );
		comm.setDebugLevel( "PPP", 0 );
		comm.setDebugLevel( "TCP", 0 );
		try {
			logger.debug("Starting PPP on " 
					+ serialPort);
			comm.startPPP( serialPort, pppLogin, pppPass );
		} catch (Exception e) {
			// Any start failure is rethrown as an IOException that keeps the original exception as
			// its cause.
			throw new IOException("Please check the USB cable and the LLT client application on the terminal",e);
		}
	}

	protected class DebugWriter extends Writer{
		public DebugWriter() {
		}
		public void write( String str ){
			// Every chunk the link writes goes to the log at debug level.
			logger.debug( str );
		}
		public void write( char[] cbuf, int off, int len ){
			write( new String( cbuf, off, len ));
		}
		public void close(){}
		public void flush(){}
	}
	protected void disconnectPPP(){
		comm.stopPPP();
		// Stop, then clear, so isPppError reads false right after a deliberate disconnect.
		clearPppError();
	}
	
	/*
     * Tells the terminal to start the activity with [activity] code.
     */
    public abstract void beginActivity( byte activity ) throws Exception;	
	
	protected class PPPConnection implements PPPCallback {

		/**
		 * Last state seen; starts at 0, so a first event that reports 0 is ignored.
		 */
		private int pppState = 0;
		
		@Override
		public void pppEvent(){

			// Events that leave the state unchanged are ignored.
			int state = comm.getPPPState();
			
			if( state != pppState ){
				pppState = state;
				
				// 0 = closed, 1 = connecting, 2 = open, 3 = closing, 4 = error
				if( pppState == 2 ) {
					try {
						beginActivity( requestedActivity );	
					} catch (Exception e) {
						// A failed beginActivity is reported as the link error code plus 10, e.g.
						// link error 3 fires 13.
						firePPPError(comm.getPPPError() + 10);
					}
					
				} else if( (pppState == 0) || (pppState == 4) ) {
				}
				
				// refresh
				if( pppState == 0 ) {
					logger.debug( "CLOSED (" + comm.getPPPError() + ")" );
					// A close with error code 5 or 2 is not flagged; any other code sets pppError
					// and notifies listeners.
					if (comm.getPPPError() != 5 && 
						comm.getPPPError() != 2 ) {
						pppError = true;
						firePPPError(comm.getPPPError());
					}
				} else if( pppState == 1 )
					logger.debug( "CONNECTING" );
				else if( pppState == 2 ) {
					logger.debug( "OPEN (" + comm.getPPPLocalAddress() + "-" + comm.getPPPRemoteAddress() + ")" );
					ipTerminal = comm.getPPPRemoteAddress();
				} else if( pppState == 3 )
					logger.debug( "CLOSING" );
				else if( pppState == 4 ) {
					logger.error( "ERROR (" + comm.getPPPError() + ")" );
					// State 4 always sets the flag and notifies listeners, whatever the code.
					pppError = true;
					firePPPError( comm.getPPPError() );
				}
			}
		}
	}   		
	
	
	// Events pattern
	//Observer pattern
	public void firePPPError(int error){
		// getListeners returns an array copy, so a listener may add or remove listeners during the
		// loop.
		Object[] listeners = listenersPPPComm.getListeners();
		for (Object listenerObj : listeners) {
			IPPPCommListener commEvent = (IPPPCommListener)listenerObj;
			commEvent.errorEvent(error);
		}
	}
	
	public void addPPPCommListener(IPPPCommListener listener){
		// ListenerList ignores a listener that is already registered.
		listenersPPPComm.add( listener );
	}
	
	public void removePPPCommListener(IPPPCommListener listener){
		listenersPPPComm.remove( listener );
	}
	
	//Observer pattern
	public void fireActivityChange( byte newActivityCode ){
	    Object[] listeners = listenersActivity.getListeners();
		for (Object listenerObj : listeners) {
			ITerminalActivityListener activityEvent = (ITerminalActivityListener)listenerObj;
			activityEvent.activityChangedEvent(newActivityCode);
		}
	}
	
	public void addActivityListener(ITerminalActivityListener listener){
		listenersActivity.add( listener );
	}
	
	public void removeActivityListener(ITerminalActivityListener listener){
		listenersActivity.remove( listener );
	}	

	/**
	 * @return the serialPort
	 */
	public String getSerialPort() {
		return serialPort;
	}

	/**
	 * @return the pppError
	 */
	public boolean isPppError() {
		return pppError;
	}

	public void clearPppError() {
		pppError = false;
	}

	/**
	 * @return the pppState
	 */
	public int getPppState() {
		// Reads the live state from the link, not the value cached by the callback.
		return comm.getPPPState();
	}

	/**
	 * @return the currentActivity
	 */
	public byte getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * @return the requestedActivity
	 */
	public byte getRequestedActivity() {
		return requestedActivity;
	}	
	
}
