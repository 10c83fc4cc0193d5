package com.alnolix.jllt.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the assembled product (product/target/jllt) with its launch script.
 */
class ProductIT {

	/** The assembled product folder. */
	static final File APP = new File(System.getProperty("app.dir", "target/jllt"));

	/** Output and exit code of one run. */
	record Run(int exitCode, String log) {
	}

	/**
	 * Runs the launch script with the given program arguments and a fresh workspace.
	 */
	static Run launch(Path workspace, String... args) throws IOException, InterruptedException {
		// Each run gets its own "ws" workspace under the given folder, and the program arguments
		// come after -data.
		List<String> command = new ArrayList<>(Arrays.asList("sh", new File(APP, "jllt.sh").getPath(), "-data",
				workspace.resolve("ws").toString()));
		command.addAll(Arrays.asList(args));
		Path log = workspace.resolve("run.log");
		// Error output is merged into run.log, so the checks and failure messages see both
		// streams.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Waits at most 120 seconds, then kills the process.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return new Run(process.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
	}

	/** Every bundle resolves and an Ant build file runs through antRunner. */
	@Test
	void antRunnerRunsABuildFileWithEveryBundleResolved(@TempDir Path dir) throws Exception {
		Path buildFile = dir.resolve("build.xml");
		// The only target echoes "runtime up", which the last assertion looks for.
		Files.writeString(buildFile,
				"<project name=\"t\" default=\"t\"><target name=\"t\"><echo message=\"runtime up\"/></target></project>");
		Run run = launch(dir, "-application", "org.eclipse.ant.core.antRunner", "-buildfile", buildFile.toString());
		// Each assertion shows the whole log when it fails.
		assertEquals(0, run.exitCode(), run.log());
		assertFalse(run.log().contains("Could not resolve module"), run.log());
		// This fails on "ERROR" anywhere in the output. The match is case-sensitive.
		assertFalse(run.log().contains("ERROR"), run.log());
		assertTrue(run.log().contains("runtime up"), run.log());
	}
}
