/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Told of each automatic keep-alive echo.
 */
public interface KeepAliveListener extends Serializable {

	void onKeepAliveSuccessful();

	/**
	 * @param reason
	 *            why the terminal is considered gone
	 */
	void onKeepAliveFail(String reason);
}
