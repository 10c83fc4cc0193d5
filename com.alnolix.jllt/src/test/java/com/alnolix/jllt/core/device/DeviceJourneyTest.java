/*
 * Starts two terminal programs from terminal.jar, each with its own properties file, and checks
 * that the DeviceManager lists both with range T2 or TETRA, state DISCONNECTED and the matching
 * protocol handler. It then kills the TETRA one and waits for the registered listener to report
 * its removal. The listener is added before the processes start and removed in the finally block,
 * and the removed list is shared between the listener's callback and the polling loop of the test.
 */
package com.alnolix.jllt.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ftp.FTPHandler;
import com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3.NTPT3Handler;

/**
 * Two stand-in terminals (stubs/terminal) are started, listed, then one is stopped.
 */
class DeviceJourneyTest {

	/**
	 * Written by deviceRemoved while the test loop reads it; a CopyOnWriteArrayList lets both go
	 * on without a lock.
	 */
	private final List<Device> removed = new CopyOnWriteArrayList<Device>();

	private final IDeviceListener listener = new IDeviceListener() {
		public void deviceAdded(DeviceAddedEvent event) {
		}

		public void deviceStateChanged(DeviceStateChangedEvent event) {
		}

		public void deviceDescriptionChange(DeviceDescriptionChangeEvent event) {
		}

		// Only removals are recorded; the other three callbacks are empty because the test checks
		// nothing about them.
		public void deviceRemoved(DeviceRemovedEvent event) {
			removed.add(event.getDevice());
		}
	};

	@Test
	void pluggedTerminalsAreListedUntilStopped(@TempDir Path dir) throws Exception {
		// Registered before either process starts, so no removal event can come before the
		// listener is in place.
		DeviceManager.addDeviceListener(listener);
		final Process legacy = startTerminal(dir, "legacy", "/dev/ttyJourney1", "Telium terminal");
		final Process tetra = startTerminal(dir, "tetra", "/dev/ttyJourney2", "Tetra terminal");
		try {
			// waitForDevice polls DeviceManager.getDevice up to 100 times, 100 ms apart, and
			// throws an AssertionError if the name never appears.
			final Device legacyDevice = PluggedDevices.waitForDevice("/dev/ttyJourney1");
			final Device tetraDevice = PluggedDevices.waitForDevice("/dev/ttyJourney2");
			assertTrue(DeviceManager.getList().containsAll(List.of(legacyDevice, tetraDevice)));
			assertEquals(TeliumRange.T2, legacyDevice.getTeliumRange());
			assertEquals(TeliumRange.TETRA, tetraDevice.getTeliumRange());
			assertEquals(DeviceState.DISCONNECTED, legacyDevice.getState());
			assertEquals(DeviceState.DISCONNECTED, tetraDevice.getState());
			// The handler comes from the device's range: T2 gives an FTPHandler, TETRA an
			// NTPT3Handler.
			assertTrue(TerminalManager.getInstance(legacyDevice).getProtocolHandler() instanceof FTPHandler);
			assertTrue(TerminalManager.getInstance(tetraDevice).getProtocolHandler() instanceof NTPT3Handler);

			// waitFor makes sure the process has ended before polling starts; the loop then allows
			// up to 50 × 100 ms = 5 s for the removal event.
			tetra.destroy();
			tetra.waitFor();
			for (int i = 0; i < 50 && !removed.contains(tetraDevice); i++) {
				Thread.sleep(100);
			}
			assertTrue(removed.contains(tetraDevice));
			// Stopping one terminal must not remove the other.
			assertFalse(removed.contains(legacyDevice));
			assertNull(DeviceManager.getDevice("/dev/ttyJourney2"));
		} finally {
			legacy.destroy();
			tetra.destroy();
			legacy.waitFor();
			DeviceManager.removeDeviceListener(listener);
		}
	}

	/**
	 * Starts the stand-in terminal program with its own properties file in dir.
	 */
	private static Process startTerminal(final Path dir, final String persona, final String name, final String description) throws Exception {
		// Each persona gets its own folder so the two terminals keep separate settings and file
		// systems.
		final Path terminalDir = Files.createDirectories(dir.resolve(persona));
		Files.createDirectories(terminalDir.resolve("folder"));
		final Path settings = terminalDir.resolve("terminal.properties");
		Files.writeString(settings, "persona=" + persona + "\nname=" + name + "\nhardwareId=USB-" + persona
				+ "\ndescription=" + description + "\nfolder=folder\n");
		// Runs the java binary of the JVM running the test, with the jar path taken from the
		// terminal.jar system property; inheritIO sends the terminal's output to the test output.
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				System.getProperty("terminal.jar"), settings.toString()).inheritIO().start();
	}
}
