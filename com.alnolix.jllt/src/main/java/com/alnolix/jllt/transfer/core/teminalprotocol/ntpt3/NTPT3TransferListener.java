/*
 * Receives progress callbacks from an NTP-T3 file transfer for a single TransferTask and turns
 * them into application events for that task's device. The constructor looks up the device's
 * TransferManager and ActionsHistoryManager and picks how often progress is reported from the
 * task's total size. notifyStart marks the task as started, writes a history entry and fires a 0%
 * event. notifyProgess records every value on the task but fires an event only after enough
 * progress. notifyCompletion either completes the transfer through the TerminalManager's command
 * manager or reports an error and records the failure.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.ntpt3.session.CommandResult;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.TransferProgressListener;

import java.text.MessageFormat;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Translate NTP-T3 Progress event to internal transfer event
 * 
 */
public class NTPT3TransferListener implements TransferProgressListener {

    private static final long serialVersionUID = 6201397872037951983L;
    /**
     * The logger for the class.
     */
    private static Logger logger = LogManager.getLogger(NTPT3TransferListener.class);

    /**
     * Error message for a failed event.
     */
    private static final String ERRMSG_FAILED_EVENT_WAS_RECEIVED = "Failed event was received";

    private final TransferTask transferTask;

    private final TransferManager transferManager;

    private final ActionsHistoryManager actionsHistoryManager;

    private final String deviceName;

    /**
     * 4 MiB (4 × 1024 × 1024 bytes); smaller transfers report progress less often.
     */
    private final static int PROGRESSION_THRESHOLD_SIZE_LOW = 4194304;

    /**
     * 12 MiB (12 × 1024 × 1024 bytes); larger transfers report progress more often.
     */
    private final static int PROGRESSION_THRESHOLD_SIZE_HIGH = 12582912;

    /**
     * Percent of progression, progression notification is sent only if
     * transferedProgression>=previousProgression+progressionThreshold i.e. we
     * may skip some notifications in order to avoid too much traffic between
     * core and UI
     */
    private byte progressionThreshold = 2;

    /**
     * Last percentage that produced an event; it starts at 0, so the first event needs at least
     * one threshold of progress.
     */
    private int previousProgression = 0;
    
    public NTPT3TransferListener(TransferTask transferTask) {
	this.transferTask = transferTask;
	deviceName = transferTask.getDeviceName();
	transferManager = TransferManager.getInstance(deviceName);
	actionsHistoryManager = ActionsHistoryManager.getInstance(deviceName);
	// progression threshold depends on transferd size
	long transferSize = transferTask.getTotalSize();
	// Over 12 MiB reports every 1%, under 4 MiB every 4%, and anything in between keeps the
	// default of 2%. For a 1 MB file, events go out at 4%, 8%, 12% and so on.
	if (transferSize > PROGRESSION_THRESHOLD_SIZE_HIGH) {
	    progressionThreshold = 1;
	} else if (transferSize < PROGRESSION_THRESHOLD_SIZE_LOW) {
	    progressionThreshold = 4;
	}
    }

    public void notifyStart() {
	if (logger.isDebugEnabled()) {
	    logger.debug(new StringBuilder().append("NTPT3TransferListener.").append("started()").toString());
	}
	// register start time
	transferTask.setStarted();
	logTransferState(Messages.TransferState_PROCESSING, false);
	transferManager.fireTransferProgressed(transferTask, (byte) 0, true, false);

    }

    public void notifyProgess(int progression) {
	// Percentages from 0 to 100 fit in a byte unchanged.
	byte transferedProgression = (byte) progression;
	transferTask.setTransferedProgression(transferedProgression);
	// threshold prevents from too many notifications
	if (progression >= (previousProgression + progressionThreshold)) {
	    transferManager.fireTransferProgressed(transferTask, transferedProgression, false, false);
	    previousProgression = progression;
	}
    }

    public void notifyCompletion(CommandResult result) {
	// A second completion callback for a task already marked DONE is ignored, so the transfer is
	// not completed or reported twice.
	if (transferTask.getState() == TransferTask.TransferState.DONE) {
	    logger.debug("Already completed");
	    return;
	}
	if (logger.isDebugEnabled()) {
	    logger.debug(new StringBuilder().append("NTPT3TransferListener.").append("completed()").toString());
	}
	transferTask.setCommandResult(result);
	// A null result counts as a failure, as does any status other than SUCCESS.
	boolean success = (result != null) && (result.getExecutionStatus() == ExecutionStatus.SUCCESS) ? true : false;
	TerminalManager terminalManager = TerminalManager.getInstance(deviceName);
	if (success) {
	    terminalManager.getCommandManager().completeTransfer(transferTask);
	    logTransferState(Messages.TransferState_DONE, false);
	} else {
	    /* File transfer error */
	    StringBuilder errorMessage = new StringBuilder();
	    errorMessage.append("Error during file transfer, nothing was written");
	    if (result != null) {
		if (result.getMessage() != null) {
		    errorMessage.append(": ").append(result.getMessage());
		}
		// Adds the status name in parentheses after the optional result message.
		errorMessage.append(" (").append(result.getExecutionStatus().name()).append(")");
	    }
	    terminalManager.getTransferManager().reportTransferError(transferTask, errorMessage.toString());
	    failed();
	}
    }

    /**
     * Builds a localized history line from the local file name for downloads and the terminal file
     * name for uploads, at error or normal severity.
     */
    private void logTransferState(String messageState, boolean isError) {
	String actionMessage;
	if (transferTask.isDownload()) {
	    actionMessage = MessageFormat.format(Messages.TransferState_LogMessageDownload, transferTask.getLocalFile()
		    .getName(), messageState);
	} else {
	    actionMessage = MessageFormat.format(Messages.TransferState_LogMessageUpload, transferTask
		    .getTerminalFile().getName(), messageState);
	}
	ActionsHistoryManager.ActionEntrySeverity severity;
	if (isError) {
	    severity = ActionsHistoryManager.ActionEntrySeverity.ERROR;
	} else {
	    severity = ActionsHistoryManager.ActionEntrySeverity.NORMAL;
	}
	ActionsHistory actionsHistory = new ActionsHistory(actionMessage, deviceName, severity);
	actionsHistoryManager.addActionEntry(actionsHistory);
    }

    public void failed() {
	logTransferState(Messages.TransferState_ERROR, true);
	// The LLTException is created only to carry a stack trace into the error log; it is not
	// thrown.
	logger.error(ERRMSG_FAILED_EVENT_WAS_RECEIVED, new LLTException(ERRMSG_FAILED_EVENT_WAS_RECEIVED));
    }
}
