package com.alnolix.jllt.ui.editor.catalogue;

import com.alnolix.jllt.file.core.dao.local.LocalDestinationDirective;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.dao.local.LocalInnerContainer;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters catalogue inner files to show only duplicated or missing files.
 *
 */
public class DuplicatesInnerFilesFilter extends ViewerFilter {
	public static final int MODE_NO_FILTER =0;
	public static final int MODE_DUPLICATES =1;
	public static final int MODE_MISSING =2;
	/**
	 * The Duplicates filter mode currently set
	 */
	private int filterMode = MODE_NO_FILTER;
	private Set<Object> duplicatedList = new HashSet<Object>();

	/**
	 * Setup the filter mode
	 *
	 * @param filterMode - the filter mode to set
	 */
	void setFilterMode(int filterMode) {
		this.filterMode = filterMode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers
	 * .Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Any value other than the two filter modes, including MODE_NO_FILTER, shows every
		// element.
		switch(filterMode) {
		case MODE_DUPLICATES :
			// always keep the destination directives
			if (element instanceof LocalDestinationDirective) {
				return true;
			}
			// if there are no duplicate to filter
			if (duplicatedList == null || duplicatedList.isEmpty()) {
				return false;
			}
			// keep the containers of the duplicate file
			if (parentElement instanceof LocalInnerContainer) {
				LocalInnerContainer container = (LocalInnerContainer) parentElement;
				if(duplicatedList.contains(container))
				return true;
			}
			// keep the duplicate files
			return duplicatedList.contains(element);
		case MODE_MISSING :
			// always keep the destination directives
			if (element instanceof LocalDestinationDirective) {
				return true;
			}
			if (element instanceof LocalFile){
				LocalFile elementFile = (LocalFile) element;
				// A missing line that is only a comment is not reported; a container is kept when
				// any file inside it is missing, so the path to the missing file stays visible.
				if ((!elementFile.exists() && !elementFile.isCommentOnly())
						|| (elementFile.isContainer() && elementFile.getFirstMissingFile( ) != null)){
					return true;
				}
			}
			return false;
		default :
			return true;
		}
	}

	/**
	 * @param duplicatesList the set of duplicated elements to keep
	 */
	void setDuplicatesList(Set<Object> duplicatesList) {
		this.duplicatedList = duplicatesList;

	}

}
