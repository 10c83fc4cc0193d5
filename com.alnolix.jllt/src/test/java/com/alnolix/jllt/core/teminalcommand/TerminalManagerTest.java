/*
 * Checks two rules of TerminalManager using devices plugged through PluggedDevices. The first is
 * that only one device may be CONNECTED at a time. The second is that the protocol handler is
 * chosen again from the device's range on each call.
 */
package com.alnolix.jllt.core.teminalcommand;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceState;
import com.alnolix.jllt.core.device.PluggedDevices;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.transfer.core.teminalprotocol.ftp.FTPHandler;
import com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3.NTPT3Handler;

class TerminalManagerTest {

	@Test
	void onlyOneTerminalMayBeConnected() throws Exception {
		try (PluggedDevices devices = new PluggedDevices()) {
			final Device connected = devices.plug("/dev/uniqueA", "Telium terminal");
			devices.plug("/dev/uniqueB", "Telium terminal");
			// The state is set directly, without going through CONNECTING, only to set up the
			// check.
			connected.setState(DeviceState.CONNECTED);
			try {
				// checkUniqueConnection throws when a device other than the named one is
				// CONNECTED, and passes for the connected device itself.
				assertThrows(LLTException.class, () -> TerminalManager.checkUniqueConnection("/dev/uniqueB"));
				assertDoesNotThrow(() -> TerminalManager.checkUniqueConnection("/dev/uniqueA"));
			} finally {
				// DeviceManager is reached through static methods, so a device left CONNECTED
				// would make later uniqueness checks in other tests fail.
				connected.setState(DeviceState.DISCONNECTED);
			}
			// Once no device is connected, any port passes.
			assertDoesNotThrow(() -> TerminalManager.checkUniqueConnection("/dev/uniqueB"));
		}
	}

	@Test
	void protocolHandlerFollowsTheRange() throws Exception {
		try (PluggedDevices devices = new PluggedDevices()) {
			final Device device = devices.plug("/dev/rangeFlip", "Telium terminal");
			// The same TerminalManager instance is used before and after the range change, which
			// shows the handler is not fixed when the instance is obtained.
			final TerminalManager terminalManager = TerminalManager.getInstance(device);
			assertTrue(terminalManager.getProtocolHandler() instanceof FTPHandler);

			// a legacy link that meets a Tetra terminal flips the range: the next call uses NTPT3
			device.setTeliumRange(TeliumRange.TETRA);
			assertTrue(terminalManager.getProtocolHandler() instanceof NTPT3Handler);
		}
	}
}
