/*
 * Drives TeliumLegacyComm against a StandInTerminal. Each test writes a port map and a terminal
 * description, then connects. It checks FTP transfers and listings, activity changes, and the
 * errors reported on refusal, on a missing file, on unplugging and on a device that never answers.
 * Callbacks from the comm's threads are recorded as strings in one shared event list, which the
 * test thread polls through await.
 */
package com.alnolix.jllt.comlayer.communication;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.comlayer.FTPListEntry;
import com.alnolix.jllt.comlayer.IFTPTransferListener;
import com.alnolix.jllt.stubs.terminal.StandInTerminal;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TeliumLegacyComm against a stand-in legacy terminal, through the NGIP stand-in library (the
 * surefire configuration sets JLLT_STUB_HOME and java.library.path).
 */
class TeliumLegacyCommTest
{
	private static final File HOME = new File(System.getenv("JLLT_STUB_HOME"));
	private static final String DEVICE = "/dev/ttyTEST0";

	@TempDir
	File dir;
	private StandInTerminal terminal;
	private TeliumLegacyComm comm;
	/**
	 * A CopyOnWriteArrayList is used because callback and listener threads add events while the
	 * test thread reads and clears the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void setUp() throws IOException
	{
		new File(HOME, "devices").mkdirs();
		// Both ports are picked free by binding to port 0 and released when the block closes. The
		// map then pairs 6000 and the FTP port 21 with them.
		try (ServerSocket control = new ServerSocket(0); ServerSocket ftp = new ServerSocket(0))
		{
			Files.writeString(new File(HOME, "ngip.properties").toPath(),
				"portmap=6000:" + control.getLocalPort() + ",21:" + ftp.getLocalPort() + "\n");
		}
		// The FTP callback records each reply code as "ftp <code>".
		comm = new TeliumLegacyComm(DEVICE, c -> events.add("ftp " + c.getResultCode()));
		comm.addActivityListener(new ITerminalActivityListener() {
			public void activityChangedEvent(byte newActivityCode)
			{
				events.add("changed " + newActivityCode);
			}
			public void activityErrorEvent(int errorCode, String errorMessage)
			{
				events.add("error " + errorCode + " " + errorMessage);
			}
		});
	}

	@AfterEach
	void tearDown()
	{
		if (comm.isConnected())
			comm.disconnect(false);
		if (terminal != null)
			terminal.stop();
	}

	private void startTerminal(String activities) throws IOException
	{
		File props = new File(dir, "terminal.properties");
		Files.writeString(props.toPath(), "persona=legacy\nname=" + DEVICE + "\ndescription=Telium terminal\nfolder=fs\n"
			+ "productCode=M40\nprotocolVersion=0101\nmanufacturingCode=TESTMAKR\nbootVersion=0500\ncontractNumber=123456789\n"
			+ "productIdentifier=12345678\nserialNumber=00000042\nactivities=" + activities + "\nftp.user=ftpuser\nftp.password=secret\n");
		terminal = new StandInTerminal(props);
		terminal.start();
	}

	/**
	 * Polls up to 1000 times at 10 ms, about 10 s. It then asserts the condition once more, so a
	 * timeout fails the test instead of returning silently.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/** Records a transfer's end in events */
	private IFTPTransferListener transferListener()
	{
		// Only the end of a transfer is recorded. failed() without a message records "failed
		// null".
		return new IFTPTransferListener() {
			public void started() {}
			public void transferred(int length) {}
			public void completed() { events.add("completed"); }
			public void aborted() { events.add("aborted"); }
			public void failed() { failed(null); }
			public void failed(String message) { events.add("failed " + message); }
		};
	}

	@Test
	void connectsTransfersChangesActivityAndDisconnects() throws Exception
	{
		startTerminal("0x07");
		comm.connect("", 21, "ftpuser", "secret", null);
		assertTrue(comm.isConnected());
		// As these assertions show, a terminal started with 0x07 opens the session in the download
		// activity with maintenance authorized.
		assertEquals(TeliumLegacyComm.ACTIVITY_DOWNLOAD, comm.getCurrentActivity());
		assertEquals("M40", comm.getSessionInfo().getProductCode());
		assertTrue(comm.getSessionInfo().isMaintenanceAutorized());

		File local = new File(dir, "local.bin");
		// The NUL and CR LF bytes make the byte-for-byte comparisons below catch any line-ending
		// change on upload or download.
		Files.write(local.toPath(), new byte[] {1, 2, 3, 0, 13, 10});
		comm.changeDirectory("/HOST");
		// putFile follows changeDirectory without waiting. The file landing in fs/HOST shows the
		// directory change took effect first.
		comm.putFile(local, "NEW.BIN", transferListener());
		await(() -> events.contains("completed"));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(dir, "fs/HOST/NEW.BIN").toPath()));

		comm.list();
		await(() -> !comm.isBusy());
		List<String> names = Arrays.stream(comm.getListResult()).map(e -> e.name).toList();
		assertTrue(names.containsAll(List.of("NEW.BIN", "DIRECTORY.SIZ", "DIRFREE.SIZ")), names.toString());
		FTPListEntry free = Arrays.stream(comm.getListResult()).filter(e -> e.name.equals("DIRFREE.SIZ")).findFirst().get();
		// The listed size of DIRFREE.SIZ is 6 less than 4194304; the 6 are the bytes of NEW.BIN
		// just uploaded.
		assertEquals(4194304 - 6, free.size);

		// The list is cleared so the upload's "completed" cannot satisfy the await on the
		// download.
		events.clear();
		File copy = new File(dir, "copy.bin");
		comm.getFile("NEW.BIN", copy, transferListener());
		await(() -> events.contains("completed"));
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));

		comm.changeActivity(TeliumLegacyComm.ACTIVITY_MAINTENANCE);
		// The activity listener reports the new code, which arrives as 3 for ACTIVITY_MAINTENANCE.
		// The FTP session stays connected across the change.
		await(() -> events.contains("changed 3"));
		assertTrue(comm.isConnected());

		// disconnect(true) returns with the comm closed, the activity back to ACTIVITY_NONE and no
		// active marker left in HOME.
		comm.disconnect(true);
		assertFalse(comm.isConnected());
		assertEquals(TeliumLegacyComm.ACTIVITY_NONE, comm.getCurrentActivity());
		assertFalse(new File(HOME, "active").exists());
	}

	@Test
	void refusedActivityReportsItsCode() throws Exception
	{
		startTerminal("0x01");
		comm.connect("", 21, "ftpuser", "secret", null);
		comm.changeActivity(TeliumLegacyComm.ACTIVITY_MAINTENANCE);
		// With activities 0x01 the change to maintenance is refused. The refusal arrives as an
		// activity error, and the connection is dropped.
		await(() -> events.stream().anyMatch(e -> e.startsWith("error")));
		// begin failures are shifted by 20
		assertTrue(events.contains("error 21 Activity 3 not authorized"), events.toString());
		assertFalse(comm.isConnected());
	}

	@Test
	void missingFileFailsTheTransfer() throws Exception
	{
		startTerminal("0x07");
		comm.connect("", 21, "ftpuser", "secret", null);
		comm.getFile("/HOST/MISSING.BIN", new File(dir, "missing.bin"), transferListener());
		await(() -> events.stream().anyMatch(e -> e.startsWith("failed")));
		// The failure message carries the server reply, which starts with 550 here.
		assertTrue(events.stream().anyMatch(e -> e.startsWith("failed 550")), events.toString());
	}

	@Test
	void unplugDuringASessionReportsAPppError() throws Exception
	{
		startTerminal("0x07");
		comm.connect("", 21, "ftpuser", "secret", null);
		IPPPCommListener listener = error -> events.add("ppp " + error);
		comm.addPPPCommListener(listener);
		try
		{
			// Stopping the terminal mid-session makes the comm report 4 to its PPP listeners.
			// Removing the listener in finally keeps it off the comm during teardown.
			terminal.stop();
			await(() -> events.contains("ppp 4"));
		}
		finally
		{
			comm.removePPPCommListener(listener);
		}
	}

	@Test
	void unansweredIdentificationFailsOnceTheDeviceGoesAway() throws Exception
	{
		// a plugged device whose terminal program never answers
		File entry = new File(HOME, "devices/mute.properties");
		// A device entry with a remote address but no terminal program behind it. The thread below
		// deletes it after 1.5 s, while connect is still waiting.
		Files.writeString(entry.toPath(), "name=" + DEVICE + "\nremoteAddress=127.0.0.1\n");
		new Thread(() -> {
			try
			{
				Thread.sleep(1500);
			}
			catch (InterruptedException e)
			{
			}
			entry.delete();
		}).start();
		// connect must fail with an IOException once the device entry is gone.
		// assertTimeoutPreemptively aborts the test if that takes longer than 10 s.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
			() -> assertThrows(IOException.class, () -> comm.connect("", 21, "ftpuser", "secret", null)));
		assertFalse(comm.isConnected());
	}
}
