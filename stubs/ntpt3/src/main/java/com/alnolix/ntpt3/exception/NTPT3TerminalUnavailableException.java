/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.exception;

/**
 * The terminal no longer answers on the link.
 */
public class NTPT3TerminalUnavailableException extends NTPT3Exception {
	private static final long serialVersionUID = 1L;

	public NTPT3TerminalUnavailableException(String message) {
		super(message);
	}
}
