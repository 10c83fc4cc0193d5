/*
 * Converts between Integer values and text through one DecimalFormat built from a pattern and the
 * locale's symbols. With the plain pattern "0", 1234 formats as "1234" with no grouping. Null and
 * blank strings map to null, and failures come back wrapped in the package's exception types.
 */
package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Default integer formatter based on the built-in Java <code>DecimalFormat</code>.
 */
public class IntegerFormat extends Format<Integer> {

    // Attributes

    /** The plain integer pattern. */
    public static final String           NORMAL_FORMAT = "0";

    /** The format. */
    private final java.text.Format       format;

    // Constructors

    public IntegerFormat(String pattern) throws NullPointerException {
        // The default locale is captured at construction, not at each format or parse call.
        this(pattern, Locale.getDefault());
    }

    public IntegerFormat(String pattern, Locale locale) throws NullPointerException {
        // Check format and locale
        if (pattern == null) {
            // A non-null but invalid pattern instead makes DecimalFormat throw
            // IllegalArgumentException, which is not wrapped.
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
    public String toString(Integer object) throws IllegalObjectException {
        if (object == null) {
            return null;
        }
        try {
            // Formats the Integer
            return this.format.format(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided integer cannot be formatted.", throwable);
        }
    }

    @Override
    public Integer toObject(String string) throws IllegalStringException {
        // Whitespace-only text counts as blank and returns null.
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        // parseObject returns a Long or a Double and intValue narrows it: "2.7" gives 2, and
        // "3000000000" wraps to -1294967296.
        try {
            // Parse the Integer
            return ((Number) this.format.parseObject(string)).intValue();
        }
        catch (Throwable throwable) {
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
