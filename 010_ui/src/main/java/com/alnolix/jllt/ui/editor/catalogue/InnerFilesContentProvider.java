package com.alnolix.jllt.ui.editor.catalogue;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content provider of the inner-files table of the catalogue editor: the entries of the list of
 * inner files given as input, in their order.
 */
public class InnerFilesContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		return ((List<?>) inputElement).toArray();
	}
}
