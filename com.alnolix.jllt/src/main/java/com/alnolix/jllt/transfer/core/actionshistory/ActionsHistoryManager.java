package com.alnolix.jllt.transfer.core.actionshistory;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;

public class ActionsHistoryManager {
	public enum ActionEntrySeverity {
		NORMAL, // 0
		WARNING, // 1
		ERROR // 2
	};
	/**
	 * Actions history manager for each device.
	 */
	private static Map<String, ActionsHistoryManager> instances = new HashMap<>();
	private static ListenerList listeners = new ListenerList();
	private final ArrayDeque<ActionsHistory> actionsHistoryList = new ArrayDeque<>();

	private ActionsHistoryManager(String identifier) {
		super();
		// The constructor registers itself, and getInstance relies on that for later lookups.
		instances.put(identifier, this);
	}

	/**
	 * Returns the actions history manager for the specified device, creating it if needed.
	 *
	 * @param deviceIdentifier
	 *           The device identifier to get the actions history.
	 *
	 * @return The actions history manager for the specified device.
	 */
	public static ActionsHistoryManager getInstance(String deviceIdentifier) {

		if (deviceIdentifier == null) {
			deviceIdentifier = ActionsHistory.LOCAL_ACTIONS_HISTORY_ID;
		}

		ActionsHistoryManager instance = instances.get(deviceIdentifier);
		if (instance == null) {
			instance = new ActionsHistoryManager(deviceIdentifier);
			// Listeners get a refresh only when a new device identifier appears, so that they can
			// rebuild their list of identifiers.
			fireRefreshEvent();
		}

		return instance;
	}

	public static String[] getAvailableIdentifiers() {
		// The order follows the HashMap and is not stable.
		Object[] identifiersObj = instances.keySet().toArray();
		String[] identifiersStr = new String[identifiersObj.length];

		for (int i = 0; i < identifiersObj.length; i++) {
			identifiersStr[i] = (String) identifiersObj[i];
		}
		return identifiersStr;
	}

	/**
	 * Add actions history event listener
	 *
	 * @param event
	 *           to listen
	 */
	public static void addActionsHistoryEventListener(IActionHistoryEvent event) {
		listeners.add(event);
	}

	/**
	 * Remove actions history event listener
	 *
	 * @param event
	 *           to listen
	 */
	public static void removeActionsHistoryEventListener(IActionHistoryEvent event) {
		listeners.remove(event);
	}

	/**
	 * Notifies listeners of the new actions history entry.
	 *
	 * @param actionsHistory
	 *           the added entry
	 */
	private static void fireAddEvent(final ActionsHistory actionsHistory) {

		// getListeners returns a snapshot array, so listeners may add or remove themselves during
		// notification.
		for (final Object listenerObj : listeners.getListeners()) {
			IActionHistoryEvent actionHistoryEvent = (IActionHistoryEvent) listenerObj;
			actionHistoryEvent.addEventInActionHistory(actionsHistory);
		}
	}

	/**
	 * Notifies listeners of the actions history refreshed.
	 */
	public static void fireRefreshEvent() {

		for (final Object listenerObj : listeners.getListeners()) {
			IActionHistoryEvent actionHistoryEvent = (IActionHistoryEvent) listenerObj;
			actionHistoryEvent.refreshHistorySelector();
		}
	}

	/**
	 * Add actions history entry.
	 * <p>
	 * If the new action entry is null or empty, it will not be added.
	 */
	public void addActionEntry(final ActionsHistory newActionEntry) {
		// We don't want to save empty actions
		if (newActionEntry == null || newActionEntry.getAction() == null || newActionEntry.getAction().isEmpty()) {
			return;
		}

		// Add action entry to the current index array
		actionsHistoryList.add(newActionEntry);

		// Notice listeners
		fireAddEvent(newActionEntry);
	}

	/**
	 * Return actions history.
	 *
	 * @return The actions history
	 */
	public ArrayDeque<ActionsHistory> getActionsHistoryList() {
		// The live deque is returned, so callers see later additions and can modify it directly.
		return actionsHistoryList;
	}
}
