package com.alnolix.jllt.file.core.event;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * Base of the events fired by the FileProvider about a file.
 */
public class FileEvent {

	/** The file concerned */
	private final AbstractFile file;

	/** true when the listeners log the event and reveal the file (default) */
	private boolean logEventAndReveal = true;

	/**
	 * @param file The file concerned
	 */
	public FileEvent(final AbstractFile file) {
		// Subclasses add whatever data their event needs on top of this file.
		this.file = file;
	}

	public AbstractFile getFile() {
		return file;
	}

	public boolean isLogEventAndReveal() {
		return logEventAndReveal;
	}

	/**
	 * Set to false so that listeners neither log the event nor reveal the file.
	 */
	public void setLogEventAndReveal(boolean logEventAndReveal) {
		this.logEventAndReveal = logEventAndReveal;
	}
}
