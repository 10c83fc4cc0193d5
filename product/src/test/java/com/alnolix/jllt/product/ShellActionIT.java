/*
 * Runs a terminal program from a jar and then the product's launch script twice, with every
 * process sharing one settings folder and one single-instance port. The first start downloads two
 * files into the terminal's folder. The second start, on the same instance port, must exit with 0
 * while the first instance's log reports the third file, so its command was handed to the running
 * instance. Local files hold their own names, so each download is checked by reading the
 * terminal's copy.
 */
package com.alnolix.jllt.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started from a shell with an action (rcp ShellAction), a stand-in legacy terminal
 * plugged: the first start downloads; a second start hands its command to the running instance.
 */
class ShellActionIT {

	static final String DEVICE = "/dev/ttyShellAction";

	@Test
	void downloadThenSecondStartHandsItsDownloadOver(@TempDir Path dir) throws Exception {
		final Path home = Files.createDirectories(dir.resolve("stub-home"));
		final int instancePort;
		// All three sockets are open at once, so the system hands out three different free ports.
		// They are released before any process binds them.
		try (ServerSocket control = new ServerSocket(0); ServerSocket ftp = new ServerSocket(0); ServerSocket instance = new ServerSocket(0)) {
			Files.writeString(home.resolve("ngip.properties"), "portmap=6000:" + control.getLocalPort() + ",21:" + ftp.getLocalPort() + "\n");
			instancePort = instance.getLocalPort();
		}
		// The downloaded files are expected under this folder, with the same names as the local
		// files.
		final Path fs = Files.createDirectories(dir.resolve("terminal/HOST"));
		final Path settings = Files.writeString(dir.resolve("terminal.properties"), "persona=legacy\nname=" + DEVICE
				+ "\ndescription=Telium terminal\nfolder=terminal\nproductCode=M40\nproductIdentifier=12345678\nserialNumber=00000042\n"
				+ "activities=0x07\nftp.password=PASSWORD_PLACEHOLDER\n");
		// The terminal is not the product, so its instance port value does not matter here.
		final Process terminal = start(home, dir.resolve("terminal.log"), 0, Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", System.getProperty("terminal.jar"), settings.toString());
		Process first = null;
		try {
			// Holds the product back until the terminal has put exactly one entry in the shared
			// devices folder.
			await(() -> Files.isDirectory(home.resolve("devices")) && home.resolve("devices").toFile().list().length == 1);
			first = start(home, dir.resolve("first.log"), instancePort, "sh", new File(ProductIT.APP, "jllt.sh").getPath(), "-data", dir.resolve("ws").toString(),
					"-download", file(dir, "ONE.TXT"), file(dir, "TWO.TXT"), "-port", DEVICE);
			await(() -> GuiIT.read(dir, "first").contains("2 files have been successfully downloaded"));
			assertEquals("ONE.TXT", Files.readString(fs.resolve("ONE.TXT")));
			assertEquals("TWO.TXT", Files.readString(fs.resolve("TWO.TXT")));

			// A separate workspace and a file name with a space, which must reach the terminal
			// intact.
			final Process second = start(home, dir.resolve("second.log"), instancePort, "sh", new File(ProductIT.APP, "jllt.sh").getPath(), "-data",
					dir.resolve("ws2").toString(), "-download", file(dir, "THREE 3.TXT"), "-port", DEVICE);
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), () -> GuiIT.read(dir, "second"));
			assertEquals(0, second.exitValue(), () -> GuiIT.read(dir, "second"));
			// The count 1 comes from the first instance's log, not the second's.
			await(() -> GuiIT.read(dir, "first").contains("1 files have been successfully downloaded"));
			assertEquals("THREE 3.TXT", Files.readString(fs.resolve("THREE 3.TXT")));
		} finally {
			// This stays null if the wait for the terminal failed before the first start.
			if (first != null) {
				first.destroy();
			}
			terminal.destroy();
		}
	}

	/** A local file holding its own name. */
	static String file(Path dir, String name) throws IOException {
		return Files.writeString(Files.createDirectories(dir.resolve("local")).resolve(name), name).toString();
	}

	/** Starts a program with the stand-in settings folder and the single-instance port, output to log. */
	static Process start(Path home, Path log, int instancePort, String... command) throws IOException {
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		builder.environment().put("JLLT_STUB_HOME", home.toString());
		builder.environment().put("HOME", home.toString());
		builder.environment().put("JAVA_OPTS", "-DinstancePort=" + instancePort);
		return builder.start();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// The loop polls every 100 ms, up to 600 times (about 60 s). The final assertion checks
		// once more, so a timeout fails the test.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
