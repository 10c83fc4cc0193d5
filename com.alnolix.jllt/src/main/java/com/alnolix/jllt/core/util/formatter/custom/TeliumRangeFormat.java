/*
 * Converts a Telium range to its label and back by scanning every range, in declaration order, for
 * the first whose label equals the string.
 */
package com.alnolix.jllt.core.util.formatter.custom;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.util.formatter.Format;
import com.alnolix.jllt.core.util.formatter.exception.IllegalObjectException;
import com.alnolix.jllt.core.util.formatter.exception.IllegalStringException;

/**
 * Formats a Telium range with its label.
 */
public class TeliumRangeFormat extends Format<TeliumRange> {

    // Methods

    @Override
    public String toString(TeliumRange object) throws IllegalObjectException {
        // A null range becomes the empty string instead of failing.
        return object == null ? "" : object.getTeliumRange();
    }

    /**
     * Parses a label.
     */
    @Override
    public TeliumRange toObject(String string) throws IllegalStringException {
        for (TeliumRange range : TeliumRange.values()) {
            // The match is exact and case sensitive; AXIUM and ALL match their enum names, their
            // label fallback.
            if (range.getTeliumRange().equals(string)) {
                return range;
            }
        }
        // A null string ends here too, since no range label is ever null.
        throw new IllegalStringException(this, "The provided string is not a Telium range.", null);
    }
}
