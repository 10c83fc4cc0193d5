package com.alnolix.jllt.core.exception;

/**
 * Unchecked exception of the LLT core: raised by the file, transfer and terminal layers and
 * shown to the user (or to the Ant build) through its message.
 */
public class LLTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception without message
	 */
	public LLTException() {
	}

	/**
	 * @param message The message
	 */
	public LLTException(final String message) {
		super(message);
	}

	/**
	 * @param cause The cause
	 */
	public LLTException(final Throwable cause) {
		// The cause's message becomes this message so the user sees it. A null cause gives a null
		// message.
		this(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * @param message The message
	 * @param cause The cause
	 */
	public LLTException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message The message
	 * @param errorCode The error code given by the caller (not kept: no one reads it)
	 */
	public LLTException(final String message, final int errorCode) {
		super(message);
	}

}
