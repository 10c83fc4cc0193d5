/*
 * Checks FileFilter.select on real files in a temporary folder under three settings: plain text, a
 * wildcard pattern, and empty text in directory-only mode. The viewer and parent are passed as
 * null, so only the element decides the result.
 */
package com.alnolix.jllt.ui.browser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.file.core.dao.local.LocalContainer;
import com.alnolix.jllt.file.core.dao.local.LocalFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileFilterTest {

	/** In the details table: names containing the text, or matching it with wildcards; directory only mode keeps containers. */
	@Test
	void keepsTheFilesAndFoldersWhoseNameMatches(@TempDir Path dir) throws Exception {
		LocalFile component = new LocalFile(Files.createFile(dir.resolve("APP.AGN")).toFile());
		LocalFile readme = new LocalFile(Files.createFile(dir.resolve("readme.txt")).toFile());
		LocalFile folder = new LocalFile(Files.createDirectory(dir.resolve("bin")).toFile());
		LocalContainer catalogue = new LocalContainer(Files.createFile(dir.resolve("MINE.M40")).toFile());
		FileFilter filter = new FileFilter();

		// "agn" matches APP.AGN regardless of case; readme.txt and the folder bin do not contain
		// it.
		filter.setSearchString("agn");
		assertTrue(filter.select(null, null, component));
		assertFalse(filter.select(null, null, readme));
		assertFalse(filter.select(null, null, folder));

		// With * and ?, readme.txt matches r*.t?t, while APP.AGN does not.
		filter.setSearchString("r*.t?t");
		assertTrue(filter.select(null, null, readme));
		assertFalse(filter.select(null, null, component));

		filter.setSearchString("");
		// With empty text in directory-only mode, the folder and the catalogue container stay, but
		// the plain file is dropped.
		filter.setDirectoryOnly(true);
		assertTrue(filter.select(null, null, folder));
		assertTrue(filter.select(null, null, catalogue));
		assertFalse(filter.select(null, null, readme));
	}
}
