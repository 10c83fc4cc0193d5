package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * A file was renamed: the event holds the file under its new name and the old file.
 */
public class FileRenamedEvent extends FileEvent {

	/**
	 * The file under its old name; getFile() gives the file under its new name.
	 */
	private final AbstractFile oldFile;

	public FileRenamedEvent(final AbstractFile renamedFile, final AbstractFile oldFile) {
		super(renamedFile);
		this.oldFile = oldFile;
	}

	public AbstractFile getOldFile() {
		return oldFile;
	}
}
