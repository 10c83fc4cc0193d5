package com.alnolix.jllt.transfer.core.teminalprotocol.ftp;

import com.alnolix.jllt.comlayer.FTPClientCallback;
import com.alnolix.jllt.comlayer.FTPListEntry;
import com.alnolix.jllt.comlayer.IFTPTransferListener;
import com.alnolix.jllt.comlayer.communication.TeliumLegacyComm;
import com.alnolix.jllt.core.teminalcommand.CommandManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * FTPClientProxy to manage multiple attempts of connection connect disconnect.
 */
public class FTPProxy {
    /** The ftp session. */
    private TeliumLegacyComm ftpSession;
    /** The current dir. */
    private String currentDir;
    /** The device name. */
    private final String deviceName;
    /**
     * Every call into the session goes through this lock, so only one FTP command at a time
     * reaches the terminal.
     */
    private final Object LOCK = new Object();

    /**
     * Instantiates a new FTP proxy.
     * 
     * @param idDevice
     *            the deviceName
     */
    public FTPProxy(final String idDevice) {
        super();
        deviceName = idDevice;
    }

    /**
     * If the ftpSession is null, initialise it
     * 
     * @return The current connection if the ftpSession is not null, else the
     *         initialisation the ftpSession before returning it
     */
    public TeliumLegacyComm getTeliumLegacyComm() {
        // Only this method and the connects create the session; every other method uses
        // ftpSession directly and needs this to have run first.
        if (ftpSession == null) {
            // The cast needs the device's CommandManager to implement FTPClientCallback, otherwise
            // a ClassCastException is thrown.
            final FTPClientCallback ftpCallback = (FTPClientCallback)CommandManager.getInstance(deviceName);
            ftpSession = new TeliumLegacyComm(deviceName, ftpCallback);
        }
        return ftpSession;
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#connect(String,
     *      int, String, String, FTPClientCallback)
     *
     */
    public void connect(final String server, final int port, final String user,
        final String password, final FTPClientCallback cb) throws IOException {
        synchronized (LOCK) {
            getTeliumLegacyComm().connect(server, port, user, password, cb);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#disconnect(
     *      boolean)
     */
    public void disconnect(final boolean forceQuitCommand)
        throws IllegalStateException {
        synchronized (LOCK) {
            getTeliumLegacyComm().disconnect(forceQuitCommand);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#connect(InetAddress,
     *      int, String, String, FTPClientCallback)
     */
    public void connect(final InetAddress serverAddress, final int port, final String user,
        final String password, final FTPClientCallback cb) throws IOException {

        synchronized (LOCK) {
            // Like the other connect, this one creates the session if needed.
            getTeliumLegacyComm().connect(serverAddress, port, user, password, cb);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#close()
     */
    public void close() {
        synchronized (LOCK) {
            ftpSession.close();
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      getResultCode()
     */
    public int getResultCode() {
        synchronized (LOCK) {
            return ftpSession.getResultCode();
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      getResultString()
     */
    public String getResultString() {
        synchronized (LOCK) {
            return ftpSession.getResultString();
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      getCurrentDirectory()
     *      <p>
     *      Waits inside the lock until the FTP session is no longer busy
     *      before reading the result.
     *
     * @return data the directory
     */
    public String getCurrentDirectory() throws IllegalStateException {
        synchronized (LOCK) {
            // The request only starts the command; the result is read after the busy wait below.
            ftpSession.getCurrentDirectory();
            // Spins without sleeping while holding the lock, so other callers of this proxy block
            // until the session is idle.
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            return ftpSession.getCurrentDirectoryResult();
        }
    }

    /**
     * @param dirPath
     *            the directory path to set as the working directory
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      changeDirectory(String dirPath).<br />
     *      And set the current directory to the new dirPath
     */
    public void changeDirectory(final String dirPath) throws IllegalStateException {
        synchronized (LOCK) {
            // A path equal to the cached one sends nothing. The cache takes the new path only once
            // the terminal has accepted it; a refused change throws and leaves the cache as it was.
            if (dirPath != null && !dirPath.equals(currentDir)) {
                ftpSession.changeDirectory(dirPath);
                while (ftpSession.isBusy()) {
                    // wait until the FTP session is no longer busy
                }
                if (ftpSession.getResultCode() / 100 != 2) {
                    throw new IllegalStateException(ftpSession.getResultString());
                }
                currentDir = dirPath;
            }
        }
    }

    /**
     * @param oldPath
     *            the old path
     * @param newPath
     *            the new path
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      rename(java.lang.String, java.lang.String)
     */
    public void rename(final String oldPath, final String newPath)
        throws IllegalStateException {
        synchronized (LOCK) {
            ftpSession.rename(oldPath, newPath);
        }

    }

    /**
     * @param remoteFile
     *            the remote file (to delete)
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      deleteFile(java.lang.String)
     */
    public void deleteFile(final String remoteFile) throws IllegalStateException {
        synchronized (LOCK) {
            ftpSession.deleteFile(remoteFile);
        }
    }

    /**
     * @param dirPath
     *            the path
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      createDirectory(String dirPath).
     */
    public void createDirectory(final String dirPath)
        throws IllegalStateException {
        synchronized (LOCK) {
            ftpSession.createDirectory(dirPath);
        }
    }

    /**
     * @param dirPath
     *            the current directory path
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      deleteDirectory(String dirPath)
     */
    public void deleteDirectory(final String dirPath) throws IllegalStateException {
        synchronized (LOCK) {
            ftpSession.deleteDirectory(dirPath);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      list()
     *      <p>
     *      Waits inside the lock until the FTP session is no longer busy
     *      before and after the listing.
     */
    public FTPListEntry[] list() throws IllegalStateException {
        synchronized (LOCK) {
            // Waits for any earlier command to finish so the listing does not overlap it.
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            ftpSession.list();
            // Waits for the listing to complete before its result is read.
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            return ftpSession.getListResult();
        }
    }

    /**
     * Calls the {@link FTPProxy#changeDirectory(String)} and
     * {@link FTPProxy#list()} inside the same lock in order to avoid
     * concurrent access.
     */
    public FTPListEntry[] list(final String parent) throws IllegalStateException {
        synchronized (LOCK) {
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            // The lock is re-entrant, so the nested changeDirectory and list calls run under the
            // same hold; no other thread can change directory in between.
            changeDirectory(parent);
            return list();
        }
    }

    /**
     * @throws IOException
     * @param localFile
     *            the local file, null else
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#getFile(
     *      java.lang.String, java.io.File)
     */
    public void getFile(final String remoteFile, final File localFile)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            ftpSession.getFile(remoteFile, localFile);
        }
    }

    /**
     * @throws IOException
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      getFile(java.lang.String, java.io.File,
     *      com.alnolix.jllt.comlayer.IFTPTransferListener).
     */
    public void getFile(final String remoteFile, final File localFile,
        final IFTPTransferListener transferEventListener)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            ftpSession.getFile(remoteFile, localFile, transferEventListener);
        }
    }

    /**
     * Gets the file.
     *
     * @param remoteFile
     *            the remote file
     * @param localFile
     *            the local file
     * @param nbBytes
     *            the size of the file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws IllegalStateException
     *             the illegal state exception
     */
    public void getFile(final String remoteFile, final File localFile,
        final int nbBytes) throws IOException, IllegalStateException {
        synchronized (LOCK) {
            ftpSession.getFile(remoteFile, localFile, nbBytes);
        }
    }

    /**
     * Gets the file.
     *
     * @param remoteFile
     *            the remote file
     * @param outputStream
     *            the output stream
     * @param nbBytes
     *            the size of the file
     * @param transferEventListener
     *            the transfer event listener
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws IllegalStateException
     *             the illegal state exception
     */
    public void getFile(final String remoteFile, final OutputStream outputStream,
        final int nbBytes, final IFTPTransferListener transferEventListener)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            ftpSession.getFile(remoteFile, outputStream, nbBytes,
                transferEventListener);
        }
    }

    /**
     * Gets the file.
     *
     * @param remoteFile
     *            the remote file
     * @param outputStream
     *            the output stream
     * @param transferEventListener
     *            the transfer event listener
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws IllegalStateException
     *             the illegal state exception
     */
    public void getFile(final String remoteFile, final OutputStream outputStream,
        final IFTPTransferListener transferEventListener)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            ftpSession.getFile(remoteFile, outputStream, transferEventListener);

        }
    }

    /**
     * @throws IOException
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      putFile(java.io.File, java.lang.String,
     *      com.alnolix.jllt.comlayer.IFTPTransferListener).
     *      <p>
     *      Waits inside the lock until the FTP session is no longer busy
     *      before sending the file.
     */
    public void putFile(final File localFile, final String remoteFile,
        final IFTPTransferListener transferEventListener)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            // The transfer is started only once the session is idle.
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            ftpSession.putFile(localFile, remoteFile, transferEventListener);
        }
    }

    /**
     * @throws IOException
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#putFile(
     *      java.io.File, java.lang.String)
     *      <p>
     *      Waits inside the lock until the FTP session is no longer busy
     *      before sending the file.
     */
    public void putFile(final File localFile, final String remoteFile)
        throws IOException, IllegalStateException {
        synchronized (LOCK) {
            while (ftpSession.isBusy()) {
                // wait until the FTP session is no longer busy
            }
            ftpSession.putFile(localFile, remoteFile);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#setType(
     *      char)
     *
     * @param newType
     *            the new type to set to the file to transfer
     */
    public void setType(final char newType) {
        synchronized (LOCK) {
            ftpSession.setType(newType);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      noop()
     */
    public void noop() throws IllegalStateException {
        synchronized (LOCK) {
            ftpSession.noop();
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      setAutoNoopTimeout(int)
     */
    public void setAutoNoopTimeout(final int timeOut) {
        synchronized (LOCK) {
            ftpSession.setAutoNoopTimeout(timeOut);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      isBusy()
     */
    public boolean isBusy() {
        // A session that was never created counts as not busy, and the lock is not taken.
        if (ftpSession != null) {
            synchronized (LOCK) {
                return ftpSession.isBusy();
            }
        }
        return false;
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      isConnected()
     */
    public boolean isConnected() {
        // A session that was never created counts as not connected.
        if (ftpSession != null) {
            synchronized (LOCK) {
                return ftpSession.isConnected();
            }
        }
        return false;
    }

    /**
     * Gets the current dir.
     * 
     * @return the current dir
     */
    public String getCurrentDir() {
        // Returns the cached path from changeDirectory or setCurrentDir, not a value asked of the
        // terminal.
        return currentDir;
    }

    /**
     * Sets the current dir.
     * 
     * @param currentDir
     *            the new current dir
     */
    public void setCurrentDir(final String currentDir) {
        this.currentDir = currentDir;
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      changeActivity(byte)
     */
    public void changeActivity(final byte newActivity) throws IOException {
        synchronized (LOCK) {
            ftpSession.changeActivity(newActivity);
        }
    }

    /**
     * @see com.alnolix.jllt.comlayer.communication.TeliumLegacyComm#
     *      getCurrentActivity()
     */
    public byte getCurrentActivity() {
        synchronized (LOCK) {
            return ftpSession.getCurrentActivity();
        }
    }

    /**
     * Hashing, equality and text all go to the session, so they throw NullPointerException before
     * it is created.
     */
    @Override
    public int hashCode() {
        synchronized (LOCK) { 
            return ftpSession.hashCode();
        }
    }

    @Override
    public boolean equals(Object obj) {
        synchronized (LOCK) {
            // Compares the session with obj itself, so two proxies never compare equal to each
            // other through this method.
            return ftpSession.equals(obj);
        }
    }

    @Override
    public String toString() {
        synchronized (LOCK) {
            return ftpSession.toString();
        }
    }
}
