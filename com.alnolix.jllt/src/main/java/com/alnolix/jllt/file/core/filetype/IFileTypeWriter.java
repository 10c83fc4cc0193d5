package com.alnolix.jllt.file.core.filetype;

import com.alnolix.jllt.file.core.dao.AbstractFile;

import java.io.File;

/**
 * A container file type whose files can be written from their inner files (catalogue).
 */
public interface IFileTypeWriter {

	/**
	 * @param innerFiles The inner files, in their order
	 * @param target The file to write
	 */
	public void write(AbstractFile[] innerFiles, File target);
}
