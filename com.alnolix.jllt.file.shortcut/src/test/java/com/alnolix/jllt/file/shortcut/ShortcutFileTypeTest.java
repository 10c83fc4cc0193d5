/*
 * Builds a minimal shell link to a real temp file. It checks that FileProvider opens a .lnk as a
 * LocalContainer whose one inner file is the target, and that a non-link .LNK lists nothing.
 */
package com.alnolix.jllt.file.shortcut;

import static org.junit.jupiter.api.Assertions.*;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.file.core.dao.local.LocalContainer;
import com.alnolix.jllt.file.core.filetype.FileTypesRegistry;
import com.alnolix.jllt.file.core.util.FileProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShortcutFileTypeTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void registry() throws Exception {
		FileTypesRegistry.install("com.alnolix.jllt", "com.alnolix.jllt.file.shortcut");
	}

	/** A shell link: header, no ID list, a LinkInfo holding the local base path */
	private static byte[] shortcutTo(String target) {
		// The size is the 0x4C header, the 28-byte LinkInfo header, the path and two zero bytes.
		// For a 20-char path that is 126 bytes, and allocate leaves every unset byte zero.
		final ByteBuffer lnk = ByteBuffer.allocate(0x4C + 28 + target.length() + 2).order(ByteOrder.LITTLE_ENDIAN);
		lnk.putInt(0, 0x4C).putInt(0x14, 0x02);
		// These set the LinkInfo size, header size and flags. Offset 28 puts the base path just
		// after the header, and 28+len+1 points at the zero after the path's terminator.
		lnk.putInt(0x4C, 28 + target.length() + 2).putInt(0x4C + 4, 28).putInt(0x4C + 8, 0x01);
		lnk.putInt(0x4C + 16, 28).putInt(0x4C + 24, 28 + target.length() + 1);
		lnk.position(0x4C + 28);
		lnk.put(target.getBytes());
		return lnk.array();
	}

	@Test
	void shortcutIsAContainerOfItsTarget() throws Exception {
		final String target = Files.write(dir.resolve("target.txt"), new byte[] { 1 }).toFile().getCanonicalPath();
		final AbstractFile shortcut = FileProvider.createLocalFile(Files.write(dir.resolve("link.lnk"), shortcutTo(target)).toFile());
		assertTrue(shortcut instanceof LocalContainer);
		final AbstractFile[] inner = ((LocalContainer) shortcut).getInnerFiles();
		assertEquals(1, inner.length);
		assertEquals(target, inner[0].getPathname());
		assertEquals("Shortcut to " + target, inner[0].getComment());
	}

	@Test
	void aFileThatIsNotAShortcutListsNothing() throws Exception {
		final AbstractFile broken = FileProvider.createLocalFile(Files.write(dir.resolve("broken.LNK"), "text".getBytes()).toFile());
		// The cast relies on an upper-case .LNK name still giving a LocalContainer.
		assertEquals(0, ((LocalContainer) broken).getInnerFiles().length);
	}
}
