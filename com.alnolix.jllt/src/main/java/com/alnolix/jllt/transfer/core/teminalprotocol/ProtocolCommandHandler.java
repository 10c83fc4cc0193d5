package com.alnolix.jllt.transfer.core.teminalprotocol;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.UploadTaskToByteArray;
import com.alnolix.ntpt3.exception.NTPT3TerminalUnavailableException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * This abstract class represents a command handler (control connection and data
 * connection management) for a specific protocol. For each subClasses, you have
 * to initialize {@link ProtocolCommandHandler#device}.
 */
public abstract class ProtocolCommandHandler implements ILLTCommandHandler {

    /** The logger. */
    private static Logger logger = LogManager.getLogger(ProtocolCommandHandler.class);

    /** the current transfer manager linked to the deviceName. */
    protected TransferManager transferManager;

    /** The device name. */
    protected String deviceName;

    /** The corresponding device. */
    protected Device device;

    /** The old device state. */
    private DeviceState oldDeviceState;

    /** Cached children of the root directory. */
    protected AbstractFile[] rootChildrenCache;

    /** isOnline flag ! */
    protected boolean isOnline = false;

    /**
     * The activity error code received from the terminal.
     */
    protected int activityErrorCode;

    /**
     * Changes the device state to the new required device state
     * 
     * @param requestedState
     *            the new requested device state to set
     */
    public synchronized void changeDeviceState(DeviceState requestedState) {
        // Requests the state cannot move to are only logged as a warning, and the device keeps its
        // current state. Synchronized: the link's error and the unplugged device may both end the
        // connection at once.
        if (device.getState().isValidStateChange(requestedState)) {
            if (logger.isDebugEnabled()) {
                logger.debug("= changeDeviceState: newState = " + requestedState);
            }

            // Entering a transitional state saves the state being left, so revertDeviceState can
            // restore it if the step fails.
            if (requestedState == DeviceState.CONNECTING || requestedState == DeviceState.DISCONNECTING) {
                oldDeviceState = device.getState();
            } else if (requestedState == DeviceState.DISCONNECTED
                    || requestedState == DeviceState.UNAVAILABLE) {

                // Listeners are told of the disconnect before the state changes, so at that moment
                // they still see the previous state.
                TerminalManager.getInstance(device).getCommandManager().fireDisconnected();

                if (requestedState == DeviceState.UNAVAILABLE) {
                    // An unavailable device also drops its TerminalManager registration; later
                    // getInstance calls for it may build a fresh one.
                    TerminalManager.unregisterInstance(deviceName);
                }
            }

            // The new state is stored only after the notifications and the unregistering above.
            device.setState(requestedState);
        } else {
            logger.warn("Invalid device state change request: " + device.toString() + " -> " + requestedState);
        }
    }

    /**
     * Logs the exception of connection / disconnection / synchronization
     * request with several severity : - error - warning (for unavailable
     * terminal)
     * 
     * @param exception
     *            the exception to log
     */
    public void logException(final Exception exception) {
        final String errorMessage = exception.getLocalizedMessage();
        final ActionsHistoryManager.ActionEntrySeverity severity;

        // An unavailable terminal is an expected condition, so it goes to the history as a warning
        // rather than an error.
        if (exception instanceof NTPT3TerminalUnavailableException) {
            severity = ActionsHistoryManager.ActionEntrySeverity.WARNING;
        } else {
            severity = ActionsHistoryManager.ActionEntrySeverity.ERROR;
        }

        // The stack trace is written only when debug is on; either way the log level is error.
        if (logger.isDebugEnabled()) {
            logger.error(errorMessage, exception);
        } else {
            logger.error(errorMessage);
        }

        // The message may be null if the exception has no message text.
        logInActionHistory(errorMessage, severity);
    }

    /**
     * Logs a message in the actions history with the right severity.
     * 
     * @param actionMessage
     *            the action message
     * @param severity
     *            the severity
     */
    public void logInActionHistory(final String actionMessage,
            final ActionsHistoryManager.ActionEntrySeverity severity) {
        final ActionsHistory actionsHistory = new ActionsHistory(actionMessage, device.getName(), severity);
        ActionsHistoryManager.getInstance(device.getName()).addActionEntry(actionsHistory);
    }

    /**
     * Revert device state with the oldDeviceState field. Be careful : it
     * changes automatically the device state.
     */
    protected void revertDeviceState() {
        // A saved CONNECTING state is never restored, because it would leave the device in a
        // transitional state; null means no transition was saved.
        if (oldDeviceState != null && !oldDeviceState.equals(DeviceState.CONNECTING)) {
            changeDeviceState(oldDeviceState);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TerminalFile retrieveFileInMemory(String parentPath, String filename,
            boolean notify) {
        // Returns null without queuing any transfer when the file is not on the terminal.
        final IInternalFile internalFile = getInternalFileByName(parentPath, filename);

        TerminalFile terminalFile = null;

        if (internalFile != null) {
            terminalFile = new TerminalFile(internalFile, deviceName);

            final UploadTaskToByteArray transferTask = new UploadTaskToByteArray(terminalFile);
            // The file content is fetched asynchronously by the queued task, so the returned file
            // may not hold its data yet.
            getTransferManager().addTransferTask(transferTask, notify);
        }

        return terminalFile;
    }

    /**
     * Gets the transfer manager.
     * 
     * @return the transfer manager
     */
    protected TransferManager getTransferManager() {
        // Looked up lazily from the TerminalManager on first use and then cached; device must
        // already be set.
        if (transferManager == null) {
            transferManager = TerminalManager.getInstance(device).getTransferManager();
        }

        return transferManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getActivityErrorCode() {
        return activityErrorCode;
    }
}
