package com.alnolix.jllt.ui.editor.propertiesviewer;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Search filter for tree value lict.
 * 
 * 
 */
public class PropertiesViewerFilter extends ViewerFilter {

	/**
	 * Regex joker put around the quoted search string
	 */
	public static final String JOKER_REGEX_PATTERN = ".*";

	/** Compiled pattern */
	private Pattern searchPattern;

	/**
	 * Select element present in table.
	 * <p>
	 * A property is selected if its key matches the search string or if any of its values is selected (recursively).<br/>
	 * A value is selected if its property name or its value matches the search string.
	 * </p>
	 * 
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
		// With no pattern set, every element passes.
		boolean isFound = false;
		// in case the search box is empty let's consider each record matches
		if (this.searchPattern != null) {

			// test if element is a ContentProperty
			if (element instanceof ContentProperty) {
				ContentProperty tmp1 = (ContentProperty) element;

				// otherwise it is necessary to check if the record is matching the regex
				// check if property is matching the search pattern
				if (tmp1.getKey() != null && this.searchPattern.matcher(tmp1.getKey()).matches()) {
					// A property whose key matches is shown together with all of its values.
					isFound = true;
				} else {
					// Otherwise the property is kept only if at least one of its values passes.
					// The loop stops at the first one that does. A property with no values and a
					// non-matching key is hidden.
					Object[] children = tmp1.getAllValues();
					for (int i = 0; i < children.length && isFound == false; i++) {
						// The recursive call applies the value-couple rule below to each value.
						isFound = select(viewer, element, children[i]);
					}
				}
			} else {
				// if is a PropertyValueCouple
				if (element instanceof PropertyValueCouple) {
					// name of the property
					PropertyValueCouple property = (PropertyValueCouple) element;

					// A couple matches on either its property name or its value. Null parts are
					// skipped.
					if (property.getProperty() != null && this.searchPattern.matcher(property.getProperty()).matches()) {
						isFound = true;
					} else if (property.getValue() != null && this.searchPattern.matcher(property.getValue()).matches()) {
						// When a pattern is set, elements of any other type are never selected.
						isFound = true;
					}

				}
			}

		} else {
			isFound = true;
		}

		return isFound;
	}

	/**
	 * update the {@link PropertiesViewerFilter#searchPattern} according to the given string parameter
	 * <p>
	 * if paramter is not <code>null</code> or empty then search pattern become {@link PropertiesViewerFilter#JOKER_REGEX_PATTERN} + the given string +
	 * {@link PropertiesViewerFilter#JOKER_REGEX_PATTERN}
	 * </p>
	 * 
	 * @param a_searchString
	 */
	public void setSearchString(final String a_searchString) {
		if (a_searchString == null || a_searchString.isEmpty()) {
			// set to null if the parameter is null or empty....
			this.searchPattern = null;
		} else {
			// ... otherwise add the user parameter between regex joker pattern
			final StringBuilder filterSubstring = new StringBuilder();
			// This is the same literal, case-insensitive "contains" match used for installed
			// packages. For example, "a*b" matches only the text "a*b".
			filterSubstring.append(JOKER_REGEX_PATTERN).append(Pattern.quote(a_searchString)).append(JOKER_REGEX_PATTERN);
			this.searchPattern = Pattern.compile(filterSubstring.toString(), Pattern.CASE_INSENSITIVE);
		}
	}
}
