/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Told from the session's worker thread how a transfer goes.
 */
public interface TransferProgressListener extends Serializable {

	void notifyStart();

	/**
	 * @param progression
	 *            percent done, 0 to 100
	 */
	void notifyProgess(int progression);

	void notifyCompletion(CommandResult result);
}
