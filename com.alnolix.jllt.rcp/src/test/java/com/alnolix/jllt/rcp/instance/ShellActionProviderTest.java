/*
 * Checks how ShellActionProvider.parseArguments reads an argument line into a ShellAction: a
 * double-quoted path with a space stays one file, an option it does not know ends the file list,
 * and an action with no file at all gives null instead of an action.
 */
package com.alnolix.jllt.rcp.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The command line of the program (or the line a second instance forwards) read into an action.
 */
class ShellActionProviderTest {

	@Test
	void quotedPathStaysOneFile() {
		final ShellAction action = ShellActionProvider.parseArguments("-download \"/tmp/my files/A.TXT\" B.TXT -port /dev/ttyACM1");
		assertEquals(ShellAction.ActionType.DOWNLOAD, action.getType());
		assertEquals(List.of("/tmp/my files/A.TXT", "B.TXT"), action.getFiles());
		assertEquals("/dev/ttyACM1", action.getPort());
	}

	@Test
	void unknownOptionEndsTheFileList() {
		// B.TXT comes after -unknown, so it is dropped rather than added: only A.TXT is left in
		// the list.
		final ShellAction action = ShellActionProvider.parseArguments(new String[] { "-open", "A.TXT", "-unknown", "B.TXT" });
		assertEquals(ShellAction.ActionType.OPEN, action.getType());
		assertEquals(List.of("A.TXT"), action.getFiles());
	}

	@Test
	void noFileNoAction() {
		assertNull(ShellActionProvider.parseArguments(new String[] { "-download" }));
		// The value after -port is not taken as a file, so this line still has no file and still
		// gives null.
		assertNull(ShellActionProvider.parseArguments(new String[] { "-download", "-port", "/dev/ttyACM1" }));
	}
}
