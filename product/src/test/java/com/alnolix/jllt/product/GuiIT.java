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

	/** The window, its views and the intro open; closing asks first. */
	@Test
	void workbenchOpensWithItsViewsAndQuitsAfterConfirmation(@TempDir Path dir) throws Exception {
		// Borrowed and released, then given to the product as instancePort.
		int instancePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			instancePort = socket.getLocalPort();
		}
		Process first = start(dir, "first", instancePort);
		String window = waitForWindow(null);
		assertNotNull(window, () -> read(dir, "first"));

		// Asks for the titled window to close; the confirmation is the next visible window with
		// another id.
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
		// Checked only after exit, so errors logged while closing count too.
		assertFalse(ERROR.matcher(log).find(), log);
		// the workbench model saved at exit holds the parts that were open (a part that failed logs an error)
		String model = Files.readString(dir.resolve("first/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"));
		for (String part : new String[] { "com.alnolix.jllt.ui.view.localbrowser.LocalBrowserView",
				"com.alnolix.jllt.ui.view.pluggedterminals.PluggedTerminalsView",
				"com.alnolix.jllt.ui.view.transfertasks.TransferTasksView", "org.eclipse.ui.internal.introview" }) {
			// Each part must be saved as a basic:Part with that elementId.
			assertTrue(Pattern.compile("xsi:type=\"basic:Part\"[^>]*elementId=\"" + part + "\"").matcher(model).find(), part);
		}
	}

	/** Opening a plugged stand-in terminal in the plugged terminals view opens its browser, connected. */
	@Test
	void openingAPluggedTerminalOpensItsBrowserConnected(@TempDir Path dir) throws Exception {
		File stubs = new File(ProductIT.APP, "../../../stubs/terminal");
		Path terminal = dir.resolve("legacy");
		copy(new File(stubs, "legacy").toPath(), terminal);
		// the stand-ins' settings folder of the GUI started below (HOME=gui-home), with ports of its own
		Path stubHome = Files.createDirectories(dir.resolve("gui-home/.jllt-stub"));
		Files.writeString(stubHome.resolve("ngip.properties"), "portmap=6000:" + freePort() + ",21:" + freePort());
		ProcessBuilder standIn = new ProcessBuilder("java", "-jar", new File(stubs, "target/terminal.jar").getPath(),
				terminal.resolve("terminal.properties").toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("terminal.log").toFile());
		standIn.environment().put("JLLT_STUB_HOME", stubHome.toString());
		Process terminalProcess = standIn.start();
		// without the intro, the perspective shows at once
		Path customization = Files.writeString(dir.resolve("customization.ini"), "org.eclipse.ui/showIntro=false\n");
		Process gui = start(dir, "gui", freePort(), "-pluginCustomization", customization.toString());
		try {
			String window = waitForWindow(null);
			assertNotNull(window, () -> read(dir, "gui"));
			// A fixed pause before the click, for the perspective to lay out its views.
			Thread.sleep(3000);
			// in the plugged terminals view (bottom right): its first terminal, then Enter (as a double-click)
			run("xdotool", "mousemove", "--window", window, "950", "725", "click", "1");
			run("xdotool", "key", "Down", "Return");
			String connected = "Connection confirmed for /dev/ttyACM1";
			// Up to 60 × 500 ms = 30 s for the connection message in the log.
			for (int i = 0; i < 60 && !read(dir, "gui").contains(connected); i++) {
				Thread.sleep(500);
			}
			assertTrue(read(dir, "gui").contains(connected), () -> read(dir, "gui"));
			assertFalse(ERROR.matcher(read(dir, "gui")).find(), () -> read(dir, "gui"));
		} finally {
			// Runs even on a failed assertion; each wait is bounded to 30 s.
			gui.destroy();
			terminalProcess.destroy();
			gui.waitFor(30, TimeUnit.SECONDS);
			terminalProcess.waitFor(30, TimeUnit.SECONDS);
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void copy(Path from, Path to) throws IOException {
		try (var paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Parents are copied before children. The root copy creates "to", so "to" must not
				// exist yet.
				Files.copy(path, to.resolve(from.relativize(path).toString()));
			}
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
		// Replaces any inherited JAVA_OPTS.
		builder.environment().put("JAVA_OPTS", "-DinstancePort=" + instancePort);
		return builder.start();
	}

	/** The id of a visible window whose title starts with TITLE, other than the given one, or null after 90 s. */
	static String waitForWindow(String other) throws IOException, InterruptedException {
		// 180 rounds of 500 ms give the 90 s.
		for (int i = 0; i < 180; i++) {
			// "^" matches titles starting with TITLE. Empty output splits into one empty string,
			// which is skipped.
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
		// Output is read before waitFor, so a full pipe cannot stall the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out.trim();
	}

	static String read(Path dir, String name) {
		try {
			return Files.readString(dir.resolve(name + ".log"));
		} catch (IOException e) {
			// Returns the exception text so assertion messages still carry something.
			return e.toString();
		}
	}
}
