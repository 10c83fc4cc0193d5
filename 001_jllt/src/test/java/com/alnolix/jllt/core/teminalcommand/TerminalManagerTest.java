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
			connected.setState(DeviceState.CONNECTED);
			try {
				assertThrows(LLTException.class, () -> TerminalManager.checkUniqueConnection("/dev/uniqueB"));
				assertDoesNotThrow(() -> TerminalManager.checkUniqueConnection("/dev/uniqueA"));
			} finally {
				connected.setState(DeviceState.DISCONNECTED);
			}
			assertDoesNotThrow(() -> TerminalManager.checkUniqueConnection("/dev/uniqueB"));
		}
	}

	@Test
	void protocolHandlerFollowsTheRange() throws Exception {
		try (PluggedDevices devices = new PluggedDevices()) {
			final Device legacy = devices.plug("/dev/rangeLegacy", "Telium terminal");
			devices.plug("/dev/rangeTetra", "Tetra terminal");
			final TerminalManager legacyManager = TerminalManager.getInstance(legacy);

			assertTrue(legacyManager.getProtocolHandler() instanceof FTPHandler);
			assertTrue(TerminalManager.getInstance("/dev/rangeTetra").getProtocolHandler() instanceof NTPT3Handler);
			// a legacy link that meets a Tetra terminal flips the range: the next call uses NTPT3
			legacy.setTeliumRange(TeliumRange.TETRA);
			assertTrue(legacyManager.getProtocolHandler() instanceof NTPT3Handler);
		}
	}
}
