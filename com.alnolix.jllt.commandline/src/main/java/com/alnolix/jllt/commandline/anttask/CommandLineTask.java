/*
 * Implements an Ant task that runs one terminal action per execution, chosen by the action
 * attribute: list terminals, connect, transfer files in either direction, delete, clean, query a
 * property, change activity, disconnect, toggle options, or parse a file. Connection flags, the
 * device name, the transfer counter, the listener references and the result-file settings are
 * static, so they carry over between task instances of one session. Each terminal action resolves
 * the device, refreshes its collaborators from the TerminalManager, and checks that an earlier
 * connect action succeeded. Asynchronous callbacks from the transfer and command managers update
 * the static flags, and the actions poll those flags in sleep loops. A typical build enables the
 * result file first, then connects, runs its transfers and finally disconnects, which unregisters
 * the listeners.
 */
package com.alnolix.jllt.commandline.anttask;

import com.alnolix.jllt.commandline.Messages;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.ICommandCallbackListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.core.util.LocalFileUtils;
import com.alnolix.jllt.file.core.util.TerminalFileUtils;
import com.alnolix.jllt.systeminfo.core.terminal.ITerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTaskResult;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.Platform;

/**
 * Handle the command line commands
 * 
 * 
 */

public class CommandLineTask extends Task implements ITransferTaskListener, ICommandCallbackListener {

    /**
     * Error messages
     */
    private static final String UNABLE_TO_CREATE_A_TEMPORARY_FILE_FROM_THE_TERMINAL_SOURCE = "Unable to create a temporary file from the terminal source"; //$NON-NLS-1$

    /**
     * Command line arguments
     */
    private static final String PORT_ARG = "-Dport="; //$NON-NLS-1$
    /**
     * Matched against a platform argument by exact equality, unlike PORT_ARG, which is matched as
     * a prefix and followed by the port name.
     */
    private static final String VERBOSE_ARG = "-Dverbose"; //$NON-NLS-1$
    /**
     * Every action is wrapped in the log between the start and end markers, each built as marker +
     * upper-cased action + ENDLINE_MARKER, for example "-- START COMMAND UPLOAD --".
     */
    private static final String END_COMMAND_MARKER = "-- END COMMAND "; //$NON-NLS-1$
    private static final String START_COMMAND_MARKER = "-- START COMMAND "; //$NON-NLS-1$
    private static final String ENDLINE_MARKER = " --"; //$NON-NLS-1$
    private static final String ERROR_DURING_TASK_PROCESSING = "Error while processing the task "; //$NON-NLS-1$

    /**
     * Maps the mode attribute to the byte code sent by changeActivity. The lookup upper-cases the
     * mode and calls valueOf, so "download" selects DOWNLOAD (1), and an unknown name throws
     * IllegalArgumentException, which execute reports as a generic error.
     */
    private enum TerminalActivity {
        DOWNLOAD((byte) 1), DIAGNOSTIC((byte) 2), MAINTENANCE((byte) 3);

        private final byte value;

        private TerminalActivity(byte value) {
            this.value = value;
        }

        /**
         * This byte is both sent to the command handler and compared with the code delivered to
         * activityChangedEvent to detect that the switch took effect.
         */
        public byte getValue() {
            return value;
        }
    }

    // Logger
    private static Logger logger = LogManager.getLogger(CommandLineTask.class);

    // Actions
    public static final String ACTION_TERMINALS = "terminals"; //$NON-NLS-1$
    /**
     * execute switches on the action attribute exactly as given, so these values must match in
     * lowercase. An unknown action matches no case, leaves result false and fails as a bad result.
     */
    public static final String ACTION_CONNECT = "connect"; //$NON-NLS-1$
    public static final String ACTION_UPLOAD = "upload"; //$NON-NLS-1$
    public static final String ACTION_DOWNLOAD = "download"; //$NON-NLS-1$
    public static final String ACTION_DELETE = "delete"; //$NON-NLS-1$
    public static final String ACTION_CLEAN = "clean"; //$NON-NLS-1$
    public static final String ACTION_QUERY = "query"; //$NON-NLS-1$
    public static final String ACTION_ACTIVITY = "activity"; //$NON-NLS-1$
    public static final String ACTION_DISCONNECT = "disconnect"; //$NON-NLS-1$
    public static final String ACTION_ENABLE = "enable"; //$NON-NLS-1$
    public static final String ACTION_DISABLE = "disable"; //$NON-NLS-1$
    public static final String ACTION_PARSE = "parse"; //$NON-NLS-1$

    // Parameters
    public static final String PROPERTY_USE_ID = "use id";

    // Options of actions
    public static final String OPTION_TERMINAL_SOURCE = "terminal source";
    /**
     * enable and disable compare option names with equalsIgnoreCase, so "Ignore Errors" is
     * accepted as well.
     */
    public static final String OPTION_IGNORE_ERRORS = "ignore errors"; //$NON-NLS-1$
    // if errors are only logged instead of failing the build
    private static boolean optionIgnoreErrors = false;
    /**
     * When enabled with a target, every action's outcome code is written to that file through
     * writeResult.
     */
    public static final String OPTION_RESULT_FILE = "result file"; //$NON-NLS-1$
    // if result file is activated
    private static boolean optionResultFile = false;
    // if result file is activated, here is its target
    private static File optionResultFileTarget = null;
    // last error code if optionResultFile is activated
    private static CommandLineErrorCode lastErrorCode = null;
    /**
     * Toggles upper-casing on the transfer manager. connect also switches it on after every
     * successful connection, replacing an earlier disable.
     */
    public static final String OPTION_FORCE_UPPERCASE = "force uppercase"; //$NON-NLS-1$
    // Options of clean
    public static final String CLEAN_OPTION_UNINSTALL_PACKAGES = "uninstall packages";
    // Options of query action
    public static final String QUERY_PROPERTY_ISLERO = "Islero Serial Number"; //$NON-NLS-1$
    /**
     * Any property name other than these two is passed unchanged to the terminal identifier by
     * queryProperty.
     */
    public static final String QUERY_PROPERTY_MODEL = "Terminal Model"; //$NON-NLS-1$
    // verbose from command line
    private static boolean isVerbose = false;
    // ========================================================================
	// Variables set by the command line option
	// ========================================================================
	/**
	 * The device to use
	 */
	private String device = "";
	/**
	 * The action which have to be executed
	 */
	private String action = "";
	/**
	 * The target to which should be transferred the source
	 */
	private String target = "";
	/**
	 * The source of the action
	 */
	private String source = "";
	/**
	 * The property to query
	 */
	private String property = "";
	/**
	 * The activity in which the terminal passes
	 */
	private String mode = "";

    /**
     * Read by enable and disable (option name), clean ("uninstall packages") and parseFile
     * ("terminal source").
     */
    private String option = "";

    // ========================================================================
    // Global data
    // ========================================================================
    private static String lastLocalTarget = ""; //$NON-NLS-1$

    /**
     * Set once from the -Dport= platform argument. When present, it overrides the device attribute
     * of every task in initDeviceParameters.
     */
    private static String devicePortArg = null;
    
    /**
     * Per-instance collaborators, refreshed from the TerminalManager of the chosen device by
     * initTerminalManager at the start of each action that needs them. They are null until then.
     */
    private TerminalManager terminalManager;
    private ProtocolCommandHandler commandHandler;
    private TransferManager transferManager;
    private ITerminalInformationProvider terminalInformationProvider;
    private AbstractCommandManager commandManager;

    /**
     * Set by connect from the handler's answer and by disconnect from the negated disconnect
     * result. checkConnected refuses every terminal action while it is false.
     */
    private static boolean isConnected;

    /**
     * Raised by the connected() callback and cleared by disconnected(). connect polls for it to
     * become true, and disconnect polls for it to become false.
     */
    private static boolean isEventReceivedConnected;
    /**
     * -1 when no transfer have been requested 0+ when at least one transfer have been requested
     */
    private static volatile int countRemainingTransfer;

    // task objects currently registered as listeners
    private static CommandLineTask transferListener;
    /**
     * The instance registered with the command manager in connect. It is kept so that disconnect,
     * possibly running in another task instance, can remove that same listener.
     */
    private static CommandLineTask commandListener;

    /**
     * Once chosen, the name is reused by later actions that give no device attribute and run
     * without -Dport.
     */
    private static String deviceNameToUse;

    // last activity change received (to wait for after an "activity" command)
    private static byte newActivityCode;

    static {
        // Runs once when the class loads, so the verbose and port arguments apply to the whole
        // session.
        isVerbose = false;
        String[] args = Platform.getCommandLineArgs();
        for (int ixArg = 0; ixArg < args.length; ixArg++) {
            String arg = args[ixArg];
            // Everything after "-Dport=" becomes the port name. With several such arguments, the
            // last one wins.
            if (arg.startsWith(PORT_ARG)) {
                devicePortArg = arg.substring(PORT_ARG.length());
            } else if (VERBOSE_ARG.equals(arg)) {
                isVerbose = true;
            }
        }
        // Sets the root logger level, so it affects all logging in the process, not just this
        // class.
        if (isVerbose) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
        } else {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        // connection state is shared by all task instances of the session
        CommandLineTask.isConnected = false;
        CommandLineTask.isEventReceivedConnected = false;
        // -1 marks that no transfer listener is registered yet. initTransfer registers on that
        // value, and disconnect restores it.
        CommandLineTask.countRemainingTransfer = -1;
        CommandLineTask.newActivityCode = 0;
    }

    @Override
    public void execute() throws BuildException {
        // Stays false for an unknown action, which then fails as a bad result.
        boolean result = false;

        // Used only for the log markers; the dispatch below uses the original string.
        String actionStr = action.toUpperCase();
        StringBuilder logMessage = null;
        try {
            logMessage = new StringBuilder(START_COMMAND_MARKER).append(actionStr).append(ENDLINE_MARKER);
            logger.info(logMessage.toString());
            switch (action) {
                case ACTION_TERMINALS:
                    result = listTerminals();
                    break;

                case ACTION_CONNECT:
                    result = connect();
                    break;
                case ACTION_UPLOAD:
                    result = upload();
                    break;
                case ACTION_DOWNLOAD:
                    result = download();
                    break;
                case ACTION_DELETE:
                    result = delete();
                    break;
                case ACTION_CLEAN:
                    result = clean();
                    break;
                case ACTION_QUERY:
                    result = queryProperty();
                    break;
                case ACTION_ACTIVITY:
                    result = changeActivity();
                    break;
                case ACTION_DISCONNECT:
                    result = disconnect();
                    break;

                case ACTION_ENABLE:
                    result = enable();
                    break;

                case ACTION_DISABLE:
                    result = disable();
                    break;

                case ACTION_PARSE:
                    result = parseFile();
                    break;
            }

            // This exception is caught by the first catch below, so a false result writes
            // UNEXPECTED_ERROR and is either logged or rethrown, depending on the ignore-errors
            // option.
            if (!result) {
                logMessage = new StringBuilder(ERROR_DURING_TASK_PROCESSING).append(action).append(" (bad result)");
                throw new LLTException(logMessage.toString());
            }

            // write result file with value OK
            if (!ACTION_ENABLE.equals(action) && !ACTION_DISABLE.equals(action)) {
                writeResult(CommandLineErrorCode.OK);
            }

        } catch (LLTException e) {
            // at least noticed an error
            writeResult(CommandLineErrorCode.UNEXPECTED_ERROR);
            // With ignore errors on, the failure is only logged and the build continues with the
            // next task.
            if (optionIgnoreErrors) {
                logger.error(e.getLocalizedMessage());
            } else {
                throw e;
            }
        } catch (Exception e) {
            // at least noticed an error
            writeResult(CommandLineErrorCode.UNEXPECTED_ERROR);
            // Covers exceptions other than LLTException, such as the IllegalArgumentException from
            // an unknown activity mode. They are wrapped with the action name unless errors are
            // ignored.
            logMessage = new StringBuilder(ERROR_DURING_TASK_PROCESSING).append(action);
            if (optionIgnoreErrors) {
                logger.error(logMessage.toString(), e);
            } else {
                throw new LLTException(logMessage.toString(), e);
            }
        } finally {
            // The end marker is logged even when the action failed or an exception propagates.
            logMessage = new StringBuilder(CommandLineTask.END_COMMAND_MARKER).append(actionStr).append(CommandLineTask.ENDLINE_MARKER);
            logger.info(logMessage.toString());
        }
    }

    /**
     * Writes the result file only while the option is enabled. The first failure code sticks: OK
     * may be replaced by any code, a specific failure is never replaced, and UNEXPECTED_ERROR
     * never overwrites an earlier failure code. For example, a TARGET_FILE error followed by the generic
     * error from execute leaves TARGET_FILE in the file.
     */
    private void writeResult(CommandLineErrorCode errorCode) {
        // With the option off, nothing is written and lastErrorCode is not updated either.
        if (!optionResultFile || optionResultFileTarget == null) {
            // result file is not activated
            return;
        }

        // Drops a generic failure when a specific one was already recorded, so execute's catch
        // blocks cannot mask the code set deeper in the action.
        if (lastErrorCode != null && !CommandLineErrorCode.OK.equals(lastErrorCode) && CommandLineErrorCode.UNEXPECTED_ERROR.equals(errorCode)) {
            // don't change a previous error by an uncertain one
            return;
        }

        // Both null (fresh after enable) and OK count as "no failure yet", so the incoming code is
        // recorded and the file is rewritten.
        if (lastErrorCode == null || CommandLineErrorCode.OK.equals(lastErrorCode)) {
            lastErrorCode = errorCode;
            logger.debug("Result file is set to " + errorCode); //$NON-NLS-1$
            // The file is overwritten with the formatted numeric code and label each time a code
            // is accepted, so it holds only the latest accepted code.
            String resultContent = Messages.bind(Messages.ResultFile_Format, Integer.valueOf(errorCode.getErrorCode()), errorCode.getLabel());
            LocalFileUtils.INSTANCE.setBinaryFileContent(optionResultFileTarget.getAbsolutePath(), resultContent.getBytes());
        } else {
            logger.debug("Result file stills with the previous value " + lastErrorCode); //$NON-NLS-1$
        }
    }

    /**
     * Must be executed for each action
     */
    public void initDeviceParameters() {
        // Precedence is -Dport, then this task's device attribute, then a name kept from an
        // earlier task, then the first plugged device. For example, a task without a device
        // attribute after a task with device "X" keeps using "X".
        if ((CommandLineTask.devicePortArg != null) && (!CommandLineTask.devicePortArg.isEmpty())) {
            CommandLineTask.deviceNameToUse = CommandLineTask.devicePortArg;
        } else if ((device != null) && (!device.isEmpty())) {
            CommandLineTask.deviceNameToUse = device;
        } else if (CommandLineTask.deviceNameToUse == null) {
            // Only reached when nothing names a device yet. The first element yielded by the set's
            // iterator is taken.
            Set<Device> devices = DeviceManager.getList();
            Iterator<Device> itDevice = devices.iterator();
            logger.debug("Available terminals: " + Arrays.toString(devices.toArray())); //$NON-NLS-1$
            if (itDevice.hasNext()) {
                CommandLineTask.deviceNameToUse = itDevice.next().getName();
            } else {
                writeResult(CommandLineErrorCode.UNKNOWN_TERMINAL_PORT);
                throw new LLTException("No terminal is plugged"); //$NON-NLS-1$
            }
        }
        logger.info("Using the device " + deviceNameToUse); //$NON-NLS-1$

        // Any failure while fetching the manager is recorded as UNKNOWN_TERMINAL_PORT and rethrown
        // unchanged.
        try {
            initTerminalManager();
        } catch (Exception e) {
            writeResult(CommandLineErrorCode.UNKNOWN_TERMINAL_PORT);
            throw e;
        }
    }

    /**
     * When no device name is set, the collaborator fields are left as they were, which is null on
     * a new instance.
     */
    private void initTerminalManager() {
        if (!(CommandLineTask.deviceNameToUse == null)) {
            this.terminalManager = TerminalManager.getInstance(deviceNameToUse);
            this.commandHandler = this.terminalManager.getProtocolHandler();
            this.transferManager = this.terminalManager.getTransferManager();
            this.terminalInformationProvider = this.terminalManager.getTerminalInformationProvider();
            this.commandManager = this.terminalManager.getCommandManager();
        }
    }

    /**
     * The connection flag is checked before the device name. Neither check writes a result code,
     * so execute records UNEXPECTED_ERROR.
     */
    private void checkConnected() {
        if (!CommandLineTask.isConnected) {
            throw new LLTException("Use the connect action first"); //$NON-NLS-1$
        }
        if (deviceNameToUse == null) {
            throw new LLTException("You have to specify a device"); //$NON-NLS-1$
        }
    }

    /**
     * Writes MISSING_PARAMETER before throwing, so the generic code written afterwards by execute
     * does not replace it.
     */
    private void checkNullParameter(String parameterName, String parameterToCheck) throws LLTException {
        if ((parameterToCheck == null) || parameterToCheck.isEmpty()) {
            writeResult(CommandLineErrorCode.MISSING_PARAMETER);
            throw new LLTException("Expected parameter: " + parameterName, new IllegalArgumentException()); //$NON-NLS-1$
        }
    }

    /**
     * Prepare transfers
     */
    private void initTransfer() {

        // Registers this instance as transfer listener only on the first transfer after a
        // connection. Later calls reuse the listener registered then.
        if (CommandLineTask.countRemainingTransfer == -1) {
            // subscribe to transfer result only if is necessary
            transferManager.addTransferTaskListener(this);
            // Kept so disconnect can remove this exact listener even when it runs in another task
            // instance.
            CommandLineTask.transferListener = this;
        }
        // Resets the counter before the caller adds its own expected transfers.
        CommandLineTask.countRemainingTransfer = 0;

    }

    /**
     * The user can place a list of actions
     */

    /*
     * TERMINALS
     */
    /**
     * @return true if all is OK
     */
    private boolean listTerminals() {
        // Needs no connection; only the device list is read.
        logger.info("- List terminals");

        // The target is validated before anything is listed, so a bad target fails with
        // TARGET_FILE and produces no output.
        File file = getTargetFile(target);

        StringBuilder result = new StringBuilder();
        // One tab-separated row per device: name, Telium range, last identifier and state, each
        // row ending with the line separator.
        Set<Device> deviceList = DeviceManager.getList();
        for (Device device : deviceList) {
            result.append(device.getName()).append("\t"); //$NON-NLS-1$
            result.append(device.getTeliumRange().name()).append("\t"); //$NON-NLS-1$
            result.append(device.getLastDeviceIdentifier()).append("\t"); //$NON-NLS-1$
            result.append(device.getState().name()).append(StringUtils.LINE_SEPARATOR);
        }

        // The file receives only the rows, without the header added below.
        if (file != null) {
            LocalFileUtils.INSTANCE.setBinaryFileContent(file.getAbsolutePath(), result.toString().getBytes());
        }

        // The inserts at index 0 run in reverse order, so the logged text reads "Plugged terminals
        // are:", a line break, the column header, a line break, then the rows.
        result.insert(0, StringUtils.LINE_SEPARATOR);
        result.insert(0, "Port\tRange\tDescription\tState");
        result.insert(0, StringUtils.LINE_SEPARATOR);
        result.insert(0, "Plugged terminals are:");

        logger.info(result.toString());
        return true;

    }

    /**
     * Returns null for a null or empty name, meaning no output file. It rejects an existing
     * directory and a missing parent directory with TARGET_FILE. An existing file is accepted and
     * overwritten by callers.
     */
    private File getTargetFile(String targetFile) {
        File file = null;
        if (targetFile != null && !targetFile.isEmpty()) {
            file = new File(targetFile);
            // Only an existing directory is detected here; a non-existent path is treated as a
            // file name.
            if (file.isDirectory()) {
                writeResult(CommandLineErrorCode.TARGET_FILE);
                throw new LLTException(new StringBuilder("The target must be a file; ").append(targetFile).append(" is a directory").toString());
            }
            File parentFile = file.getAbsoluteFile().getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                writeResult(CommandLineErrorCode.TARGET_FILE);
                throw new LLTException(new StringBuilder("The directory of the target file doesn't exist ").append(parentFile.getAbsolutePath()).toString());
            }
        }
        return file;
    }

    /*
     * CONNECTION ACTION
     */
    /**
     * @return true if all is OK
     */
    private boolean connect() {
        // Connect resolves the device itself and does not require an earlier connection.
        initDeviceParameters();
        logger.info("- Connect"); //$NON-NLS-1$

        // set the usable device
        /*
         * (auto = by default or if it is requested ; so a new device could appear instead of the old device )
         */
        Device foundDevice = DeviceManager.getDevice(deviceNameToUse);
        if (foundDevice == null) {
            writeResult(CommandLineErrorCode.UNKNOWN_TERMINAL_PORT);
            throw new LLTException("Unable to connect: no terminal on port " + deviceNameToUse); //$NON-NLS-1$
        }

        // The cached manager can be marked obsolete after a detected disconnection, so the
        // collaborators are fetched again before use.
        if (terminalManager.isObsolete()) {
            // supervisor has detect disconnection but not actualized 'terminalManager'
            initTerminalManager();
        }

        // Cleared before registering the listener, so a stale true from an earlier session cannot
        // end the wait below early.
        CommandLineTask.isEventReceivedConnected = false;
        commandManager.addCommandCallbackListener(this);
        CommandLineTask.commandListener = this;
        // The handler's answer alone sets isConnected. A false answer skips the wait and makes
        // connect return false.
        CommandLineTask.isConnected = commandHandler.connect();

        if (CommandLineTask.isConnected) {
            // Upper-casing is switched on after every successful connect, replacing an earlier
            // disable of force uppercase.
            transferManager.setForceUppercase(true);
            // wait for the connected event
            for (int countdown = 60; !CommandLineTask.isEventReceivedConnected && (countdown > 0); countdown--) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            }
        }
        // Both the handler and the callback must confirm. If the callback never arrives, connect
        // returns false while isConnected keeps the handler's true.
        if (!CommandLineTask.isConnected || !CommandLineTask.isEventReceivedConnected) {
            return false;
        }

        return true;
    }

    /*
     * DOWNLOAD ACTION
     */
    /**
     * @return true if all is OK
     */
    private boolean download() {
        // Download copies a local file to the terminal: local to terminal.
        initDeviceParameters();
        logger.info("- Download");

        checkConnected();
        checkNullParameter("source", source);

        File sourceFile = new File(source);
        LocalFile sourceLocalFile = FileProvider.createLocalFile(sourceFile);
        // The container flag, taken from the file extension, picks the error code below and
        // enables the catalog check.
        boolean isContainer = FileTypeManager.isContainer(sourceLocalFile.getExtension());

        // A missing or unreadable source is reported as CATALOGUE_FILE_ACCESS for containers and
        // DOWNLOAD_FILE_ACCESS otherwise.
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            if (isContainer) {
                writeResult(CommandLineErrorCode.CATALOGUE_FILE_ACCESS);
            } else {
                writeResult(CommandLineErrorCode.DOWNLOAD_FILE_ACCESS);
            }
            throw new LLTException(Messages.bind(Messages.File_ErrorMessage_UnableReadTheFile, source));
        }

        // Without a target, the destination is derived from the terminal's Telium range and the
        // source path. The derived value is stored in this instance's target field.
        if ((target == null) || target.isEmpty()) {
            TeliumRange teliumRange = terminalManager.getTeliumRange();
            // use the default download directory of this FileTypeDescriptor
			target = TerminalFileUtils.INSTANCE.getDestinationFromSource(teliumRange,
					sourceFile.getAbsolutePath(), true);
        }

        // Set path of target
        String[] pathAndFilename = TerminalFileUtils.INSTANCE.splitPathAndFilename(target);
        // Element 0 is the terminal directory and element 1 the file name; the name may be empty
        // when the target names only a directory.
        String destDir = pathAndFilename[0];
        String destFilename = pathAndFilename[1];

        logger.debug("target=" + target);

        // For example, with an empty name part, a source named app.bin keeps the name app.bin on
        // the terminal.
        if (destFilename.isEmpty()) {
            // filename of source is used if there isn't filename in target
            destFilename = sourceFile.getName();
        }

        TerminalFile terminalFile = null;
        try {
            // Both a thrown exception and a null result are reported as
            // TERMINAL_DESTINATION_UNREACHABLE. The exception thrown here carries only the code
            // label, not the cause.
            terminalFile = FileProvider.createTerminalFile(destDir, deviceNameToUse);
        } catch (Exception e) {
            writeResult(CommandLineErrorCode.TERMINAL_DESTINATION_UNREACHABLE);
            throw new LLTException(CommandLineErrorCode.TERMINAL_DESTINATION_UNREACHABLE.getLabel());
        }

        if (terminalFile == null) {

            logger.debug("target = " + target + "; destDir = " + destDir);
            logger.debug("source = " + source);
            writeResult(CommandLineErrorCode.TERMINAL_DESTINATION_UNREACHABLE);
            throw new LLTException(CommandLineErrorCode.TERMINAL_DESTINATION_UNREACHABLE.getLabel());
        }

        // Only containers get the catalog extension check, and a mismatch is reported as
        // CATALOG_NOT_ADAPTED.
        if (isContainer) {
            // Check of the extension of the catalog
            boolean isCatalogMatches = transferManager.isValidCatalogExtension(sourceLocalFile);
            if (!isCatalogMatches) {
                writeResult(CommandLineErrorCode.CATALOG_NOT_ADAPTED);
                throw new LLTException(transferManager.errorMessage_catalogDoesntMatchProductCode);
            }
        }

        // Check of the extension of the file in relation to the type of
        // terminal
        boolean result = transferManager.isTeliumRangeValid(sourceLocalFile, destDir, false);
        // The file type must fit the terminal's range; otherwise FILE_NOT_INTENDED_TELIUM_RANGE is
        // recorded and the action throws without transferring.
        if (result) {

            // The listener must be registered before the tasks are added, so that their progress
            // events reach transferTaskProgressed.
            initTransfer();

            // Upload to the terminal

            TransferTaskResult transferTaskResult = transferManager.addTransferTasks(TransferTask.TransferDirection.LOCAL_TO_TERMINAL, sourceLocalFile, terminalFile, destFilename);

            // Adds the number of tasks the manager reports under the class lock, the same lock the
            // listener uses to decrement. With 3 remaining tasks, the counter goes from 0 to 3,
            // and each finished event brings it down by one.
            synchronized (CommandLineTask.class) {
                CommandLineTask.countRemainingTransfer += transferTaskResult.getRemainingTransferTask();
            }
            // Polls every 200 ms with no upper bound on the wait; the loop ends only when the
            // counter drops to 0 or below.
            while (CommandLineTask.countRemainingTransfer > 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            // Success is judged from the task result, not from the counter.
            result = transferTaskResult.isAllDoneWithoutError();
            if (result) {
                return true;
            } else {
                logger.error(transferTaskResult.getErrorMessage());
                // Records DOWNLOAD_ERROR and returns false. The generic code that execute then
                // writes is ignored by writeResult.
                writeResult(CommandLineErrorCode.DOWNLOAD_ERROR);
            }
        } else {
            writeResult(CommandLineErrorCode.FILE_NOT_INTENDED_TELIUM_RANGE);
            throw new LLTException(TransferManager.ERROR_NOT_INTENDED_FOR_TELIUM_RANGE);
        }

        return false;
    }

    /*
     * UPLOAD ACTION
     */
    /**
     * @return true if the transfer succeeded
     */
    private boolean upload() {
        // Upload copies a terminal file, named by source, to the local disk: terminal to local.
        initDeviceParameters();
        logger.info("- Upload"); //$NON-NLS-1$

        checkConnected();
        checkNullParameter("source", source);

        // remember last local target if new target is set
        if ((target == null) || target.isEmpty()) {
            // An empty target reuses the local target of an earlier upload in this session. The
            // first upload of a session must name one.
            if (lastLocalTarget.isEmpty()) {
                writeResult(CommandLineErrorCode.MISSING_PARAMETER);
                throw new LLTException("target is required"); //$NON-NLS-1$
            }
        } else {
            lastLocalTarget = target;
        }

        File destDir;
        String destFilename;
        // An existing directory keeps the terminal file's name taken from the source path. Any
        // other path is split into its parent directory and its name, so "out/copy.txt" gives
        // directory out and name copy.txt.
        File targetFile = new File(lastLocalTarget);
        if (targetFile.isDirectory()) {
            destDir = targetFile;
            destFilename = TerminalFileUtils.INSTANCE.getFilenameFromPath(source);
        } else {
            destDir = targetFile.getAbsoluteFile().getParentFile();
            destFilename = targetFile.getName();
        }

        // Check existence of the source file on the terminal
        LocalFile localFile = FileProvider.createLocalFile(destDir);
        TerminalFile terminalFile = null;

        try {
            // Both a thrown exception and a null result are reported as
            // CANNOT_ACCESS_TERMINAL_FILE.
            terminalFile = FileProvider.createTerminalFile(source, deviceNameToUse);
        } catch (Exception e) {
            writeResult(CommandLineErrorCode.CANNOT_ACCESS_TERMINAL_FILE);
            throw new LLTException(CommandLineErrorCode.CANNOT_ACCESS_TERMINAL_FILE.getLabel());
        }

        if (terminalFile == null) {
            logger.debug("target = " + lastLocalTarget); //$NON-NLS-1$
            logger.debug("source = " + source); //$NON-NLS-1$
            writeResult(CommandLineErrorCode.CANNOT_ACCESS_TERMINAL_FILE);
            throw new LLTException(CommandLineErrorCode.CANNOT_ACCESS_TERMINAL_FILE.getLabel());
        }

        logger.debug("destFile=" + destFilename); //$NON-NLS-1$

        TransferTask transferTask = new TransferTask(TransferTask.TransferDirection.TERMINAL_TO_LOCAL, localFile, terminalFile, destFilename);

        initTransfer();
        synchronized (CommandLineTask.class) {
            // The count is raised before the task is submitted, so a fast finish event has
            // something to decrement.
            CommandLineTask.countRemainingTransfer++;
        }

        // A single task is added, so the wait below ends after one finished progress event.
        transferManager.addTransferTask(transferTask);

        // Waiting for the end of transfer
        while (CommandLineTask.countRemainingTransfer > 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        String errorMessage = transferTask.getErrorMessage();
        // Success needs both the DONE state and no error message. Any other combination records
        // UPLOAD_ERROR.
        boolean result = ((transferTask.getState() == TransferTask.TransferState.DONE) && (errorMessage == null));
        if (errorMessage != null) {
            logger.error(errorMessage);
        }

        if (!result) {
            writeResult(CommandLineErrorCode.UPLOAD_ERROR);
        }
        return result;
    }

    /*
     * DELETE ACTION
     */
    /**
     * @return true if the terminal accepted the deletion
     */
    private boolean delete() {
        // Needs a connection and a target path on the terminal.
        initDeviceParameters();
        logger.info("- Delete");
        checkConnected();

        this.checkNullParameter("target", target);
        // A target ending with the terminal directory separator is deleted as a directory. The
        // package flag comes from the file name test, and the handler's answer is returned
        // unchanged.
        final boolean isDirectory = target.endsWith(TerminalFileUtils.INSTANCE.getDirSeparator());
        final boolean isPackage = TerminalFileUtils.INSTANCE.isPackageTetraFile(target);
        return commandHandler.delete(target, isDirectory, isPackage);
    }

    /*
     * CLEAN ACTION
     */
    private boolean clean() {
        initDeviceParameters();
        logger.info("- Clean"); //$NON-NLS-1$

        checkConnected();

        // Packages are uninstalled only for the option "uninstall packages", compared without
        // case. Any other option text cleans without uninstalling.
        boolean doUninstall = (option != null) && CLEAN_OPTION_UNINSTALL_PACKAGES.equalsIgnoreCase(option);

        boolean result = commandHandler.clean(doUninstall);

        return result;
    }

    /*
     * QUERY ACTION
     */
    /**
     * @return true if properties where found
     */
    private boolean queryProperty() {
        // Reads one property from the terminal identification and logs it, optionally also writing
        // the raw value to the target file.
        initDeviceParameters();
        logger.info("- Query property"); //$NON-NLS-1$

        checkConnected();
        checkNullParameter("property", property);

        // The target is validated before the terminal is queried.
        File file = getTargetFile(target);

        // Refreshes the terminal information before any property is read.
        terminalInformationProvider.retrieveTerminalInformation(false, true);
        String propertyValueStr = null;
        AbstractTerminalInformation terminalIdentifier = terminalInformationProvider.getTerminalIdentifier();

        if (QUERY_PROPERTY_ISLERO.equals(property)) {

            // On legacy terminals, this property makes the action return false, which execute
            // reports as a failure.
            if (DeviceManager.getDevice(deviceNameToUse).isTeliumLegacy()) {
                // Islero Serial Number is not readable on legacy Telium
                // terminals
                return false;
            }
            propertyValueStr = terminalIdentifier.getProperty("Software/GLOBAL/SERIAL_ISLERO"); //$NON-NLS-1$
            propertyValueStr = propertyValueStr.replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$

        } else if (QUERY_PROPERTY_MODEL.equals(property)) {

            // Non-legacy terminals are read from the hardware product name, with quotes removed.
            // Legacy terminals, or a missing hardware value, fall back to the "Product Name"
            // property.
            if (!DeviceManager.getDevice(deviceNameToUse).isTeliumLegacy()) {
                // Model name is not readable on legacy Telium terminals;
                // the property may also be missing
                propertyValueStr = terminalIdentifier.getProperty("Hardware/GLOBAL/PRODUCT_NAME");
                if (propertyValueStr != null) {
                    propertyValueStr = propertyValueStr.replaceAll("\"", ""); // remove quotes
                }
            }

            if (propertyValueStr == null) {
                propertyValueStr = terminalIdentifier.getProperty("Product Name");
            }
        } else {
            // Other names are looked up verbatim, for example "Product Name".
            propertyValueStr = terminalIdentifier.getProperty(property);
        }
        StringBuilder propertyValue = new StringBuilder();
        propertyValue.append(property).append(" value is ").append(propertyValueStr); //$NON-NLS-1$
        logger.info(propertyValue.toString());

        // The file holds only the value, without the "value is" text that is logged.
        if (file != null) {
            LocalFileUtils.INSTANCE.setBinaryFileContent(file.getAbsolutePath(), propertyValueStr.getBytes());
        }

        return true;
    }

    /*
     * ACTIVITY ACTION
     */
    private boolean changeActivity() throws IOException {
        // Needs a connection and a mode naming one of the TerminalActivity constants.
        initDeviceParameters();
        logger.info("- Change activity"); //$NON-NLS-1$

        checkConnected();
        checkNullParameter("mode", mode);

        // For example, mode "maintenance" is upper-cased to MAINTENANCE and gives code 3.
        byte modeValue = TerminalActivity.valueOf(mode.toUpperCase()).getValue();

        // Reset before sending, so the wait below ends only on a callback received after this
        // request.
        CommandLineTask.newActivityCode = 0;
        commandHandler.changeActivity(modeValue);

        // Waits up to 50 × 50 ms = 2.5 s for activityChangedEvent to report the requested code.
        for (int countdown = 50; (CommandLineTask.newActivityCode != modeValue) && (countdown > 0); countdown--) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

        // A non-zero activity error records ACTIVITY_BADLY_FINISHED but does not end the action.
        // The return value still depends only on the activity code received.
        if (commandHandler.getActivityErrorCode() != 0) {
            writeResult(CommandLineErrorCode.ACTIVITY_BADLY_FINISHED);
            logger.error("An error occured when validating the downloaded files");
        }

        // The action succeeds only when the reported code equals the requested one, even if the
        // wait timed out.
        if (CommandLineTask.newActivityCode == modeValue) {
            return true;
        }
        return false;
    }

    /*
     * DISCONNECT ACTION
     */
    /**
     * @return true if properly disconnected
     */
    private boolean disconnect() {
        // Needs a connection; it also unregisters the listeners set up by connect and the transfer
        // actions.
        initDeviceParameters();
        logger.info("- Disconnect"); //$NON-NLS-1$

        checkConnected();

        // counter on connected event must be able to accept a connection now
        CommandLineTask.isEventReceivedConnected = true;
        // isConnected becomes false only when the handler reports a successful disconnect.
        CommandLineTask.isConnected = !commandHandler.disconnect(false);
        if (!CommandLineTask.isConnected) {
            // avoid stay blocked
            for (int countdown = 60; CommandLineTask.isEventReceivedConnected && (countdown > 0); countdown--) {
                try {
                    Thread.sleep(70);
                } catch (InterruptedException e) {
                }
            }
        }

        // The transfer listener is removed only when transfers registered it, and the sentinel is
        // restored so the next connection registers again.
        if (CommandLineTask.commandListener != null) {
            // Removes the listener that connect registered, which may belong to another task
            // instance.
            commandManager.removeCommandCallbackListener(CommandLineTask.commandListener);
            CommandLineTask.commandListener = null;
        }
        // A value other than -1 means initTransfer registered a listener during this connection.
        if (CommandLineTask.countRemainingTransfer != -1) {
            transferManager.removeTransferTaskListener(CommandLineTask.transferListener);
            CommandLineTask.transferListener = null;
            CommandLineTask.countRemainingTransfer = -1;
        }

        // Checked after the listeners are removed, so a failed activity still leaves them
        // unregistered before the action throws.
        if (commandHandler.getActivityErrorCode() != 0) {
            writeResult(CommandLineErrorCode.ACTIVITY_BADLY_FINISHED);
            throw new LLTException("An error occured when validating the downloaded files");
        }
        // Success requires the handler's disconnect and the disconnected() callback.
        if (!CommandLineTask.isConnected && !CommandLineTask.isEventReceivedConnected) {
            return true;
        }
        return false;
    }

    /*
     * ENABLE ACTION
     */
    /**
     * @return false if the result file could not be set up
     */
    private boolean enable() {
        // Option changes need no connection and no device, except force uppercase.
        checkNullParameter("option", option);

        // Takes effect from the next failure on: execute then logs errors instead of failing the
        // build.
        if (OPTION_IGNORE_ERRORS.equalsIgnoreCase(option)) {
            CommandLineTask.optionIgnoreErrors = true;

        } else if (OPTION_RESULT_FILE.equalsIgnoreCase(option)) {
            // Clears the previous code, so the next accepted code is written even after an earlier
            // failure.
            CommandLineTask.resetLastErrorCode();
            if ((target != null) && !target.isEmpty()) {
                // A target rejected here is reported through whichever result file was active
                // before, since the new target is not assigned yet.
                optionResultFileTarget = getTargetFile(target);
                if (optionResultFileTarget != null && !optionResultFileTarget.exists()) {
                    // The file is created only when the parent directory is writable. A failed
                    // creation clears the target, which disables the option.
                    if (optionResultFileTarget.getAbsoluteFile().getParentFile().canWrite()) {
                        try {
                            if (!optionResultFileTarget.createNewFile()) {
                                optionResultFileTarget = null;
                            }
                        } catch (IOException e) {
                            optionResultFileTarget = null;
                        }
                    }
                }
                // Returns false without a usable file, so execute fails. With an empty target, the
                // option state is left unchanged and true is returned.
                optionResultFile = (optionResultFileTarget != null);
                return optionResultFile;
            }
        } else if (OPTION_FORCE_UPPERCASE.equalsIgnoreCase(option)) {
            // The transfer manager is needed, so the device is resolved, but no connection is
            // checked.
            initDeviceParameters();
            transferManager.setForceUppercase(true);
        }
        return true;
    }

    /*
     * DISABLE ACTION
     */
    /**
     * @return always true
     */
    private boolean disable() {
        // Disabling the result file keeps the stored target and lastErrorCode. A later enable
        // resets the code and picks a new target.
        checkNullParameter("option", option);

        if (OPTION_IGNORE_ERRORS.equalsIgnoreCase(option)) {
            CommandLineTask.optionIgnoreErrors = false;
        } else if (OPTION_RESULT_FILE.equalsIgnoreCase(option)) {
            // Only the flag is cleared, so writeResult stops writing at once.
            CommandLineTask.optionResultFile = false;
        } else if (OPTION_FORCE_UPPERCASE.equalsIgnoreCase(option)) {
            // Resolves the device to reach its transfer manager, without checking the connection.
            initDeviceParameters();
            transferManager.setForceUppercase(false);
        }
        return true;
    }

    /*
     * PARSE FILE ACTION
     */
    /**
     * 
     * @return true if target file has been written well
     */
    private boolean parseFile() {
        // Both source and target are required, even when the source lives on the terminal.
        checkNullParameter("source", source);
        checkNullParameter("target", target);

        // check available parser
        String extension = LocalFileUtils.INSTANCE.getExtension(source);
        // The descriptor is chosen from the source extension before any terminal upload. Without
        // one, the file is copied unchanged below.
        FileTypeDescriptor fileTypeDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(extension);

        // With option "terminal source", the source is first read from the terminal into a
        // temporary local file.
        boolean isTerminalSourceFile = OPTION_TERMINAL_SOURCE.equalsIgnoreCase(option);
        if (isTerminalSourceFile) {
            initDeviceParameters();
            checkConnected();

            // keep the target path
            String originTarget = target;

            // upload the terminal file to the temporary directory under the
            // same name
            String filename = TerminalFileUtils.INSTANCE.getFilenameFromPath(source);
            // The temporary file takes the terminal file's name in the JVM temporary directory and
            // is deleted when the JVM exits.
            File temporary = new File(System.getProperty("java.io.tmpdir"), filename);
            temporary.deleteOnExit();
            // Swapping target lets upload() write the temporary file. upload also stores this path
            // as the session's last local target.
            target = temporary.getAbsolutePath();
            try {
                // Creating the file makes the target an existing plain file, so upload treats it
                // as a file name rather than a directory.
                temporary.createNewFile();
            } catch (IOException e) {
                writeResult(CommandLineErrorCode.SOURCE_FILE);
                throw new LLTException(UNABLE_TO_CREATE_A_TEMPORARY_FILE_FROM_THE_TERMINAL_SOURCE, e);
            }
            // upload() reads this.source as the terminal path and this.target as the local path;
            // both fields are restored after it returns.
            boolean isUploadSuccessful = upload();
            if (!isUploadSuccessful) {
                throw new LLTException(UNABLE_TO_CREATE_A_TEMPORARY_FILE_FROM_THE_TERMINAL_SOURCE);
            }

            // From here on, source names the local temporary copy.
            source = target;
            target = originTarget;
        }

        File sourceFile = new File(source);

        if (!sourceFile.exists()) {
            writeResult(CommandLineErrorCode.SOURCE_FILE);
            throw new LLTException("Unable to read the source file " + sourceFile);
        }

        LocalFile sourceLocalFile = FileProvider.createLocalFile(sourceFile);

        // Never null here, since target was checked non-empty above, but a directory or a missing
        // parent still fails with TARGET_FILE.
        File targetFile = getTargetFile(target);

        if (fileTypeDescriptor != null) {
            // The reader receives both the file and its full content, read into memory.
            ContentProperty contentProperty = fileTypeDescriptor.executeReader(sourceLocalFile, sourceLocalFile.getBinaryFileContent());

            // The property attribute "use id", compared without case, makes the output use
            // property identifiers.
            boolean usePropertyId = PROPERTY_USE_ID.equalsIgnoreCase(property);
            StringBuilder contentStringBuilder = contentProperty.getContentPropertyString(-1, usePropertyId, true);
            String contentString = contentStringBuilder.toString();

            // The formatted text replaces any existing content of the target file.
            LocalFileUtils.INSTANCE.setBinaryFileContent(targetFile.getAbsolutePath(), contentString.getBytes());
        } else {
            // Without a matching descriptor, the source is copied byte for byte to the target.
            LocalFileUtils.INSTANCE.copyFile(sourceLocalFile.getPathname(), targetFile.getAbsolutePath(), false);
        }
        return true;
    }

    // ========================================================================
    // Interface thread : ITransferTaskListener
    // ========================================================================

    public void transferTaskAdded(TransferTaskAddedEvent event) {
    }

    public void transferTaskRemoved(TransferTaskRemovedEvent event) {
    }

    public void transferTasksListCleared(TransferTaskClearedEvent event) {
    }

    public void transferTaskChanged(TransferTaskChangedEvent event) {
    }

    /**
     * Runs on the transfer thread. Only events marked as just finished count, and the decrement
     * shares the class lock with the increments in download and upload.
     */
    public void transferTaskProgressed(TransferTaskProgressEvent event) {
        if (event.isHasJustFinished()) {
            synchronized (CommandLineTask.class) {
                countRemainingTransfer--;
            }
        }
    }

    // ========================================================================
    // Interface thread : ICommandCallbackListener
    // ========================================================================
    public String getDeviceName() {
        // Returns the session-wide device name, not this instance's device attribute.
        return deviceNameToUse;
    }

    public void connected() {
        logger.debug("Connected");
        // Ends the wait loop in connect.
        CommandLineTask.isEventReceivedConnected = true;
    }

    public void disconnected() {
        logger.debug("Disconnected");
        // Ends the wait loop in disconnect.
        CommandLineTask.isEventReceivedConnected = false;
    }

    public void directoryNeedRefresh() {
    }

    public void fileOperationDone() {
    }

    public void activityChangedEvent(byte newActivityCode) {
        logger.debug("Activity code received = " + newActivityCode); //$NON-NLS-1$
        // Stored for the polling loop in changeActivity, which compares it with the requested mode
        // code.
        CommandLineTask.newActivityCode = newActivityCode;
    }

    /**
     * Null until writeResult records a code while the result file is enabled, and null again after
     * each enable of that option.
     */
    public static CommandLineErrorCode getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Also called by enable when a result file is set up, so a new result file starts without the
     * previous code.
     */
    public static void resetLastErrorCode() {
        lastErrorCode = null;
    }

    // ========================================================================
    // Getter/Setter
    // ========================================================================

    public void setDevice(String device) {
        // Ant calls these setters for the matching task attributes before execute. Values left
        // unset stay empty strings.
        this.device = device;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setOption(String option) {
        this.option = option;
    }

}
