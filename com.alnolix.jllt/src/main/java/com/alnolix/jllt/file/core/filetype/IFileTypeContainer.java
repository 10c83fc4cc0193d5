package com.alnolix.jllt.file.core.filetype;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;

/**
 * A file type whose files list inner files (catalogue, shortcut...).
 */
public interface IFileTypeContainer {

	/**
	 * @param containerFile The container
	 * @param browserType The browser of the container
	 * @return the inner files of the container, in their order
	 */
	public AbstractFile[] listFiles(AbstractFile containerFile, FileProvider.FileBrowserType browserType);
}
