package com.alnolix.jllt.comlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * FTP client of the terminal data channel, over sockets of the NGIP stack (the FTP protocol is
 * handled by commons-net). connect and disconnect are synchronous. Every other command starts at
 * once and runs on its own thread: isBusy() is true until its reply arrives, then the callback
 * gets ftpEvent(this) and the results are read from this client. A command asked while another
 * one runs waits for it first.
 */
public class FTPClient
{
	private static Logger logger = LogManager.getLogger(FTPClient.class);

	/** Makes the control and data connection sockets on the NGIP stack */
	private static final SocketFactory NGIP_SOCKET_FACTORY = new SocketFactory() {
		@Override
		public Socket createSocket() throws IOException
		{
			// Socket(SocketImpl) is protected, so an empty anonymous subclass is needed to pass
			// the NGIP implementation in.
			return new Socket(new NGIPSocketImpl()) {};
		}
		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			Socket s = createSocket();
			s.connect(new InetSocketAddress(host, port));
			return s;
		}
		@Override
		public Socket createSocket(String host, int port) throws IOException
		{
			// Names are resolved here by InetAddress.getByName, not by the Com_NG resolver that
			// NGIPSocketImpl.connect(String, int) uses.
			return createSocket(InetAddress.getByName(host), port);
		}
		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return createSocket(host, port);
		}
		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
		{
			// The requested local address and port are ignored in both overloads; no local bind is
			// done.
			return createSocket(host, port);
		}
	};

	/** Body of one asynchronous command; returns false when the server refused it */
	private interface Command
	{
		boolean run() throws IOException;
	}

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private final Object lock = new Object();
	private FTPClientCallback callback;
	private boolean busy;
	private int resultCode;
	private String resultString;
	private String currentDirectoryResult;
	private FTPListEntry[] listResult;
	private Timer noopTimer;
	/**
	 * Set at login and by every release(); the auto-NOOP timer measures idle time from it.
	 */
	private long lastCommandTime;

	public FTPClient()
	{
		ftp.setSocketFactory(NGIP_SOCKET_FACTORY);
	}

	/**
	 * Connects and logs in; returns once logged in, after the callback has got ftpEvent.
	 *
	 * @throws IOException if the server cannot be reached or refuses the login
	 */
	public void connect(String server, int port, String user, String passwd, FTPClientCallback cb) throws IOException
	{
		synchronized (lock)
		{
			callback = cb;
			ftp.connect(server, port);
			try
			{
				// The greeting must be a 2xx reply before USER/PASS is sent; login() returning
				// false means the server refused the credentials.
				if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, passwd))
					throw new IOException("FTP connection refused: " + ftp.getReplyString());
				setResult();
				// In passive mode the client opens each data connection, so those sockets also
				// come from NGIP_SOCKET_FACTORY.
				ftp.enterLocalPassiveMode();
				// Terminal files are binary; type A is only set on request
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
			}
			catch (IOException e)
			{
				// A refused login or an I/O error leaves no control connection open; the exception
				// is rethrown unchanged.
				ftp.disconnect();
				throw e;
			}
			lastCommandTime = System.currentTimeMillis();
		}
		// The login reply is reported like the reply of any other command
		if (callback != null)
			callback.ftpEvent(this);
	}

	/**
	 * @see #connect(String, int, String, String, FTPClientCallback)
	 */
	public void connect(InetAddress server, int port, String user, String passwd, FTPClientCallback cb) throws IOException
	{
		connect(server.getHostAddress(), port, user, passwd, cb);
	}

	/**
	 * Closes the connection once the running command has ended.
	 *
	 * @param sendQuitCmd true to log out with QUIT first
	 */
	public void disconnect(boolean sendQuitCmd) throws IllegalStateException
	{
		acquire();
		try
		{
			if (sendQuitCmd && ftp.isConnected())
			{
				ftp.logout();
				setResult();
			}
		}
		catch (IOException e)
		{
			logger.warn("QUIT failed", e);
		}
		finally
		{
			// Closed before release(), so a caller waiting in acquire() then finds the client
			// disconnected and execute() throws IllegalStateException.
			close();
			release();
		}
	}

	/**
	 * Closes the connection at once, without QUIT.
	 */
	public void close()
	{
		if (noopTimer != null)
		{
			noopTimer.cancel();
			noopTimer = null;
		}
		try
		{
			ftp.disconnect();
		}
		catch (IOException e)
		{
			logger.warn("FTP close failed", e);
		}
	}

	public boolean isConnected()
	{
		return ftp.isConnected();
	}

	public boolean isBusy()
	{
		synchronized (lock)
		{
			return busy;
		}
	}

	/**
	 * These values are written on the command thread before release(), so they are current once
	 * isBusy() returns false or ftpEvent is called.
	 */
	public int getResultCode()
	{
		return resultCode;
	}

	public String getResultString()
	{
		return resultString;
	}

	public String getCurrentDirectoryResult()
	{
		return currentDirectoryResult;
	}

	/**
	 * @return the entries of the last list(), null after any other command
	 */
	public FTPListEntry[] getListResult()
	{
		return listResult;
	}

	public void getCurrentDirectory() throws IllegalStateException
	{
		execute(() -> (currentDirectoryResult = ftp.printWorkingDirectory()) != null, null);
	}

	public void changeDirectory(final String path) throws IllegalStateException
	{
		execute(() -> ftp.changeWorkingDirectory(path), null);
	}

	public void createDirectory(final String path) throws IllegalStateException
	{
		execute(() -> ftp.makeDirectory(path), null);
	}

	public void deleteDirectory(final String path) throws IllegalStateException
	{
		execute(() -> ftp.removeDirectory(path), null);
	}

	public void deleteFile(final String path) throws IllegalStateException
	{
		execute(() -> ftp.deleteFile(path), null);
	}

	public void rename(final String oldPath, final String newPath) throws IllegalStateException
	{
		execute(() -> ftp.rename(oldPath, newPath), null);
	}

	/**
	 * Lists the current directory into getListResult().
	 */
	public void list() throws IllegalStateException
	{
		execute(() -> {
			List<FTPListEntry> entries = new ArrayList<FTPListEntry>();
			for (FTPFile f : ftp.listFiles())
			{
				if (f == null)
					continue;
				FTPListEntry e = new FTPListEntry();
				e.name = f.getName();
				e.type = f.isDirectory() ? FTPListEntry.FTPFileType.TYPE_DIRECTORY : FTPListEntry.FTPFileType.TYPE_FILE;
				e.size = f.getSize();
				e.modifiedDate = f.getTimestamp() == null ? null : f.getTimestamp().getTime();
				e.readPermission = f.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION);
				e.writePermission = f.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
				entries.add(e);
			}
			// Set even when the reply is negative, to an empty array if nothing was parsed; it
			// stays null if listFiles throws.
			listResult = entries.toArray(new FTPListEntry[entries.size()]);
			// listFiles gives no status of its own, so success is taken from the last reply code.
			return FTPReply.isPositiveCompletion(ftp.getReplyCode());
		}, null);
	}

	/**
	 * @param type 'A' (ASCII) or 'I' (binary)
	 */
	public void setType(final char type)
	{
		execute(() -> ftp.setFileType(type == 'A' ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE), null);
	}

	public void noop() throws IllegalStateException
	{
		execute(() -> ftp.sendNoOp(), null);
	}

	/**
	 * Sends NOOP after each period of timeout ms with no command, so the server keeps the
	 * connection; 0 stops it.
	 */
	public void setAutoNoopTimeout(final int timeout)
	{
		if (noopTimer != null)
			noopTimer.cancel();
		noopTimer = null;
		if (timeout <= 0)
			return;
		noopTimer = new Timer("FTPAutoNoop", true);
		noopTimer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				synchronized (lock)
				{
					// Checked every timeout ms, so a NOOP goes out after one to two periods of
					// idleness. With timeout 30000 and a command ending 10 s before a tick, that
					// tick is skipped and the next one sends at 40 s idle.
					if (busy || !ftp.isConnected() || System.currentTimeMillis() - lastCommandTime < timeout)
						return;
					// Marks busy directly rather than through acquire(), so the timer thread never
					// blocks behind a command.
					busy = true;
				}
				try
				{
					// The NOOP reply is not recorded and no callback is made, so the results still
					// show the last command.
					ftp.sendNoOp();
				}
				catch (IOException e)
				{
					logger.warn("NOOP failed", e);
				}
				release();
			}
		}, timeout, timeout);
	}

	public void getFile(String remoteFile, File localFile) throws IOException
	{
		getFile(remoteFile, localFile, null);
	}

	public void getFile(final String remoteFile, File localFile, IFTPTransferListener listener) throws IOException
	{
		// The local file is created or truncated on the caller's thread, before acquire() waits
		// for a running command.
		final OutputStream out = new FileOutputStream(localFile);
		transfer(() -> {
			try
			{
				return ftp.retrieveFile(remoteFile, out);
			}
			finally
			{
				out.close();
			}
		}, listener);
	}

	/**
	 * @param nbBytes the size of the file as listed; the transfer runs to the end of the data
	 *            connection
	 */
	public void getFile(String remoteFile, File localFile, int nbBytes) throws IOException
	{
		getFile(remoteFile, localFile, null);
	}

	/**
	 * @param nbBytes the size of the file as listed; the transfer runs to the end of the data
	 *            connection
	 */
	public void getFile(String remoteFile, OutputStream out, int nbBytes, IFTPTransferListener listener) throws IOException
	{
		getFile(remoteFile, out, listener);
	}

	/**
	 * The stream is left open.
	 */
	public void getFile(final String remoteFile, final OutputStream out, IFTPTransferListener listener) throws IOException
	{
		transfer(() -> ftp.retrieveFile(remoteFile, out), listener);
	}

	public void putFile(File localFile, String remoteFile) throws IOException
	{
		putFile(localFile, remoteFile, null);
	}

	public void putFile(File localFile, final String remoteFile, IFTPTransferListener listener) throws IOException
	{
		final InputStream in = new FileInputStream(localFile);
		transfer(() -> {
			try
			{
				return ftp.storeFile(remoteFile, in);
			}
			finally
			{
				in.close();
			}
		}, listener);
	}

	/**
	 * Runs a transfer, reporting its start and each block to the listener.
	 */
	private void transfer(final Command command, final IFTPTransferListener listener)
	{
		execute(() -> {
			if (listener == null)
				return command.run();
			listener.started();
			// Installed on the shared commons-net client for this transfer only; the finally block
			// removes it so later commands do not report to this listener.
			ftp.setCopyStreamListener(new CopyStreamAdapter() {
				@Override
				public void bytesTransferred(long total, int bytes, long size)
				{
					listener.transferred(bytes);
				}
			});
			try
			{
				return command.run();
			}
			finally
			{
				ftp.setCopyStreamListener(null);
			}
		}, listener);
	}

	/**
	 * Waits for the running command to end, then marks the client busy.
	 */
	private void acquire()
	{
		synchronized (lock)
		{
			while (busy)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while the FTP client is busy", e);
				}
			}
			busy = true;
		}
	}

	private void release()
	{
		synchronized (lock)
		{
			lastCommandTime = System.currentTimeMillis();
			busy = false;
			// notifyAll because several callers may wait; each rechecks busy in its loop and only
			// one of them takes the client.
			lock.notifyAll();
		}
	}

	private void setResult()
	{
		resultCode = ftp.getReplyCode();
		resultString = ftp.getReplyString();
	}

	/**
	 * Starts a command on its own thread; once it ends, the client is no longer busy, then the
	 * listener (if any) gets completed or failed and the callback gets ftpEvent.
	 *
	 * @throws IllegalStateException if not connected
	 */
	private void execute(final Command command, final IFTPTransferListener listener)
	{
		acquire();
		if (!ftp.isConnected())
		{
			release();
			throw new IllegalStateException("FTP is not connected");
		}
		listResult = null;
		Thread t = new Thread("FTPCommand") {
			@Override
			public void run()
			{
				boolean done = false;
				String error = null;
				try
				{
					done = command.run();
				}
				catch (IOException e)
				{
					logger.error("FTP command failed", e);
					error = e.getMessage();
				}
				finally
				{
					// Recorded even when the command threw, and before release(), so a reader that
					// sees busy false also sees this reply.
					setResult();
					release();
				}
				// The listener and callback run after release(); a command started from them would
				// otherwise wait forever in acquire() on this same thread.
				if (listener != null)
				{
					if (done)
						listener.completed();
					else
						listener.failed(error != null ? error : String.valueOf(resultString).trim());
				}
				if (callback != null)
					callback.ftpEvent(FTPClient.this);
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
