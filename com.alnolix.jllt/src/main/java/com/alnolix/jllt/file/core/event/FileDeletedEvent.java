/*
 * Carries only the deleted file, through FileEvent, and adds no state of its own.
 */
package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * A file was deleted.
 */
public class FileDeletedEvent extends FileEvent {

	public FileDeletedEvent(final AbstractFile deletedFile) {
		super(deletedFile);
	}
}
