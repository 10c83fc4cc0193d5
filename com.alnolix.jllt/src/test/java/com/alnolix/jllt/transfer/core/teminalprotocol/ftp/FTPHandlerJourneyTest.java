/*
 * Runs two end-to-end tests against a terminal process started from the jar named by the
 * terminal.jar system property, reached through ports written to ngip.properties under
 * PluggedDevices.STUB_HOME. settings() must run before start(), because the process reads the
 * properties file it writes. Each test connects through the ProtocolCommandHandler that
 * TerminalManager returns for the plugged Device. The journey test also records device state
 * changes and connection callbacks into thread-safe lists and compares them with the expected
 * order at the end. Every test ends by stopping the process and waiting until DeviceManager no
 * longer knows the device, so the next test starts with nothing plugged.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.PluggedDevices;
import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.teminalcommand.AbstractCommandManager;
import com.alnolix.jllt.core.teminalcommand.IConnectionCallbackListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.dao.terminal.TerminalRoots;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stand-in legacy terminal (stubs/terminal) is started; the program's classes connect to it,
 * work on its files and disconnect.
 */
class FTPHandlerJourneyTest {

	/**
	 * Name the terminal is configured with; the listeners and DeviceManager lookups match devices
	 * by this name.
	 */
	private static final String DEVICE = "/dev/ttyLegacyJourney";

	/**
	 * Filled by the listener's callbacks and read by the test thread, hence a copy-on-write list;
	 * only this test device's states are kept.
	 */
	private final List<DeviceState> states = new CopyOnWriteArrayList<DeviceState>();

	private final IDeviceListener listener = new IDeviceListener() {
		public void deviceAdded(DeviceAddedEvent event) {
		}

		public void deviceStateChanged(DeviceStateChangedEvent event) {
			// Events for any other device are ignored, so the list holds exactly this terminal's
			// transitions in arrival order.
			if (DEVICE.equals(event.getDevice().getName())) {
				states.add(event.getNewStateValue());
			}
		}

		public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
		}

		public void deviceRemoved(DeviceRemovedEvent event) {
		}
	};

	/** The connection callback: "connected" or "disconnected" */
	private final List<String> connections = new CopyOnWriteArrayList<String>();

	/**
	 * Registered globally on AbstractCommandManager, so getDeviceName ties the callbacks to this
	 * test's device.
	 */
	private final IConnectionCallbackListener connectionListener = new IConnectionCallbackListener() {
		public String getDeviceName() {
			return DEVICE;
		}

		public void connected() {
			connections.add("connected");
		}

		public void disconnected() {
			connections.add("disconnected");
		}
	};

	/**
	 * Polls up to 1000 times with 10 ms sleeps (about 10 s), then asserts once more so a condition
	 * still false at the timeout fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Maps the control and FTP ports, writes the terminal's settings in dir; returns them. */
	private static Path settings(Path dir) throws Exception {
		// Port 0 lets the OS pick free ports; both sockets close when the try ends, freeing the
		// ports for the terminal before it is started.
		try (ServerSocket control = new ServerSocket(0); ServerSocket ftp = new ServerSocket(0)) {
			Files.createDirectories(PluggedDevices.STUB_HOME);
			// Maps terminal port 6000 to the control socket's port and 21 to the FTP socket's
			// port, e.g. "portmap=6000:50123,21:50124".
			Files.writeString(PluggedDevices.STUB_HOME.resolve("ngip.properties"),
					"portmap=6000:" + control.getLocalPort() + ",21:" + ftp.getLocalPort() + "\n");
		}
		// fs/HOST must exist because the settings point the terminal's folder at fs and the tests
		// list /HOST.
		Files.createDirectories(dir.resolve("fs/HOST"));
		final Path settings = dir.resolve("terminal.properties");
		Files.writeString(settings, "persona=legacy\nname=" + DEVICE + "\ndescription=Telium terminal\nfolder=fs\nproductCode=M40\n"
				+ "productIdentifier=12345678\nserialNumber=00000042\nactivities=0x07\nftp.password=PASSWORD_PLACEHOLDER\n");
		return settings;
	}

	/**
	 * Uses the java binary of the running JVM; inheritIO sends the terminal's output to the test's
	 * console.
	 */
	private static Process start(Path settings) throws Exception {
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				System.getProperty("terminal.jar"), settings.toString()).inheritIO().start();
	}

	/** The connected terminal is stopped (unplugged): it goes, and started again it connects. */
	@Test
	void stoppedWhileConnectedThenConnectsAgain(@TempDir Path dir) throws Exception {
		final Path settings = settings(dir);
		Process terminal = start(settings);
		try {
			// The first connection proves the link works before the process is killed.
			assertTrue(TerminalManager.getInstance(PluggedDevices.waitForDevice(DEVICE)).getProtocolHandler().connect());
			terminal.destroy();
			terminal.waitFor();
			// The device must be gone before restarting, so the second waitForDevice sees a new
			// plug.
			await(() -> DeviceManager.getDevice(DEVICE) == null);
			// Reassigning terminal makes the finally block stop this second process, not the
			// first.
			terminal = start(settings);
			final Device device = PluggedDevices.waitForDevice(DEVICE);
			assertTrue(TerminalManager.getInstance(device).getProtocolHandler().connect());
			// Disconnect is checked here so the reconnected link also closes cleanly.
			assertTrue(TerminalManager.getInstance(device).getProtocolHandler().disconnect(false));
		} finally {
			terminal.destroy();
			terminal.waitFor();
			await(() -> DeviceManager.getDevice(DEVICE) == null);
		}
	}

	@Test
	void legacyTerminalJourney(@TempDir Path dir) throws Exception {
		final Path settings = settings(dir);
		final Path fs = dir.resolve("fs/HOST");
		Files.writeString(fs.resolve("A.TXT"), "hello");
		// RUNNING.LST is read later as the installed-component list; it starts with one
		// well-formed line.
		Files.writeString(Files.createDirectories(dir.resolve("fs/SWAP")).resolve("RUNNING.LST"), "HOST;8400660122.AGN;A1B2\r\n");
		final Process terminal = start(settings);
		// Listeners are added after start but before connect, so the state list begins with
		// CONNECTING.
		DeviceManager.addDeviceListener(listener);
		AbstractCommandManager.addConnectionCallbackListener(connectionListener);
		try {
			final Device device = PluggedDevices.waitForDevice(DEVICE);
			final ProtocolCommandHandler handler = TerminalManager.getInstance(device).getProtocolHandler();
			assertTrue(handler.connect());
			assertEquals(List.of(DeviceState.CONNECTING, DeviceState.CONNECTED), states);
			// Built from the settings as productIdentifier "-" serialNumber: 12345678 and
			// 00000042.
			assertEquals("12345678-00000042", device.getLastDeviceIdentifier());
			// the browser's tree input is not taken for its "/" child, whose removal on refresh would clear it
			final TerminalRoots roots = new TerminalRoots(DEVICE);
			assertFalse(roots.getRoots()[0].equals(roots));

			final TerminalFile[] files = handler.list("/HOST");
			assertEquals(List.of("A.TXT"), Arrays.stream(files).map(TerminalFile::getName).toList());
			// Total space 4194304 minus the 5 bytes of "hello" in A.TXT, the only file in the
			// folder yet.
			assertEquals(4194304L - 5, handler.getAvailableSpace(files[0]));
			assertEquals(4194304L, handler.getTotalSpace(files[0]));
			// the running list answers the wait for the installed components
			final TerminalInformationProvider provider = TerminalManager.getInstance(device).getTerminalInformationProvider();
			// Both flags true; the call returns once the list is read, and the file content is
			// then set.
			provider.retrieveInstalledPackages(true, true);
			assertNotNull(provider.getTerminalIdentifier().getInstalledPackagesFileContent());
			// a damaged line rejects the whole list
			Files.writeString(dir.resolve("fs/SWAP/RUNNING.LST"), "HOST;8400660122.AGN;A1B2\r\nDAMAGED\r\n");
			provider.retrieveInstalledPackages(true, true);
			assertEquals(0, provider.getTerminalIdentifier().getAllInstalledComponents().length);
			// a folder the terminal refuses lists nothing; made afterwards, it lists its own files
			assertNull(handler.list("/HOST/LATER"));
			Files.writeString(Files.createDirectories(fs.resolve("LATER")).resolve("C.TXT"), "later");
			assertEquals(List.of("C.TXT"), Arrays.stream(handler.list("/HOST/LATER")).map(TerminalFile::getName).toList());

			// send a local file, then fetch one back
			final Path local = Files.createDirectories(dir.resolve("local"));
			Files.writeString(local.resolve("SENT.TXT"), "sent");
			// The destination is the terminal folder /HOST; the file keeps the name SENT.TXT.
			final TransferTask send = new TransferTask(TransferDirection.LOCAL_TO_TERMINAL,
					FileProvider.createLocalFile(local.resolve("SENT.TXT").toString()), FileProvider.createTerminalFile("/HOST", DEVICE, true), "SENT.TXT");
			TerminalManager.getInstance(device).getTransferManager().addTransferTask(send);
			await(send::isFinished);
			assertEquals(TransferTask.TransferState.DONE, send.getState());
			assertEquals("sent", Files.readString(fs.resolve("SENT.TXT")));
			// files[0] is A.TXT as listed earlier, fetched into the local folder.
			final TransferTask fetch = new TransferTask(TransferDirection.TERMINAL_TO_LOCAL,
					FileProvider.createLocalFile(local.toString()), files[0], "A.TXT");
			TerminalManager.getInstance(device).getTransferManager().addTransferTask(fetch);
			await(fetch::isFinished);
			assertEquals(TransferTask.TransferState.DONE, fetch.getState());
			assertEquals("hello", Files.readString(local.resolve("A.TXT")));

			// The trailing slash is accepted; the later delete uses the path without it.
			assertTrue(handler.createFolder("/HOST/NEWDIR/"));
			// The second argument is true here, used for a folder; the Tetra test passes false for
			// a file.
			assertTrue(handler.delete("/HOST/NEWDIR", true, false));
			assertFalse(Files.exists(fs.resolve("NEWDIR")));
			// Renames A.TXT after the fetch so the fetch still found it under its first name.
			assertTrue(handler.rename("/HOST/A.TXT", "/HOST/B.TXT"));
			assertTrue(Files.exists(fs.resolve("B.TXT")));

			// The terminal starts in the download activity; changeActivity((byte) 3) moves it to
			// maintenance.
			assertTrue(handler.isCurrentActivityDownload());
			handler.changeActivity((byte) 3);
			await(handler::isCurrentActivityMaintenance);
			// the FTP link is up again after the activity change
			await(() -> connections.size() == 2);

			assertTrue(handler.disconnect(false));
			// Checks the whole sequence in order, including the two states added by the
			// disconnect.
			assertEquals(List.of(DeviceState.CONNECTING, DeviceState.CONNECTED, DeviceState.DISCONNECTING, DeviceState.DISCONNECTED), states);
			assertEquals(List.of("connected", "connected", "disconnected"), connections);
		} finally {
			// The registrations are static, so they must be removed even when an assertion fails,
			// or later tests would feed these lists.
			DeviceManager.removeDeviceListener(listener);
			AbstractCommandManager.removeConnectionCallbackListener(connectionListener);
			terminal.destroy();
			terminal.waitFor();
			// unplugged before the next test listens for devices
			await(() -> DeviceManager.getDevice(DEVICE) == null);
		}
	}
}
