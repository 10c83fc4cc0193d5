package com.alnolix.jllt.ui.util;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.ui.editor.fileviewer.FileViewerEditorInput;
import com.alnolix.jllt.ui.editor.propertiesviewer.PropertiesViewerEditorInput;

/**
 * {@link EditorInputProvider} provides different
 * {@link IFileEditorInput} instance.<br>
 * 
 * It provides the readers to get the data in the format requested by editors.<br>
 * 
 * The {@link FileViewerEditorInput} can be used for different
 * editor without restriction whereas the containing format of the
 * {@link PropertiesViewerEditorInput} is specific to a table with columns.
 */
public final class EditorInputProvider {
	/**
	 * Creates the matching {@link IFileEditorInput} according to the file type.
	 * 
	 * @param deviceName device name.
	 * @param deviceLabel device label (name).
	 * @param file the file.
	 * @param fileContent the file content.
	 * @return {@link IFileEditorInput} instance.
	 */
	public static IFileEditorInput getFileViewer(final String deviceName, final String deviceLabel,
			final AbstractFile file, final byte[] fileContent) {
		IFileEditorInput editorInput = null;

		// A file with no registered type descriptor falls back to the plain viewer.
		FileTypeDescriptor fileTypeDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(file.getExtension());
		boolean usePlainTextEditor = true;

		if (fileTypeDescriptor != null && fileTypeDescriptor.isUseStructuredEditor()) {
			// If the reader yields null, the structured view is skipped and the plain viewer is
			// used instead.
			final ContentProperty contentProperty = fileTypeDescriptor.executeReader(file, fileContent);
			if (contentProperty != null) {
				editorInput = new PropertiesViewerEditorInput(file, contentProperty, deviceLabel);
				usePlainTextEditor = false;
			}
		}

		// Whatever the path, the result is never null: one of the two inputs is always built.
		if (usePlainTextEditor) {
			editorInput = new FileViewerEditorInput(file, fileContent, deviceLabel);
		}

		return editorInput;
	}
}
