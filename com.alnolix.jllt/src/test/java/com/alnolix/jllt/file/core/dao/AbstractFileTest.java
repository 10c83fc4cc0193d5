/*
 * Checks how LocalFile.convert sorts files and how getExtension reads the extension.
 */
package com.alnolix.jllt.file.core.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.local.LocalFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractFileTest {

	@TempDir
	Path dir;

	@Test
	void directoriesFirstThenNamesIgnoringCaseThenPathnames() throws Exception {
		final File b = Files.write(dir.resolve("b.txt"), new byte[0]).toFile();
		final File a = Files.write(dir.resolve("A.txt"), new byte[0]).toFile();
		final File sub = Files.createDirectory(dir.resolve("z.d")).toFile();
		final File bInSub = Files.write(sub.toPath().resolve("b.txt"), new byte[0]).toFile();

		// The expected order runs as follows. The directory z.d comes first despite its name.
		// A.txt comes before b.txt because case is ignored. The two b.txt files are then ordered
		// by pathname, dir/b.txt before dir/z.d/b.txt, since 'b' comes before 'z'.
		final LocalFile[] sorted = LocalFile.convert(new File[] { b, bInSub, a, sub });
		assertEquals(4, sorted.length, "two files of the same name are both kept");
		assertEquals(sub.getAbsolutePath(), sorted[0].getPathname());
		assertEquals(a.getAbsolutePath(), sorted[1].getPathname());
		assertEquals(b.getAbsolutePath(), sorted[2].getPathname());
		assertEquals(bInSub.getAbsolutePath(), sorted[3].getPathname());
	}

	@Test
	void extensionRules() throws Exception {
		assertEquals("MXX", new LocalFile(new File(dir.toFile(), "cat.MXX")).getExtension());
		// A name with no dot gives an empty extension, not null.
		assertEquals("", new LocalFile(new File(dir.toFile(), "README")).getExtension());
		// The directory is named x.d, so the dot alone does not give it an extension.
		assertEquals("", new LocalFile(Files.createDirectory(dir.resolve("x.d")).toFile()).getExtension(),
				"a directory has no extension");
	}
}
