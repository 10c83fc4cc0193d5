package com.alnolix.jllt.systeminfo.core;

import com.alnolix.jllt.file.core.dao.AbstractFile;

/**
 * Reports disk space for the file system holding a file. Each implementation accepts only its own
 * file kind, and available and used space may be shifted by an offset set through
 * setDeltaFreeSpace.
 */
public interface IInformationProvider {

	/**
	 * @param file
	 * @return the total space of the file system containing the file parameter or 0 if it doesn't have access to it.
	 */
	long getTotalSpace(AbstractFile file);

	/**
	 * @param file
	 * @return the available space of the unallocated part of the file system containing the file parameter or 0 if it doesn't have access to it.
	 */
	long getAvailableSpace(AbstractFile file);

	/**
	 * @param file
	 * @return the used space of the file system containing the file parameter or 0 if it doesn't have access to it.
	 */
	long getUsedSpace(AbstractFile file);

	/**
	 * Gets the used space in percentage
	 *
	 * @param file used for space location
	 * @return -1 if value cannot be calculated
	 */
	int getUsedSpacePercent(AbstractFile file);

	/**
	 * Sets an offset on the real remaining free space. Useful to take into account files to be deleted or files to add.
	 *
	 * @param deltaFreeSize can be null to reset a previous offset.
	 */
	void setDeltaFreeSpace(Long deltaFreeSize);
}
