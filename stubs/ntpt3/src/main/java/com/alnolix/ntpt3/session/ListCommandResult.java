/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.util.List;

/**
 * Outcome of a directory listing.
 */
public class ListCommandResult extends CommandResult {
	private static final long serialVersionUID = 1L;

	private final List<TerminalFile> files;

	ListCommandResult(ExecutionStatus executionStatus, String message, List<TerminalFile> files) {
		super(executionStatus, message);
		this.files = files;
	}

	public List<TerminalFile> getFiles() {
		return files;
	}
}
