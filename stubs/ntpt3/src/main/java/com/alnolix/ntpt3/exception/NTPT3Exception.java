/*
 * Stand-in for the maker's NTPT3 session library (com.alnolix.ntpt3), which can't be had: only the
 * types and members the project calls, working on a local folder that acts as the terminal's file system.
 */
package com.alnolix.ntpt3.exception;

/**
 * A session command that could not be carried out.
 */
public class NTPT3Exception extends Exception {
	private static final long serialVersionUID = 1L;

	public NTPT3Exception(String message) {
		super(message);
	}

	public NTPT3Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
