package com.alnolix.jllt.ui.common.editor;

import org.eclipse.ui.IEditorInput;

/**
 * interface that should be implemented by all classes giving access to a Editor.
 *
 */
public interface IFileEditorInput extends IEditorInput {

	/**
	 * Get the id of the Editor than can show and receive this input
	 * @return the id of the compatible editor
	 */
	String getEditorId();

	/**
	 * Set the new file state
	 * @param isNewFile true if the editor input is attache to a new file.
	 */
	void setNewFile(boolean isNewFile);

	/**
	 * Get the new file state
	 * @return true if the editor input is attache to a new file.
	 */
	boolean isNewFile();
}
