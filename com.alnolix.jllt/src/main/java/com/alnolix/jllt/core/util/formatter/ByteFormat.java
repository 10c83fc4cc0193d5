/*
 * Converts between Byte values and text through one DecimalFormat, built from a pattern and the
 * locale's symbols and kept for the formatter's life. Null objects and null or blank strings give
 * null. Any failure is rethrown wrapped in the package's exception types.
 */
package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Default byte formatter based on the built-in Java <code>DecimalFormat</code>.
 */
public class ByteFormat extends Format<Byte> {

    // Attributes

    /** The format. */
    private final java.text.Format format;

    // Constructor

    public ByteFormat(String pattern) throws NullPointerException {
        // The default locale is read once here, so a later change of the default does not affect
        // this formatter.
        this(pattern, Locale.getDefault());
    }

    public ByteFormat(String pattern, Locale locale) throws NullPointerException {
        // Check format and locale
        if (pattern == null) {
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
    public String toString(Byte object) throws IllegalObjectException {
        if (object == null) {
            return null;
        }
        try {
            // Formats the Byte
            return this.format.format(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided Byte cannot be formatted.", throwable);
        }
    }

    @Override
    public Byte toObject(String string) throws IllegalStringException {
        if ((string == null) || (string.trim().length() == 0)) {
            // Blank means empty after trim, so "   " gives null rather than a parse error.
            return null;
        }
        // parseObject yields a Long or a Double and byteValue narrows it, so "1.9" gives 1 and
        // "300" wraps to 44; text after the leading number is ignored.
        try {
            // Parse the Byte
            return ((Number) this.format.parseObject(string)).byteValue();
        }
        catch (Throwable throwable) {
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
