package com.alnolix.jllt.core.util.formatter.exception;

import com.alnolix.jllt.core.util.formatter.Format;

/**
 * Thrown by a {@link Format} when an object cannot be formatted into a string.
 */
public class IllegalObjectException extends RuntimeException {

    /**
     * Fixed so the serialized form does not change with recompilation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param source
     *            is the format that failed.
     * @param message
     *            is the message.
     * @param cause
     *            is the cause.
     */
    public IllegalObjectException(Format<?> source, String message, Throwable cause) {
        // The source format is not stored; only the message and cause are kept.
        super(message, cause);
    }
}
