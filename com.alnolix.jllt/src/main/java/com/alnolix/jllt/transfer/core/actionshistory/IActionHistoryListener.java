/*
 * Callback for new action-history events and for refreshing the history selector.
 */
package com.alnolix.jllt.transfer.core.actionshistory;

public interface IActionHistoryListener {

    void addEventInActionHistory(ActionsHistory aih);

    void refreshHistorySelector();
}
