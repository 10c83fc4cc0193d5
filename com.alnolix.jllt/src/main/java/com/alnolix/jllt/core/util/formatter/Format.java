package com.alnolix.jllt.core.util.formatter;

import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

/**
 * This abstract component class is the base class for formatting descendants.
 */
public abstract class Format<T> {

    // Methods

    /**
     * Converts the provided object into a string.
     * @param object
     *            is the object to convert.
     * @return The string representation of the object.
     */
    public abstract String toString(T object) throws IllegalObjectException;

    /**
     * Converts the provided string into an object.
     * @param string
     *            is the string to convert.
     * @return The object of the string.
     */
    public abstract T toObject(String string) throws IllegalStringException;
}
