/*
 * Reads package files two ways: readFile returns the file's text as one string, while read passes
 * raw bytes to a PackageTetraParser and returns its ContentProperty.
 */
package com.alnolix.jllt.file.packagetetra.core;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.IFileTypeReader;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.impl.tetra.PackageTetraParser;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;

public class PackageFileType implements IFileTypeReader {

	@Override
	public Object readFile(File file) {
		// The pieces from getFileContent are joined with the line separator, so the result is a
		// single String.
		return StringUtils.join(LocalFileUtils.INSTANCE.getFileContent(file), StringUtils.LINE_SEPARATOR);
	}

	@Override
	public ContentProperty read(AbstractFile file, byte[] content) {
		// A fresh parser is built for each call; the file argument goes unused.
		ITeliumReader reader = new PackageTetraParser(content);
		final ContentProperty contentProperty = reader.read();
		return contentProperty;
	}

}
