package com.alnolix.jllt.core.teminalcommand;

/**
 * Listener on the commands run for one terminal.
 */
public interface ICommandCallbackListener extends IConnectionCallbackListener {

	/**
	 * Callback when the content of the current terminal directory has changed
	 */
	void directoryNeedRefresh();

	/**
	 * Callback when a file operation on the terminal is done
	 */
	void fileOperationDone();

	/**
	 * Callback when the terminal has switched to another activity
	 * 
	 * @param newActivityCode the code of the new activity
	 */
	void activityChangedEvent(byte newActivityCode);
}
