package com.alnolix.jllt.file.core.util;

import com.alnolix.jllt.core.exception.LLTException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the target of a Windows shortcut (.lnk, Shell Link Binary File Format): the local base
 * path, or the network share name, followed by the common path suffix of its LinkInfo structure.
 */
public class LnkParser {

	/** Size of the header, first field of the file */
	private static final int HEADER_SIZE = 0x4C;

	/** LinkFlags bits */
	private static final int HAS_LINK_TARGET_ID_LIST = 0x01;
	private static final int HAS_LINK_INFO = 0x02;

	/** LinkInfoFlags bits */
	private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x01;
	private static final int COMMON_NETWORK_RELATIVE_LINK = 0x02;

	/** The target of the shortcut */
	private final String realFilename;

	/**
	 * @param lnkFile The shortcut
	 * @throws IOException when the file cannot be read
	 * @throws LLTException when the file is not a shortcut to a file
	 */
	public LnkParser(File lnkFile) throws IOException {
		// Every field of the format is little-endian, so the byte order is set before any read.
		final ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(lnkFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// HeaderSize must equal 0x4C. The length check also keeps the LinkFlags read at 0x14
		// inside the data.
		if (buffer.limit() < HEADER_SIZE || buffer.getInt(0) != HEADER_SIZE) {
			throw new LLTException(lnkFile.getName() + " is not a shortcut");
		}
		final int linkFlags = buffer.getInt(0x14);
		int position = HEADER_SIZE;
		// IDListSize does not count its own 2 bytes, hence the extra 2.
		if ((linkFlags & HAS_LINK_TARGET_ID_LIST) != 0) {
			// IDListSize then the IDList
			position += 2 + (buffer.getShort(position) & 0xFFFF);
		}
		if ((linkFlags & HAS_LINK_INFO) == 0) {
			throw new LLTException(lnkFile.getName() + " has no link target path");
		}
		// Offsets read from LinkInfo are relative to its start, position, not to the file.
		final int linkInfoFlags = buffer.getInt(position + 8);
		final String suffix = readString(buffer, position + buffer.getInt(position + 24));
		String base;
		if ((linkInfoFlags & VOLUME_ID_AND_LOCAL_BASE_PATH) != 0) {
			base = readString(buffer, position + buffer.getInt(position + 16));
		} else if ((linkInfoFlags & COMMON_NETWORK_RELATIVE_LINK) != 0) {
			final int networkLink = position + buffer.getInt(position + 20);
			base = readString(buffer, networkLink + buffer.getInt(networkLink + 8));
			// "\\srv\share" with suffix "a.txt" gives "\\srv\share\a.txt". With an empty suffix it
			// stays "\\srv\share".
			if (!suffix.isEmpty()) {
				base = base.concat("\\");
			}
		} else {
			throw new LLTException(lnkFile.getName() + " has no link target path");
		}
		realFilename = base.concat(suffix);
	}

	/**
	 * Reads a null-terminated string of the system code page (read as ISO-8859-1).
	 */
	private static String readString(ByteBuffer buffer, int offset) {
		int end = offset;
		// An offset past the data or a missing zero terminator throws IndexOutOfBoundsException,
		// not LLTException.
		while (buffer.get(end) != 0) {
			end++;
		}
		return new String(buffer.array(), offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the absolute path of the target of the shortcut
	 */
	public String getRealFilename() {
		return realFilename;
	}
}
