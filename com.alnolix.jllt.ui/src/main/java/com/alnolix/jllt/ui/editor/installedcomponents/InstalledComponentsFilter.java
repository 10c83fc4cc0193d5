/*
 * Hides table rows whose file name and CRC both fail a case-insensitive substring search;
 * setSearchString builds the pattern and select applies it per row, passing every row while no
 * pattern is set.
 */
package com.alnolix.jllt.ui.editor.installedcomponents;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledLegacyComponent;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Installed packages filter match definition for TableViewer
 * 
 */
public class InstalledComponentsFilter extends ViewerFilter {
    /**
     * Filter regex joker
     */
    public static final String JOKER_REGEX_PATTERN = ".*"; //$NON-NLS-1$
    /**
     * Search pattern
     */
    private Pattern searchPattern;

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        InstalledLegacyComponent installedComponent = (InstalledLegacyComponent)element;
        if (searchPattern != null) {
            // A null file name or CRC simply does not match; a row passes if either field contains
            // the search text.
            if (installedComponent.getFilename() != null && searchPattern.matcher(installedComponent.getFilename()).matches()) {
                return true;
            }
            if (installedComponent.getCrc() != null && searchPattern.matcher(installedComponent.getCrc()).matches()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Set the search string
     * 
     * @param searchString
     *            the text to search for, or null or empty to disable filtering
     */
    public void setSearchString(String searchString) {
        if (searchString != null && !searchString.isEmpty()) {
            StringBuilder filterSubstring = new StringBuilder();
            // Pattern.quote makes the search text literal and the surrounding wildcards turn a
            // full match into a contains test; for example "a.b" matches "XA.BY" but not "axb".
            filterSubstring.append(JOKER_REGEX_PATTERN)
                           .append(Pattern.quote(searchString))
                           .append(JOKER_REGEX_PATTERN);
            searchPattern = Pattern.compile(filterSubstring.toString(), Pattern.CASE_INSENSITIVE);
        } else {
            // Null or empty input clears the pattern so that every row is shown.
            searchPattern = null;
        }
    }
}
