/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.session;

/**
 * Kind of terminal information asked for.
 */
public enum TerminalInformationType {
	/** The terminal's clock, as yyyy-MM-dd'T'HH:mm:ss followed by the zone offset. */
	DATE_TIME_INFO
}
