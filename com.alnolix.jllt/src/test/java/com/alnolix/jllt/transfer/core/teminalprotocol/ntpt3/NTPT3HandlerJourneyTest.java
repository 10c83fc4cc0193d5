/*
 * Runs end-to-end tests of NTPT3Handler against a terminal process built from a copy of
 * ../stubs/terminal/tetra in a per-test temporary folder. startTerminal copies the example files
 * and rewrites tetra.properties with the device name and any extra key/value settings. It then
 * starts the process, waits for the device and keeps its protocol handler in a field. Transfers go
 * through the device's TransferManager and are awaited through transfer(). After each test, unplug
 * disconnects if a handler is still set, kills the process, deletes the device's properties file
 * and waits until DeviceManager drops the device. Covered cases: a full session, refused
 * identification, a killed terminal, a deleted file, a missing local file and a queued task
 * removed before its turn.
 */
package com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.comlayer.communication.Telium3Comm;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.PluggedDevices;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.file.core.util.FileProvider;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.systeminfo.core.terminal.identifier.AbstractTerminalInformation;
import com.alnolix.jllt.systeminfo.core.terminal.installed.InstalledTetraPackage;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.manager.TransferTask;
import com.alnolix.jllt.transfer.core.manager.TransferTask.TransferDirection;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;

import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A copy of the example stand-in Tetra terminal (stubs/terminal/tetra) is started; the program's
 * classes (TerminalManager, NTPT3Handler, NTPProxy, Telium3Comm, the ntpt3 stand-in) work with it.
 */
class NTPT3HandlerJourneyTest {

	private static final String DEVICE = "/dev/ttyTetraJourney";

	/**
	 * A fresh folder for each test, shared by startTerminal, the tests' local files and unplug's
	 * cleanup.
	 */
	@TempDir
	Path dir;

	private Process terminal;

	/**
	 * Set by startTerminal; a test sets it to null once it has disconnected itself, so unplug
	 * skips a second disconnect.
	 */
	private ProtocolCommandHandler handler;

	/**
	 * Polls up to 1000 times at 10 ms (about 10 s); the last assertTrue fails the test if the
	 * condition never held.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Starts a copy of the example terminal, with its settings changed by <code>settings</code>.
	 *
	 * @return the terminal's folder
	 */
	private Path startTerminal(String... settings) throws Exception {
		// Only the control port 6000 is mapped here; the socket is closed so the terminal can bind
		// the chosen free port.
		try (ServerSocket control = new ServerSocket(0)) {
			Files.createDirectories(PluggedDevices.STUB_HOME);
			Files.writeString(PluggedDevices.STUB_HOME.resolve("ngip.properties"), "portmap=6000:" + control.getLocalPort() + "\n");
		}
		final Path example = Paths.get("../stubs/terminal/tetra");
		// Files.walk visits a folder before its contents, so copying a folder creates it before
		// its files arrive; the root itself resolves to dir, which exists and is skipped.
		try (Stream<Path> files = Files.walk(example)) {
			for (final Path file : (Iterable<Path>) files::iterator) {
				if (!Files.exists(dir.resolve(example.relativize(file).toString()))) {
					Files.copy(file, dir.resolve(example.relativize(file).toString()));
				}
			}
		}
		final Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(dir.resolve("tetra.properties"))) {
			properties.load(reader);
		}
		// The name always points at this test's device, whatever the example file holds.
		properties.setProperty("name", DEVICE);
		// Settings come in key/value pairs; an odd count would read past the array end on the last
		// key.
		for (int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		try (Writer writer = Files.newBufferedWriter(dir.resolve("tetra.properties"))) {
			properties.store(writer, null);
		}
		terminal = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", System.getProperty("terminal.jar"),
				dir.resolve("tetra.properties").toString()).inheritIO().start();
		final Device device = PluggedDevices.waitForDevice(DEVICE);
		handler = TerminalManager.getInstance(device).getProtocolHandler();
		// The terminal's file tree lives under "folder", so "/import/" on the terminal is
		// folder/import locally.
		return dir.resolve("folder");
	}

	/**
	 * Queues the task on the device's manager and blocks until it is finished; the caller then
	 * checks its state.
	 */
	private TransferTask transfer(TransferTask task) throws InterruptedException {
		TerminalManager.getInstance(DEVICE).getTransferManager().addTransferTask(task);
		await(task::isFinished);
		return task;
	}

	@AfterEach
	void unplug() throws Exception {
		if (handler != null) {
			handler.disconnect(true);
		}
		terminal.destroyForcibly().waitFor();
		// The file name is DEVICE with each character outside letters, digits, '.', '_' and '-'
		// replaced by '_': "/dev/ttyTetraJourney" becomes "_dev_ttyTetraJourney.properties".
		Files.deleteIfExists(PluggedDevices.STUB_HOME.resolve("devices").resolve(DEVICE.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties"));
		await(() -> DeviceManager.getDevice(DEVICE) == null);
	}

	@Test
	void tetraTerminalJourney() throws Exception {
		final Path fs = startTerminal();
		final Device device = DeviceManager.getDevice(DEVICE);
		assertTrue(handler instanceof NTPT3Handler);
		assertTrue(handler.connect());
		assertEquals(DeviceState.CONNECTED, device.getState());
		// The identifier comes from the copied example settings, not from values set in this test.
		assertEquals("71000001-00042", device.getLastDeviceIdentifier());

		final TerminalFile[] files = handler.list("/import/");
		assertEquals(List.of("WELCOME.TXT"), Arrays.stream(files).map(TerminalFile::getName).toList());

		// send a local file, fetch one back, delete the one sent
		final Path local = Files.createDirectories(dir.resolve("local"));
		Files.writeString(local.resolve("SENT.TXT"), "sent");
		// The destination is the /import/ folder; the file keeps the name SENT.TXT.
		final TransferTask send = transfer(new TransferTask(TransferDirection.LOCAL_TO_TERMINAL, FileProvider.createLocalFile(local.resolve("SENT.TXT").toString()),
				FileProvider.createTerminalFile("/import/", DEVICE), "SENT.TXT"));
		assertEquals(TransferTask.TransferState.DONE, send.getState());
		assertEquals("sent", Files.readString(fs.resolve("import/SENT.TXT")));
		final TransferTask fetch = transfer(new TransferTask(TransferDirection.TERMINAL_TO_LOCAL, FileProvider.createLocalFile(local.toString()), files[0], "WELCOME.TXT"));
		assertEquals(TransferTask.TransferState.DONE, fetch.getState());
		// Compared with the terminal's copy rather than a literal, so the test does not depend on
		// the example's text.
		assertEquals(Files.readString(fs.resolve("import/WELCOME.TXT")), Files.readString(local.resolve("WELCOME.TXT")));
		assertTrue(handler.delete("/import/SENT.TXT", false, false));
		assertFalse(Files.exists(fs.resolve("import/SENT.TXT")));

		assertTrue(handler.createFolder("/import/NEWDIR/"));
		assertTrue(Files.isDirectory(fs.resolve("import/NEWDIR")));
		assertTrue(handler.delete("/import/NEWDIR", true, false));
		assertFalse(Files.exists(fs.resolve("import/NEWDIR")));

		// terminal information: characteristics with the date, memory, installed packages
		final TerminalInformationProvider provider = TerminalManager.getInstance(device).getTerminalInformationProvider();
		provider.retrieveTerminalInformation(true, true);
		final AbstractTerminalInformation information = provider.getTerminalIdentifier();
		assertEquals("Move5000", information.getProperty("Hardware/GLOBAL/PRODUCT_NAME"));
		assertNotNull(information.getProperty("Terminal Date"));
		assertEquals(134217728L, handler.getTotalSpace(files[0]));
		// Only bounded above here, since the files in the copied tree use some of the total.
		assertTrue(handler.getAvailableSpace(files[0]) < 134217728L);
		// A null file gives a different figure, 46137344, than the folder in files[0].
		assertEquals(67108864L - 20971520L, handler.getAvailableSpace(null));
		// a list of a version too old is rejected whole
		final String packagesList = Files.readString(fs.resolve("config/PACKAGES.CSV"));
		// Replacing "102;" with "100;" makes the list's version too old, so the whole list must be
		// rejected.
		Files.writeString(fs.resolve("config/PACKAGES.CSV"), packagesList.replace("102;", "100;"));
		provider.retrieveInstalledPackages(true, true);
		assertEquals(0, information.getAllInstalledPackages().length);
		// The original text is restored so the next read yields the three packages.
		Files.writeString(fs.resolve("config/PACKAGES.CSV"), packagesList);
		provider.retrieveInstalledPackages(true, true);
		final InstalledTetraPackage[] packages = information.getAllInstalledPackages();
		assertEquals(3, packages.length);

		// uninstall the first package: applied when the job is committed on disconnect
		provider.setPendingUninstall(new InstalledTetraPackage[] { packages[0] });
		assertTrue(handler.disconnect(false));
		// Cleared so unplug does not disconnect a second time.
		handler = null;
		assertEquals(DeviceState.DISCONNECTED, device.getState());
		assertFalse(Files.readString(fs.resolve("config/PACKAGES.CSV")).contains(packages[0].getFilename()));
		assertFalse(Files.exists(fs.resolve("package").resolve(packages[0].getFilename())));
	}

	/**
	 * A local file that can't be read fails inside the transfer job; the file queued after it still arrives. As a
	 * -download does, the terminal is disconnected when that file has ended: the retries of the first then fail too.
	 */
	@Test
	void transferAfterAMissingLocalFile() throws Exception {
		final Path fs = startTerminal();
		assertTrue(handler.connect());
		// NOPE.TXT is never written, so the first task fails on reading its source.
		Files.writeString(dir.resolve("GOOD.TXT"), "good");
		final List<String> ended = new CopyOnWriteArrayList<String>();
		TerminalManager.getInstance(DEVICE).getTransferManager().addTransferTaskListener(new ITransferTaskListener() {
			public void transferTaskAdded(TransferTaskAddedEvent event) {
			}

			public void transferTaskRemoved(TransferTaskRemovedEvent event) {
			}

			public void transferTaskChanged(TransferTaskChangedEvent event) {
			}

			public void transferTaskProgressed(TransferTaskProgressEvent event) {
				// Disconnects as soon as GOOD.TXT has finished, so the retries of NOPE.TXT meet a
				// closed link and fail too.
				if (event.isHasJustFinished() && "GOOD.TXT".equals(event.getTransferTask().getDestFilename())) {
					handler.disconnect(false);
				}
			}

			public void transferTasksListCleared(TransferTaskClearedEvent event) {
			}

			// Recorded so the test can wait until the manager reports that all transfers for this
			// device have ended.
			public void fireAllTransferEnded(String deviceName) {
				ended.add(deviceName);
			}
		});
		// Queued without waiting, so GOOD.TXT is queued behind it and must still succeed.
		TerminalManager.getInstance(DEVICE).getTransferManager().addTransferTask(new TransferTask(TransferDirection.LOCAL_TO_TERMINAL,
				FileProvider.createLocalFile(dir.resolve("NOPE.TXT").toString()), FileProvider.createTerminalFile("/import/", DEVICE), "NOPE.TXT"));
		final TransferTask good = transfer(new TransferTask(TransferDirection.LOCAL_TO_TERMINAL, FileProvider.createLocalFile(dir.resolve("GOOD.TXT").toString()),
				FileProvider.createTerminalFile("/import/", DEVICE), "GOOD.TXT"));
		assertEquals(TransferTask.TransferState.DONE, good.getState());
		assertEquals("good", Files.readString(fs.resolve("import/GOOD.TXT")));
		await(() -> ended.contains(DEVICE));
	}

	/** A queued file for another folder, removed before its turn, leaves no empty queue pending once the first is sent. */
	@Test
	void removedTaskLeavesNothingPending() throws Exception {
		startTerminal();
		assertTrue(handler.connect());
		Files.writeString(dir.resolve("GOOD.TXT"), "good");
		final TransferManager manager = TerminalManager.getInstance(DEVICE).getTransferManager();
		// Targets /export/, a different folder from the first task, and is removed right after
		// queuing, before its turn.
		final TransferTask removed = new TransferTask(TransferDirection.LOCAL_TO_TERMINAL, FileProvider.createLocalFile(dir.resolve("GOOD.TXT").toString()),
				FileProvider.createTerminalFile("/export/", DEVICE), "GOOD.TXT");
		manager.addTransferTask(new TransferTask(TransferDirection.LOCAL_TO_TERMINAL, FileProvider.createLocalFile(dir.resolve("GOOD.TXT").toString()),
				FileProvider.createTerminalFile("/import/", DEVICE), "GOOD.TXT"));
		manager.addTransferTask(removed);
		manager.removeTransferTask(removed);
		// Passes only if removing the task also dropped the pending entry for /export/ once the
		// first file was sent.
		await(() -> !manager.hasPendingTask());
	}

	@Test
	void identificationRefused() throws Exception {
		// Sets acceptedClients so the terminal refuses this client; connect then returns false and
		// the device is not left CONNECTED.
		startTerminal("acceptedClients", "AnotherTool");
		assertFalse(handler.connect());
		assertTrue(DeviceManager.getDevice(DEVICE).getState() != DeviceState.CONNECTED);
	}

	@Test
	void transferFailsWhenTerminalIsGone() throws Exception {
		startTerminal();
		assertTrue(handler.connect());
		// Listed while the terminal runs, so files[0] is a valid entry when the process is then
		// killed.
		final TerminalFile[] files = handler.list("/import/");
		terminal.destroyForcibly().waitFor();
		final TransferTask fetch = transfer(new TransferTask(TransferDirection.TERMINAL_TO_LOCAL, FileProvider.createLocalFile(dir.toString()), files[0], "WELCOME.TXT"));
		assertEquals(TransferTask.TransferState.ERROR, fetch.getState());
		// A failed fetch must leave no partial file in the local folder.
		assertFalse(Files.exists(dir.resolve("WELCOME.TXT")));
	}

	@Test
	void keepAliveFailureDisconnects() throws Exception {
		startTerminal();
		assertTrue(handler.connect());
		terminal.destroyForcibly().waitFor();
		// Waits one echo interval so a keep-alive is attempted against the dead process before the
		// state is polled.
		Thread.sleep(Telium3Comm.ECHO_DELAY);
		await(() -> DeviceManager.getDevice(DEVICE).getState() == DeviceState.DISCONNECTED);
	}

	@Test
	void fetchOfMissingFileFails() throws Exception {
		final Path fs = startTerminal();
		assertTrue(handler.connect());
		final TerminalFile[] files = handler.list("/import/");
		// Deleted after listing, so the handler holds an entry the terminal can no longer serve;
		// the fetch ends in ERROR with no local file.
		Files.delete(fs.resolve("import/WELCOME.TXT"));
		final TransferTask fetch = transfer(new TransferTask(TransferDirection.TERMINAL_TO_LOCAL, FileProvider.createLocalFile(dir.toString()), files[0], "WELCOME.TXT"));
		assertEquals(TransferTask.TransferState.ERROR, fetch.getState());
		assertFalse(Files.exists(dir.resolve("WELCOME.TXT")));
	}
}
