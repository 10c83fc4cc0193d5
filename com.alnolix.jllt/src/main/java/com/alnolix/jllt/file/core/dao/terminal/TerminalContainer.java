/*
 * Terminal-side container that holds its inner files only as given to setInnerFiles. Unlike the
 * local container it never browses itself, so getInnerFiles gives null until they are set.
 */
package com.alnolix.jllt.file.core.dao.terminal;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IContainerFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;

/**
 * A container that is resident on a distant device.
 */
public class TerminalContainer extends TerminalFile implements IContainerFile {

	private TerminalFile[] innerFiles;

	public TerminalContainer(IInternalFile internalFile, String deviceName) {
		super(internalFile, deviceName);
		setType(FileType.CONTAINER);
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	@Override
	public TerminalFile[] getInnerFiles() {
		return innerFiles;
	}

	@Override
	public void setInnerFiles(AbstractFile[] innerFiles) {
		// The cast throws ClassCastException unless the array's runtime type is a TerminalFile
		// array.
		this.innerFiles = (TerminalFile[])innerFiles;
	}

}
