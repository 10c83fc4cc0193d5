package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Built-in File size formatter based on the built-in Java <code>DecimalFormat</code>.
 */
public class FileSizeFormat extends Format<Long> {

    // Attributes

    /** The unit default literal KIBIBYTE (1024<sup>1</sup>). */
    public static final int            KIBIBYTE = 1024;

    /** The format. */
    private final java.text.Format     format;

    // Constructor

    public FileSizeFormat() throws NullPointerException {
        // The locale only affects the parser used by toObject; getReadableFileSize ignores it.
        this(Locale.getDefault());
    }

    public FileSizeFormat(Locale locale) throws NullPointerException {
        // Check locale
        if (locale == null) {
            throw new NullPointerException("The locale cannot be null.");
        }
        // Creates a new instance
        this.format = new DecimalFormat(Messages.Format_FileSize, new DecimalFormatSymbols(locale));
    }

    // Methods

    @Override
    public String toString(Long object) throws IllegalObjectException {
        if (object == null) {
            return null;
        }
        try {
            return getReadableFileSize(object);
        }
        catch (Throwable throwable) {
            throw new IllegalObjectException(this, "The provided long cannot be formatted into file size.", throwable);
        }
    }

    /**
     * Gets a human readable representation of the specified file size.
     * @param size
     *            is the file size to format.
     * @return Human readable representation of the specified file size.
     */
    public static String getReadableFileSize(final long size) {
        // Checks value
        if (size <= 0) {
            return "";
        }
        final String[] units = {Messages.FileSize_B, Messages.FileSize_KB, Messages.FileSize_MB, Messages.FileSize_GB, Messages.FileSize_TB, Messages.FileSize_EB};
        // digitGroups is the power of 1024 below the size, for example 1536 gives 1, so the value
        // is 1.5 in the second unit.
        final int digitGroups = (int) (Math.log10(size) / Math.log10(KIBIBYTE));
        // Process
        final StringBuilder sizeString = new StringBuilder();
        // This DecimalFormat uses the default locale, not the one given to the constructor.
        sizeString.append(new DecimalFormat(Messages.Format_FileSize).format(size / Math.pow(KIBIBYTE, digitGroups)));
        // Only six units exist, so digitGroups above 5, sizes from 1024^6, would index past the
        // array.
        sizeString.append(units[digitGroups]);
        return sizeString.toString();
    }

    /**
     * Parsing reads only the leading number with the instance format; a unit suffix is not scaled
     * back, so "1.5KB" gives 1, not 1536.
     */
    @Override
    public Long toObject(String string) throws IllegalStringException {
        if ((string == null) || (string.trim().length() == 0)) {
            return null;
        }
        try {
            // Parse the file size
            return ((Number) this.format.parseObject(string)).longValue();
        }
        catch (Throwable throwable) {
            throw new IllegalStringException(this, "The provided string cannot be parsed.", throwable);
        }
    }
}
