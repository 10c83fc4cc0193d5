/*
 * Plugs four devices and checks that DeviceManager.getList puts numeric name endings first, by
 * value (9 before 10), and then the letter endings by name.
 */
package com.alnolix.jllt.core.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DeviceManagerTest {

	@Test
	void devicesAreSortedByPortNumberThenByName() throws Exception {
		try (PluggedDevices devices = new PluggedDevices()) {
			devices.plug("/dev/sortB", "Telium terminal");
			devices.plug("/dev/sort10", "Telium terminal");
			devices.plug("/dev/sortA", "Telium terminal");
			devices.plug("/dev/sort9", "Telium terminal");

			// Only the /dev/sort names are compared, since devices plugged by other tests may also
			// be listed.
			final List<String> names = DeviceManager.getList().stream().map(Device::getName)
					.filter(name -> name.startsWith("/dev/sort")).collect(Collectors.toList());
			assertEquals(List.of("/dev/sort9", "/dev/sort10", "/dev/sortA", "/dev/sortB"), names);
		}
	}
}
