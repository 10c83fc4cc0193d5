package com.alnolix.jllt.file.core.filetype;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;

import java.io.File;

/**
 * A file type whose files can be read: as text for the file viewer, as a property tree for the
 * properties viewer.
 */
public interface IFileTypeReader {

	/**
	 * @param file A local file
	 * @return the content to show in the file viewer (a String)
	 */
	public Object readFile(File file);

	/**
	 * @param file The file read
	 * @param content The content of the file
	 * @return the property tree of the content, null when the file is not of this type
	 */
	public ContentProperty read(AbstractFile file, byte[] content);
}
