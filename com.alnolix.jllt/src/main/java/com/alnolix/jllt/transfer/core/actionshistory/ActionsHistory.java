/*
 * Holds one actions history entry: its time, action text, severity and device name; the shorter
 * constructors chain to the four-argument one, filling in the current time and NORMAL severity.
 */
package com.alnolix.jllt.transfer.core.actionshistory;

import java.util.Date;

import com.alnolix.jllt.transfer.core.actionshistory.ActionsHistoryManager.ActionEntrySeverity;

public class ActionsHistory {

	/**
	 * Identifier of the local device's actions history (empty string).
	 */
	public static final String LOCAL_ACTIONS_HISTORY_ID = "";

	private Date date;
	private String action;
	private ActionEntrySeverity actionEntrySeverity;
	private String deviceName;

	public ActionsHistory(Date date, String action, String deviceName,
			ActionEntrySeverity actionEntrySeverity) {
		super();
		this.date = date;
		this.action = action;
		this.actionEntrySeverity = actionEntrySeverity;

		// A null device name becomes the local identifier, the same key
		// ActionsHistoryManager.getInstance uses for a null device.
		if (deviceName == null) {
			this.deviceName = LOCAL_ACTIONS_HISTORY_ID;
		} else {
			this.deviceName = deviceName;
		}
	}

	public ActionsHistory(String action, String deviceName, ActionEntrySeverity severity) {
		this(new Date(), action, deviceName, severity);
	}

	public ActionsHistory(String action, String deviceName) {
		this(action, deviceName, ActionEntrySeverity.NORMAL);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getAction() {
		return action;
	}

	/**
	 * ActionsHistoryManager.addActionEntry skips an entry whose action is null or empty.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Unlike the constructor, this stores null as given.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public ActionEntrySeverity getActionEntrySeverity() {
		return actionEntrySeverity;
	}

	public void setActionEntrySeverity(ActionEntrySeverity actionEntrySeverity) {
		this.actionEntrySeverity = actionEntrySeverity;
	}

}
