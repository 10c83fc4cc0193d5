/*
 * Writes a small LIFECOUNTER.DIA to a temporary folder, parses it with DiagnosticFileType and
 * picks the couple named LifeCounterLegacy_0002. The test then checks the text each copy command
 * returns for it. The line command returns property, raw value and parsed value separated by tabs,
 * ending with the line separator. The raw and parsed commands return their value alone.
 */
package com.alnolix.jllt.ui.command.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.diagnostic.core.DiagnosticFileType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyToClipboardCommandsTest {

	/** The text each copy command puts in the clipboard for a counter of a parsed LIFECOUNTER.DIA. */
	@Test
	void copiesTheLineTheRawAndTheParsedValue(@TempDir Path dir) throws Exception {
		// 5 bytes of date, then entries: id (2 bytes LE), 2 bytes skipped, value (4 bytes LE)
		byte[] content = { 1, 2, 3, 4, 5, 0x02, 0, 0, 0, (byte) 0xE8, 0x03, 0, 0 };
		// The bytes go through a real file so the parser receives an AbstractFile and its content,
		// as it does when the user opens a file.
		AbstractFile file = FileProvider.createLocalFile(Files.write(dir.resolve("LIFECOUNTER.DIA"), content).toFile());
		ContentProperty counters = new DiagnosticFileType().read(file, file.getBinaryFileContent());
		// The loop skips values that are not couples; if several carry the name, the last one is
		// kept.
		PropertyValueCouple counter = null;
		for (Object value : counters.getAllValues()) {
			if (value instanceof PropertyValueCouple && "LifeCounterLegacy_0002".equals(((PropertyValueCouple) value).getProperty())) {
				counter = (PropertyValueCouple) value;
			}
		}
		// The parsed value uses the default locale's grouping separator, so the expected text is
		// built the same way: "1,000" in an English locale, but another separator elsewhere.
		String parsed = String.format("%,d", 1000); //$NON-NLS-1$

		assertEquals("LifeCounterLegacy_0002\t1000\t" + parsed + StringUtils.LINE_SEPARATOR, //$NON-NLS-1$
				new CopyLineToClipboardCommand().getData(counter));
		assertEquals("1000", new CopyRawValueToClipboardCommand().getData(counter)); //$NON-NLS-1$
		assertEquals(parsed, new CopyParsedValueToClipboardCommand().getData(counter));
	}
}
