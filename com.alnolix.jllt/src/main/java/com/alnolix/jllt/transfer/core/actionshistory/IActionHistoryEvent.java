package com.alnolix.jllt.transfer.core.actionshistory;

/**
 * Callbacks run synchronously on the thread that adds the entry or creates the manager.
 */
public interface IActionHistoryEvent {

	/**
	 * Refresh history selector
	 */
	public void refreshHistorySelector();

	/**
	 * Add entry in action history
	 * 
	 * @param actionsHistory
	 *           to add
	 */
	public void addEventInActionHistory(final ActionsHistory actionsHistory);

}
