package com.alnolix.jllt.core.teminalcommand;

/**
 * Listener told when a terminal gets connected or disconnected.
 */
public interface IConnectionCallbackListener {

	/**
	 * @return the name of the device this listener is interested in, or null (local side)
	 */
	String getDeviceName();

	/**
	 * Callback when the terminal is connected
	 */
	void connected();

	/**
	 * Callback when the terminal is disconnected
	 */
	void disconnected();
}
