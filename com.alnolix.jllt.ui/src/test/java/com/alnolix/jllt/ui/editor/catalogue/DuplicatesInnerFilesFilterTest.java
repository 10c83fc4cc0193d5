/*
 * Checks DuplicatesInnerFilesFilter in its two modes on catalogue entries: local files, a
 * destination directive and a comment. In duplicates mode, select keeps the entries in the set
 * given to setDuplicatesList. In missing mode, it keeps the entries whose file is absent from
 * disk. The destination directive is kept in both modes.
 */
package com.alnolix.jllt.ui.editor.catalogue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.file.core.dao.local.LocalComment;
import com.alnolix.jllt.file.core.dao.local.LocalDestinationDirective;
import com.alnolix.jllt.file.core.dao.local.LocalFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DuplicatesInnerFilesFilterTest {

	/** The Duplicates and Missing tabs of the catalogue editor: which entries each one shows. */
	@Test
	void duplicatesTabShowsTheDuplicatesAndMissingTabTheMissingFiles(@TempDir Path dir) throws Exception {
		LocalFile catalogue = new LocalFile(Files.createFile(dir.resolve("CAT.MXX")).toFile());
		LocalFile present = new LocalFile(Files.createFile(dir.resolve("APP.AGN")).toFile());
		// A second entry for the same path, without creating the file again, as a catalogue naming
		// it twice would give.
		LocalFile duplicate = new LocalFile(dir.resolve("APP.AGN").toFile());
		LocalFile missing = new LocalFile(dir.resolve("GONE.TXT").toFile());
		// The directive text and the comment text both belong to the catalogue file made above.
		LocalDestinationDirective directive = new LocalDestinationDirective("-e HOST", catalogue);
		LocalComment comment = new LocalComment(";gone", catalogue);
		DuplicatesInnerFilesFilter filter = new DuplicatesInnerFilesFilter();

		filter.setFilterMode(DuplicatesInnerFilesFilter.MODE_DUPLICATES);
		// The duplicates are handed to the filter ready-made; this test does not make it find
		// them.
		Set<Object> duplicates = new HashSet<Object>();
		duplicates.add(present);
		duplicates.add(duplicate);
		filter.setDuplicatesList(duplicates);
		assertTrue(filter.select(null, null, duplicate));
		assertTrue(filter.select(null, null, directive), "the destination sections stay");
		// GONE.TXT is not in the set, so the duplicates tab hides it.
		assertFalse(filter.select(null, null, missing));

		filter.setFilterMode(DuplicatesInnerFilesFilter.MODE_MISSING);
		assertTrue(filter.select(null, null, missing));
		assertTrue(filter.select(null, null, directive));
		// APP.AGN exists on disk, so the missing tab hides it.
		assertFalse(filter.select(null, null, present));
		assertFalse(filter.select(null, null, comment), "a comment names no file");
	}
}
