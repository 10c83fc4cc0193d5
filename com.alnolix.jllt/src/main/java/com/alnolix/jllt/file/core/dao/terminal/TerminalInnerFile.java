/*
 * Terminal file that also keeps the container it was read from. That container is stored as given,
 * can be replaced later, and is separate from the parent path that TerminalFile sets.
 */
package com.alnolix.jllt.file.core.dao.terminal;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInnerFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;

/**
 * A terminal file that is part of a terminal container.
 */
public class TerminalInnerFile extends TerminalFile implements IInnerFile {

	private AbstractFile parentContainer;

	public TerminalInnerFile(IInternalFile internalFile, TerminalFile parentContainer, String deviceName) {
		// The two-argument super constructor takes the parent path from the file's own pathname,
		// not from the container, and makes "/" a DRIVE.
		super(internalFile, deviceName);
		this.parentContainer = parentContainer;
	}

	public TerminalInnerFile(IInternalFile internalFile, String comment, TerminalFile parentContainer, String deviceName) {
		this(internalFile, parentContainer, deviceName);
		setComment(comment);
	}

	@Override
	public AbstractFile getParentContainer() {
		return parentContainer;
	}

	@Override
	public void setParentContainer(AbstractFile parentContainer) {
		this.parentContainer = parentContainer;

	}
}
