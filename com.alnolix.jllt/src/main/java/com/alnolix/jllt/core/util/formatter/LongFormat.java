/*
 * Converts between Long values and text through one DecimalFormat built from a pattern and the
 * locale's symbols, kept final so each call reuses it. Null objects and null or blank strings give
 * null. Formatting and parsing errors are rethrown as IllegalObjectException and
 * IllegalStringException with the original cause.
 */
package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Default long formatter based on the built-in Java <code>DecimalFormat</code>.
 */
public class LongFormat extends Format<Long> {

    // Attributes

    /** The format. */
    private final java.text.Format format;

    // Constructor

    public LongFormat(String pattern) throws NullPointerException {
        this(pattern, Locale.getDefault());
    }

    public LongFormat(String pattern, Locale locale) throws NullPointerException {
        // Check format and locale
        if (pattern == null) {
            // The pattern is checked first, so passing both null reports the pattern.
            throw new NullPointerException("The pattern cannot be null.");
        }
        if (locale == null) {
            throw new NullPointerException("The locale cannot be null.");
        }
        // Creates the format
        this.format = new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
    }

    // Methods

    @Override
    public String toString(Long object) throws IllegalObjectException {
        // Null is passed through as null rather than formatted.
        if (object == null) {
            return null;
        }
        try {
            // Formats the Long
            return this.format.format(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided long cannot be formatted.", throwable);
        }
    }

    @Override
    public Long toObject(String string) throws IllegalStringException {
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        // A number too large for a long comes back from parseObject as a Double, and longValue
        // clamps it, so "99999999999999999999" gives 9223372036854775807, while "1.5" gives 1.
        try {
            // Parse the Long
            return ((Number) this.format.parseObject(string)).longValue();
        }
        catch (Throwable throwable) {
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
