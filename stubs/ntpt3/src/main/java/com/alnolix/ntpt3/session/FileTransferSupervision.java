/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

/**
 * Handle on a transfer that runs in the background.
 */
public class FileTransferSupervision {

	private final CommandResult commandResult;

	FileTransferSupervision(CommandResult commandResult) {
		this.commandResult = commandResult;
	}

	/**
	 * @return the result of the transfer: the same object the listener gets on completion; its
	 *         status is null until then
	 */
	public CommandResult getCommandResult() {
		return commandResult;
	}
}
