/*
 * Orders InstalledLegacyComponent rows of a table by one of five columns, chosen through
 * sortColumn, and flips the result according to a two-valued direction flag that getDirection
 * reports as an SWT sort indicator. Columns 0 to 4 are package type, file name, component number,
 * version with release, and CRC; any other index leaves rows unordered.
 */
package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

public class InstalledComponentsComparator extends ViewerComparator {
    private static final int ASCENDING = 1;
    private int propertyIndex = 0;
    /**
     * Holds only 0 or 1, changed by sortColumn; starting at 0 means the first click on column 0
     * flips it to 1.
     */
    private int direction = 0;

    public int getDirection() {
        if (direction == ASCENDING) {
            return SWT.DOWN;
        } else {
            return SWT.UP;
        }
    }

    /**
     * Set the column to sort on
     * 
     * @param column
     *            the column index
     */
    public void sortColumn(int column) {
        if (column == propertyIndex) {
            // If the same column is clicked, sort in the opposite direction
            direction = 1 - direction;
        } else {
            // We sort in the ascending order because of the new column
            propertyIndex = column;
            // A column switch always starts at 1, so column 2 clicked after column 0 sorts with
            // the natural result negated.
            direction = ASCENDING;
        }
    }

    public int getPropertyIndex() {
        return propertyIndex;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Viewer viewer, Object obj1, Object obj2) {
        int comparison = 0;
        InstalledLegacyComponent installedComponent1 = (InstalledLegacyComponent)obj1;
        InstalledLegacyComponent installedComponent2 = (InstalledLegacyComponent)obj2;

        switch (propertyIndex) {
        case 0:
            comparison = compareObject(installedComponent1.getPackageType(), installedComponent2.getPackageType());
            break;
        case 1:
            comparison = installedComponent1.getFilename().compareToIgnoreCase(installedComponent2.getFilename());
            break;
        case 2:
            // Component numbers are compared as integers, so "9" sorts before "10" although the
            // strings compare the other way; a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            final String componentNumberStr1 = installedComponent1.getComponentNumber();
            final String componentNumberStr2 = installedComponent2.getComponentNumber();
            // If either number is missing, the strings are compared instead so that null sorts
            // lowest.
            if (componentNumberStr1 == null || componentNumberStr2 == null) {
                comparison = compareObject(installedComponent1.getComponentNumber(), installedComponent2.getComponentNumber());
            } else {
                final Integer componentNumber1 = Integer.valueOf(componentNumberStr1);
                final Integer componentNumber2 = Integer.valueOf(componentNumberStr2);
                comparison = compareObject(componentNumber1, componentNumber2);
            }
            break;
        case 3:
            comparison = compareObject(installedComponent1.getVersionNumber(), installedComponent2.getVersionNumber());
            // Equal versions fall back to the release number as a tie-breaker.
            if (comparison == 0) {
                comparison = compareObject(installedComponent1.getReleaseNumber(), installedComponent2.getReleaseNumber());
            }
            break;
        case 4:
            comparison = installedComponent1.getCrc().compareTo(installedComponent2.getCrc());
            break;
        default:
            comparison = 0;
        }
        // With direction at 1 the natural order is negated, so 9 versus 10 returns 1 instead of
        // -1; with 0 it is kept.
        if (direction == ASCENDING) {
            comparison = -comparison;
        }
        return comparison;
    }

    /**
     * Compare two Comparable objects, null being lower than any value
     * 
     * @param o1
     *            the first object
     * @param o2
     *            the second object
     * @return the comparison result
     */
    private <T extends Comparable<T>> int compareObject(T o1, T o2) {
        int comparison = 0;
        // Null counts as smaller than any value and two nulls as equal, so rows with missing data
        // group at one end.
        if (o1 == null && o2 == null) {
            comparison = 0;
        } else if (o1 == null) {
            comparison = -1;
        } else if (o2 == null) {
            comparison = 1;
        } else {
            comparison = o1.compareTo(o2);
        }
        return comparison;
    }
}
