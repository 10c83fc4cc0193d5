/*
 * Reads diagnostic files, either as text lines joined with a line separator or, for the
 * life-counter file, by parsing its raw bytes into a content property. The life-counter file goes
 * to a legacy or a tetra parser. A known device's legacy flag picks the parser, and content size
 * decides otherwise.
 */
package com.alnolix.jllt.file.diagnostic.core;

import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.filetype.IFileTypeReader;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.impl.legacy.LifeCounterLegacyParser;
import com.alnolix.jllt.file.core.teliumparser.impl.tetra.LifeCounterTetraParser;
import com.alnolix.jllt.file.core.util.LocalFileUtils;

import java.io.File;

public class DiagnosticFileType implements IFileTypeReader {

	/**
	 * Compared against the upper-cased file name, so matching ignores case.
	 */
	private static final String FILENAME_LIFECOUNTER_DIA = "LIFECOUNTER.DIA";

	/**
	 * Byte count below which content with no device name is parsed as legacy; for example 319
	 * bytes picks the legacy parser and 320 the tetra one.
	 */
	private static final int MINIMAL_TETRA_LIFECOUNTER_SIZE = 320;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alnolix.jllt.file.core.filetype.IFileTypeReader#readFile(java.
	 * io.File)
	 */
	@Override
	public Object readFile(File file) {
		return StringUtils.join(LocalFileUtils.INSTANCE.getFileContent(file), StringUtils.LINE_SEPARATOR);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.alnolix.jllt.file.core.filetype.IFileTypeReader#read(
	 * com.alnolix.jllt.file.core.dao.AbstractFile, byte[])
	 */
	@Override
	public ContentProperty read(AbstractFile file, byte[] content) {
		ITeliumReader parser = null;
		String filename = file.getName().toUpperCase();
		if (FILENAME_LIFECOUNTER_DIA.equals(filename)) {
			// Stays null only when no device name is set, leaving the choice to the size check.
			Boolean isHobbes = null;
			String deviceName = file.getDeviceName();
			if (deviceName != null) {
				if (DeviceManager.getDevice(deviceName).isTeliumLegacy()) {
					isHobbes = true;
				} else {
					isHobbes = false;
				}
			}
			if (isHobbes == null) {
				if (content.length < MINIMAL_TETRA_LIFECOUNTER_SIZE) {
					isHobbes = true;
				} else {
					isHobbes = false;
				}
			}
			if (isHobbes) {
				parser = new LifeCounterLegacyParser(content);
			} else {
				parser = new LifeCounterTetraParser(content);
			}
		}

		// Stays null for any other file name, since no parser is created.
		ContentProperty contentProperty = null;
		if (parser != null) {
			contentProperty = parser.read();
		}
		return contentProperty;
	}
}
