package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

/**
 * Default boolean formatter. It uses the built-in Java <code>Boolean</code> formatter.
 */
public class BooleanFormat extends Format<Boolean> {

    // Methods

    @Override
    public String toString(Boolean object) throws IllegalObjectException {
        // Formats the Boolean
        return object == null ? null : object.toString();
    }

    /**
     * Any string other than "true" in any letter case, including an empty one, parses to false
     * rather than failing; a null string throws NullPointerException.
     */
    @Override
    public Boolean toObject(String string) throws IllegalStringException {
        // Parse the boolean
        if (string.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        else {
            return Boolean.FALSE;
        }
    }
}
