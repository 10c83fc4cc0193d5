/*
 * Checks the property testers that enable context-menu commands. The receivers are an existing
 * file, an existing folder, a missing file, the first file-system root and a string. Each tester
 * is called with the same dummy property and no arguments, so only the receiver can change its
 * answer.
 */
package com.alnolix.jllt.ui.command.propertytester;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyTestersTest {

	private static boolean test(org.eclipse.core.expressions.PropertyTester tester, Object receiver) {
		// Property "any", empty arguments and a null expected value: the testers are expected to
		// decide on the receiver alone.
		return tester.test(receiver, "any", new Object[0], null); //$NON-NLS-1$
	}

	/** The context menu offers a command on existing files only; a drive is neither deleted nor renamed. */
	@Test
	void commandsApplyToExistingFilesAndNotToDrives(@TempDir Path dir) throws Exception {
		AbstractFile file = FileProvider.createLocalFile(Files.writeString(dir.resolve("A.TXT"), "a").toFile());
		AbstractFile folder = FileProvider.createLocalFile(Files.createDirectory(dir.resolve("SUB")).toFile());
		// The AbstractFile is made for a path that is never created on disk.
		AbstractFile missing = FileProvider.createLocalFile(dir.resolve("MISSING.TXT").toFile());
		// The first file-system root: "/" on Unix, a drive such as C:\ on Windows.
		AbstractFile drive = FileProvider.createLocalFile(File.listRoots()[0]);

		assertTrue(test(new CanDeleteTester(), file));
		assertTrue(test(new CanRenameTester(), file));
		assertFalse(test(new CanDeleteTester(), missing));
		assertFalse(test(new CanRenameTester(), missing));
		assertFalse(test(new CanDeleteTester(), drive));
		assertFalse(test(new CanRenameTester(), drive));

		// Favorites and folder creation apply to folders; editing applies to files only.
		assertTrue(test(new CanAddToFavoritesTester(), folder));
		assertFalse(test(new CanAddToFavoritesTester(), file));
		assertTrue(test(new CanCreateFolderTester(), folder));
		assertTrue(test(new CanEditTester(), file));
		assertFalse(test(new CanEditTester(), folder));
		// A receiver that is not a file gives false rather than an exception.
		assertFalse(test(new CanDeleteTester(), "not a file")); //$NON-NLS-1$
	}
}
