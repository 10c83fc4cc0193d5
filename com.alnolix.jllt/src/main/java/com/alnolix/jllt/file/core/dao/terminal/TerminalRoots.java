package com.alnolix.jllt.file.core.dao.terminal;

import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IInternalFile;
import com.alnolix.jllt.file.core.dao.IRootsFile;

import java.util.Arrays;

/**
 * <p>
 * This class represent a list of roots of a distant Terminal object
 * <p>
 * This class implements a simple TerminalFile of "/" used as a virtual root.
 */
public class TerminalRoots extends TerminalFile implements IRootsFile {

	private final TerminalFile roots[];
	private final TerminalFile rootFile;

	public TerminalRoots(String deviceName) {
		// Create the virtual parent classes before initing ourself
		super(deviceName);

		// Init a TerminalFile as a root
		final IInternalFile internalFile  = TerminalManager.getInstance(deviceName).getProtocolHandler().getInternalFileByName("/", null);
		// A second "/" node is built so the virtual root has one drive child with no parent.
		rootFile = new TerminalFile(internalFile, deviceName);
		rootFile.setDirectory(true);
		rootFile.setParent(null);
        rootFile.setType(AbstractFile.FileType.DRIVE);

		// Virtual root
		setType(AbstractFile.FileType.DRIVE);

		roots = new TerminalFile[] { rootFile };

		// Set here so hasChild() never queries the device for the virtual root.
		childCount = roots.length;

	}

	@Override
	public AbstractFile[] listFiles() {
		return roots;
	}

	@Override
	public TerminalFile[] getRoots() {
		return roots;
	}

	@Override
	public int getRootsCount() {
		if (roots == null) {
			return 0;
		}
		return childCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		IRootsFile other = (IRootsFile) obj;
		if (getRootsCount() != other.getRootsCount()) {
			return false;
		}
		// Compares with TerminalFile equals on the single root entry.
		if (!Arrays.equals(roots, ((IRootsFile) obj).getRoots())) {
			return false;
		}
		return true;
	}

}
