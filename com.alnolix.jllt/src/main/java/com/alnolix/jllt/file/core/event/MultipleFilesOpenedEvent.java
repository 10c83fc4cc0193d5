/*
 * Extends the single-file opened event to several contents read together, kept as one byte array
 * per file, while the inherited single content stays null.
 */
package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * The contents of several files were read together (see {@link #getFileContent(int)}).
 */
public class MultipleFilesOpenedEvent extends FileOpenedEvent {

	private final byte[][] filesContent;

	public MultipleFilesOpenedEvent(final AbstractFile file, final byte[][] filesContent, final OpenedFileType fileType,
			final TeliumRange teliumRange) {
		super(file, null, fileType, teliumRange);
		this.filesContent = filesContent;
	}

	public byte[][] getFilesContent() {
		return filesContent;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when index is outside 0 to filesContent.length - 1.
	 */
	public byte[] getFileContent(int index) {
		return filesContent[index];
	}
}
