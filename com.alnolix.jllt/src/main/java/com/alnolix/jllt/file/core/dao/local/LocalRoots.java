package com.alnolix.jllt.file.core.dao.local;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.IRootsFile;

import java.io.File;
import java.util.Arrays;

/**
 * <p>
 * This class represent a list of roots of a Local PC
 * <p>
 * This class extends AbstractFile in order to be able to integrate it
 * in directory browser as a virtual root element.
 */
public class LocalRoots extends LocalFile implements IRootsFile {

	private LocalFile[] roots;

	public LocalRoots() {
		// null gives an empty LocalFile; the drive type and directory flag are forced after that.
		super(null);
		// Virtual root
		setType(AbstractFile.FileType.DRIVE);
		setDirectory(true);
	}

	@Override
	protected void init() {
		super.init();
		// init also Roots
		File[] files = File.listRoots();

		roots = LocalFile.convert(files);
		// childCount counts roots after sorting and duplicate removal.
		childCount = roots.length;
	}

	@Override
	public AbstractFile[] listFiles() {
		// roots stays null until init() runs.
		return roots;
	}

	@Override
	public LocalFile[] getRoots() {
		return roots;
	}

	@Override
	public int getRootsCount() {
		// Before init() has run, roots is null and the count is 0 whatever childCount holds.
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
		if (!Arrays.equals(roots, ((IRootsFile) obj).getRoots())) {
			return false;
		}
		return true;
	}

}
