package com.alnolix.jllt.core.exception;

/**
 * Unchecked exception of the LLT core: raised by the file, transfer and terminal layers and
 * shown to the user (or to the Ant build) through its message.
 */
public class LLTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Error code given by the caller, 0 when none */
	private final int errorCode;

	/**
	 * Creates an exception without message
	 */
	public LLTException() {
		this(null, null, 0);
	}

	/**
	 * @param message The message
	 */
	public LLTException(final String message) {
		this(message, null, 0);
	}

	/**
	 * @param cause The cause
	 */
	public LLTException(final Throwable cause) {
		this(cause == null ? null : cause.getMessage(), cause, 0);
	}

	/**
	 * @param message The message
	 * @param cause The cause
	 */
	public LLTException(final String message, final Throwable cause) {
		this(message, cause, 0);
	}

	/**
	 * @param message The message
	 * @param errorCode The error code given by the caller
	 */
	public LLTException(final String message, final int errorCode) {
		this(message, null, errorCode);
	}

	private LLTException(final String message, final Throwable cause, final int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return The error code given by the caller, 0 when none
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
