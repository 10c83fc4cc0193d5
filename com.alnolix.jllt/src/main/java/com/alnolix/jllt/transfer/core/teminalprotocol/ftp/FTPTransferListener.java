package com.alnolix.jllt.transfer.core.teminalprotocol.ftp;

import com.alnolix.jllt.comlayer.IFTPTransferListener;
import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistory;
import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;

import java.text.MessageFormat;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Listener for FTP transfer request from the device.
 * <p>
 * The listeners allows to keep track of the different states of the transfer
 * and the user to see the progression.
 */
public class FTPTransferListener implements IFTPTransferListener {

	/** The logger for this class. */
	private static Logger logger = LogManager
			.getLogger(FTPTransferListener.class);

	/** The managed task transfer. */
	private final TransferTask transferTask;

	/** The transfer manager. */
	private final TransferManager transferManager;

	/** The actions history manager. */
	private final ActionsHistoryManager actionsHistoryManager;

	/** The device name. */
	private final String deviceName;

	/**
	 * The progression threshold low for transfer which size is under 1 Mo.
	 * <p>
	 * For files under 1 Mo, the threshold value is higher in order to reduce
	 * the number of progression events.
	 */
	private static final int PROGRESSION_THRESHOLD_SIZE_LOW = 1048576;

	/**
	 * The progression threshold high for transfer which size is over 4 Mo.
	 * <p>
	 * For files over 4 Mo, the threshold value is lower in order to increase
	 * the number of progression events.
	 */
	private static final int PROGRESSION_THRESHOLD_SIZE_HIGH = 4194304;

	/**
	 * The progression threshold defines the rate of file content transferred
	 * (in percent) to await before to fire again a progression change.
	 */
	private byte progressionThreshold = 2;

	/** The last reported progression. */
	private byte previousProgression = 0;

	/**
	 * Creates a new instance of listener.
	 * 
	 * @param task
	 *            the task that is transferred
	 */
	public FTPTransferListener(final TransferTask task) {
		this.transferTask = task;
		this.deviceName = task.getDeviceName();
		this.transferManager = TransferManager.getInstance(deviceName);
		this.actionsHistoryManager = ActionsHistoryManager
				.getInstance(deviceName);

		final long transferSize = task.getTotalSize();

		// Sizes are in bytes. Above 4 MiB a progress event is fired every 1 percent, below 1 MiB
		// every 4 percent, and in between every 2 percent.
		if (transferSize > PROGRESSION_THRESHOLD_SIZE_HIGH) {
			progressionThreshold = 1;
		} else if (transferSize < PROGRESSION_THRESHOLD_SIZE_LOW) {
			progressionThreshold = 4;
		}
	}

	public void started() {
		if (logger.isDebugEnabled()) {
			logger.debug("FTPTransferListener.started()");
		}

		transferTask.setStarted();

		logTransferState(Messages.TransferState_PROCESSING,
				ActionsHistoryManager.ActionEntrySeverity.NORMAL);

		// Announces 0 percent at the start of the transfer.
		transferManager.fireTransferProgressed(transferTask, (byte) 0, true,
				false);
	}

	public void transferred(final int packetSize) {
		// Returns the cumulative percentage after adding this packet.
		final byte progression = transferTask.addTransferedSize(packetSize);

		// A pending task becomes processing once data is transferred.
		if (transferTask.getState() == TransferTask.TransferState.PENDING) {
			transferTask.setState(TransferTask.TransferState.PROCESSING);
		}

		// Fires only once progress has moved by the threshold since the last event, for example 0,
		// 4, 8 with a threshold of 4; jumps in between are merged.
		if (progression >= (previousProgression + progressionThreshold)) {
			transferManager.fireTransferProgressed(transferTask, progression,
					false, false);

			previousProgression = progression;
		}
	}

	public void completed() {
		if (logger.isDebugEnabled()) {
			logger.debug("FTPTransferListener.completed()");
		}

		logTransferState(Messages.TransferState_DONE,
				ActionsHistoryManager.ActionEntrySeverity.NORMAL);

		// Finishing the transfer is left to the protocol handler; this listener fires no change
		// event here.
		TerminalManager.getInstance(deviceName).getProtocolHandler().completeTransfer(transferTask);
	}

	public void aborted() {
		if (logger.isDebugEnabled()) {
			logger.debug("FTPTransferListener.aborted()");
		}

		// Cancelling only fires a change event, and unlike failed it does not move on to the next
		// transfer.
		transferTask.setState(TransferTask.TransferState.CANCELED);

		logTransferState(Messages.TransferState_CANCELED,
				ActionsHistoryManager.ActionEntrySeverity.WARNING);

		transferManager.fireTransferChanged(transferTask);
	}

	public void failed() {
		failed(null);
	}

	public void failed(final String errorMessage) {
		if (logger.isDebugEnabled()) {
			logger.debug("FTPTransferListener.failed()");
		}

		// State is set first, so listeners notified below already see ERROR.
		transferTask.setState(TransferTask.TransferState.ERROR);

		if (errorMessage != null) {
			transferTask.setErrorMessage(errorMessage);

			logTransferState(errorMessage,
					ActionsHistoryManager.ActionEntrySeverity.ERROR);
		} else {
			logTransferState(Messages.TransferState_ERROR,
					ActionsHistoryManager.ActionEntrySeverity.ERROR);
		}

		transferManager.fireTransferChanged(transferTask);

		/* Moves on to the next transfer after a failure. */
		transferManager.forceProcessingNext(transferTask);
	}

	/**
	 * Logs the transfer progression: "started", "done", "canceled" or "failed".
	 * 
	 * @param messageState
	 *            the states
	 * @param severity
	 *            the severity of the progression in case of failure
	 */
	private void logTransferState(final String messageState,
			final ActionsHistoryManager.ActionEntrySeverity severity) {
		final String actionMessage;

		// Downloads are logged under the local file name and uploads under the terminal file name.
		if (transferTask.isDownload()) {
			actionMessage = MessageFormat.format(
					Messages.TransferState_LogMessageDownload,
					transferTask.getLocalFile().getName(), messageState);
		} else {
			actionMessage = MessageFormat.format(
					Messages.TransferState_LogMessageUpload,
					transferTask.getTerminalFile().getName(), messageState);
		}

		final ActionsHistory actionsHistory = new ActionsHistory(actionMessage,
				deviceName, severity);

		actionsHistoryManager.addActionEntry(actionsHistory);
	}
}
