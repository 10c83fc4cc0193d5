/*
 * Converts between Float values and text through one DecimalFormat built from a pattern, the
 * locale's symbols and an integer multiplier. The multiplier scales values on both paths: with
 * multiplier 100 and pattern "0.0", 0.25f formats as "25.0" and "25.0" parses back to 0.25. Null
 * objects and null or blank strings give null.
 */
package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Default float formatter based on the built-in Java <code>DecimalFormat</code>.
 */
public class FloatFormat extends Format<Float> {

    // Attributes

    /** The default multiplier (no modification). */
    public static final int       DEFAULT_MULTIPLIER = 1;

    /** The format. */
    private final DecimalFormat format;

    // Constructors

    public FloatFormat(String pattern) throws NullPointerException {
        this(pattern, DEFAULT_MULTIPLIER, Locale.getDefault());
    }

    public FloatFormat(String pattern, int multiplier) throws NullPointerException {
        this(pattern, multiplier, Locale.getDefault());
    }

    public FloatFormat(String pattern, Locale locale) throws NullPointerException {
        this(pattern, DEFAULT_MULTIPLIER, locale);
    }

    /**
     * Every shorter constructor delegates here, filling in the default multiplier or the default
     * locale.
     */
    public FloatFormat(String pattern, int multiplier, Locale locale) throws NullPointerException {
        // Check format and locale
        if (pattern == null) {
            throw new NullPointerException("The pattern cannot be null.");
        }
        if (locale == null) {
            throw new NullPointerException("The locale cannot be null.");
        }
        // Creates the format
        this.format = new DecimalFormat(pattern, new DecimalFormatSymbols(locale));
        // Set once after construction and before any use, so every later format and parse call
        // applies the same scaling.
        this.format.setMultiplier(multiplier);
    }

    // Methods

    @Override
    public String toString(Float object) throws IllegalObjectException {
        if (object == null) {
            return null;
        }
        // Any Throwable from the format, including a runtime one, is wrapped so callers only see
        // IllegalObjectException.
        try {
            // Formats the Float
            return this.format.format(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided float cannot be formatted.", throwable);
        }
    }

    @Override
    public Float toObject(String string) throws IllegalStringException {
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        // The parsed Number is a Long or a Double and floatValue narrows it, so digits beyond
        // float precision are lost; text whose start cannot be parsed throws ParseException, which
        // is wrapped below.
        try {
            // Parse the Float
            return ((Number) this.format.parseObject(string)).floatValue();
        }
        catch (Throwable throwable) {
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
