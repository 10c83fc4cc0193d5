package com.alnolix.jllt.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the assembled product's GUI on the display (Xvfb: see the README test command) as a new
 * user would, and closes it as a user would.
 */
class GuiIT {

	/** The main window title (rcp messages Application_Title) */
	static final String TITLE = "JLLT";

	/** An error in the log: log4j's, the platform's (severity 4) or a missing message */
	static final Pattern ERROR = Pattern.compile("ERROR|Exception|!ENTRY \\S+ 4 |NLS missing message");

	/** The window, its views and the intro open; a second start hands over its arguments; closing asks first. */
	@Test
	void workbenchOpensWithItsViewsAndQuitsAfterConfirmation(@TempDir Path dir) throws Exception {
		int instancePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			instancePort = socket.getLocalPort();
		}
		Process first = start(dir, "first", instancePort);
		String window = waitForWindow(null);
		assertNotNull(window, () -> read(dir, "first"));

		Process second = start(dir, "second", instancePort, "-verbose");
		assertTrue(second.waitFor(60, TimeUnit.SECONDS), () -> read(dir, "second"));
		assertEquals(0, second.exitValue(), () -> read(dir, "second"));
		assertTrue(read(dir, "second").contains("Arguments handed to the running instance"), () -> read(dir, "second"));

		run("/usr/bin/python3", new File(GuiIT.class.getResource("/close-window.py").toURI()).getPath(), TITLE);
		String confirmation = waitForWindow(window);
		assertNotNull(confirmation, () -> read(dir, "first"));
		// Return answers the default button, Yes (again if the dialog was not ready for it)
		for (int i = 0; i < 30 && first.isAlive(); i++) {
			run("xdotool", "windowfocus", "--sync", confirmation);
			run("xdotool", "key", "Return");
			first.waitFor(2, TimeUnit.SECONDS);
		}
		assertFalse(first.isAlive(), () -> read(dir, "first"));
		assertEquals(0, first.exitValue(), () -> read(dir, "first"));

		String log = read(dir, "first");
		assertFalse(ERROR.matcher(log).find(), log);
		// the workbench model saved at exit holds the parts that were open (a part that failed logs an error)
		String model = Files.readString(dir.resolve("first/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"));
		for (String part : new String[] { "com.alnolix.jllt.ui.view.localbrowser.LocalBrowserView",
				"com.alnolix.jllt.ui.view.pluggedterminals.PluggedTerminalsView",
				"com.alnolix.jllt.ui.view.transfertasks.TransferTasksView", "org.eclipse.ui.internal.introview" }) {
			assertTrue(Pattern.compile("xsi:type=\"basic:Part\"[^>]*elementId=\"" + part + "\"").matcher(model).find(), part);
		}
	}

	/** Starts the launch script with a fresh workspace and home folder, output to NAME.log. */
	static Process start(Path dir, String name, int instancePort, String... args) throws IOException {
		Path home = Files.createDirectories(dir.resolve(name + "-home"));
		List<String> command = new ArrayList<>(Arrays.asList("sh", new File(ProductIT.APP, "jllt.sh").getPath(),
				"-data", dir.resolve(name).toString()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve(name + ".log").toFile());
		builder.environment().put("HOME", home.toString());
		builder.environment().put("JAVA_OPTS", "-DinstancePort=" + instancePort);
		return builder.start();
	}

	/** The id of a visible window whose title starts with TITLE, other than the given one, or null after 90 s. */
	static String waitForWindow(String other) throws IOException, InterruptedException {
		for (int i = 0; i < 180; i++) {
			for (String id : run("xdotool", "search", "--onlyvisible", "--name", "^" + TITLE).split("\\s+")) {
				if (!id.isEmpty() && !id.equals(other)) {
					return id;
				}
			}
			Thread.sleep(500);
		}
		return null;
	}

	static String run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out.trim();
	}

	static String read(Path dir, String name) {
		try {
			return Files.readString(dir.resolve(name + ".log"));
		} catch (IOException e) {
			return e.toString();
		}
	}
}
