package com.alnolix.jllt.ui.editor.catalogue;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the inner-files table of the catalogue editor: the entries of the list of
 * inner files given as input, in their order.
 */
public class InnerFilesContentProvider extends ArrayContentProvider {
}
