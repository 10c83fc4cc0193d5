/*
 * Parses a two-counter LIFECOUNTER.DIA with DiagnosticFileType and drives
 * PropertiesViewerContentProvider and PropertiesViewerFilter with no widget. The test checks the
 * rows of the parsed ContentProperty and the children of one counter. It also checks which
 * elements the filter keeps for a search text and for an empty one.
 */
package com.alnolix.jllt.ui.editor.propertiesviewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.file.diagnostic.core.DiagnosticFileType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesViewerTest {

	/** A parsed LIFECOUNTER.DIA: its counters are the rows of the tree, and the filter keeps the matching ones. */
	@Test
	void listsAndFiltersTheCountersOfALifeCounterFile(@TempDir Path dir) throws Exception {
		// 5 bytes of date, then entries: id (2 bytes LE), 2 bytes skipped, value (4 bytes LE)
		byte[] content = { 1, 2, 3, 4, 5, 0x01, 0, 0, 0, 42, 0, 0, 0, 0x02, 0, 0, 0, (byte) 0xE8, 0x03, 0, 0 };
		AbstractFile file = FileProvider.createLocalFile(Files.write(dir.resolve("LIFECOUNTER.DIA"), content).toFile());
		ContentProperty counters = new DiagnosticFileType().read(file, file.getBinaryFileContent());

		// A null viewer is enough because the provider is only asked for elements and children
		// here.
		PropertiesViewerContentProvider provider = new PropertiesViewerContentProvider(null);
		// inputChanged is called first, as a viewer does before asking for elements.
		provider.inputChanged(null, null, counters);
		Object[] rows = provider.getElements(counters);
		PropertyValueCouple first = null;
		for (Object row : rows) {
			if (row instanceof PropertyValueCouple && "LifeCounterLegacy_0001".equals(((PropertyValueCouple) row).getProperty())) {
				first = (PropertyValueCouple) row;
			}
		}
		// The counter's value comes back as text, not as a number.
		assertEquals("42", first.getValue());
		// The children of a couple are its value alone, in a one-element array.
		assertArrayEquals(new Object[] { "42" }, provider.getChildren(first));
		assertTrue(provider.hasChildren(counters));

		PropertiesViewerFilter filter = new PropertiesViewerFilter();
		filter.setSearchString("0002");
		// Searching "0002": LifeCounterLegacy_0001, with value 42, contains it nowhere and is
		// rejected.
		assertFalse(filter.select(null, counters, first));
		// Under the same search, the parsed ContentProperty itself is kept.
		assertTrue(filter.select(null, null, counters));
		filter.setSearchString("");
		// Empty text keeps the counter rejected just before.
		assertTrue(filter.select(null, counters, first));
	}
}
