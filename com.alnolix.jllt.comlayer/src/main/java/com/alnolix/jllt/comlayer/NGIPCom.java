/*
 * Singleton bridge to a native IP stack loaded from the ngipcom library. It initialises the stack,
 * resolves host names, controls a PPP link and supplies socket implementations. init must run
 * first. Until then the PPP setters throw, the state and error queries report CLOSED and OK, and
 * stopPPP does nothing. After init a daemon thread waits for a notification flag, then asks the
 * native side to check for PPP close and calls the registered PPPCallback, so the callback runs on
 * that thread and not on the caller's.
 */
package com.alnolix.jllt.comlayer;

import java.io.Writer;
import java.net.InetAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;

public class NGIPCom implements SocketImplFactory
{
	private PPPCallback pppCb;
	private AsyncPPPThread pppThread;
	private boolean pppNotify;
	class AsyncPPPThread extends Thread
	{
		public void run()
		{
			for (;;)
			{
				PPPCallback cb = null;
				// Locks the thread object, the same monitor that notifyPPPCallback and
				// setPPPCallback use, so pppNotify and pppCb are read consistently.
				synchronized(this)
				{
					while (!pppNotify)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							// An interrupt ends the thread for good; no code here restarts it.
							return;
						}
					}
					// The flag is a boolean, so several notifications made before the thread wakes
					// are handled as one.
					pppNotify = false;
					cb = pppCb;
				}
				// Runs outside the thread's lock, and the callback is taken from a snapshot, so a
				// callback that blocks does not stop new notifications or callback changes.
				checkPPPClose();
				if (cb != null)
				cb.pppEvent();
			}
		}
	}
	private native InetAddress [] ngResolvByName(String hostname) throws UnknownHostException;
	private native void ngInit(NGIPConfig ipcfg) throws Exception;
	private native void ngSetDebugOutput(Writer dbgOut);
	private native void ngSetDebugLevel(String socket, int level) throws Exception;
	private native void ngSetPPPConfig(PPPConfig ppcfg) throws Exception;
	private native void ngStartPPP(String serial, String user, String pass) throws Exception;
	private native void ngStopPPP();
	private native void ngCheckPPPClose();
	private native int ngGetPPPState();
	private native int ngGetPPPError();
    private native InetAddress ngGetPPPLocalAddress();
    private native InetAddress ngGetPPPRemoteAddress();
	private void notifyPPPCallback()
	{
        // Set and notified under the same monitor the waiting loop holds, so the wake-up cannot
        // slip between its flag check and wait().
        synchronized(pppThread)
        {
        	pppNotify = true;
        	pppThread.notifyAll();
        }
	}
	private NGIPCom()
	{
	}
	public static NGIPCom getNGIPCom()
	{
		return INSTANCE;
	}
	private static NGIPCom INSTANCE;
	private boolean initDone = false;
	/**
	 * PPP link states as returned by getPPPState.
	 */
	public static final int PPP_STATE_CLOSED = 0;
	public static final int PPP_STATE_CONNECTING = 1;
	public static final int PPP_STATE_OPEN = 2;
	public static final int PPP_STATE_CLOSING = 3;
	public static final int PPP_STATE_ERROR = 4;
	/**
	 * PPP error codes as returned by getPPPError.
	 */
	public static final int PPP_ERROR_OK = 0;
	public static final int PPP_ERROR_AUTH_FAIL = 1;
	public static final int PPP_ERROR_TERM_REQ = 2;
	public static final int PPP_ERROR_IDLE = 3;
	public static final int PPP_ERROR_DISCONNECT = 4;
	public static final int PPP_ERROR_STOP = 5;
	public static final int PPP_ERROR_REJECT = 6;
	public static final int PPP_ERROR_MAX_REQ = 7;
	public static final int PPP_ERROR_NETWORK_FAIL = 8;
	public static final int PPP_ERROR_LOOPBACK = 9;
	static
	{
		String model = System.getProperty("sun.arch.data.model");
		String suffix = "";
		// Picks the library variant by JVM data model; for example, "64" loads ngipcom-64, and any
		// other value or a missing property loads ngipcom.
		if (model != null && model.equals("64"))
		{
			suffix = "-64";
		}
		try
		{
			System.loadLibrary("ngipcom" + suffix);
		}
		catch (UnsatisfiedLinkError ule)
		{
			// A failed load surfaces as an unchecked exception out of class initialisation, so
			// getNGIPCom is never reached.
			throw new RuntimeException("Unable to load the native ComLayer library", ule);
		}
		
		// Setup the ComLayer singleton.
		INSTANCE = new NGIPCom();
	}
	public synchronized void init(NGIPConfig ipcfg) throws Exception
	{
        // Repeat calls return at once, which also keeps a second callback thread from being
        // started.
        if (initDone)
            return;
		// A null config falls back to NGIPConfig defaults.
		ngInit(ipcfg == null ? new NGIPConfig():ipcfg);
		initDone = true;
  	    pppThread = new AsyncPPPThread();
  	    pppThread.setName("PPPCallback");
  	    // As a daemon thread it does not keep the JVM alive.
  	    pppThread.setDaemon(true);
  	    pppThread.start();
	}
	public InetAddress[] resolvByName(String hostname) throws UnknownHostException
	{
		return ngResolvByName(hostname);
	}
	public void setDebugOutput(Writer dbgOut)
	{
		ngSetDebugOutput(dbgOut);
	}
	public void setDebugLevel(String module, int level) throws Exception
	{
		ngSetDebugLevel(module, level);
	}
	public synchronized void setPPPConfig(PPPConfig cfg) throws Exception
	{
		if (!initDone)
			throw new Exception("Not initialized");
		ngSetPPPConfig(cfg);
	}
	public synchronized void setPPPCallback(PPPCallback cb) throws Exception
	{
		if (!initDone)
			throw new Exception("Not initialized");
        // Methods that touch pppThread check initDone first, because the thread only exists after
        // init.
        synchronized(pppThread)
		{
           	this.pppCb = cb;
		}
	}
	public synchronized void startPPP(String serial, String user, String pass) throws Exception
	{
		if (!initDone)
			throw new Exception("Not initialized");
		ngStartPPP(serial, user, pass);
        synchronized(pppThread)
		{
        	// Wakes the callback thread once startPPP returns from native code, so the registered
        	// callback sees the start.
        	notifyPPPCallback();
		}
	}
	public synchronized void stopPPP()
	{
		if (initDone)
			ngStopPPP();
	}
	private synchronized void checkPPPClose()
	{
		ngCheckPPPClose();
	}
	public synchronized int getPPPState()
	{
		if (initDone)
			return ngGetPPPState();
		else
			return PPP_STATE_CLOSED;
	}
	public synchronized int getPPPError()
	{
		if (initDone)
			return ngGetPPPError();
		else
			return PPP_ERROR_OK;
	}
    public InetAddress getPPPLocalAddress()
    {
	    return ngGetPPPLocalAddress();
    }
    public InetAddress getPPPRemoteAddress()
    {
	    return ngGetPPPRemoteAddress();
    }
	/**
	 * Each call returns a new NGIPSocketImpl, as a SocketImplFactory must.
	 */
	public SocketImpl createSocketImpl()
	{
		return new NGIPSocketImpl();
	}
}
