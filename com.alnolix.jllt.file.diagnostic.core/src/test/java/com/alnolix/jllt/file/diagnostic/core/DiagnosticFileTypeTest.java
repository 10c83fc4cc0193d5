/*
 * Writes small .DIA files to a temp folder and reads them with DiagnosticFileType into a
 * ContentProperty of counters keyed by id or index.
 */
package com.alnolix.jllt.file.diagnostic.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticFileTypeTest {

	@TempDir
	Path dir;

	private ContentProperty read(String name, byte[] content) throws Exception {
		final AbstractFile file = FileProvider.createLocalFile(Files.write(dir.resolve(name), content).toFile());
		return new DiagnosticFileType().read(file, file.getBinaryFileContent());
	}

	@Test
	void legacyLifeCounter() throws Exception {
		// 5 bytes of date, then entries: id (2 bytes LE, unsigned), 2 bytes skipped, value (4 bytes LE)
		final byte[] content = { 1, 2, 3, 4, 5, 0x01, 0, 0, 0, 42, 0, 0, 0, (byte) 0x80, 0, 0, 0, (byte) 0xE8, 0x03, 0, 0 };
		// Traced: id bytes 01 00 give 1 and value 2A 00 00 00 gives 42. Id 80 00 gives 0x0080,
		// keyed as 0080 in hex, and E8 03 00 00 gives 1000.
		final ContentProperty counters = read("LIFECOUNTER.DIA", content);
		assertEquals("42", counters.getValueStr("LifeCounterLegacy_0001"));
		assertEquals("1000", counters.getValueStr("LifeCounterLegacy_0080"));
	}

	@Test
	void tetraLifeCounterFrom320Bytes() throws Exception {
		final StringBuilder content = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			content.append(String.format("%08X\r\n", i));
		}
		final ContentProperty counters = read("lifecounter.dia", content.toString().getBytes());
		assertEquals("0000001F", counters.getValueStr("LifeCounterTetra_31"));
	}

	@Test
	void otherDiagnosticFilesAreNotParsed() throws Exception {
		// A .DIA name that matches neither life counter gives null.
		assertNull(read("OTHER.DIA", new byte[] { 1, 2, 3 }));
	}
}
