package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.transfer.core.manager.TransferManager;

import java.util.regex.Pattern;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter of the browser tree and details table. The tree keeps every folder and container, and in
 * the directory only mode nothing else (while the details table shows the files). Other files and
 * folders are kept when their name matches the search string (case insensitive; "*" and "?" are
 * wildcards, otherwise the name must contain it); files also, when the product code filter is on,
 * when they suit the Telium range of the active terminal.
 */
public class FileFilter extends ViewerFilter {

	private boolean directoryOnly;

	private Pattern searchPattern;

	private boolean productCodeFilter;

	private String terminalDeviceName;

	/**
	 * Set the directory only mode
	 * 
	 * @param directoryOnly true to keep only the directories
	 */
	public void setDirectoryOnly(boolean directoryOnly) {
		this.directoryOnly = directoryOnly;
	}

	/**
	 * Set the search string
	 * 
	 * @param searchString the text the file names must match; null or empty keeps every file
	 */
	public void setSearchString(String searchString) {
		// A null or empty search string clears the pattern, so every name matches.
		if (searchString == null || searchString.isEmpty()) {
			this.searchPattern = null;
		} else {
			StringBuilder regex = new StringBuilder();
			// Without a wildcard the text is wrapped in ".*" so the name only has to contain it.
			// With a wildcard the whole name must match: "abc" matches "xabcy", but "a?c" matches
			// "abc" and not "xabc".
			boolean hasWildcard = searchString.indexOf('*') >= 0 || searchString.indexOf('?') >= 0;
			if (!hasWildcard) {
				regex.append(".*"); //$NON-NLS-1$
			}
			for (char c : searchString.toCharArray()) {
				if (c == '*') {
					regex.append(".*"); //$NON-NLS-1$
				} else if (c == '?') {
					regex.append('.');
				} else {
					// Each character is quoted, so regex characters such as "." or "(" in the
					// search text stay literal.
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			if (!hasWildcard) {
				regex.append(".*"); //$NON-NLS-1$
			}
			// DOTALL lets "*" and "?" match line breaks in a name as well.
			this.searchPattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		}
	}

	/**
	 * Set the product code filter
	 * 
	 * @param enabled true to keep only the files suited to the terminal's Telium range
	 * @param terminalDeviceName the active terminal, null when there is none
	 */
	public void setProductCodeFilter(boolean enabled, String terminalDeviceName) {
		this.productCodeFilter = enabled;
		this.terminalDeviceName = terminalDeviceName;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Elements that are not files are always kept.
		if (!(element instanceof AbstractFile)) {
			return true;
		}
		AbstractFile file = (AbstractFile) element;
		boolean nameMatches = searchPattern == null || searchPattern.matcher(file.getName()).matches();
		if (file.isDirectory() || file.isContainer()) {
			// the tree keeps every folder and container, so that they can still be browsed
			return viewer instanceof TreeViewer || nameMatches;
		}
		// In directory only mode every plain file is dropped, in any viewer this filter is set on.
		if (directoryOnly || !nameMatches) {
			return false;
		}
		// With no active terminal, the product code filter keeps every file that passed the name
		// check.
		return !productCodeFilter || terminalDeviceName == null
				|| TransferManager.getInstance(terminalDeviceName).isTeliumRangeValid(file, null, false);
	}
}
