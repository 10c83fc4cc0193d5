/*
 * Drives file and session commands on one terminal over an NTPT3 link, with one handler per device
 * name kept in a static registry. Connecting checks that the connection is unique, opens the link
 * and requires an ACCEPTED identification. It then starts a job, registers a keep-alive listener
 * and copies the session fields into the terminal information. Every file command first moves to
 * its directory through changeDirectory, which caches the current directory, and passes the
 * command result to checkExecutionStatus, which throws for most error statuses. Transfers suspend
 * the automatic keep-alive and hand a listener to the proxy; completeTransfer stores or routes the
 * received bytes, resumes the keep-alive and advances the transfer queue. Disconnecting deletes
 * packages marked for uninstall, commits the job and closes the link.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import com.alnolix.jllt.comlayer.NGIPSocketImpl;
import com.alnolix.jllt.comlayer.communication.IPPPCommListener;
import com.alnolix.jllt.comlayer.communication.Telium3Comm;
import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.event.OpenedFileType;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.session.CommandResult;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.FileCompressionType;
import com.alnolix.ntpt3.session.FileTransferSupervision;
import com.alnolix.ntpt3.session.GetFileCommandResult;
import com.alnolix.ntpt3.session.KeepAliveListener;
import com.alnolix.ntpt3.session.ListCommandResult;
import com.alnolix.ntpt3.session.StartJobCommandResult;
import com.alnolix.ntpt3.session.StartJobInfo;
import com.alnolix.ntpt3.session.TIMemoryLevelCommandResult;
import com.alnolix.ntpt3.session.TerminalInformationCommandResult;
import com.alnolix.ntpt3.session.TerminalInformationType;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Assert;
import org.eclipse.osgi.util.NLS;

/**
 * Also acts as the link's PPP listener, so errorEvent is called on link errors and tears the
 * session down.
 */
public class NTPT3Handler extends ProtocolCommandHandler implements IPPPCommListener {
	private static Logger logger = LogManager.getLogger(NTPT3Handler.class);

	private static final String CONFIG_PATH = "/config/";
	private static final String HTERMINAL_FILENAME = "HTERMINAL.INI";
	private static final String PACKAGES_FILENAME = "PACKAGES.CSV";
	private static final String STERMINAL_FILENAME = "STERMINAL.INI";
	/**
	 * 1024 * 30 = 30720 bytes per segment, applied to the proxy on every successful connect.
	 */
	private static final int DOWNLOAD_SEGMENT_SIZE = 1024 * 30; // ko

	/**
	 * Value remainingTermFiles is reset to before each terminal-information or package request;
	 * the counter is lowered when a request cannot start or a virtual transfer throws.
	 */
	private static final int EXPECTED_TERM_FILES_COUNT = 1;
	private int remainingTermFiles = 0;

	/**
	 * Set by requestTerminalInformation when the fetch of HTERMINAL.INI could be started, and null
	 * otherwise.
	 */
	private TerminalFile hterminalIniFile;
	/**
	 * Filled by completeTransfer when HTERMINAL.INI arrives and kept so it can be sent together
	 * with STERMINAL.INI, which is fetched only afterwards.
	 */
	private byte[] cachedHterminalIniContent;

	private TerminalFile sterminalIniFile;
	/**
	 * Filled by completeTransfer when STERMINAL.INI arrives; its content is fired together with
	 * the cached HTERMINAL.INI content.
	 */
	private byte[] cachedSterminalIniContent;

	private TerminalFile packagesCsvFile;
	/**
	 * Filled by completeTransfer when PACKAGES.CSV arrives, then fired as the installed-packages
	 * content.
	 */
	private byte[] cachedPackagesCsvContent;

	/**
	 * Passed as job name and job id to the proxy when a job is started.
	 */
	public static final String JOB_NAME_LLT = "jobName_LLT";
	public static final String JOB_ID_LLT = "jobId_LLT";

	/**
	 * Set by startJob when the start status does not throw, cleared by disconnect; download starts
	 * a new job while it is null.
	 */
	protected StartJobInfo currentJob;

	/**
	 * Keyed by device name; the private constructor adds each new handler here and
	 * unregisterInstance removes it.
	 */
	protected static Map<String, NTPT3Handler> instances = new HashMap<String, NTPT3Handler>();
	/**
	 * Created once in the constructor; every terminal command of this handler goes through it.
	 */
	private NTPProxy ntpProxy = null;
	/**
	 * Cached working directory on the terminal; null means unknown, so the next getCurrentDir asks
	 * the terminal for it.
	 */
	private String currentDir;
	/**
	 * Built once so that the very same instance can be added in connect and removed again in
	 * disconnect.
	 */
	private final KeepAliveListener keepAliveListener;

	/**
	 * Constructor for the NTPT3Handler
	 */
	private NTPT3Handler(final String deviceName) {
		super();

		device = DeviceManager.getDevice(deviceName);
		this.deviceName = deviceName;
		// The proxy is bound to the device name, and the handler registers as its PPP listener
		// right away so link errors reach errorEvent even before connect.
		ntpProxy = new NTPProxy(deviceName);
		ntpProxy.getTelium3Comm().addPPPCommListener(this);

		keepAliveListener = new KeepAliveListener() {
			private static final long serialVersionUID = 2409567101970827889L;

			public void onKeepAliveSuccessful() {
			}

			// A failed keep-alive logs the reason and runs a non-forced disconnect, which still
			// commits the job and closes the link.
			public void onKeepAliveFail(final String reason) {
				// Manage error with an exception
				logException(new LLTException(reason));
				disconnect(false);
			}
		};
		// Registration happens inside the constructor, so getInstance only has to construct and
		// never puts into the map itself.
		instances.put(deviceName, this);
	}

	/**
	 * Returns the instance of the handler
	 *
	 * @param deviceName
	 * @return the instance of the handler
	 */
	public static NTPT3Handler getInstance(final String deviceName) {
		// Lazy per-device creation: a second call with the same name returns the registered
		// handler instead of building a new proxy.
		NTPT3Handler instance = instances.get(deviceName);
		if (instance == null) {
			instance = new NTPT3Handler(deviceName);
		}
		return instance;
	}

	/**
	 * Unregister the current instance and delete it
	 *
	 * @param deviceName
	 */
	public static void unregisterInstance(final String deviceName) {
		// Drops the map entry and the PPP listener registration (the listener list is shared by all
		// links); the proxy is left as it is.
		final NTPT3Handler instance = instances.remove(deviceName);
		if (instance != null) {
			instance.ntpProxy.getTelium3Comm().removePPPCommListener(instance);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#connect()
	 */
	@Override
	public boolean connect() {
		// A plain connect does not repeat the handshake when the link is already up.
		return connect(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#connect(boolean)
	 */
	@Override
	public boolean connect(final boolean isForce) {
		try {
			// A failed uniqueness check is logged and returns false before the device state is
			// touched.
			TerminalManager.checkUniqueConnection(deviceName);
		} catch (final LLTException e) {
			logException(e);
			return false;
		}
		// When already connected and not forced, the handshake block is skipped but the CONNECTED
		// state, the connected event and the root-cache reset below still run.
		if (isForce || !isConnected()) {
			logger.debug(DeviceManager.isInitilized());
			changeDeviceState(DeviceState.CONNECTING);
			try {
				final NTPT3SessionInformation info = ntpProxy.connectT3Comm();
				// Only ACCEPTED passes; a null session information also fails, and then the
				// message carries no status name.
				if (!(info != null && IdentificationResult.ACCEPTED.equals(info.getIdentificationResult()))) {
					final StringBuilder errorMessage = new StringBuilder();
					errorMessage.append("Invalid identification result. ");
					if (info != null) {
						errorMessage.append(info.getIdentificationResult().name());
					}
					logException(new LLTException(errorMessage.toString()));
					revertDeviceState();
					isOnline = false;
					return false;
				}
				ntpProxy.getTelium3Comm();
				// startJob logs a rejected start instead of throwing, so connect can succeed with
				// currentJob still null; download starts a job later in that case.
				startJob();
				// The keep-alive listener is added only after the job start, so a keep-alive
				// failure cannot disconnect while the session is still being opened.
				ntpProxy.addKeepAliveListener(keepAliveListener);
				logger.debug("- NTPT3/ready !");
				fetchSessionInformation(info);
				logger.debug("- NTPT3/session information fetched");
				ntpProxy.setFileTransferSegmentSize(DOWNLOAD_SEGMENT_SIZE);

				// Initialize cached values
				activityErrorCode = 0;
				// The working directory of an earlier session is forgotten so the first directory
				// command asks the terminal again.
				resetCurrentDir();
				// Tasks queued for an earlier session are dropped.
				getTransferManager().removeAllTransferTask();
			} catch (final UnknownHostException e) {
				logException(e);
				revertDeviceState();
				device.setState(DeviceState.UNAVAILABLE);
				device.setTeliumRange(TeliumRange.T2);
				isOnline = false;
				return false;
			} catch (final Exception e) {
				logException(e);
				revertDeviceState();
				isOnline = false;
				return false;
			}
		}
		// Reached after a successful handshake or when a non-forced connect finds the link already
		// up.
		changeDeviceState(DeviceState.CONNECTED);
		TerminalManager.getInstance(device).getCommandManager().fireConnected();

		isOnline = true;
		// Force Terminal model 1st initialization
		super.rootChildrenCache = null;
		return true;
	}

	/**
	 * Start a job.
	 *
	 * @throws NTPT3Exception
	 */
	private void startJob() throws NTPT3Exception {
		// An NTPT3Exception from the proxy call leaves this method, while an error status is only
		// logged and keeps currentJob as it was. The two statuses that checkExecutionStatus lets
		// pass without throwing still store the returned job information.
		logger.debug("- NTPT3/starting a job...");

		final StartJobCommandResult startJobCommandResult = ntpProxy.startJob(JOB_ID_LLT, JOB_NAME_LLT);
		try {
			checkExecutionStatus(startJobCommandResult, Messages.Operation_Error_Starting_the_job);

			currentJob = startJobCommandResult.getInfo();
		} catch (final LLTException e) {
			final LLTException exception = new LLTException(NLS.bind(Messages.Operation_Error_StartingJob, startJobCommandResult.getExecutionStatus().name()), e);
			logException(exception);
		}
	}

	/**
	 * Fetch the session information
	 *
	 * @param info
	 *            the client session information.
	 */
	private void fetchSessionInformation(final NTPT3SessionInformation info) {
		// Copies the identification fields of the session into the terminal information as string
		// properties, then publishes a new device identifier and description.
		final AbstractTerminalInformation terminalInformation = TerminalManager.getInstance(device).getTerminalInformationProvider().getTerminalIdentifier();
		final StringBuilder deviceIdentifier = new StringBuilder();

		final String productCode = info.getProductCode();
		terminalInformation.setProperty("Product Code", productCode);
		// An unknown product code leaves the product name, range and description properties unset,
		// while the remaining fields are still copied.
		final ProductCodeUtils.TeliumProduct product = ProductCodeUtils.getProductFromCode(productCode);
		if (product != null) {
			// The range is updated only when it differs and both sides have the same legacy flag;
			// a change across families is logged and the stored range is kept.
			if (device.getTeliumRange() != product.getRange()) {
				if (device.isTeliumLegacy() != product.getRange().isTeliumLegacy()) {
					// Conflict, 2 telium families
					logger.error("The Telium range of this terminal is ambiguous");
				} else {
					device.setTeliumRange(product.getRange());
				}
			}
			device.setLastDeviceDescription(product.getName());
			terminalInformation.setProperty("Product Name", product.getName());
			terminalInformation.setProperty("Product Range", product.getRange().getTeliumRange());
		}
		terminalInformation.setProperty("Manufacturing Code", info.getManufacturingCode());
		terminalInformation.setProperty("Contract Number", info.getContractNumber());
		terminalInformation.setProperty("Location and Version", info.getLocationAndVersion());
		terminalInformation.setProperty("Product Number", info.getProductNumber());
		terminalInformation.setProperty("Serial Number Counter", info.getSerialNumberCounter());

		terminalInformation.setProperty("Protocol Version", info.getProtocolVersion().toString());
		terminalInformation.setProperty("Call Medium", info.getCallMedium().toString());
		terminalInformation.setProperty("Calling Application ID", info.getCallingApplicationId());
		terminalInformation.setProperty("Calling Application Version", info.getCallingApplicationVersion().toString());

		// The four authorization properties are written as "1" only when granted and are left
		// untouched otherwise.
		if (info.isDownloadAuthorized()) {
			terminalInformation.setProperty("Download", "1");
		}
		if (info.isDiagnosticAuthorized()) {
			terminalInformation.setProperty("Diagnostic", "1");
		}
		if (info.isParameterAuthorized()) {
			terminalInformation.setProperty("Parameter", "1");
		}
		if (info.isRemoteKeyInjectionAuthorized()) {
			terminalInformation.setProperty("Remote Key Injection", "1");
		}

		// Identifier is product number and serial counter joined by a dash, e.g. product number
		// "P1" and counter "42" give "P1-42".
		deviceIdentifier.append(info.getProductNumber()).append("-").append(info.getSerialNumberCounter());
		device.setLastDeviceIdentifier(deviceIdentifier.toString());

		DeviceManager.fireDeviceDescriptionChange(device);

	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#disconnect(boolean)
	 */
	@Override
	public boolean disconnect(final boolean isForceDisconnection) {
		// The proxy is created in the constructor, so this branch runs for every constructed
		// handler, also when the link is already down.
		changeDeviceState(DeviceState.DISCONNECTING);
		boolean result = true;
		if (ntpProxy != null || isConnected()) {
			try {
				// The pending list is read and cleared before it is used, so a failure during the
				// deletions cannot make a later disconnect repeat them.
				final InstalledTetraPackage[] pendingUninstall = TerminalManager.getInstance(device).getTerminalInformationProvider().getPendingUninstall();
				TerminalManager.getInstance(device).getTerminalInformationProvider().setPendingUninstall(null);
				if (pendingUninstall != null) {
					InstalledTetraPackage installedPackage;
					// Only packages flagged as uninstallable are deleted, each through the package
					// branch of delete.
					for (final InstalledTetraPackage packageToBeUninstalled : pendingUninstall) {
						installedPackage = packageToBeUninstalled;
						if (installedPackage.isUninstallable()) {
							final boolean deleteResult = delete(installedPackage.getFilename(), false, true);
							if (deleteResult) {
								final String message = Messages.bind(Messages.Operation_Success_MarkedForUninstallation, installedPackage.getFilename());
								logInActionHistory(message, ActionsHistoryManager.ActionEntrySeverity.NORMAL);
							} else {
								final String message = Messages.bind(Messages.Operation_Error_CannotUninstall, installedPackage.getFilename());
								logInActionHistory(message, ActionsHistoryManager.ActionEntrySeverity.ERROR);
							}
							// result takes the outcome of the last package tried, so a later
							// success overwrites an earlier failure.
							result = deleteResult;
						}
					}
				}
				// The inner finally closes the link even when removing the listener or committing
				// the job throws.
				try {
					ntpProxy.removeKeepAliveListener(keepAliveListener);
					// A commit that ends with one of the statuses checkExecutionStatus does not
					// throw for counts one failure in activityErrorCode; other error statuses
					// throw into the outer catch.
					if (ntpProxy.isJobStarted()) {
						final CommandResult commandResult = ntpProxy.commitJob();
						final boolean commitResult = checkExecutionStatus(commandResult, Messages.Operation_Error_Commiting_the_job);
						activityErrorCode += (commitResult) ? 0 : 1;
						result = result && commitResult;
					}
					currentJob = null;
				} finally {
					// Proxy and link are closed in this order on every path through the inner
					// block.
					ntpProxy.close(false);
					ntpProxy.disconnectT3Comm(true);
				}
			} catch (final Exception e) {
				logException(e);
				changeDeviceState(DeviceState.DISCONNECTED);
				return false;
			} finally {
				TerminalManager.getInstance(device).getTerminalInformationProvider().setPendingUninstall(null);
				FileProvider.clearTerminalCache(deviceName);
			}
		}
		changeDeviceState(DeviceState.DISCONNECTED);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#setUnavailable()
	 */
	@Override
	public boolean setUnavailable() {
		// Drops the link only while connected and skips the job commit and pending uninstalls that
		// disconnect performs.
		if(ntpProxy != null && isConnected()){
			try {
				ntpProxy.disconnectT3Comm(false);
			} catch (final Exception e) {
				logException(e);
				return false;
			}
		}
		changeDeviceState(DeviceState.UNAVAILABLE);
		return true;
	}

	/**
	 * A PPP error is recorded as a warning in the action history and forces a disconnect.
	 */
	public void errorEvent(final int errorCode) {
		logInActionHistory("PPP error occurs " + errorCode, ActionsHistoryManager.ActionEntrySeverity.WARNING);
		disconnect(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#isConnected()
	 */
	@Override
	public Boolean isConnected() {
		// Connected means both the server socket and the accepted socket exist and are open, and
		// isOnline is set; a closed socket alone makes this false.
		if (ntpProxy == null) {
			return Boolean.FALSE;
		}
		final Telium3Comm ntpt3Comm = ntpProxy.getTelium3Comm();
		final NGIPSocketImpl ngipSocketServer = ntpt3Comm.getServerSocket();
		final Socket socketServer = ntpt3Comm.getConnectedSocket();
		Boolean isconnected = null;
		isconnected = ngipSocketServer != null && !ngipSocketServer.isClosed() && socketServer != null && !socketServer.isClosed() && isOnline;

		return isconnected;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#list()
	 */
	@Override
	public TerminalFile[] list() {
		// Lists the cached current directory, so callers move there first with changeDirectory;
		// the converted files take currentDir as their parent path.
		if (!checkConnection()) {
			return null;
		}
		final ListCommandResult listCommandResult;
		try {
			// A status that checkExecutionStatus does not throw for still lets the file list below
			// be converted.
			listCommandResult = ntpProxy.list(true, true);
			checkExecutionStatus(listCommandResult, Messages.Operation_Error_Listing_directory_content);
		} catch (final NTPT3Exception e) {
			logException(e);
			return null;
		}
		final List<com.alnolix.ntpt3.session.TerminalFile> ntpt3Files = listCommandResult.getFiles();
		final TerminalFile[] terminalFiles = TerminalFile.convert(ntpt3Files, currentDir, deviceName);

		return terminalFiles;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#list(java.lang.String)
	 */
	@Override
	public TerminalFile[] list(final String parentDir) {
		if (!checkConnection()) {
			return null;
		}

		// Only the exact string "/" is served from the cache; any other spelling of the root
		// reaches the terminal.
		if ("/".equals(parentDir) && rootChildrenCache != null) {
			return (TerminalFile[]) rootChildrenCache;
		}
		if (!changeDirectory(parentDir)) {
			return null;
		}

		final TerminalFile[] listResult = list();
		// The root listing is cached only when it is read through this method with "/", and
		// connect clears the cache again.
		if (rootChildrenCache == null && "/".equals(parentDir)) {
			rootChildrenCache = listResult;
		}

		return listResult;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#delete(java.lang.String)
	 */
	@Override
	public boolean delete(final String pathname, final boolean isDirectory, final boolean isPackage) {
		// Delete a file, a folder or a package
		if (!checkConnection()) {
			return false;
		}

		// The Eclipse Assert throws its own runtime exception for a null or empty pathname, before
		// any terminal command is sent.
		Assert.isTrue(pathname != null && !pathname.isEmpty(), "The pathname is required for deletion");

		try {
			final CommandResult deleteResult;
			if (isPackage) {
				// A package is deleted by its full pathname, with no directory change.
				deleteResult = ntpProxy.deletePackage(pathname, true);
			} else {
				// Files and folders are deleted by name inside their parent, so the terminal first
				// moves to that parent.
				final String[] pathAndFilename = TerminalFileUtils.INSTANCE.splitPathAndFilename(pathname);
				final String parent = pathAndFilename[0];
				final String filename = pathAndFilename[1];
				// If changeDirectory fails, nothing is deleted.
				if (!changeDirectory(parent)) {
					return false;
				}
				if (isDirectory) {
					deleteResult = ntpProxy.removeDirectory(filename);
				} else {
					deleteResult = ntpProxy.deleteFile(filename);
				}
			}
			// The boolean result is ignored, so a status that checkExecutionStatus lets through
			// without throwing still returns true.
			checkExecutionStatus(deleteResult, Messages.Operation_Error_Deleting_the_file);
		} catch (final Exception e) {
			logException(e);
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#rename(java.lang.String ,java.lang.String)
	 */
	@Override
	public boolean rename(final String pathname, final String renamedPathname) {
		if (!checkConnection()) {
			return false;
		}

		throw new LLTException("The rename command is not implemented");
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#createFolder(java.lang.String)
	 */
	@Override
	public boolean createFolder(final String newFolderPathname) {
		if (!checkConnection()) {
			return false;
		}

		// Make a new directory
		try {
			// The folder name is the part after the parent path with every directory separator
			// removed; if the parent of "/a/b/" is "/a/", the name sent is "b".
			final String parent = TerminalFileUtils.INSTANCE.getParentFromPath(newFolderPathname);
			final String newFolderName = newFolderPathname.substring(parent.length()).replace(TerminalFileUtils.INSTANCE.getDirSeparator(),"");
			if (!changeDirectory(parent)) {
				return false;
			}
			final CommandResult commandResult = ntpProxy.makeDirectory(newFolderName);
			checkExecutionStatus(commandResult, Messages.Operation_Error_Creating_a_new_directory);
		} catch (final Exception e) {
			logException(e);
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#getCurrentDir()
	 */
	@Override
	public String getCurrentDir() {
		// While disconnected the cached value is returned as it is, null included, without asking
		// the terminal.
		if (!checkConnection()) {
			return currentDir;
		}
		if (currentDir == null) {
			try {
				// Stays null if the query fails, and changeDirectory then sends the change
				// command anyway.
				currentDir = ntpProxy.getCurrentDirectory();
			} catch (final NTPT3Exception e) {
				logException(e);
			}
		}
		return currentDir;
	}

	/**
	 * Resets the current directory
	 */
	@Override
	public void resetCurrentDir() {
		currentDir = null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#changeDirectory(java.lang.String)
	 */
	@Override
	public boolean changeDirectory(final String newDirectory) {
		// Change the current directory
		final String current = getCurrentDir();
		// The change command is skipped only when the cached path equals the target as a string,
		// so "/a" and "/a/" count as different directories.
		if (current == null || !current.equals(newDirectory)) {
			try {
				final CommandResult changeDirectoryResult = ntpProxy.changeDirectory(newDirectory);
				checkExecutionStatus(changeDirectoryResult, Messages.Operation_Error_Changing_current_directory);
			} catch (final NTPT3Exception e) {
				logException(e);
				return false;
			}
			// The cache is updated only when the command did not throw, so a failed change keeps
			// the previous directory.
			currentDir = newDirectory;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#upload(com.alnolix.jllt.transfer.core.manager.TransferTask)
	 */
	@Override
	public void upload(final TransferTask transferTask) {
		// Reads a terminal file with the proxy's getFile; a non-virtual task ends in a local file,
		// a virtual one ends in a buffer handled by completeTransfer.
		if (!checkConnection()) {
			return;
		}

		final NTPT3TransferListener transferListener = new NTPT3TransferListener(transferTask);
		try {
			if (!transferTask.isVirtualTransfer()) {
				final File destDirectory = ((File) transferTask.getLocalFile().getFile());
				final File destFile = new File(destDirectory, transferTask.getDestFilename());
				// An existing local destination file marks the task as needing a refresh once the
				// new content is written.
				final boolean needRefresh = destFile.exists();
				transferTask.setNeedRefresh(needRefresh);
				logger.info("<> Start uploading " + transferTask.getDestFilename());
			} else {
				logger.info("<> Start uploading into buffer " + transferTask.getTerminalPathname());
			}

			// The automatic keep-alive stays suspended during the transfer and is resumed either
			// in the catch below or in completeTransfer.
			ntpProxy.suspendAutomaticKeepalive();
			if (!changeDirectory(transferTask.getTerminalFile().getParent())) {
				throw new LLTException(Messages.Operation_Error_Changing_current_directory);
			}
			// The supervision's command result is stored on the task; completeTransfer later casts
			// it to GetFileCommandResult to read the received bytes.
			final FileTransferSupervision transferSupervision = ntpProxy.getFile(transferTask.getTerminalFile().getName(), FileCompressionType.NONE, transferListener);
			transferTask.setCommandResult(transferSupervision.getCommandResult());
			if (!transferTask.isVirtualTransfer()) {
				logger.info("<> Uploading " + transferTask.getDestFilename());
			} else {
				logger.info("<> Uploading into buffer " + transferTask.getTerminalPathname());
			}
		} catch (final Exception e) {
			// A failed virtual transfer lowers the count of pending terminal-information files.
			if (transferTask.isVirtualTransfer()) {
				remainingTermFiles--;
			}
			logException(e);
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			transferListener.failed();
			ntpProxy.resumeAutomaticKeepalive();
			// After reporting the error, marking the listener failed and resuming the keep-alive,
			// the failure is rethrown wrapped in an LLTException.
			throw new LLTException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#download(com.alnolix.jllt.transfer.core.manager.TransferTask)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void download(final TransferTask transferTask) {
		// Sends a local file to the terminal with the proxy's putFile; a disconnected handler
		// reports the error to the transfer manager and returns without throwing.
		if (!checkConnection()) {
			getTransferManager().reportTransferError(transferTask, Messages.DeviceState_Disconnected);
			return;
		}

		final NTPT3TransferListener transferListener = new NTPT3TransferListener(transferTask);
		try {
			// A job that could not be started at connect time is started here before the first
			// file is sent.
			if (currentJob == null) {
				startJob();
			}

			File originFile;
			final String destPath = transferTask.getTerminalPathname();

			originFile = (File) transferTask.getLocalFile().getFile();

			logger.info("<> Start downloading " + transferTask.getDestFilename());
			ntpProxy.suspendAutomaticKeepalive();
			// The terminal pathname of the task is the target directory, and the file is written
			// into it under the destination filename.
			if (!changeDirectory(destPath)) {
				throw new LLTException(Messages.Operation_Error_Changing_current_directory);
			}
			// The whole local file is read into memory before the transfer starts.
			final byte[] fileContent = LocalFileUtils.INSTANCE.getBinaryFileContent(originFile.getAbsolutePath(), null);
			final Calendar fileCalendar = java.util.Calendar.getInstance();
			// The local modification time is sent along with the content.
			fileCalendar.setTimeInMillis(originFile.lastModified());

			final FileTransferSupervision transferSupervision = ntpProxy.putFile(transferTask.getDestFilename(), fileContent, fileCalendar, FileCompressionType.NONE, false, transferListener);
			transferTask.setCommandResult(transferSupervision.getCommandResult());
			logger.info("<> Downloading " + transferTask.getDestFilename());
		} catch (final Exception e) {
			logException(e);
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			transferListener.failed();
			ntpProxy.resumeAutomaticKeepalive();
			throw new LLTException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#
	 * completeTransfer
	 * (com.alnolix.jllt.transfer.core.manager.TransferTask)
	 */
	@Override
	public boolean completeTransfer(final TransferTask transferTask) {
		// Finishes a transfer once its data has been exchanged: a download only builds the
		// terminal pathname, while an upload writes or routes the received bytes.
		AbstractFile destDir = null;
		String destFileStr = null;
		final TerminalFile terminalFile = (TerminalFile) transferTask.getTerminalFile();

		try {
			if (logger.isDebugEnabled()) {
				final StringBuilder logMessage = new StringBuilder();
				logMessage.append("<> Transfer completed, now commiting ");
				if (transferTask.isVirtualTransfer()) {
					logMessage.append(transferTask.getTerminalFile().getName());
				} else {
					logMessage.append(transferTask.getDestFilename());
				}
				logMessage.append("...");
				logger.debug(logMessage.toString());
			}

			// For a download the terminal already holds the data, so only the full terminal path
			// of the new file is built.
			if (transferTask.isDownload()) {
				destDir = terminalFile;
				final StringBuilder terminalFullPathname = new StringBuilder();
				terminalFullPathname.append(TerminalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(destDir.getPathname()));
				terminalFullPathname.append(transferTask.getDestFilename());
				destFileStr = terminalFullPathname.toString();
			} else {
				// Only upload stores a GetFileCommandResult on the task, which is why this cast is
				// limited to the non-download branch.
				final byte[] fileContent = ((GetFileCommandResult) transferTask.getCommandResult()).getFileContent();

				if (transferTask.isVirtualTransfer()) {
					final String terminalPathname = transferTask.getTerminalPathname();

					// The terminal-information files are chained: receiving HTERMINAL.INI starts
					// the fetch of STERMINAL.INI, whose completion fires both contents together.
					if (terminalPathname.endsWith(HTERMINAL_FILENAME)) {
						cachedHterminalIniContent = fileContent;
						requestSoftwareInformation();
					} else if (terminalPathname.endsWith(STERMINAL_FILENAME)) {
						cachedSterminalIniContent = fileContent;
						// The first entry is whatever the last HTERMINAL.INI completion stored.
						final byte[][] filesContent = new byte[][] { cachedHterminalIniContent, cachedSterminalIniContent };
						FileProvider.fireMultipleFilesOpened(terminalFile, filesContent, OpenedFileType.TERMINAL_CHARACTERISTICS, TeliumRange.TETRA);
					} else if (terminalPathname.endsWith(PACKAGES_FILENAME)) {
						cachedPackagesCsvContent = fileContent;
						FileProvider.fireFileOpened(terminalFile, cachedPackagesCsvContent, OpenedFileType.INSTALLED_PACKAGES, TeliumRange.TETRA);
					} else {
						// Open the file in the virtual text editor of LLT
						FileProvider.fireFileOpened(terminalFile, fileContent, OpenedFileType.OTHER, TeliumRange.TETRA);
					}
				} else {
					// A non-virtual upload writes the bytes to a local file named after the
					// destination filename inside the local directory of the task.
					destDir = transferTask.getLocalFile();

					final StringBuilder localFullPathname = new StringBuilder();
					localFullPathname.append(LocalFileUtils.INSTANCE.appendDirSeparatorIfNeeded(destDir.getPathname()));
					localFullPathname.append(transferTask.getDestFilename());
					destFileStr = localFullPathname.toString();

					final AbstractFile destFile = FileProvider.createLocalFile(destFileStr);
					final File newLocalFile = (File) destFile.getFile();

					try {
						// The content is written after the file exists, then its modification time
						// is copied from the terminal file.
						newLocalFile.createNewFile();

						LocalFileUtils.INSTANCE.setBinaryFileContent(destFileStr, fileContent);
						newLocalFile.setLastModified(terminalFile.lastModified());
					} catch (final IllegalArgumentException e) {
						// The terminal file has an invalid last modified date
						final String warningMessage = Messages.bind(Messages.Operation_Error_IncorrectModifiedDate, terminalFile.getName());
						logInActionHistory(warningMessage, ActionsHistoryManager.ActionEntrySeverity.WARNING);
					} catch (final IOException e) {
						logException(e);
						getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
					}
				}
			}
			transferTask.setDone();
			getTransferManager().fireTransferEnded(transferTask);
		} catch (final Exception e) {
			getTransferManager().reportTransferError(transferTask, e.getLocalizedMessage());
			throw e;
		} finally {
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("<> End of transfer of ");
			// Resumes the keep-alive that upload or download suspended, unless a listener has
			// disconnected, and moves the queue on whether or not completion failed.
			if (isConnected()) {
				ntpProxy.resumeAutomaticKeepalive();
			}
			if (transferTask.isVirtualTransfer()) {
				logMessage.append(transferTask.getTerminalFile().getName());
			} else {
				logMessage.append(transferTask.getDestFilename());
			}
			logger.info(logMessage.toString());
			getTransferManager().nextTransferTask();
		}
		return true;
	}

	/**
	 * Check the connection status and disconnect when it's Required
	 *
	 * @return the connection status.
	 */
	private boolean checkConnection() {
		// A mismatch happens only when isOnline is true but a socket is closed, because
		// isConnected already requires isOnline; then a forced disconnect runs and isOnline
		// becomes false.
		final boolean isConnected = isConnected();
		if (isConnected != isOnline) {
			// Désynchronisation d'état
			// Prise en compte et déclenchement de l'événement déconnection
			this.disconnect(true);
			isOnline = isConnected;
		}
		return isConnected;
	}

	/**
	 * Returns the available space of a Tetra terminal
	 *
	 * @param file
	 *            the file whose memory is queried (FLASH), or null for the RAM
	 * @return the available space
	 */
	@Override
	public long getAvailableSpace(final AbstractFile file) {
		// Returns 0 when disconnected or when the query throws.
		long availableSpace = 0;

		if (checkConnection()) {
			try {
				final TIMemoryLevelCommandResult result;
				// The argument only chooses between flash and RAM; which file is passed makes no
				// other difference.
				if (file != null) {
					result = ntpProxy.getMemoryLevel("\\FLASH");
				} else {
					result = ntpProxy.getMemoryLevel("\\RAM");
				}
				availableSpace = result.getFreeMemory();
				logger.debug("InfoUpdate   available=" + availableSpace);
			} catch (final NTPT3Exception e) {
				logException(e);
			}
		}
		return availableSpace;
	}

	/**
	 * Returns the total space of a terminal
	 *
	 * @param file
	 *            the file whose memory is queried (FLASH), or null for the RAM
	 * @return the total space
	 */
	@Override
	public long getTotalSpace(final AbstractFile file) {
		// Same choice as getAvailableSpace, reading the total instead of the free memory, and 0
		// when disconnected or on error.
		long totalSpace = 0;

		if (checkConnection()) {
			try {
				final TIMemoryLevelCommandResult result;
				if (file != null) {
					result = ntpProxy.getMemoryLevel("\\FLASH");
				} else {
					result = ntpProxy.getMemoryLevel("\\RAM");
				}
				totalSpace = result.getTotalMemory();
				logger.debug("InfoUpdate totalMemory=" + totalSpace);
			} catch (final NTPT3Exception e) {
				logException(e);
			}
		}

		return totalSpace;
	}

	/**
	 * Retrieve the terminal information.
	 */
	@Override
	public void requestTerminalInformation() {
		// Starts the chain that fetches HTERMINAL.INI and then STERMINAL.INI; retrieveFileInMemory
		// returns null when the fetch cannot be started.
		remainingTermFiles = EXPECTED_TERM_FILES_COUNT;
		final TerminalFile terminalFile = retrieveFileInMemory(CONFIG_PATH, HTERMINAL_FILENAME, false);
		if (terminalFile != null) {
			hterminalIniFile = terminalFile;
		} else {
			remainingTermFiles--;
			hterminalIniFile = null;
			logException(new LLTException(Messages.Operation_Error_UnableToRetrieveTerminalInformation));
		}

		try {
			// The terminal date is stored as epoch milliseconds in string form; a null date stores
			// nothing.
			final Date terminalDate = getTerminalDate();
			if (terminalDate != null) {
				final AbstractTerminalInformation terminalInformation = TerminalManager.getInstance(device).getTerminalInformationProvider().getTerminalIdentifier();
				terminalInformation.setProperty("Terminal Date", Long.toString(terminalDate.getTime()));
			}
		} catch (final LLTException e) {
			logException(e);
		}
	}

	/**
	 * Request software informations. This informations are stored in the STERMINAL.INI file.
	 */
	private void requestSoftwareInformation() {
		// Called only from completeTransfer once HTERMINAL.INI has arrived, and it leaves
		// remainingTermFiles unchanged.
		final TerminalFile terminalFile = retrieveFileInMemory(CONFIG_PATH, STERMINAL_FILENAME, false);
		if (terminalFile != null) {
			sterminalIniFile = terminalFile;
		} else {
			sterminalIniFile = null;
			logException(new LLTException(Messages.Operation_Error_UnableToRetrieveTerminalInformation));
		}
	}

	/**
	 * Request the installed packages
	 */
	@Override
	public void requestInstalledPackages() {
		// Fetches PACKAGES.CSV into memory; its completion fires the installed-packages content.
		remainingTermFiles = EXPECTED_TERM_FILES_COUNT;
		final TerminalFile terminalFile = retrieveFileInMemory(CONFIG_PATH, PACKAGES_FILENAME, false);
		if (terminalFile != null) {
			packagesCsvFile = terminalFile;
		} else {
			remainingTermFiles--;
			packagesCsvFile = null;
			logException(new LLTException(Messages.Operation_Error_UnableToRetrieveInstalledPackages));
		}
	}

	/**
	 * Get a {@link NTPT3TerminalFile} that matches the parent directory and the filename.
	 *
	 * @param parentDir
	 *            the parent directory of the internal file.
	 * @param filename
	 *            the name of the internal file; null or empty to target the directory itself.
	 * @return the internal file. Null, when the file cannot be found in the terminal.
	 */
	@Override
	public IInternalFile getInternalFileByName(String parentDir, String filename) {
		// Finds the entry by listing the parent directory on the terminal and returns the first
		// entry whose name matches exactly and whose directory flag matches the kind requested.
		if (!checkConnection()) {
			return null;
		}
		boolean isDirTarget = false;
		try {
			// An empty filename targets the directory itself, so the path is split into parent and
			// last segment and only directories can match.
			if (filename == null || filename.isEmpty()) {
				isDirTarget = true;
				if ("/".equals(parentDir)) {
					// The root is called
					final IInternalFile rootInternalFile = new NTPT3TerminalFile(parentDir, parentDir, false, 0, true, true, true, null);
					return rootInternalFile;
				}
				final String fullpath = parentDir;
				parentDir = TerminalFileUtils.INSTANCE.getParentFromPath(parentDir);
				// The last segment keeps no slashes; if the parent of "/a/b/" is "/a/", the
				// searched name is "b".
				filename = fullpath.substring(parentDir.length());
				filename = filename.replace("/", "");
			}
			if (!changeDirectory(parentDir)) {
				return null;
			}
			final ListCommandResult listCommandResult = ntpProxy.list(true, true);
			final StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(Messages.Operation_Error_Retrieving_the_internal_file);
			errorMessage.append(parentDir);
			errorMessage.append(filename);
			errorMessage.append("'");
			checkExecutionStatus(listCommandResult, errorMessage.toString());

			final List<com.alnolix.ntpt3.session.TerminalFile> ntpt3Files = listCommandResult.getFiles();

			for (final com.alnolix.ntpt3.session.TerminalFile ntpt3File : ntpt3Files) {
				// Both checks are needed because a file and a directory can share a name.
				if (isDirTarget == ntpt3File.isDirectory() && filename.equals(ntpt3File.getName())) {
					final IInternalFile internalFile = NTPT3TerminalFile.convert(ntpt3File, parentDir);
					return internalFile;
				}
			}
		} catch (final NTPT3Exception e) {
			logException(e);
		}
		// Reached when no entry matches or a protocol error occurred.
		return null;
	}

	/**
	 * Get a {@link NTPT3TerminalFile} that matches the pathname.
	 *
	 * @param pathname
	 *            the pathname of the internal file.
	 * @return the internal file. Null, when the pathname cannot be found in the terminal.
	 */
	@Override
	public IInternalFile getInternalFileByPathname(final String pathname) {
		// The parent is the pathname minus its filename; if the filename of "/import/a.txt" is
		// "a.txt", the parent is "/import/".
		final String filename = TerminalFileUtils.INSTANCE.getFilenameFromPath(pathname);
		final String parentDir = pathname.substring(0, pathname.length() - filename.length());
		final IInternalFile internalFile = getInternalFileByName(parentDir, filename);
		return internalFile;
	}

	/**
	 * Return true when the result of the command is a success. When the result
	 * is an error, the method throws an LLTException, except for the
	 * INFORMATION_NOT_AVAILABLE and INVALID_SIGNATURE statuses which return false.
	 * @param commandResult
	 *            the command result.
	 * @param actionLabel
	 *            the message of the action
	 * @return true when the command succeeded.
	 */
	private boolean checkExecutionStatus(final CommandResult commandResult, final String actionLabel) {
		// The message is the base text, the action label, then either ": " and the command's own
		// message or the status in parentheses. A null status is not SUCCESS and matches neither
		// tolerated status, so it throws.
		final ExecutionStatus executionStatus = commandResult.getExecutionStatus();
		if (!ExecutionStatus.SUCCESS.equals(executionStatus)) {
			// an error status is returned
			final StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(Messages.Operation_Error_Something_goes_wrong_when);

			// Action name
			errorMessage.append(actionLabel);

			// Message contextualization
			final String additionalMessage = commandResult.getMessage();
			if (additionalMessage != null && !additionalMessage.isEmpty()) {
				errorMessage.append(": ");
				errorMessage.append(additionalMessage);
			} else if (executionStatus != null) {
				errorMessage.append(" (");
				errorMessage.append(executionStatus.toString());
				errorMessage.append(")");
			}
			// INFORMATION_NOT_AVAILABLE returns false silently; INVALID_SIGNATURE is logged and
			// returns false; every other error status throws.
			if (!ExecutionStatus.INFORMATION_NOT_AVAILABLE.equals(executionStatus)) {
				// Information not available is a normal status
				if (!ExecutionStatus.INVALID_SIGNATURE.equals(executionStatus)) {
					throw new LLTException(errorMessage.toString());
				}
				logException(new LLTException(errorMessage.toString()));
			}
			return false;
		}
		return true;
	}

	/**
	 * Clean the terminal
	 *
	 * @param doUninstall
	 *            the flag that indicates if the uninstallable packages has to be deleted.
	 * @return the result of the last file deletion.
	 */
	@Override
	public boolean clean(final boolean doUninstall) {
		// Deletes writable plain files in three fixed directories, reports the counts in one
		// action-history line and, on request, only marks uninstallable packages, which are
		// deleted later by disconnect.
		if (!checkConnection()) {
			return false;
		}
		boolean result = true;

		int filesCount = 0;
		final StringBuilder reportMessage = new StringBuilder();

		// Files in /import directory
		TerminalFile[] terminalFiles = list("/import/");

		// A failed listing is treated as an empty directory, so the other directories are still
		// processed.
		for (final TerminalFile terminalFile : terminalFiles != null ? terminalFiles : new TerminalFile[0]) {
			if (terminalFile.isWritable() && !terminalFile.isDirectory()) {
				// Deletion goes through the file object, and result keeps the outcome of the last
				// deletion attempted in any directory; true if none was attempted.
				result = terminalFile.delete();
				if (result) {
					filesCount++;
				}
			}
		}
		if (filesCount > 0) {
			// Arguments are the count, an "s" suffix unless the count is 1, and the directory;
			// e.g. 3 files give "3", "s", "/import/".
			reportMessage.append(Messages.bind(Messages.Operation_Report_Clean_FilesDeletedIn, new Object[] { filesCount, filesCount == 1 ? "" : "s", "/import/" }));
			// The count is reset so each directory reports only its own deletions.
			filesCount = 0;
		}

		// Files in /export directory
		terminalFiles = list("/export/");

		for (final TerminalFile terminalFile : terminalFiles != null ? terminalFiles : new TerminalFile[0]) {
			if (terminalFile.isWritable() && !terminalFile.isDirectory()) {
				result = terminalFile.delete();
				if (result) {
					filesCount++;
				}
			}
		}
		if (filesCount > 0) {
			// Later parts are joined with the "and" text only when an earlier part exists.
			if (reportMessage.length() > 0) {
				reportMessage.append(Messages.Operation_Report_Clean_And);
			}
			reportMessage.append(Messages.bind(Messages.Operation_Report_Clean_FilesDeletedIn, new Object[] { filesCount, filesCount == 1 ? "" : "s", "/export/" }));
			filesCount = 0;
		}

		// Files in /package directory
		terminalFiles = list("/package/");

		for (final TerminalFile terminalFile : terminalFiles != null ? terminalFiles : new TerminalFile[0]) {
			if (terminalFile.isWritable() && !terminalFile.isDirectory()) {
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
			reportMessage.append(Messages.bind(Messages.Operation_Report_Clean_FilesDeletedIn, new Object[] { filesCount, filesCount == 1 ? "" : "s", "/package/" }));
			filesCount = 0;
		}

		if (reportMessage.length() > 0) {
			final String reportMessageStr = reportMessage.toString();
			logger.info(reportMessageStr);
			logInActionHistory(reportMessageStr, ActionsHistoryManager.ActionEntrySeverity.NORMAL);
		}

		if (doUninstall) {
			logger.debug("Uninstalling all uninstallable packages...");

			final TerminalInformationProvider terminalInformationProvider = TerminalManager.getInstance(device).getTerminalInformationProvider();
			final AbstractTerminalInformation terminalInformation = terminalInformationProvider.getTerminalIdentifier();

			// Installed packages are re-read first so the marking works on the current list.
			terminalInformationProvider.retrieveInstalledPackages(true, true);
			final InstalledTetraPackage[] installedPackages = terminalInformation.getAllInstalledPackages();
			final Deque<InstalledTetraPackage> pendingUninstall = new ArrayDeque<InstalledTetraPackage>();
			for (final InstalledTetraPackage installedPackage : installedPackages) {
				if (installedPackage.isUninstallable()) {
					pendingUninstall.add(installedPackage);
				}
			}
			filesCount = pendingUninstall.size();
			if (filesCount > 0) {
				// Packages are not removed here; the marked array is stored and handled by the
				// next disconnect.
				final InstalledTetraPackage[] pendingUninstallArray = pendingUninstall.toArray(new InstalledTetraPackage[filesCount]);
				terminalInformationProvider.setPendingUninstall(pendingUninstallArray);
				logger.info(filesCount + " packages marked to be uninstalled");
				filesCount = 0;
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#changeActivity(byte)
	 */
	@Override
	public void changeActivity(final byte newActivity) throws IOException {
		// Switching activity is not offered on this link and always throws.
		throw new LLTException("Not available for Tetra terminals");
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#getCurrentActivity()
	 */
	@Override
	public byte getCurrentActivity() {
		// With no activity support, the activity getters below return fixed values.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#isCurrentActivityDownload()
	 */
	@Override
	public boolean isCurrentActivityDownload() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#isCurrentActivityDiagnostic()
	 */
	@Override
	public boolean isCurrentActivityDiagnostic() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler#isCurrentActivityMaintenance()
	 */
	@Override
	public boolean isCurrentActivityMaintenance() {
		return false;
	}

	/**
	 * Returns the date and the time of the terminal.
	 *
	 * @return the date and the time of the terminal.
	 */
	public Date getTerminalDate() {
		try {
			// Asks the terminal for its date and time as text and parses the leading part of it.
			final TerminalInformationCommandResult result = ntpProxy.getTerminalInformation(TerminalInformationType.DATE_TIME_INFO, null);
			checkExecutionStatus(result, "Unable to get the terminal date");

			final String resultStr = result.getInformation();
			// Fewer than 19 characters cannot hold the full pattern, so null is returned instead
			// of a parse error.
			if (resultStr == null || resultStr.length() < 19) {
				// Invalid result
				return null;
			}
			logger.debug(resultStr);
			// Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed,
			// a trailing time zone offset is ignored

			final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// SimpleDateFormat reads the text in the JVM default time zone.
			final Date date = simpleDateFormat.parse(resultStr.substring(0, 19));
			return date;
		} catch (final LLTException e) {
			throw e;
		} catch (final NTPT3Exception e) {
			logInActionHistory("Terminal date is unavailable", ActionsHistoryManager.ActionEntrySeverity.WARNING);
			return null;
		} catch (final ParseException e) {
			throw new LLTException("Unknow terminal date format", e);
		}

	}
}
