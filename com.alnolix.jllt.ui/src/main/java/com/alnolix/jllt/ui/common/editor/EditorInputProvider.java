package com.alnolix.jllt.ui.common.editor;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.filetype.FileTypeDescriptor;
import com.alnolix.jllt.file.core.filetype.FileTypeManager;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.ui.editor.catalogue.CatalogueEditorInput;
import com.alnolix.jllt.ui.editor.fileviewer.FileViewerEditorInput;
import com.alnolix.jllt.ui.editor.propertiesviewer.PropertiesViewerEditorInput;

public final class EditorInputProvider {

	/**
	 * Get the best editorInput for the editor that will show the desired file according
	 * to its type and content.
	 * @param deviceName the name of the device which the file is from
	 * @param deviceLabel the label of the device which the file is from
	 * @param file the file that the editor must show the properties
	 * @param fileContent the file content
	 * @return the editor input to show the file
	 */
	public static IFileEditorInput getEditorInput(String deviceName, String deviceLabel, AbstractFile file, byte[] fileContent) {
		// Starts true so that every path not claimed by a specialised input, including no
		// descriptor, a null reader result or a caught exception, falls back to the plain file
		// viewer.
		boolean usePlainTextEditor = true;
		IFileEditorInput editorInput = null;
		try {
			FileTypeDescriptor fileTypeDescriptor = FileTypeManager.getFileTypeDescriptorByExtension(file.getExtension());

			if (fileTypeDescriptor != null) {

				if ("catalogue".equals(fileTypeDescriptor.getType())) {
					// Catalogue files are cast to LocalFile, so this branch only suits files
					// coming from the local file system.
					if (file instanceof LocalFile) {
						editorInput = new CatalogueEditorInput((LocalFile) file);
						usePlainTextEditor = false;
					}
				} else if (fileTypeDescriptor.isUseStructuredEditor()) {
					// get the contentProperty model
					ContentProperty contentProperty = fileTypeDescriptor.executeReader(file, fileContent);

					// A null model means the reader could not parse the content, so the plain
					// viewer is kept.
					if (contentProperty != null) {
						// use the structured properties viewer
						editorInput = new PropertiesViewerEditorInput(file, contentProperty, deviceLabel);
						usePlainTextEditor = false;
					}
				}
			}
		} catch (NullPointerException e) {
		}

		if (usePlainTextEditor) {
			editorInput = new FileViewerEditorInput(file, fileContent, deviceLabel);
		}

		return editorInput;
	}
}
