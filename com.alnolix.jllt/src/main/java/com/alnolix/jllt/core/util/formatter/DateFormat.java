package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default date formatter based on the built-in Java <code>SimpleDateFormat</code>.
 */
public class DateFormat extends Format<Date> {

    // Fields

    /** The style value for the smart date. */
    public static final int        SMART           = 4;
    /** The style value for the smart date with long time. */
    public static final int        SMART_LONGTIME  = 5;

    // Nested Types

    /**
     * The type of style to use.
     */
    public enum Style {
        /** The short representation of the date. */
        SHORT(java.text.DateFormat.SHORT),
        /** The medium representation of the date. */
        MEDIUM(java.text.DateFormat.MEDIUM),
        /** The smart library representation of the date. */
        SMART(DateFormat.SMART),
        /** The smart library representation of the date with long time. */
        SMART_LONGTIME(DateFormat.SMART_LONGTIME),
        /** The long representation of the date. */
        LONG(java.text.DateFormat.LONG),
        /** The default representation of the date (same as MEDIUM). */
        DEFAULT(java.text.DateFormat.DEFAULT);

        /** The internal style. */
        private final int style;

        /**
         * Each constant carries the int passed to java.text.DateFormat, or the local SMART values,
         * which that class never receives.
         */
        private Style(int style) {
            // Create a new style with a value
            this.style = style;
        }

        /**
         * Returns the integer representation of the style.
         */
        final int toInteger() {
            return this.style;
        }
    }

    // Attributes

    /** The format. */
    private final java.text.Format format;

    // Constructors

    public DateFormat(String pattern) throws NullPointerException {
        // The default locale is captured at construction time.
        this(pattern, Locale.getDefault());
    }

    public DateFormat(String pattern, Locale locale) throws NullPointerException {
        // Check format and locale
        if (pattern == null) {
            throw new NullPointerException("The pattern cannot be null.");
        }
        if (locale == null) {
            throw new NullPointerException("The locale cannot be null.");
        }
        // Creates the format
        this.format = new SimpleDateFormat(pattern, new DateFormatSymbols(locale));
    }

    public DateFormat(Style dateStyle, Style timeStyle) throws NullPointerException {
        this(dateStyle, timeStyle, Locale.getDefault());
    }

    /**
     * Either style may be null but not both; a null style selects a date-only or time-only format.
     */
    public DateFormat(Style dateStyle, Style timeStyle, Locale locale) throws NullPointerException {
        // Check styles and locale
        if ((dateStyle == null) && (timeStyle == null)) {
            throw new NullPointerException("The date and time styles cannot be both null.");
        }
        if (locale == null) {
            throw new NullPointerException("The locale cannot be null.");
        }
        // Creates the format
        if ((timeStyle == Style.SMART) || (dateStyle == Style.SMART)) {
            this.format = new SimpleDateFormat(Messages.Format_SmartDate, locale);
        }
        else if ((timeStyle == Style.SMART_LONGTIME) || (dateStyle == Style.SMART_LONGTIME)) {
            this.format = new SimpleDateFormat(Messages.Format_SmartDateLongTime, locale);
        }
        else {
            if ((timeStyle != null) && (dateStyle == null)) {
                this.format = java.text.DateFormat.getTimeInstance(timeStyle.toInteger(), locale);
            }
            else if ((dateStyle != null) && (timeStyle == null)) {
                this.format = java.text.DateFormat.getDateInstance(dateStyle.toInteger(), locale);
            }
            else {
                // Both styles are non-null here, because the case with both null was rejected
                // above.
                this.format = java.text.DateFormat.getDateTimeInstance(dateStyle.toInteger(), timeStyle.toInteger(), locale);
            }
        }
    }

    // Methods

    @Override
    public String toString(Date object) throws IllegalObjectException {
        if (object == null) {
            return null;
        }
        try {
            // Formats the Date
            return this.format.format(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided date cannot be formatted.", throwable);
        }
    }

    /**
     * The whole string need not match: parseObject stops at the first unparsable character and
     * returns what it read so far.
     */
    @Override
    public Date toObject(String string) throws IllegalStringException {
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        try {
            // Parse the Date
            return (Date) this.format.parseObject(string);
        }
        catch (Throwable throwable) {
            // A string with no parsable date at its start also lands here, since parseObject then
            // throws ParseException.
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
