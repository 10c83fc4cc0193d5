/*
 * Starts two terminal programs that share one settings folder. It then drives the llt Ant task
 * through the jllt.sh launch script and the antRunner application, each run getting a fresh build
 * file whose single target holds the tasks. Results are checked in the terminals' file systems, in
 * output files, in the run log, and in the result file. home, legacy, tetra and TERMINALS are set
 * once in plugTerminals and used by every test, so the tests share the two running terminals.
 */
package com.alnolix.jllt.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The llt Ant task as antRunner runs it from the launch script, with one legacy and one Tetra
 * stand-in terminal plugged.
 */
class CommandLineIT {

	/**
	 * Passed to each run as -Dport to choose the terminal; the terminals listing is expected to
	 * show LEGACY with range T2 and TETRA with range TETRA.
	 */
	static final String LEGACY = "/dev/ttyACM1";
	static final String TETRA = "/dev/ttyACM2";

	/** The example files of com.alnolix.jllt.commandline. */
	static final Path EXAMPLES = ProductIT.APP.toPath().resolve("../../../com.alnolix.jllt.commandline/examples/files");

	@TempDir
	static Path dir;

	/** Stand-in settings folder ($JLLT_STUB_HOME) and the terminals' file systems. */
	static Path home;
	static Path legacy;
	static Path tetra;
	/**
	 * Kept so that unplugTerminals can end every process started by plug.
	 */
	static final List<Process> TERMINALS = new ArrayList<>();

	@BeforeAll
	static void plugTerminals() throws Exception {
		home = Files.createDirectories(dir.resolve("stub-home"));
		// Port 0 lets the system pick two free ports. They are written into ngip.properties as the
		// targets of 6000 and 21, and the sockets close at the end of the block so those ports are
		// free again.
		try (ServerSocket control = new ServerSocket(0); ServerSocket ftp = new ServerSocket(0)) {
			Files.writeString(home.resolve("ngip.properties"),
					"portmap=6000:" + control.getLocalPort() + ",21:" + ftp.getLocalPort() + "\n");
		}
		legacy = plug("legacy", "terminal.properties");
		tetra = plug("tetra", "tetra.properties");
		// Polls up to 100 × 100 ms = 10 s until devices/ holds two entries, one expected for each
		// terminal.
		for (int i = 0; i < 100 && listDevices() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, listDevices());
	}

	@AfterAll
	static void unplugTerminals() {
		// The processes are only told to stop; nothing waits for them to end.
		TERMINALS.forEach(Process::destroy);
	}

	/** Copies an example terminal of stubs/terminal and starts it; returns its file system. */
	static Path plug(String example, String settings) throws IOException {
		// The example folder is copied first, so changes made by the tests never touch the
		// examples.
		Path source = Paths.get(System.getProperty("terminal.examples")).resolve(example);
		Path copy = dir.resolve(example);
		GuiIT.copy(source, copy);
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				System.getProperty("terminal.jar"), copy.resolve(settings).toString()).inheritIO();
		builder.environment().put("JLLT_STUB_HOME", home.toString());
		TERMINALS.add(builder.start());
		// The returned folder is the terminal's file system, where the tests look for sent and
		// deleted files.
		return copy.resolve("folder");
	}

	static long listDevices() throws IOException {
		Path devices = home.resolve("devices");
		// Gives 0 until a terminal has created the folder.
		if (!Files.isDirectory(devices)) {
			return 0;
		}
		try (Stream<Path> entries = Files.list(devices)) {
			return entries.count();
		}
	}

	/**
	 * Runs the tasks in one target of a new build file, as the README command does.
	 */
	static ProductIT.Run ant(String tasks, String... args) throws IOException, InterruptedException {
		// Each run gets its own folder for build.xml, the -data workspace and run.log, so runs
		// share no workspace.
		Path run = Files.createTempDirectory(dir, "run");
		Path buildFile = run.resolve("build.xml");
		// The project's default target t holds all the tasks, so antRunner needs no target name.
		Files.writeString(buildFile, "<project default=\"t\"><target name=\"t\">" + tasks + "</target></project>");
		List<String> command = new ArrayList<>(Arrays.asList("sh", new File(ProductIT.APP, "jllt.sh").getPath(), "-data",
				run.resolve("ws").toString(), "-application", "org.eclipse.ant.core.antRunner", "-buildfile", buildFile.toString()));
		// Extra arguments such as -Dport=... come after the build file.
		command.addAll(Arrays.asList(args));
		Path log = run.resolve("run.log");
		// Standard error is merged into the log, so the assertion messages show the whole output.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		builder.environment().put("JLLT_STUB_HOME", home.toString());
		Process process = builder.start();
		// A run is given 120 seconds before it is killed.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new ProductIT.Run(process.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
	}

	static String read(Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	/** connect, terminals, download (file, catalogue), upload, delete, parse, clean, query, activity, disconnect. */
	@Test
	void legacyTerminal() throws Exception {
		// SENT.TXT is sent as a plain file and LISTED.TXT only through the catalogue CAT.MXX.
		Path out = Files.createDirectories(dir.resolve("legacy-out"));
		Files.writeString(out.resolve("SENT.TXT"), "sent");
		Files.writeString(out.resolve("LISTED.TXT"), "listed");
		Files.writeString(out.resolve("CAT.MXX"), "; files to send\nLISTED.TXT\n");
		// HOST/OLD exists only to be deleted, and LIFECOUNTER.DIA is placed on the terminal so
		// parse can read it with the 'terminal source' option.
		Files.createDirectories(legacy.resolve("HOST/OLD"));
		Files.copy(EXAMPLES.resolve("LIFECOUNTER.DIA"), legacy.resolve("HOST/LIFECOUNTER.DIA"));
		ProductIT.Run run = ant("<llt action='connect'/>"
				+ "<llt action='terminals' target='" + out.resolve("terminals.txt") + "'/>"
				+ "<llt action='download' source='" + out.resolve("SENT.TXT") + "'/>"
				+ "<llt action='download' source='" + out.resolve("CAT.MXX") + "'/>"
				+ "<llt action='upload' source='/SWAP/LISTED.TXT' target='" + out.resolve("back.txt") + "'/>"
				+ "<llt action='delete' target='/HOST/SENT.TXT'/>"
				+ "<llt action='delete' target='/HOST/OLD/'/>"
				+ "<llt action='parse' source='/HOST/LIFECOUNTER.DIA' option='terminal source' target='" + out.resolve("parsed.txt") + "'/>"
				+ "<llt action='clean'/>"
				+ "<llt action='query' property='Terminal Model' target='" + out.resolve("model.txt") + "'/>"
				+ "<llt action='query' property='Serial Number'/>"
				+ "<llt action='activity' mode='download'/>"
				+ "<llt action='disconnect'/>", "-Dport=" + LEGACY);
		assertEquals(0, run.exitCode(), run.log());
		String terminals = read(out.resolve("terminals.txt"));
		// Each listing line is tab-separated: port, range, an id and state; the connected LEGACY
		// terminal shows CONNECTED, and the TETRA line is checked only up to its range.
		assertTrue(terminals.contains(LEGACY + "\tT2\t12345678-00000001\tCONNECTED"), terminals);
		assertTrue(terminals.contains(TETRA + "\tTETRA\t"), terminals);
		// LISTED.TXT reached the terminal only through CAT.MXX, so reading "listed" back from
		// /SWAP/ shows where the catalogue put it.
		assertEquals("listed", read(out.resolve("back.txt")));
		// SENT.TXT is expected gone from /HOST/, where the plain download put it on this terminal.
		assertFalse(Files.exists(legacy.resolve("HOST/SENT.TXT")), run.log());
		assertFalse(Files.exists(legacy.resolve("HOST/OLD")), run.log());
		assertTrue(read(out.resolve("parsed.txt")).contains("Date of the counters"), read(out.resolve("parsed.txt")));
		// HOST/README.TXT is expected to be gone after the clean action.
		assertFalse(Files.exists(legacy.resolve("HOST/README.TXT")), run.log());
		assertEquals("iCT2xx", read(out.resolve("model.txt")));
		// A query with no target writes its value to the log.
		assertTrue(run.log().contains("Serial Number value is 00000001"), run.log());
	}

	/** connect, download, query, activity refused, delete a package, disconnect; then clean uninstalling packages. */
	@Test
	void tetraTerminal() throws Exception {
		// Sends a file to the TETRA terminal, reads its model, and shows that activity is refused
		// with a message. It deletes one package, then in a second run cleans the terminal with
		// package uninstall.
		Path out = Files.createDirectories(dir.resolve("tetra-out"));
		Files.writeString(out.resolve("SENT.TXT"), "sent");
		ProductIT.Run run = ant("<llt action='connect'/>"
				+ "<llt action='download' source='" + out.resolve("SENT.TXT") + "'/>"
				+ "<llt action='query' property='Terminal Model' target='" + out.resolve("model.txt") + "'/>"
				+ "<llt action='enable' option='ignore errors'/>"
				+ "<llt action='activity' mode='maintenance'/>"
				+ "<llt action='disable' option='ignore errors'/>"
				+ "<llt action='delete' target='0000020100PRM.P3P'/>"
				+ "<llt action='disconnect'/>", "-Dport=" + TETRA);
		assertEquals(0, run.exitCode(), run.log());
		// On this terminal a plain download goes to import/, not to HOST/.
		assertEquals("sent", read(tetra.resolve("import/SENT.TXT")));
		assertEquals("Move5000", read(out.resolve("model.txt")));
		// Errors are ignored around the activity action, so its refusal is only logged and the
		// build still exits with 0.
		assertTrue(run.log().contains("Not available for Tetra terminals"), run.log());
		String packages = read(tetra.resolve("config/PACKAGES.CSV"));
		// Deleting 0000020100PRM.P3P removes its PRM line from PACKAGES.CSV, while PAY stays.
		assertFalse(packages.contains("PRM"), packages);
		assertTrue(packages.contains("PAY"), packages);

		// A second run on the same terminal: clean with 'uninstall packages' removes the sent file
		// and the PAY package, but SYS remains.
		run = ant("<llt action='connect'/><llt action='clean' option='uninstall packages'/><llt action='disconnect'/>", "-Dport=" + TETRA);
		assertEquals(0, run.exitCode(), run.log());
		assertFalse(Files.exists(tetra.resolve("import/SENT.TXT")), run.log());
		packages = read(tetra.resolve("config/PACKAGES.CSV"));
		assertFalse(packages.contains("PAY"), packages);
		assertTrue(packages.contains("SYS"), packages);
	}

	/** The result file keeps the first error code; "force uppercase" can be turned off; upload needs a target. */
	@Test
	void options() throws Exception {
		// With 'force uppercase' off, lower.txt keeps its name; with it on, upper.txt arrives as
		// UPPER.TXT. The missing source and the upload with no target then fail while errors are
		// ignored.
		Path out = Files.createDirectories(dir.resolve("options-out"));
		Files.writeString(out.resolve("lower.txt"), "lower");
		Files.writeString(out.resolve("upper.txt"), "upper");
		Path result = out.resolve("result.txt");
		ProductIT.Run run = ant("<llt action='enable' option='result file' target='" + result + "'/>"
				+ "<llt action='enable' option='ignore errors'/>"
				+ "<llt action='connect'/>"
				+ "<llt action='disable' option='force uppercase'/>"
				+ "<llt action='download' source='" + out.resolve("lower.txt") + "'/>"
				+ "<llt action='enable' option='force uppercase'/>"
				+ "<llt action='download' source='" + out.resolve("upper.txt") + "'/>"
				+ "<llt action='download' source='" + out.resolve("missing.txt") + "'/>"
				+ "<llt action='upload' source='/HOST/README.TXT'/>"
				+ "<llt action='disconnect'/>", "-Dport=" + LEGACY);
		assertEquals(0, run.exitCode(), run.log());
		assertTrue(Files.exists(legacy.resolve("HOST/lower.txt")), run.log());
		assertTrue(Files.exists(legacy.resolve("HOST/UPPER.TXT")), run.log());
		// The result file keeps -4 from the missing download, the first failure, even though the
		// upload without a target fails after it.
		assertEquals("-4 Downloadable files access problem", read(result));
		assertTrue(run.log().contains("target is required"), run.log());
	}

	/** parse of local files, a duration counter among them, then the error paths: missing source, a file no reader reads, unknown port, a failure after a success. */
	@Test
	void parseAndErrors() throws Exception {
		// OTHER.DIA holds text that no reader reads, giving the last parse a failure.
		Path out = Files.createDirectories(dir.resolve("errors-out"));
		Files.writeString(out.resolve("OTHER.DIA"), "not a life counter");
		// counter 0014 is a duration in seconds: one hour and five seconds
		Files.write(Files.createDirectories(out.resolve("hours")).resolve("LIFECOUNTER.DIA"),
				new byte[] { 0x24, 0x12, 0x13, 0x10, 0x30, 0x14, 0, 0, 0, 0x15, 0x0E, 0, 0 });
		Path result = out.resolve("result.txt");
		ProductIT.Run run = ant("<llt action='parse' source='" + EXAMPLES.resolve("LIFECOUNTER.DIA")
				+ "' target='" + out.resolve("parsed.txt") + "'/>"
				+ "<llt action='parse' source='" + out.resolve("hours/LIFECOUNTER.DIA") + "' target='" + out.resolve("hours.txt") + "'/>"
				+ "<llt action='enable' option='result file' target='" + result + "'/>"
				+ "<llt action='enable' option='ignore errors'/>"
				+ "<llt action='parse' source='" + out.resolve("missing.DIA") + "' target='" + out.resolve("missing.txt") + "'/>"
				+ "<llt action='parse' source='" + out.resolve("OTHER.DIA") + "' target='" + out.resolve("other.txt") + "'/>");
		// The first two parses run before errors are ignored, so both must succeed for the build
		// to get this far.
		assertEquals(0, run.exitCode(), run.log());
		assertTrue(read(out.resolve("parsed.txt")).contains("Date of the counters"), read(out.resolve("parsed.txt")));
		assertTrue(read(out.resolve("hours.txt")).contains("0 days 1 h 0 min 5 s"), read(out.resolve("hours.txt")));
		// -26 comes from the missing source, the first failure; the OTHER.DIA failure after it
		// does not replace it.
		assertEquals("-26 Cannot access to this source file", read(result));
		assertTrue(run.log().contains("Error while processing the task parse"), run.log());

		// Without 'ignore errors', the unknown port /dev/none ends the run with exit code 13.
		run = ant("<llt action='enable' option='result file' target='" + result + "'/><llt action='connect'/>", "-Dport=/dev/none");
		assertEquals(13, run.exitCode(), run.log());
		// The same result file now holds -19, so each run writes its own value over the last one.
		assertEquals("-19 Unknown terminal port", read(result));

		// a failure with no code of its own, after an action that succeeded
		run = ant("<llt action='enable' option='result file' target='" + result + "'/>"
				+ "<llt action='parse' source='" + EXAMPLES.resolve("LIFECOUNTER.DIA") + "' target='" + out.resolve("parsed.txt") + "'/>"
				+ "<llt action='none'/>");
		// The successful parse writes no code, and the unknown action none then gives -99 as the
		// first error.
		assertEquals("-99 Unexpected error", read(result));
	}
}
