/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Log output given to the session by its user (only the calls the stand-in makes).
 */
public interface NTPT3Logger extends Serializable {

	void fine(String message);

	void info(String message);

	void severe(String message, Throwable t);

	boolean isLoggableFine();
}
