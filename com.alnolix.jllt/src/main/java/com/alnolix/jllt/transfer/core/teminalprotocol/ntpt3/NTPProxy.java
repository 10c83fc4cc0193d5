package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import com.alnolix.jllt.comlayer.communication.Telium3Comm;
import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.session.CommandResult;
import com.alnolix.ntpt3.session.FileCompressionType;
import com.alnolix.ntpt3.session.FileTransferSupervision;
import com.alnolix.ntpt3.session.GetFileCommandResult;
import com.alnolix.ntpt3.session.JobListCommandResult;
import com.alnolix.ntpt3.session.KeepAliveListener;
import com.alnolix.ntpt3.session.ListCommandResult;
import com.alnolix.ntpt3.session.NTPT3Session;
import com.alnolix.ntpt3.session.PutFileCommandResult;
import com.alnolix.ntpt3.session.StartJobCommandResult;
import com.alnolix.ntpt3.session.TIMemoryLevelCommandResult;
import com.alnolix.ntpt3.session.TIStringListCommandResult;
import com.alnolix.ntpt3.session.TerminalInformationCommandResult;
import com.alnolix.ntpt3.session.TerminalInformationType;
import com.alnolix.ntpt3.session.TransferProgressListener;

import java.io.IOException;
import java.util.Calendar;

/**
 * Wraps one Telium3Comm and the NTPT3Session taken from it, created lazily per device name. Most
 * session calls are serialised on LOCK so that only one command is in flight on the link at a
 * time.
 */
public class NTPProxy {

    /**
     * Memory names handed to getMemoryLevel; the backslash is escaped, so the runtime value begins
     * with a single backslash.
     */
    public final static String MEMORY_RAM = "\\RAM";

    public final static String MEMORY_FLASH = "\\FLASH";

    /** The object used for synchronisation. */
    private final Object LOCK = new Object();

    /** The ntpt3Comm. */
    private Telium3Comm ntpt3Comm;

    /**
     * Fixed for the life of the proxy; each new Telium3Comm is opened on this device.
     */
    private final String deviceName;

    /**
     * Null until getTelium3Comm runs and again after clearTelium3Comm. Every delegating method
     * except close, isJobStarted and removeKeepAliveListener dereferences it without a check, so
     * calling one before getTelium3Comm or connectT3Comm throws NullPointerException.
     */
    private NTPT3Session ntpt3Session;

    public NTPProxy(String deviceName) {
	this.deviceName = deviceName;
    }

    /**
     * Builds the comm and the session on first use and reuses them after that. The session is
     * taken only once per comm, so a new session appears only after clearTelium3Comm has reset
     * both fields. This method does not take LOCK.
     */
    public Telium3Comm getTelium3Comm() {
	if (ntpt3Comm == null) {
	    ntpt3Comm = new Telium3Comm(deviceName);
	}
	if (ntpt3Session == null) {
	    ntpt3Session = ntpt3Comm.getSession();
	}
	return ntpt3Comm;
    }

    /**
     * Drops both references so the next getTelium3Comm call builds a fresh comm and session.
     * Nothing is closed here.
     */
    public void clearTelium3Comm() {
	ntpt3Comm = null;
	ntpt3Session = null;
    }
    
    /**
     * Connects the <code>Telium3Comm</code> to the terminal
     * 
     * @return the result of connection
     * @throws NTPT3Exception
     * @throws IOException
     */
    public NTPT3SessionInformation connectT3Comm() throws NTPT3Exception, IOException {
	// Connecting goes through getTelium3Comm, so this call also creates the comm and session if
	// they are missing.
	synchronized (LOCK) {
	    return getTelium3Comm().connect();
	}
    }
    
    /**
     * Disconnects the <code>Telium3Comm</code> from the terminal
     * 
     * @param sendQuitCmd Indicates if the quit command should be sent
     */
    public void disconnectT3Comm(boolean sendQuitCmd) {
        // If the comm was already cleared, getTelium3Comm first creates a new one and then
        // disconnects it. The call runs without LOCK.
        getTelium3Comm().disconnect(sendQuitCmd);
        // Cleared after disconnect so that a later connect starts from a new comm and session.
        clearTelium3Comm();
    }

    /**
     * @param listener
     * @see com.alnolix.ntpt3.session.NTPT3Session#addKeepAliveListener(com.alnolix.ntpt3.session.KeepAliveListener)
     */
    public void addKeepAliveListener(KeepAliveListener listener) {
	// Not guarded against a null session, unlike removeKeepAliveListener.
	ntpt3Session.addKeepAliveListener(listener);
    }

    /**
     * @param jobId
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#cancelJob(java.lang.String)
     */
    public CommandResult cancelJob(String jobId) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.cancelJob(jobId);
	}
    }

    /**
     * @param path
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#changeDirectory(java.lang.String)
     */
    public CommandResult changeDirectory(String path) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.changeDirectory(path);
	}
    }

    /**
     * @param keepConnection
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#close(boolean)
     */
    public CommandResult close(boolean keepConnection) throws NTPT3Exception {
	// Returns null instead of throwing when no session exists, so callers can close without
	// connecting first. Callers must handle a null result.
	if (ntpt3Session != null) {
	    synchronized (LOCK) {
		return ntpt3Session.close(keepConnection);
	    }
	}
	return null;
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#commitJob()
     */
    public CommandResult commitJob() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.commitJob();
	}
    }

    /**
     * @param path
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#deleteFile(java.lang.String)
     */
    public CommandResult deleteFile(String path) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.deleteFile(path);
	}
    }

    /**
     * @param file
     * @param evenIfBusy
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#deletePackage(java.lang.String, boolean)
     */
    public CommandResult deletePackage(String file, boolean evenIfBusy) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.deletePackage(file, evenIfBusy);
	}
    }

    /**
     * @param index
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#displayMessage(java.lang.String)
     */
    public CommandResult displayMessage(String index) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.displayMessage(index);
	}
    }

    /**
     * @param obj
     * @return
     * @see com.alnolix.ntpt3.session.NTPT3Session#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
	// Equality and hashCode come from the proxy itself, not from the current session. They stay
	// stable when the session is replaced or null.
	synchronized (LOCK) {
	    return this == obj;
	}
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getCurrentDirectory()
     */
    public String getCurrentDirectory() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getCurrentDirectory();
	}
    }

    /**
     * @return
     * @see com.alnolix.ntpt3.session.NTPT3Session#getCurrentJobId()
     */
    public String getCurrentJobId() {
	synchronized (LOCK) {
	    return ntpt3Session.getCurrentJobId();
	}
    }

    /**
     * @param path
     * @param compressionType
     * @param hashResultCode
     * @param fileSize
     * @param listener
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getFile(java.lang.String,
     *      com.alnolix.ntpt3.session.FileCompressionType, int, int,
     *      com.alnolix.ntpt3.session.TransferProgressListener)
     */
    public FileTransferSupervision getFile(String path, FileCompressionType compressionType, int hashResultCode,
	    int fileSize, TransferProgressListener listener) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getFile(path, compressionType, hashResultCode, fileSize, listener);
	}
    }

    /**
     * @param path
     * @param compressionType
     * @param hashResultCode
     * @param fileSize
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getFile(java.lang.String,
     *      com.alnolix.ntpt3.session.FileCompressionType, int, int)
     */
    public GetFileCommandResult getFile(String path, FileCompressionType compressionType, int hashResultCode,
	    int fileSize) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getFile(path, compressionType, hashResultCode, fileSize);
	}
    }

    /**
     * @param path
     * @param compressionType
     * @param listener
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getFile(java.lang.String,
     *      com.alnolix.ntpt3.session.FileCompressionType,
     *      com.alnolix.ntpt3.session.TransferProgressListener)
     */
    public FileTransferSupervision getFile(String path, FileCompressionType compressionType,
	    TransferProgressListener listener) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getFile(path, compressionType, listener);
	}
    }

    /**
     * @param path
     * @param compressionType
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getFile(java.lang.String,
     *      com.alnolix.ntpt3.session.FileCompressionType)
     */
    public GetFileCommandResult getFile(String path, FileCompressionType compressionType) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getFile(path, compressionType);
	}
    }

    /**
     * @param type
     * @param parameter
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getTerminalInformation(com.alnolix.ntpt3.session.TerminalInformationType,
     *      java.lang.String)
     */
    public TerminalInformationCommandResult getTerminalInformation(TerminalInformationType type, String parameter)
	    throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getTerminalInformation(type, parameter);
	}
    }

    /**
     * @return
     * @see com.alnolix.ntpt3.session.NTPT3Session#hashCode()
     */
    public int hashCode() {
	synchronized (LOCK) {
	    return System.identityHashCode(this);
	}
    }

    /**
     * @param client
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#identify(com.alnolix.ntpt3.identification.NTPT3Client)
     */
    public NTPT3SessionInformation identify(NTPT3Client client) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.identify(client);
	}
    }

    /**
     * The only job query that tolerates a missing session: with no session it reports false.
     */
    public boolean isJobStarted() {
	return ((ntpt3Session != null) && (ntpt3Session.isJobStarted())) ? true : false;
    }

    /**
     * @param includeFiles
     * @param includeDirs
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#list(boolean, boolean)
     */
    public ListCommandResult list(boolean includeFiles, boolean includeDirs) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.list(includeFiles, includeDirs);
	}
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#listJobs()
     */
    public JobListCommandResult listJobs() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.listJobs();
	}
    }

    /**
     * @param path
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#makeDirectory(java.lang.String)
     */
    public CommandResult makeDirectory(String path) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.makeDirectory(path);
	}
    }

    /**
     * @param target
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#mountDisk(java.lang.String)
     */
    public CommandResult mountDisk(String target) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.mountDisk(target);
	}
    }

    /**
     * @param index
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#printMessage(java.lang.String)
     */
    public CommandResult printMessage(String index) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.printMessage(index);
	}
    }

    /**
     * @param path
     * @param content
     * @param fileDate
     * @param compressionType
     * @param replaceFileIfPossible
     * @param listener
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#putFile(java.lang.String,
     *      byte[], java.util.Calendar,
     *      com.alnolix.ntpt3.session.FileCompressionType, boolean,
     *      com.alnolix.ntpt3.session.TransferProgressListener)
     */
    public FileTransferSupervision putFile(String path, byte[] content, Calendar fileDate,
	    FileCompressionType compressionType, boolean replaceFileIfPossible, TransferProgressListener listener)
	    throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.putFile(path, content, fileDate, compressionType, replaceFileIfPossible, listener);
	}
    }

    /**
     * @param path
     * @param content
     * @param fileDate
     * @param compressionType
     * @param replaceFileIfPossible
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#putFile(java.lang.String,
     *      byte[], java.util.Calendar,
     *      com.alnolix.ntpt3.session.FileCompressionType, boolean)
     */
    public PutFileCommandResult putFile(String path, byte[] content, Calendar fileDate,
	    FileCompressionType compressionType, boolean replaceFileIfPossible) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.putFile(path, content, fileDate, compressionType, replaceFileIfPossible);
	}
    }

    /**
     * @param path
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#removeDirectory(java.lang.String)
     */
    public CommandResult removeDirectory(String path) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.removeDirectory(path);
	}
    }

    /**
     * @param listener
     * @see com.alnolix.ntpt3.session.NTPT3Session#removeKeepAliveListener(com.alnolix.ntpt3.session.KeepAliveListener)
     */
    public void removeKeepAliveListener(KeepAliveListener listener) {
	// Safe to call after clearTelium3Comm; with no session it does nothing.
	if (ntpt3Session != null) {
	    ntpt3Session.removeKeepAliveListener(listener);
	}
    }

    /**
     * @param delayMS
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#sendEcho(int)
     */
    public CommandResult sendEcho(int delayMS) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.sendEcho(delayMS);
	}
    }

    /**
     * @param interruptionType
     * @param errorType
     * @param message
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#sendInformationMessage(com.alnolix.ntpt3.exception.InterruptionType,
     *      com.alnolix.ntpt3.exception.ErrorType, java.lang.String)
     */
    public CommandResult sendInformationMessage(InterruptionType interruptionType, ErrorType errorType, String message)
	    throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.sendInformationMessage(interruptionType, errorType, message);
	}
    }

    /**
     * @param fileTransferSegmentSize
     * @see com.alnolix.ntpt3.session.NTPT3Session#setFileTransferSegmentSize(int)
     */
    public void setFileTransferSegmentSize(int fileTransferSegmentSize) {
	synchronized (LOCK) {
	    ntpt3Session.setFileTransferSegmentSize(fileTransferSegmentSize);
	}
    }

    /**
     * @param responseTimeout
     * @see com.alnolix.ntpt3.session.NTPT3Session#setResponseTimeout(int)
     */
    public void setResponseTimeout(int responseTimeout) {
	synchronized (LOCK) {
	    ntpt3Session.setResponseTimeout(responseTimeout);
	}
    }

    /**
     * @param name
     * @param launchParameter
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#startJob(java.lang.String,
     *      java.lang.String)
     */
    public StartJobCommandResult startJob(String name, String launchParameter) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.startJob(name, launchParameter);
	}
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#suspendJob()
     */
    public CommandResult suspendJob() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.suspendJob();
	}
    }

    /**
     * @return
     * @see com.alnolix.ntpt3.session.NTPT3Session#toString()
     */
    public String toString() {
	// Throws NullPointerException while no session exists.
	synchronized (LOCK) {
	    return ntpt3Session.toString();
	}
    }

    /**
     * @param percentProgress
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#updateJobProgress(int)
     */
    public CommandResult updateJobProgress(int percentProgress) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.updateJobProgress(percentProgress);
	}
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#delayJob()
     */
    public CommandResult delayJob() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.delayJob();
	}
    }

    /**
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getExternalMemoryDevices()
     */
    public TIStringListCommandResult getExternalMemoryDevices() throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getExternalMemoryDevices();
	}
    }

    /**
     * @param strMemory
     * @return
     * @throws NTPT3Exception
     * @see com.alnolix.ntpt3.session.NTPT3Session#getMemoryLevel(java.lang.String)
     */
    public TIMemoryLevelCommandResult getMemoryLevel(String strMemory) throws NTPT3Exception {
	synchronized (LOCK) {
	    return ntpt3Session.getMemoryLevel(strMemory);
	}
    }

    /**
     * @see com.alnolix.ntpt3.session.NTPT3Session#suspendAutomaticKeepalive()
     */
    public void suspendAutomaticKeepalive() {
	synchronized (LOCK) {
	    ntpt3Session.suspendAutomaticKeepalive();
	}
    }

    /**
     * @see com.alnolix.ntpt3.session.NTPT3Session#resumeAutomaticKeepalive()
     */
    public void resumeAutomaticKeepalive() {
	synchronized (LOCK) {
	    ntpt3Session.resumeAutomaticKeepalive();
	}
    }
}
