/*
 * Hands listeners the bytes read from a file, together with what those bytes hold and the Telium
 * range they came from; every value is fixed at construction.
 */
package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * The content of a file was read (from a terminal) and can be shown.
 */
public class FileOpenedEvent extends FileEvent {

	/**
	 * May be null: MultipleFilesOpenedEvent passes null here and keeps its contents in its own
	 * array.
	 */
	private final byte[] fileContent;
	private final OpenedFileType fileType;
	private final TeliumRange teliumRange;

	public FileOpenedEvent(final AbstractFile file, final byte[] fileContent, final OpenedFileType fileType, final TeliumRange teliumRange) {
		super(file);
		this.fileContent = fileContent;
		this.fileType = fileType;
		this.teliumRange = teliumRange;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public OpenedFileType getFileType() {
		return fileType;
	}

	public TeliumRange getTeliumRange() {
		return teliumRange;
	}
}
