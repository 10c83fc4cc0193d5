/*
 * Reads catalogues holding comments, directives, relative and absolute file entries and blank
 * lines, and checks the inner files, child count and missing-file lookup. It writes the entries
 * back through the MXX writer and compares what is read again. The registry must be installed
 * first, because the catalogue type is found by extension.
 */
package com.alnolix.jllt.file.core.filetype;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalContainer;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogueFileTypeTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void registry() throws Exception {
		FileTypesRegistry.installAll();
	}

	@Test
	void listsCommentDirectiveAndFilesAndWritesThemBack() throws Exception {
		final Path second = Files.write(dir.resolve("B.BIN"), new byte[] { 1 });
		Files.write(dir.resolve("A.TXT"), new byte[] { 1 });
		// Five lines: a comment, a directive, a relative file, a blank line, and an absolute path
		// with a trailing comment. The blank line gives no entry, so four inner files are
		// expected.
		final File catalogue = Files.write(dir.resolve("CAT.MXX"),
				("; my files\r\n-e HOST\r\nA.TXT\r\n\r\n" + second + " ;second\r\n").getBytes()).toFile();

		final AbstractFile container = FileProvider.createLocalFile(catalogue);
		assertTrue(container instanceof LocalContainer);
		// Only A.TXT and B.BIN count as children.
		assertEquals(2, container.getChildCount(), "the files, not the comments");
		final AbstractFile[] inner = ((LocalContainer) container).getInnerFiles();
		assertEquals(4, inner.length);
		assertEquals(AbstractFile.FileType.COMMENT, inner[0].getType());
		// Both the semicolon and the space after it are removed.
		assertEquals("my files", inner[0].getCommentWithoutSemicolon());
		assertEquals(AbstractFile.FileType.DIRECTIVE, inner[1].getType());
		assertEquals("/HOST/", inner[1].getTerminalDestination());
		assertEquals(dir.resolve("A.TXT").toFile().getCanonicalPath(), inner[2].getPathname());
		assertEquals("second", inner[3].getCommentWithoutSemicolon());
		// null because every listed file exists.
		assertNull(container.getFirstMissingFile());

		final File copy = dir.resolve("COPY.MXX").toFile();
		// Writes the same entries to a second catalogue in the same folder, so relative entries
		// keep their meaning.
		FileTypeManager.getFileTypeDescriptorByExtension("MXX").executeWriter(inner, copy);
		final AbstractFile[] readBack = ((LocalContainer) FileProvider.createLocalFile(copy)).getInnerFiles();
		for (int i = 0; i < inner.length; i++) {
			assertEquals(inner[i].getType(), readBack[i].getType());
			assertEquals(inner[i].getComment(), readBack[i].getComment());
		}
		// Pathnames are compared only for the absolute entry.
		assertEquals(inner[3].getPathname(), readBack[3].getPathname());
	}

	@Test
	void emptyCatalogueAndMissingFile() throws Exception {
		// An empty .M40 file is still read as a LocalContainer, with no entries.
		final File empty = Files.write(dir.resolve("EMPTY.M40"), new byte[0]).toFile();
		assertEquals(0, ((LocalContainer) FileProvider.createLocalFile(empty)).getInnerFiles().length);

		final File missing = Files.write(dir.resolve("MISSING.MXX"), "GONE.TXT\r\n".getBytes()).toFile();
		// GONE.TXT was never created, so it is reported as the first missing file.
		assertEquals("GONE.TXT", FileProvider.createLocalFile(missing).getFirstMissingFile().getName());
	}
}
