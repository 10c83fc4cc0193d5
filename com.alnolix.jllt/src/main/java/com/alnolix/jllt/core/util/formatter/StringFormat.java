/*
 * Formats strings as themselves: both conversions return their argument unchanged, so a null stays
 * null and neither method throws.
 */
package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

/**
 * Identity formatter of strings.
 */
public class StringFormat extends Format<String> {

    // Methods

    @Override
    public String toString(String object) throws IllegalObjectException {
        return object;
    }

    @Override
    public String toObject(String string) throws IllegalStringException {
        return string;
    }
}
