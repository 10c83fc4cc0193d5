package com.alnolix.jllt.transfer.core.manager;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The class containing the result of transfer tasks<br>
 * It helps to know the tasks left in the task list
 * 
 * 
 */
public class TransferTaskResult {

	private static Logger logger = LogManager.getLogger(TransferTaskResult.class);

	final Set<TransferTask> transferTasks;
	private String errorMessage;

	/**
	 * Default Constructor
	 */
	public TransferTaskResult() {
		// A HashSet ignores duplicates. TransferTask does not override equals, so tasks are
		// compared by identity.
		transferTasks = new HashSet<TransferTask>();
	}

	/**
	 * Add a set of {@link TransferTask}
	 * 
	 * @param transferTaskResult TransferTaskResult embedding a set of {@link TransferTask}
	 */
	public void mergeTransferTask(final TransferTaskResult transferTaskResult) {
		// The other result's error message is not merged, only its tasks.
		transferTasks.addAll(transferTaskResult.transferTasks);
	}

	/**
	 * Add a {@link TransferTask}
	 * 
	 * @param transferTask The {@link TransferTask} to add
	 */
	public void addTransferTask(final TransferTask transferTask) {
		transferTasks.add(transferTask);
	}

	/**
	 * Remove a {@link TransferTask}
	 * 
	 * @param transferTask The {@link TransferTask} to remove
	 */
	public void removeTransferTask(final TransferTask transferTask) {
		transferTasks.remove(transferTask);
	}

	/**
	 * Get the number of {@link TransferTask} with status {@link TransferTask.TransferState#PENDING} or
	 * {@link TransferTask.TransferState#PROCESSING} remaining on the set
	 * 
	 * @return The number of {@link TransferTask} with status {@link TransferTask.TransferState#PENDING} or
	 *         {@link TransferTask.TransferState#PROCESSING} remaining on the set
	 */
	public int getRemainingTransferTask() {
		int countPending = 0;
		for (TransferTask transferTask : transferTasks) {
			// Tasks in DONE, CANCELED or ERROR are not counted.
			if (transferTask.getState() == TransferTask.TransferState.PENDING
					|| transferTask.getState() == TransferTask.TransferState.PROCESSING) {
				countPending++;
			}
		}
		return countPending;
	}

	/**
	 * Get the number of {@link TransferTask} in the set of {@link TransferTask}
	 * 
	 * @return The number of {@link TransferTask} in the set of {@link TransferTask}
	 */
	public int getTransferTaskCount() {
		return transferTasks.size();
	}

	/**
	 * Check that all {@link TransferTask} on the set are done without error
	 * 
	 * @return True if all {@link TransferTask} on the set are done without error, false otherwise
	 */
	public boolean isAllDoneWithoutError() {
		int countDone = 0;
		for (TransferTask transferTask : transferTasks) {
			// A DONE task that carries an error message still counts as a failure.
			if (transferTask.getState() == TransferTask.TransferState.DONE && transferTask.getErrorMessage() == null) {
				countDone++;
			} else {
				// Only the error message of the last failing task in set iteration order is kept,
				// and that order is not defined. A null message from a failing task overwrites any
				// earlier one.
				errorMessage = transferTask.getErrorMessage();
			}
		}
		// An empty set returns true.
		if (countDone == transferTasks.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the error message related to the task result
	 * 
	 * @return The error message of the task result
	 */
	public String getErrorMessage() {
		if (errorMessage == null) {
			// A null message is turned into "" and stored, so callers never get null here.
			errorMessage = ""; //$NON-NLS-1$
		}
		return errorMessage;
	}

	/**
	 * Set the error message for the task result
	 * 
	 * @param errorMessage The error message of the task result
	 */
	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
