package com.alnolix.jllt.file.core.dao;

/**
 * A file whose content is a list of inner files (catalogue, shortcut...).
 */
public interface IContainerFile {

	/**
	 * A null array is treated as no inner files by getFirstMissingFile.
	 */
	public AbstractFile[] getInnerFiles();

	public void setInnerFiles(AbstractFile[] innerFiles);
}
