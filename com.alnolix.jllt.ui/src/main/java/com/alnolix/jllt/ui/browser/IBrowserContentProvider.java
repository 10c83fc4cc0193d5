package com.alnolix.jllt.ui.browser;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider of a browser tree (a virtual tree: elements are asked for by index).
 */
public interface IBrowserContentProvider extends ITreeContentProvider {

	/**
	 * Update the element at this index of the tree
	 * 
	 * @param index the index
	 */
	void updateElement(int index);

	/**
	 * Get the inner files of a container file
	 * 
	 * @param parentFile the container file
	 * @return its inner files
	 */
	Object[] getInnerFilesByContainerFile(AbstractFile parentFile);
}
