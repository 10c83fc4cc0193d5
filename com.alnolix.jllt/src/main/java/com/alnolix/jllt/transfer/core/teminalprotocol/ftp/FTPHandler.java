/*
 * Connects the generic terminal command layer to one device's FTP link. One handler per device
 * name is kept in a static map, and each wraps an FTPProxy whose legacy comm channel calls back
 * here on PPP errors, activity changes and activity errors. connect opens the session, copies the
 * terminal's identity from the session information and clears all directory, transfer and file
 * caches; listing, delete, rename and folder creation then go through the proxy and wrap entries
 * as FTPTerminalFile and TerminalFile. upload pulls a terminal file to disk or memory with
 * getFile, download pushes a local file with putFile, and completeTransfer commits each finished
 * task and starts the next queued one. Free and total space for /SWAP and /HOST are taken from
 * special size entries that list(String) hides.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ftp;

import com.alnolix.jllt.comlayer.FTPListEntry;
import com.alnolix.jllt.comlayer.communication.IPPPCommListener;
import com.alnolix.jllt.comlayer.communication.ITerminalActivityListener;
import com.alnolix.jllt.comlayer.communication.NTPLegacySessionInformation;
import com.alnolix.jllt.comlayer.communication.TeliumLegacyComm;
import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.event.OpenedFileType;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager.ActionEntrySeverity;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * Class dedicated to store data and behavior of a FTP Link
 * 
 */
public class FTPHandler extends ProtocolCommandHandler implements
		IPPPCommListener, ITerminalActivityListener {
	private static Logger logger = LogManager.getLogger(FTPHandler.class);
	/**
	 * Looked up by activityErrorEvent for a message specific to each activity error code.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

	/** FTP Protocol meaningful return code */
	public static final int OK_CODE_FTP_TRANSFER_COMPLETE = 226;
	public static final int OK_CODE_FTP_LOGIN = 230;
	public static final int OK_CODE_FTP_CLOSING = 221;
	public static final int ERR_CODE_FTP_TIMEOUT = 421;
	
	/** Number of Terminal files to download after requesting terminal information */
	private static final int EXPECTED_TERM_FILES_COUNT = 1;
	/** Number of remaining Terminal files to download */
	private int remainingTermFiles = 0;
	
	/**
	 * Prefixes used both to pick which space field a size entry fills and to answer
	 * getAvailableSpace and getTotalSpace by startsWith.
	 */
	private static final String PATH_SWAP = "/SWAP";
	private static final String PATH_HOST = "/HOST";
	
	/**
	 * Files fetched into memory and routed by suffix in completeTransfer to build terminal
	 * characteristics and installed components.
	 */
	private static final String FILENAME_HTERMINAL_CNF = "TERMINAL.CNF";
	private static final String FILENAME_ACTIVITY_INF = "ACTIVITY.INF";
	private static final String FILENAME_RUNNING_LST = "RUNNING.LST";
	/**
	 * These two listing entries are never shown to the user; their size values become the
	 * directory's total and free space.
	 */
	private static final String FILENAME_DIRECTORY_SIZ = "DIRECTORY.SIZ";
	private static final String FILENAME_DIRFREE_SIZ = "DIRFREE.SIZ";

	/**
	 * The activity error code is appended to this prefix, so code 7 looks up the key
	 * Operation_Error_ActivityError7 in the bundle.
	 */
	private static final String OPERATION_ERROR_ACTIVITY_ERROR_PREFIX = "Operation_Error_ActivityError"; //$NON-NLS-1$
	
	/**
	 * map of FTPHandler instances for each supported device
	 */
	protected static Map<String,FTPHandler> instances = new HashMap<String,FTPHandler>();

	/** The embedded FTP protocol proxy */
	private FTPProxy ftpProxy;

	/** Cache of FTP file entries read from the FTP root */
	private FTPListEntry[] ftpFilesRootCache;
	
	/** Contents of the TERMINAL.CNF terminal file */
	private String terminalCnf;
	
	/** Cached TerminalFile instance for TERMINAL.CNF terminal file */
	private TerminalFile terminalCnfFile;
	
	/** Cached content for the TERMINAL.CNF terminal file */
	private byte[] cachedTerminalCnfContent;
	
	/** Cached TerminalFile instance for ACTIVITY.INF terminal file */
	private TerminalFile activityInfFile;
	
	/** Cached content for the ACTIVITY.INF file */
	private byte[] cachedActivityInfContent;
	
	/** Cached TerminalFile instance for RUNNING.LST terminal file */
	private TerminalFile runningLstFile;
	
	/** Cached content for the RUNNING.LST file */
	private byte[] cachedRunningLstContent;

	/** Space free in /SWAP */
	private long swapFreeSize;
	/** Total space for /SWAP */
	private long swapDirectorySize;
	/** Space free in /HOST */
	private long hostFreeSize;
	/** Total space for /HOST */
	private long hostDirectorySize;

	/**
	 * Constructor
	 * @param deviceName
	 */
	private FTPHandler(String deviceName) {
		// The device must be resolved before anything else, because state changes and terminal
		// information updates all go through it.
		this.device = DeviceManager.getDevice(deviceName);
		this.deviceName = deviceName;
		this.ftpProxy = new FTPProxy(deviceName);

		// Subscribing here lets errorEvent, activityChangedEvent and activityErrorEvent receive
		// this link's callbacks; unregisterInstance removes both subscriptions.
		ftpProxy.getTeliumLegacyComm().addPPPCommListener(this);
		ftpProxy.getTeliumLegacyComm().addActivityListener(this);
		
		// Registering in the constructor makes the handler visible to getInstance as soon as it is
		// built.
		instances.put(deviceName, this);
	}

	/**
	 * Get a registered FTPHandler for the given device name
	 *
	 * @param deviceName - name of the devices supposed to be managed by this FTPHandler
	 *
	 * @return - the FTPHandler for this device
	 */
	public static FTPHandler getInstance(String deviceName) {
		// Created lazily on first request; later calls with the same name return the same handler
		// until unregisterInstance removes it.
		FTPHandler instance = instances.get(deviceName);
		if (instance == null) {
			instance = new FTPHandler(deviceName);
			instances.put(deviceName,instance);
		}
		return instance;
	}

	/**
	 * Unregister the FTPHandler for the given device name
	 *
	 * @param deviceName - name of the device managed by the FTPHandler to unregister
	 */
	public static void unregisterInstance(String deviceName) {
		// Goes through getInstance, so unregistering a name that has no handler first creates and
		// registers one and then removes it again.
		FTPHandler instance = getInstance(deviceName);
		TeliumLegacyComm teliumLegacyComm = instance.ftpProxy.getTeliumLegacyComm();
		teliumLegacyComm.removeActivityListener(instance);
		teliumLegacyComm.removePPPCommListener(instance);

		// With the proxy cleared, isConnected reports FALSE, and disconnect and setUnavailable
		// skip the proxy for any reference still held.
		instance.ftpProxy = null;
		instances.remove(deviceName);
	}

	
	@Override
	public boolean connect() {
		// Not forced, so an existing open link is kept and reported as success.
		return connect(false);
	}
	
	@Override
	public boolean connect(boolean isForce) {
		try {
			// A conflicting connection makes checkUniqueConnection throw; the method then returns
			// false before any device state is changed.
			TerminalManager.checkUniqueConnection(deviceName);
		} catch (LLTException e) {
			logException(e);
			return false;
		}
		
		// A forced call reconnects even when the link is up; otherwise an open link returns true
		// immediately.
		if (isForce || !isConnected()) {
			changeDeviceState(DeviceState.CONNECTING);
			
			try {
				try {
					// Opens the FTP session on port 21 and then reads the session information the
					// legacy comm layer collected during login.
					ftpProxy.connect("", 21, "ftpuser", "PASSWORD_PLACEHOLDER", null);
					
					fetchSessionInformation(ftpProxy.getTeliumLegacyComm().getSessionInfo());
				} catch (IllegalStateException e) {
					if (logger.isInfoEnabled()) {
						logger.warn("Already connected");
					}
					ftpProxy.disconnect(true);
					ftpProxy.connect("", 21, "ftpuser", "PASSWORD_PLACEHOLDER", null);
				}
				
				// The automatic NOOP timeout is set to 5000 on every successful connect.
				ftpProxy.setAutoNoopTimeout(5000);
				// Everything cached from a previous session is dropped: activity error, current
				// directory, queued transfers, TERMINAL.CNF and RUNNING.LST data and the root
				// listing.
				activityErrorCode = 0;
				resetCurrentDir();
				getTransferManager().removeAllTransferTask();
				terminalCnf = null;
				terminalCnfFile = null;
				cachedTerminalCnfContent = null;
				runningLstFile = null;
				cachedRunningLstContent = null;
				ftpFilesRootCache = null;
			} catch (UnknownHostException e) {
				logException(e);
				revertDeviceState();
				device.setState(DeviceState.UNAVAILABLE);
				device.setTeliumRange(TeliumRange.TETRA);
				isOnline = false;
				return false;
			} catch (Exception e) {
				logException(e);
				revertDeviceState();
				isOnline = false;
				return false;
			}

			// Reached only when the connection and the state resets succeeded.
			isOnline = true;
			changeDeviceState(DeviceState.CONNECTED);
		}
		
		return true;
	}

	
	/**
	 * Copies the session fields into the terminal identifier properties and builds the device
	 * identifier as the BCD product identifier, a dash and the BCD serial number, for example
	 * 1234-5678.
	 */
	private void fetchSessionInformation(NTPLegacySessionInformation info) {
		AbstractTerminalInformation terminalInformation = TerminalManager.getInstance(device).getTerminalInformationProvider().getTerminalIdentifier();
		StringBuilder deviceIdentifier = new StringBuilder();
		
		String productCode = info.getProductCode();
		terminalInformation.setProperty("Product Code", productCode); //$NON-NLS-1$
		ProductCodeUtils.TeliumProduct product = ProductCodeUtils.getProductFromCode(productCode);
		// An unrecognised product code leaves the device range and description unchanged and sets
		// only the raw code.
		if (product != null) {
			// The range is taken from the product only when both agree on being legacy or not; a
			// mismatch is logged and the device range is kept.
			if (device.getTeliumRange() != product.getRange()) {
				if (device.isTeliumLegacy() != product.getRange().isTeliumLegacy()) {
					logger.error("The Telium range of this terminal is ambiguous");
				} else {
					device.setTeliumRange(product.getRange());
				}
			}
			device.setLastDeviceDescription(product.getName());
			terminalInformation.setProperty("Product Name", product.getName()); //$NON-NLS-1$
			terminalInformation.setProperty("Product Range", product.getRange().getTeliumRange()); //$NON-NLS-1$
		}
		terminalInformation.setProperty("Protocol Version", info.getProtocolVersion()); //$NON-NLS-1$
		terminalInformation.setProperty("Manufacturing Code", info.getManufacturingCode()); //$NON-NLS-1$
		terminalInformation.setProperty("Boot Version", info.getBootVersion()); //$NON-NLS-1$
		terminalInformation.setProperty("Contract Number", info.getContractNumber()); //$NON-NLS-1$
		byte[] productIdentifier = info.getProductIdentifier();
		String productIdentifierStr = StringUtils.parseBCDFromByteArray(productIdentifier);
		terminalInformation.setProperty("Identifier", productIdentifierStr); //$NON-NLS-1$
		byte[] serialNumber = info.getTerminalSerialNumber();
		String serialNumberStr = StringUtils.parseBCDFromByteArray(serialNumber);
		terminalInformation.setProperty("Serial Number", serialNumberStr); //$NON-NLS-1$
		// Each authorisation flag is written as "1" only when granted; nothing is written for a
		// refused flag.
		if (info.isDownloadAutorized()) {
			terminalInformation.setProperty("Download", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (info.isDiagnosticAutorized()) {
			terminalInformation.setProperty("Diagnostic", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (info.isMaintenanceAutorized()) {
			terminalInformation.setProperty("Maintenance", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (info.isLicenseRequestAutorized()) {
			terminalInformation.setProperty("License Request", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (info.isRemoteControlAutorized()) {
			terminalInformation.setProperty("Remote Control", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (info.isKeyInjectionAutorized()) {
			terminalInformation.setProperty("Key Injection", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		deviceIdentifier.append(productIdentifierStr).append("-").append(serialNumberStr); //$NON-NLS-1$
		device.setLastDeviceIdentifier(deviceIdentifier.toString());
		// Listeners are told only after the new identifier is stored.
		DeviceManager.fireDeviceDescriptionChange(device);
	}

	
	@Override
	public boolean disconnect(boolean isForceDisconnection) {
		// The state is set to DISCONNECTING first, so a call with no proxy or no open link still
		// ends DISCONNECTED and returns true.
		changeDeviceState(DeviceState.DISCONNECTING);
		
		if ((ftpProxy != null) && isConnected()) {
			try {
				// The proxy receives the inverse flag, so a forced disconnection passes false.
				ftpProxy.disconnect(!isForceDisconnection);
			} catch (Exception e) {
				logException(e);
				// A failed disconnection still marks the device DISCONNECTED but returns false;
				// the finally block clears the terminal cache in both cases.
				changeDeviceState(DeviceState.DISCONNECTED);
				
				return false;
			} finally {
				// Clear FileProvider's terminal cache
				FileProvider.clearTerminalCache(deviceName);
			}
		}

		changeDeviceState(DeviceState.DISCONNECTED);
		return true;
	}

	
	@Override
	public boolean setUnavailable() {
		// Only IllegalStateException is caught; on that failure the device state is left unchanged
		// and false is returned.
		if ((ftpProxy != null) && isConnected()) {
			try {
				ftpProxy.disconnect(false);
			} catch (IllegalStateException e) {
				logException(e);
				
				return false;
			}
		}

		changeDeviceState(DeviceState.UNAVAILABLE);
		return true;
	}

	
	/**
	 * Any PPP error is recorded as a warning and followed by a forced disconnection.
	 */
	public void errorEvent(int errorCode) {
		String message = "PPP error occurs " + errorCode;
		logInActionHistory(message, ActionEntrySeverity.WARNING);
		disconnect(true);
	}

	
	/**
	 * Activity changes are only passed on to the device's command manager.
	 */
	public void activityChangedEvent(byte newActivityCode) {
		AbstractCommandManager.getInstance(deviceName).fireActivityChange(newActivityCode);
	}
	
	/**
	 * The code is stored before the message is built. For codes above zero a code-specific bundle
	 * message is used when one exists; otherwise the generic activity error message is bound with
	 * the terminal's text.
	 */
	public void activityErrorEvent(int errorCode, String message) {
		String errorMessage = null;
		activityErrorCode = errorCode;
		
		if (errorCode > 0) {
			StringBuilder messageKey = new StringBuilder();
			messageKey.append(OPERATION_ERROR_ACTIVITY_ERROR_PREFIX);
			messageKey.append(errorCode);
			if (bundle.containsKey(messageKey.toString())) {
				errorMessage = NLS.bind(bundle.getString(messageKey.toString()), message);
			}
		}
		
		if (errorMessage == null) {
			errorMessage = NLS.bind(Messages.Operation_Error_ActivityError, message);
		}
		
		logInActionHistory(errorMessage, ActionEntrySeverity.ERROR);
	}
	
	@Override
	public Boolean isConnected() {
		// Guards against the proxy that unregisterInstance cleared.
		if(ftpProxy == null)
		{
			return Boolean.FALSE;
		}
		Boolean isConnected = ftpProxy.isConnected();
		if (logger.isDebugEnabled()) {
			logger.debug("isConnected=" + isConnected);
		}
		return isConnected;
	}

	@Override
	public IInternalFile getInternalFileByName(String parentDir, String filename) {
		IInternalFile internalFile;
		
		boolean isDirTarget = false;
		{
			try {			
				FTPListEntry[] ftpFiles;
				
				if ((filename == null) || filename.isEmpty()) {
					isDirTarget = true;
					// The root has no parent to list, so a synthetic directory entry is returned.
					if ("/".equals(parentDir)) {
						IInternalFile rootInternalFile = new FTPTerminalFile("/", isDirTarget);
						return rootInternalFile;
					}
					String fullpath = parentDir;
					parentDir = TerminalFileUtils.INSTANCE.getParentFromPath(parentDir);
					// The name is the part of the path after its parent, with every slash removed.
					filename = fullpath.substring(parentDir.length());
					filename = filename.replace("/", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				if ("/".equals(parentDir)) {
					// Root listings are cached and cleared on connect and after a folder is
					// created.
					if (ftpFilesRootCache == null) {
						ftpFilesRootCache = ftpProxy.list(parentDir);
					}
					ftpFiles = ftpFilesRootCache;
				} else {
					ftpFiles = ftpProxy.list(parentDir);
				}
			
				logger.debug("~~getInternalFileByName");
				
				for (FTPListEntry ftpListEntry : ftpFiles) {
					// Both kind and name must match: a directory lookup skips files of the same
					// name and the reverse. The first match wins.
					if ((isDirTarget == (ftpListEntry.type == FTPListEntry.FTPFileType.TYPE_DIRECTORY)) &&
							filename.equals(ftpListEntry.name)) {
						internalFile = new FTPTerminalFile(ftpListEntry, parentDir);
						return internalFile;
					}
				}
			} catch (IllegalStateException e) {
				// A proxy error yields null, the same result as not found.
				logException(e);
				return null;
			}
		}
		
		return null;
	}

	@Override
	public IInternalFile getInternalFileByPathname(String pathname) {
		IInternalFile internalFile;
		
		// A pathname without a filename part goes down the directory lookup path of
		// getInternalFileByName.
		String[] pathAndFilename = TerminalFileUtils.INSTANCE.splitPathAndFilename(pathname);
		String parentDir = pathAndFilename[0];
		String filename = pathAndFilename[1];
		
		internalFile = getInternalFileByName(parentDir, filename);
		
		return internalFile;
	}


	@Override
	public TerminalFile[] list() {
		try {
			FTPListEntry[] entries = ftpProxy.list();

			TerminalFile[] files;
			files = new TerminalFile[entries.length];
			for (int i = 0; i < entries.length; i++) {
				IInternalFile internalFile = new FTPTerminalFile(entries[i], getCurrentDir());
				TerminalFile terminalFile = new TerminalFile(internalFile, device.getName());
				files[i] = terminalFile;
				
			}

			return files;
		} catch (IllegalStateException e) {
			logException(e);
			
			return null;
		}

	}

	
	@Override
	public TerminalFile[] list(final String parentDir) {
		FTPListEntry[] fileEntries;
		Deque<TerminalFile> files;
		String fileParentDir;
		
		try {
			// A null parent lists the current directory and uses it as the parent of each entry.
			if (parentDir == null) {
				fileEntries = ftpProxy.list();
				fileParentDir = getCurrentDir();
			} else {
				fileEntries = ftpProxy.list(parentDir);
				fileParentDir = parentDir;
			}
			
			files = new ArrayDeque<TerminalFile>();
			
			for (int i = 0; i < fileEntries.length; i++) {
				// filterResult both hides the size entries and records their values.
				if (filterResult(fileEntries[i])) {
					continue;
				}
				IInternalFile internalFile = new FTPTerminalFile(fileEntries[i], fileParentDir);
				TerminalFile terminalFile = new TerminalFile(internalFile, device.getName());
				files.add(terminalFile);
			}
			
		} catch (IllegalStateException e) {
			logException(e);
			
			return null;
		}

		// The deque keeps the order in which the terminal listed the entries.
		TerminalFile[] filesArray = files.toArray(new TerminalFile[files.size()]);
		
		return filesArray;
	}
	
	/**
	 * Return true if the given FTP file entry must be hidden to the user, false otherwise.
	 * 
	 * @param fileEntry
	 * @return 
	 */
	private boolean filterResult(FTPListEntry fileEntry) {
		// Which field receives a size depends on getCurrentDir(), not on the directory being
		// listed, so a size entry listed under any other current directory is hidden without being
		// recorded.
		if (FILENAME_DIRECTORY_SIZ.equals(fileEntry.name)) {
			if (PATH_SWAP.equals(getCurrentDir())) {
				swapDirectorySize = fileEntry.size;
			} else if (PATH_HOST.equals(getCurrentDir())) {
				hostDirectorySize = fileEntry.size;
			}
		} else if (FILENAME_DIRFREE_SIZ.equals(fileEntry.name)) {
			if (PATH_SWAP.equals(getCurrentDir())) {
				swapFreeSize = fileEntry.size;
			} else if (PATH_HOST.equals(getCurrentDir())) {
				hostFreeSize = fileEntry.size;
			}
			// The provider's delta free space is reset to null each time a free-space entry is
			// read.
			TerminalManager.getInstance(device).getTerminalInformationProvider().setDeltaFreeSpace(null);
		} else {
			return false;
		}

		return true;
	}
	
	
	@Override
	public boolean delete(String pathname, boolean isDirectory, boolean isPackage) {
		try {
			// Returns true only after the proxy is no longer busy, so callers can list or rename
			// right away.
			if (isDirectory) {
				ftpProxy.deleteDirectory(pathname);
			} else {
				ftpProxy.deleteFile(pathname);
			}
			while (ftpProxy.isBusy()) {}
			return true;
		} catch (IllegalStateException e) {
			logException(e);
			return false;
		}
	}

	
	@Override
	public boolean rename(String pathname, String renamedPathname) {
		try {
			// Waits for the proxy to become idle, as delete does, before reporting success.
			ftpProxy.rename(pathname, renamedPathname);
			while (ftpProxy.isBusy()) {}
			return true;
		} catch (IllegalStateException e) {
			logException(e);
			return false;
		}
	}

	
	@Override
	public boolean createFolder(String newFolderPathname) {
		try {
			ftpProxy.createDirectory(newFolderPathname);
			// A new folder may sit in the root, so the cached root listing must be rebuilt on the
			// next lookup.
			ftpFilesRootCache = null;
		} catch (IllegalStateException e) {
			logException(e);
			return false;
		}
		// Success is judged by finding the new folder in its parent's listing.
		return getInternalFileByName(newFolderPathname, null) != null;
	}


	@Override
	public String getCurrentDir() {
		// The proxy's cached value is tried first. checkConnection may disconnect as a side
		// effect, and when the link is down the cached value is returned as is, possibly null.
		String currentDir = ftpProxy.getCurrentDir();
		if (!checkConnection()) {
			return currentDir;
		}
		
		// With the link up and nothing cached, the terminal is asked for its directory and the
		// answer is cached; if that still gives nothing, "/" is used.
		if (currentDir == null) {
			try {
				currentDir = ftpProxy.getCurrentDirectory();
				ftpProxy.setCurrentDir(currentDir);
				logger.debug("currentDir=" + currentDir);
			} catch (IllegalStateException e) {
				logException(e);
			}
		}
		if (currentDir == null) {
			currentDir = "/";
			ftpProxy.setCurrentDir(currentDir);
		}
		
		return currentDir;
	}

	
	@Override
	public void resetCurrentDir() {
		// Clearing the cache makes the next getCurrentDir ask the terminal again.
		ftpProxy.setCurrentDir(null);
	}
	
	
	@Override
	public boolean changeDirectory(String newDirectory) {
		// A change the terminal refuses throws IllegalStateException from the proxy; otherwise true.
		ftpProxy.changeDirectory(newDirectory);
		return true;
	}
	
	
	@Override
	public void upload(TransferTask transferTask) {
		// Copies a terminal file to the local disk, or into the task's upload stream for a virtual
		// transfer. Completion is signalled through the listener and handled in completeTransfer.
		FTPTransferListener transferListener = new FTPTransferListener(transferTask);
		
		try {
			
			if (!transferTask.isVirtualTransfer()) {
				File destDirectory;
				destDirectory = (File)transferTask.getLocalFile().getFile();
				
				File destFile = new File(destDirectory, transferTask.getDestFilename());
				// needRefresh records whether the local file already existed before the copy.
				boolean needRefresh = destFile.exists();
				transferTask.setNeedRefresh(needRefresh);
				logger.info("<> Start uploading " + transferTask.getDestFilename());
				try {
					destFile.createNewFile();
				} catch (Exception e) {
					logException(e);
					getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
					transferListener.failed();
				}
				// The proxy works relative to its current directory, so it moves to the terminal
				// file's parent first.
				changeDirectory(transferTask.getTerminalFile().getParent());
				ftpProxy.getFile(transferTask.getTerminalPathname(), destFile, transferListener);
				logger.info("<> Uploading " + transferTask.getDestFilename());
			} else {
				logger.info("<> Start uploading into buffer " + transferTask.getTerminalPathname()); //$NON-NLS-1$
				changeDirectory(transferTask.getTerminalFile().getParent());
				while (ftpProxy.isBusy());
				ftpProxy.getFile(transferTask.getTerminalPathname(), transferTask.getUploadStream(),transferListener);
				logger.info("<> Uploading into buffer " + transferTask.getTerminalPathname());
			}   		
			
		} catch (Exception e) {
			// A failed virtual fetch reduces the count of terminal files still expected; every
			// failure is reported, the listener is failed and an LLTException is thrown.
			if (transferTask.isVirtualTransfer()) {
				remainingTermFiles--;
			}
			logException(e);
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			transferListener.failed();
			throw new LLTException(e);
		}
	}

	
	@Override
	public void download(TransferTask transferTask) {
		// Pushes a local file into the terminal directory given by the task's terminal pathname.
		FTPTransferListener transferListener = new FTPTransferListener(transferTask);
		File originFile = (File)transferTask.getLocalFile().getFile();
		String destPath = transferTask.getTerminalPathname();
		String destFilename = transferTask.getDestFilename();
		try {
			// A 15-character name such as TERMINALAPP.AGN passes; a 16-character name is rejected
			// before any FTP command is sent.
			if (destFilename.length() > 15) {
				// Terminal limitation: can't open a created file with a filename longer than 15 characters
				getTransferManager().reportTransferError(
						transferTask, "Unable to download files with a filename longer than 15 characters", true);
				transferListener.failed();
				
				return;
			}
			
			logger.info("<> Start downloading " + destFilename);
			changeDirectory(destPath);
			ftpProxy.putFile(originFile, destFilename, transferListener);
			logger.info("<> Downloading " + destFilename);
		} catch (Exception e) {
			logException(e);
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			transferListener.failed();
			throw new LLTException(e);
		}
	}

	
	@Override
	public boolean completeTransfer(TransferTask transferTask) {
		AbstractFile destDir = null;
		TerminalFile terminalFile = (TerminalFile) transferTask.getTerminalFile();
		String destFilename;
		// The temporary name is preferred while it exists because that is the name the data was
		// written under.
		if (transferTask.getTemporaryDestFilename() == null) {
			destFilename = transferTask.getDestFilename();
		} else {
			destFilename = transferTask.getTemporaryDestFilename();
		}
		
		try {
			if (logger.isDebugEnabled()) {
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("<> Transfer completed, now commiting ");
				if (transferTask.isVirtualTransfer()) {
					logMessage.append(terminalFile.getName());
				} else {
					logMessage.append(destFilename);
				}
				logMessage.append("...");
				logger.debug(logMessage.toString());
			}
			
			
			if (transferTask.isDownload()) {
				destDir = terminalFile;
				StringBuilder terminalFullPathname = new StringBuilder();
				terminalFullPathname.append(TerminalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(
						destDir.getPathname()));
				terminalFullPathname.append(destFilename);
				// Waits until the proxy is idle so a following rename or task does not overlap the
				// transfer.
				if (ftpProxy.isBusy()) {
					logger.debug("BUSY"); //$NON-NLS-1$
				} 
				while (ftpProxy.isBusy());
			} else if (transferTask.isVirtualTransfer()) {
				byte[] fileContent = transferTask.getUploadedBytes();
				String terminalPathname = transferTask.getTerminalPathname();
				
				TeliumRange teliumRange = TerminalManager.getInstance(deviceName).getTeliumRange();

				// TERMINAL.CNF content is kept and ACTIVITY.INF is requested next; when that
				// arrives, both are fired together with CNF at index 0 and INF at index 1. If CNF
				// was not fetched since connect, slot 0 is null.
				if (terminalPathname.endsWith(FILENAME_HTERMINAL_CNF)) {
					// Upload TERMINAL.CNF
					cachedTerminalCnfContent = fileContent;
					requestActivityInf();
				} else if (terminalPathname.endsWith(FILENAME_ACTIVITY_INF)) {
					// Upload ACTIVITY.INF
					cachedActivityInfContent = fileContent;
					
					byte[][] filesContent = new byte[2][];
					filesContent[0] = cachedTerminalCnfContent;
					filesContent[1] = cachedActivityInfContent;
					
					FileProvider.fireMultipleFilesOpened(terminalFile, filesContent, OpenedFileType.TERMINAL_CHARACTERISTICS, teliumRange);
				} else if (terminalPathname.endsWith(FILENAME_RUNNING_LST)) {
					// Upload RUNNING.LST
					cachedRunningLstContent = fileContent;
					
					// RUNNING.LST is published as installed components, and any other path as an
					// opened file of type OTHER.
					FileProvider.fireFileOpened(terminalFile, cachedRunningLstContent, OpenedFileType.INSTALLED_COMPONENTS, teliumRange);
				} else {
					FileProvider.fireFileOpened(terminalFile, fileContent, OpenedFileType.OTHER, teliumRange);
				}
			} else {
				destDir = transferTask.getLocalFile();
				StringBuilder localFullPathname = new StringBuilder();
				localFullPathname.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(
						destDir.getPathname()));
				localFullPathname.append(destFilename);
				LocalFile destFile = FileProvider.createLocalFile(localFullPathname.toString());
				File newLocalFile = destFile.getFile();
				try {
					// File.setLastModified throws IllegalArgumentException for a negative time;
					// this is logged as a warning and does not fail the transfer.
					newLocalFile.setLastModified(terminalFile.lastModified());
				} catch (IllegalArgumentException e) {
					String warningMessage;
					warningMessage = Messages.bind(Messages.Operation_Error_IncorrectModifiedDate, terminalFile.getName());
					logInActionHistory(warningMessage, ActionEntrySeverity.WARNING);
				}
			}				
			// A temporary name is renamed on the terminal for a terminal-bound transfer and with
			// File.renameTo locally otherwise; a false result throws and the task is reported as
			// failed.
			if (!transferTask.isVirtualTransfer() && transferTask.getTemporaryDestFilename() != null) {
				destFilename = transferTask.getDestFilename();
				String tempFilename = transferTask.getTemporaryDestFilename();
				boolean renameResult;
				if (transferTask.isDownload()) {
					renameResult = rename(tempFilename, destFilename);
				} else {
					renameResult = new File(destDir.getPathname(), tempFilename).renameTo(
							new File(destDir.getPathname(), destFilename));
				}
				if (!renameResult) {
					// Renaming failed
					throw new LLTException("Renaming the temporary filename " + tempFilename + " into " + destFilename + " failed");
				}
				
				StringBuilder fullPathname = new StringBuilder();
				if (transferTask.isDownload()) {
					fullPathname.append(TerminalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(
							destDir.getPathname()));
					fullPathname.append(destFilename);
				} else {
					fullPathname.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(
							destDir.getPathname()));
					fullPathname.append(destFilename);
				}
			}
			// Marked done and announced only when every step above succeeded.
			transferTask.setDone();
			getTransferManager().fireTransferEnded(transferTask);
		} catch (Exception e) {
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			// The error is reported and rethrown, and the finally block still starts the next task
			// so the queue does not stall.
			throw e;
		} finally {
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("<> End of transfer of ");
			if (transferTask.isVirtualTransfer()) {
				logMessage.append(terminalFile.getName());
			} else {
				logMessage.append(destFilename);
			}
			logger.info(logMessage.toString());
			
			getTransferManager().nextTransferTask();
		}

		return true;
	}

	@Override
	public boolean clean(boolean doUninstall) {
		if (!checkConnection()) {
			return false;
		}
		
		boolean result = true;
		int filesCount = 0;
		StringBuilder reportMessage = new StringBuilder();
		
		TerminalFile[] files;
		// list(String) hides the size entries, so they are never delete candidates.
		files = list(PATH_SWAP + "/");
		if (files == null) {
			files = new TerminalFile[0];
			result = false;
		}

		for (TerminalFile terminalFile : files) {
			if (terminalFile.isWritable() && FileTypeManager.isSignedOrDescriptorLegacyFile(terminalFile.getExtension())) {
				result = terminalFile.delete();
				if (result) {
					filesCount++;
				}
			}
		}
		
		if (filesCount > 0) {
			// The count decides the plural suffix: 1 file gives "", 3 files give "s", followed by
			// the directory path.
			reportMessage.append(Messages.bind(Messages.Operation_Report_Clean_FilesDeletedIn, new Object[] {filesCount,
				filesCount == 1 ? "" : "s", PATH_SWAP + "/"})); //$NON-NLS-1$ //$NON-NLS-2$
			filesCount = 0;
		}
		
		files = list(PATH_HOST + "/");
		if (files == null) {
			files = new TerminalFile[0];
			result = false;
		}
		
		for (TerminalFile terminalFile : files) {
			if (terminalFile.isWritable()) {
				result = terminalFile.delete();
				if (result) {
					filesCount++;
				}
			}
		}
		
		if (filesCount > 0) {
			if (reportMessage.length() > 0) {
				reportMessage.append(Messages.Operation_Report_Clean_And);
			}
			reportMessage.append(Messages.bind(Messages.Operation_Report_Clean_FilesDeletedIn, new Object[] {filesCount,
				filesCount == 1 ? "" : "s", PATH_HOST + "/"})); //$NON-NLS-1$ //$NON-NLS-2$
			filesCount = 0;
		}
		
		if (reportMessage.length() > 0) {
			String reportMessageStr = reportMessage.toString();
			logger.info(reportMessageStr);
			logInActionHistory(reportMessageStr, ActionEntrySeverity.NORMAL);
		}
		
		return result;
	}
	
	/**
	 * Return the current connection state, disconnecting first if it differs from the known online state
	 * @return true if the link is connected, false otherwise
	 */
	private boolean checkConnection() {
		// When the live state differs from isOnline, the link is force-disconnected and isOnline
		// is brought into line. For example, isOnline true with a dropped link disconnects, sets
		// isOnline false and returns false.
		boolean isConnected = isConnected();
		
		if (isConnected != isOnline) {
			// The link state changed unexpectedly: close it
			disconnect(true);
			
			isOnline = isConnected;
		}
		
		return isConnected;
	}

	@Override
	public long getAvailableSpace(AbstractFile file) {
		// Values are only as recent as the last filtered listing that recorded them; paths outside
		// /SWAP and /HOST, and any directory not yet listed, give 0.
		if (file.getPathname().startsWith(PATH_SWAP)) {
			return swapFreeSize;
		} else if (file.getPathname().startsWith(PATH_HOST)) {
			return hostFreeSize;
		} else {
			return 0L;
		}
	}

	@Override
	public long getTotalSpace(AbstractFile file) {
		if (file.getPathname().startsWith(PATH_SWAP)) {
			return swapDirectorySize;
		} else if (file.getPathname().startsWith(PATH_HOST)) {
			return hostDirectorySize;
		} else {
			return 0L;
		}
	}

	@Override
	public void requestTerminalInformation() {
		// The counter is set to 1 and brought back to 0 right away. In the maintenance activity
		// TERMINAL.CNF is fetched, and its arrival in completeTransfer requests ACTIVITY.INF;
		// otherwise ACTIVITY.INF is requested here directly.
		remainingTermFiles = EXPECTED_TERM_FILES_COUNT;

		boolean isFileUpdated = false;

		if (isCurrentActivityMaintenance()) {
			TerminalFile terminalFile = retrieveFileInMemory(PATH_SWAP, FILENAME_HTERMINAL_CNF, false);
			if (terminalFile != null) {
				terminalCnfFile = terminalFile;
				isFileUpdated = true;
			}
		}
		
		remainingTermFiles--;
		
		// A TerminalFile built only from the device name stands in when no TERMINAL.CNF entry was
		// obtained.
		if (terminalCnfFile == null) {
			terminalCnfFile = new TerminalFile(deviceName);
		}
		
		if (!isFileUpdated){
			requestActivityInf();
		}
	}
	
	/**
	 * Launches file downloading to retrieve ACTIVITY.INF file.
	 */
	private void requestActivityInf() {
		// When the fetch does not start, the field is cleared and an error is logged; the content
		// is handled later in completeTransfer.
		TerminalFile terminalFile = retrieveFileInMemory(PATH_SWAP, FILENAME_ACTIVITY_INF, false);

		if (terminalFile != null) {
			activityInfFile = terminalFile;
		} else {
			activityInfFile = null;
			
			logException(new LLTException(Messages.Operation_Error_UnableToRetrieveTerminalInformation));
		}
	}

	@Override
	public void requestInstalledPackages() {
		// Counter set to 1 for the RUNNING.LST fetch and back to 0 if it cannot start; its content
		// is published from completeTransfer.
		remainingTermFiles = EXPECTED_TERM_FILES_COUNT;

		TerminalFile terminalFile = retrieveFileInMemory(PATH_SWAP, FILENAME_RUNNING_LST, false);

		if (terminalFile != null) {
			runningLstFile = terminalFile;
		} else {
			remainingTermFiles--;
			runningLstFile = null;
			
			logException(new LLTException(Messages.Operation_Error_UnableToRetrieveInstalledPackages));
		}
	}
	
	/**
	 * Sends a "Change Activity" request to the terminal
	 *
	 * @param newActivity - the new activity for the terminal
	 */
	@Override
	public void changeActivity(byte newActivity) throws IOException {
		// An IOException from the proxy propagates before the reset; after a switch, the cached
		// directory and queued transfers are dropped.
		ftpProxy.changeActivity(newActivity);
		resetCurrentDir();
		getTransferManager().removeAllTransferTask();
	}
	
	@Override
	public byte getCurrentActivity() {
		// A closed link reports activity 0, so every isCurrentActivity check below returns false.
		if (ftpProxy.isConnected()) {
			return ftpProxy.getCurrentActivity();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isCurrentActivityDownload() {
		byte currentActivity = getCurrentActivity();
		// True only when the proxy reports activity 1.
		if (currentActivity == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isCurrentActivityDiagnostic() {
		byte currentActivity = getCurrentActivity();
		// True only when the proxy reports activity 2.
		if (currentActivity == 2) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isCurrentActivityMaintenance() {
		byte currentActivity = getCurrentActivity();
		// True only when the proxy reports activity 3; requestTerminalInformation uses this to
		// decide whether to fetch TERMINAL.CNF.
		if (currentActivity == 3) {
			return true;
		} else {
			return false;
		}
	}	
}
