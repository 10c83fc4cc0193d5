/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

/**
 * Outcome of a job start.
 */
public class StartJobCommandResult extends CommandResult {
	private static final long serialVersionUID = 1L;

	private final StartJobInfo info;

	StartJobCommandResult(ExecutionStatus executionStatus, String message, StartJobInfo info) {
		super(executionStatus, message);
		this.info = info;
	}

	/**
	 * @return the job started, or null on failure
	 */
	public StartJobInfo getInfo() {
		return info;
	}
}
