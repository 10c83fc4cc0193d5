package com.alnolix.jllt.core.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugs devices the way a running stand-in terminal does: one entry in the devices/ folder of the
 * stand-in settings ($JLLT_STUB_HOME), read by the stand-in enumeration library.
 */
public class PluggedDevices implements AutoCloseable {

	/**
	 * JLLT_STUB_HOME must be set: Paths.get throws on null, so loading this class fails.
	 */
	public static final Path STUB_HOME = Paths.get(System.getenv("JLLT_STUB_HOME"));

	private final List<Path> entries = new ArrayList<Path>();

	/**
	 * Plugs a device and waits until the DeviceManager has seen it.
	 */
	public Device plug(final String name, final String description) throws InterruptedException {
		try {
			// The device name becomes the file name, each character outside [A-Za-z0-9._-]
			// becoming '_'. For example "/dev/sort9" becomes "_dev_sort9.properties". Two names
			// that differ only in such characters share one file.
			final Path entry = STUB_HOME.resolve("devices").resolve(name.replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
			Files.createDirectories(entry.getParent());
			// The Java literal writes two backslashes, the escaped form of one backslash in a
			// properties file.
			Files.writeString(entry, "name=" + name + "\nhardwareId=USB\\\\VID_0B00\ndescription=" + description + "\n");
			// Recorded before the wait, so close still deletes the entry when the device never
			// shows up.
			entries.add(entry);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return waitForDevice(name);
	}

	/**
	 * Waits until the DeviceManager lists the device.
	 */
	public static Device waitForDevice(final String name) throws InterruptedException {
		// 100 tries 100 ms apart, so about 10 s before the test fails.
		for (int i = 0; i < 100; i++) {
			final Device device = DeviceManager.getDevice(name);
			if (device != null) {
				return device;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Unplugs the devices plugged here.
	 */
	@Override
	public void close() throws IOException {
		// Deletes only this instance's entries. It does not wait for the DeviceManager to drop the
		// devices.
		for (Path entry : entries) {
			Files.deleteIfExists(entry);
		}
	}
}
