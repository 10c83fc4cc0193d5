package com.alnolix.jllt.file.core.dao;

/**
 * The virtual root of a browser, whose children are the drives.
 */
public interface IRootsFile {

	/**
	 * Equality keeps a roots file from ever equalling an ordinary file, root included.
	 */
	public AbstractFile[] getRoots();

	public int getRootsCount();
}
