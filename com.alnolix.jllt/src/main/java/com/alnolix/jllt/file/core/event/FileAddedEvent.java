/*
 * Pairs the added file, which FileEvent holds as its file, with the directory it was added to.
 */
package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * A file was added to a directory.
 */
public class FileAddedEvent extends FileEvent {

	private final AbstractFile parentFile;

	public FileAddedEvent(final AbstractFile newFile, final AbstractFile parentFile) {
		super(newFile);
		this.parentFile = parentFile;
	}

	public AbstractFile getParentFile() {
		return parentFile;
	}
}
