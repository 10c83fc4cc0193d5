/*
 * Runs the -download command-line action against a terminal process launched from the jar named by
 * the terminal.jar system property, whose port map goes into the folder named by JLLT_STUB_HOME.
 * Setup loads the file types from the core plugin.xml, starts the process and waits until
 * DeviceManager lists the device; teardown kills it and waits until the device is gone. All tests
 * share the static device, temporary folder and terminal process, so each writes its own local
 * files under its own names. Tests whose action opens a dialog drive that dialog with Display
 * timers, which fire in the dialog's event loop while run is still blocked.
 */
package com.alnolix.jllt.rcp.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.transfer.core.event.ITransferTaskListener;
import com.alnolix.jllt.transfer.core.event.TransferTaskAddedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskChangedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskClearedEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskProgressEvent;
import com.alnolix.jllt.transfer.core.event.TransferTaskRemovedEvent;
import com.alnolix.jllt.transfer.core.manager.TransferManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line actions against a stand-in legacy terminal (stubs/terminal, product code M40).
 */
class ShellActionTest {

	/**
	 * The name written into the terminal's settings, looked up in DeviceManager and passed after
	 * -port.
	 */
	private static final String DEVICE = "/dev/ttyShellAction";

	@TempDir
	static Path dir;

	private static Path terminalFolder;

	private static Process terminal;

	private static Device device;

	@BeforeAll
	static void plugTerminal() throws Exception {
		// the file types (catalogues) as the platform reads them from 001's plugin.xml
		final Object token = new Object();
		// The same token must be given to addContribution, or the registry refuses the
		// contribution.
		final IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		try (InputStream in = new FileInputStream("../com.alnolix.jllt/plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor("com.alnolix.jllt"), false, "com.alnolix.jllt", null, token);
		}
		// Makes this the default registry, so that code reading the file types through
		// RegistryFactory sees these ones.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		final Path stubHome = Files.createDirectories(Paths.get(System.getenv("JLLT_STUB_HOME")));
		// Binding to port 0 picks two free ports; ports 6000 and 21 are mapped to them, and both
		// sockets close at the end of the try so the terminal can bind them.
		try (ServerSocket control = new ServerSocket(0); ServerSocket ftp = new ServerSocket(0)) {
			Files.writeString(stubHome.resolve("ngip.properties"), "portmap=6000:" + control.getLocalPort() + ",21:" + ftp.getLocalPort() + "\n");
		}
		// With folder=terminal, downloaded files land in terminal/HOST under the temporary folder.
		terminalFolder = Files.createDirectories(dir.resolve("terminal/HOST"));
		final Path settings = dir.resolve("terminal.properties");
		Files.writeString(settings, "persona=legacy\nname=" + DEVICE + "\ndescription=Telium terminal\nfolder=terminal\nproductCode=M40\n"
				+ "productIdentifier=12345678\nserialNumber=00000042\nactivities=0x07\nftp.password=PASSWORD_PLACEHOLDER\n");
		terminal = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				System.getProperty("terminal.jar"), settings.toString()).inheritIO().start();
		// Waits up to about 20 seconds, 1000 polls of 20 ms, for the device to appear.
		await(() -> DeviceManager.getDevice(DEVICE) != null);
		device = DeviceManager.getDevice(DEVICE);
	}

	@AfterAll
	static void unplugTerminal() throws Exception {
		terminal.destroy();
		terminal.waitFor();
		await(() -> DeviceManager.getDevice(DEVICE) == null);
	}

	/**
	 * Polls every 20 ms for at most 1000 rounds, then asserts the condition once more, so a
	 * timeout fails the test instead of returning quietly.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Writes the content under local in the temporary folder, creating that folder if needed, and
	 * returns the path string used as an argument.
	 */
	private static String file(String name, String content) throws Exception {
		return Files.writeString(Files.createDirectories(dir.resolve("local")).resolve(name), content).toString();
	}

	@Test
	void downloadSendsTheFilesThenDisconnects() throws Exception {
		final List<String> ended = new CopyOnWriteArrayList<String>();
		// Only fireAllTransferEnded is recorded; the listener is never removed, so it stays on
		// this device's TransferManager for the later tests.
		TransferManager.getInstance(DEVICE).addTransferTaskListener(new ITransferTaskListener() {
			public void transferTaskAdded(TransferTaskAddedEvent event) {
			}

			public void transferTaskRemoved(TransferTaskRemovedEvent event) {
			}

			public void transferTaskChanged(TransferTaskChangedEvent event) {
			}

			public void transferTaskProgressed(TransferTaskProgressEvent event) {
			}

			public void transferTasksListCleared(TransferTaskClearedEvent event) {
			}

			public void fireAllTransferEnded(String deviceName) {
				ended.add(deviceName);
			}
		});
		final ShellAction action = ShellActionProvider.parseArguments(new String[] { "-download", file("ONE.TXT", "one"),
				file("TWO.TXT", "two"), "-port", DEVICE });
		action.run();
		// The action finishes asynchronously; the result counts both files, and the device is
		// disconnected at the end.
		await(action::isFinished);
		assertTrue(action.isSuccess());
		assertEquals("2 files have been successfully downloaded", action.getResultString());
		assertEquals("one", Files.readString(terminalFolder.resolve("ONE.TXT")));
		assertEquals("two", Files.readString(terminalFolder.resolve("TWO.TXT")));
		assertFalse(device.isConnected());
		// The all-ended event can come after isFinished, hence a separate wait.
		await(() -> ended.contains(DEVICE));
	}

	@Test
	void catalogueOfAnotherProductIsRefused() throws Exception {
		file("THREE.TXT", "three");
		// The catalogue's extension names product M41 while the terminal is M40; its only line
		// lists THREE.TXT.
		final String catalogue = file("CAT.M41", "THREE.TXT\r\n");
		final ShellAction action = ShellActionProvider.parseArguments(new String[] { "-download", catalogue, "-port", DEVICE });
		final StringBuilder dialog = new StringBuilder();
		final Display display = Display.getDefault();
		// the error box waits for its OK: read it, then close it
		display.timerExec(100, new Runnable() {
			public void run() {
				final Shell[] shells = display.getShells();
				// Retries every 100 ms until a shell is open, then keeps the title of the first
				// one and closes it 300 ms later.
				if (shells.length == 0) {
					display.timerExec(100, this);
				} else {
					dialog.append(shells[0].getText());
					display.timerExec(300, shells[0]::close);
				}
			}
		});
		// run throws; the cause carries the message bound to the terminal's code and the quoted
		// catalogue name.
		final LLTException e = assertThrows(LLTException.class, action::run);
		assertEquals(NLS.bind(Messages.TransferManager_Error_CatalogueDoesntMatchProductCode, "M40", " \"CAT.M41\""), e.getCause().getMessage());
		assertEquals(com.alnolix.jllt.rcp.Messages.ShellAction_DOWNLOAD, dialog.toString());
		// Even after the refusal the action counts as finished and the device is left
		// disconnected.
		assertTrue(action.isFinished());
		assertFalse(device.isConnected());
	}

	@Test
	void catalogueOfAnotherProductIsReplacedByTheCatalogueForAnyProduct() throws Exception {
		file("FIVE.TXT", "five");
		// SET.MXX lists the same file; the test expects SET.M41 to be replaced by it once the user
		// confirms.
		file("SET.MXX", "FIVE.TXT\r\n");
		final ShellAction action = ShellActionProvider.parseArguments(new String[] { "-download", file("FOUR.TXT", "four"), file("SET.M41", "FIVE.TXT\r\n"),
				"-port", DEVICE });
		final Display display = Display.getDefault();
		// the replacement is shown for confirmation: continue
		display.timerExec(100, new Runnable() {
			// Looks through the direct children of every shell for the Continue button and fires a
			// Selection on it; if it is not there yet, tries again in 100 ms.
			public void run() {
				for (Shell shell : display.getShells()) {
					for (Control control : shell.getChildren()) {
						if (control instanceof Button && com.alnolix.jllt.rcp.Messages.ShellAction_ChooseTerminal_ContinueBtn.equals(((Button) control).getText())) {
							control.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
				}
				display.timerExec(100, this);
			}
		});
		// Here run returns false while the work goes on; the loop pumps the UI events so the timer
		// and the confirmation can run, sleeping 20 ms when none is waiting.
		assertFalse(action.run());
		for (int i = 0; i < 1000 && !action.isFinished(); i++) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertTrue(action.isSuccess());
		assertEquals("four", Files.readString(terminalFolder.resolve("FOUR.TXT")));
		// The file named by the catalogue goes to terminal/SWAP, not to HOST like the plain file.
		assertEquals("five", Files.readString(dir.resolve("terminal/SWAP/FIVE.TXT")));
	}
}
