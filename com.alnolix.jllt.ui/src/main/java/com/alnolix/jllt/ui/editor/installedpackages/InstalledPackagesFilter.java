package com.alnolix.jllt.ui.editor.installedpackages;

import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Search filter for installed packages
 * 
 * 
 */
public class InstalledPackagesFilter extends ViewerFilter {

	/**
	 * Regex joker put around the quoted search string
	 */
	public static final String JOKER_REGEX_PATTERN = ".*";

	/** Compiled search pattern */
	private Pattern searchPattern;

	@Override
	public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
		// With no pattern set, every package passes the filter.
		boolean isFound = false;
		final InstalledTetraPackage installedPackage = (InstalledTetraPackage) element;
		// in case the search box is empty let's consider each record matches
		if (this.searchPattern != null) {
			// otherwise it is necessary to check if the record is matching the regex
			if (installedPackage.getFriendlyName() != null
					&& this.searchPattern.matcher(installedPackage.getFriendlyName()).matches()) {
				isFound = true;
			} else if (installedPackage.getFullIdentifier() != null
					&& this.searchPattern.matcher(installedPackage.getFullIdentifier()).matches()) {
				isFound = true;
			} else if (installedPackage.getFilename() != null
					&& this.searchPattern.matcher(installedPackage.getFilename()).matches()) {
				isFound = true;
			} else if (installedPackage.getCrc() != null
					&& this.searchPattern.matcher(installedPackage.getCrc()).matches()) {
				isFound = true;
			}
		} else {
			isFound = true;
		}

		return isFound;
	}

	/**
	 * update the {@link InstalledPackagesFilter#searchPattern} according to the given string parameter
	 * <p>
	 * if paramter is not <code>null</code> or empty then search pattern become {@link InstalledPackagesFilter#JOKER_REGEX_PATTERN} + the given string +
	 * {@link InstalledPackagesFilter#JOKER_REGEX_PATTERN}
	 * </p>
	 * 
	 * @param a_searchString
	 */
	public void setSearchString(final String a_searchString) {
		// A null or empty string removes the filter, so every row is shown again.
		if (a_searchString == null || a_searchString.isEmpty()) {
			// set to null if the parameter is null or empty....
			this.searchPattern = null;
		} else {
			// ... otherwise add the user parameter between regex joker pattern
			final StringBuilder filterSubstring = new StringBuilder();
			// Pattern.quote makes every character of the input literal. The .* on each side is
			// needed because matches() must cover the whole string. For example, "1.2" matches any
			// text containing "1.2", not "1x2".
			filterSubstring.append(JOKER_REGEX_PATTERN).append(Pattern.quote(a_searchString)).append(JOKER_REGEX_PATTERN);
			// CASE_INSENSITIVE makes "ABC" match a field holding "abc".
			this.searchPattern = Pattern.compile(filterSubstring.toString(), Pattern.CASE_INSENSITIVE);
		}
	}
}
