/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

/**
 * Outcome of a memory level query, in bytes.
 */
public class TIMemoryLevelCommandResult extends CommandResult {
	private static final long serialVersionUID = 1L;

	private final long freeMemory;
	private final long totalMemory;

	TIMemoryLevelCommandResult(ExecutionStatus executionStatus, String message, long freeMemory, long totalMemory) {
		super(executionStatus, message);
		this.freeMemory = freeMemory;
		this.totalMemory = totalMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}
}
