/*
 * Converts a transfer direction to the text of its toString and back, scanning all directions in
 * declaration order and returning the first whose text equals the string.
 */
package com.alnolix.jllt.core.util.formatter.custom;

import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;

/**
 * Formats a transfer direction with its label.
 */
public class TransferDirectionFormat extends Format<TransferDirection> {

    // Methods

    @Override
    public String toString(TransferDirection object) throws IllegalObjectException {
        // A null direction becomes the empty string instead of failing.
        return object == null ? "" : object.toString();
    }

    /**
     * Parses a label.
     */
    @Override
    public TransferDirection toObject(String string) throws IllegalStringException {
        for (TransferDirection direction : TransferDirection.values()) {
            // The match is exact and case sensitive, so parsing gives back the same direction only
            // when no earlier direction has the same text.
            if (direction.toString().equals(string)) {
                return direction;
            }
        }
        // The cause is null since no exception was caught.
        throw new IllegalStringException(this, "The provided string is not a transfer direction.", null);
    }
}
