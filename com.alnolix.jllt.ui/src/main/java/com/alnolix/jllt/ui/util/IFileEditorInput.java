package com.alnolix.jllt.ui.util;

import org.eclipse.ui.IEditorInput;

/**
 * Interfaces used to support the editor identifier.
 */
public interface IFileEditorInput extends IEditorInput {
	/**
	 * @return the editor ID
	 */
	String getEditorId();

}
