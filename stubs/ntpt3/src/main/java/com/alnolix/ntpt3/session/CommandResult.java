/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Outcome of a session command. The result of a transfer is handed out before the transfer ends
 * and is completed by the session's worker.
 */
public class CommandResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private volatile ExecutionStatus executionStatus;
	private volatile String message;

	CommandResult() {
	}

	CommandResult(ExecutionStatus executionStatus, String message) {
		complete(executionStatus, message);
	}

	/**
	 * Sets the outcome.
	 *
	 * @return this result
	 */
	CommandResult complete(ExecutionStatus status, String text) {
		message = text;
		executionStatus = status;
		return this;
	}

	/**
	 * @return the outcome; null while a transfer runs
	 */
	public ExecutionStatus getExecutionStatus() {
		return executionStatus;
	}

	/**
	 * @return the reason of a failure, or null
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return executionStatus + (message == null ? "" : ": " + message); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
