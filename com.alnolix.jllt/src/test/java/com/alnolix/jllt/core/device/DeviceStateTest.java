/*
 * Checks DeviceState.isValidStateChange on the connection cycle, its fallback steps and the
 * repeated CONNECTED, and shows that a state change may not skip the CONNECTING or DISCONNECTING
 * step.
 */
package com.alnolix.jllt.core.device;

import static com.alnolix.jllt.core.device.DeviceState.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeviceStateTest {

	@Test
	void connectionCycleIsAllowed() {
		assertTrue(DISCONNECTED.isValidStateChange(CONNECTING));
		assertTrue(CONNECTING.isValidStateChange(CONNECTED));
		assertTrue(CONNECTED.isValidStateChange(DISCONNECTING));
		assertTrue(DISCONNECTING.isValidStateChange(DISCONNECTED));
		// UNAVAILABLE may also start a new connection, like DISCONNECTED.
		assertTrue(UNAVAILABLE.isValidStateChange(CONNECTING));
		// a failed connection goes back, a connected terminal may be lost
		assertTrue(CONNECTING.isValidStateChange(DISCONNECTED));
		assertTrue(CONNECTED.isValidStateChange(UNAVAILABLE));
		// NTPT3 confirms CONNECTED again on an open link
		assertTrue(CONNECTED.isValidStateChange(CONNECTED));
	}

	@Test
	void skippingTheTransitionalStatesIsRefused() {
		// Each refusal here would skip a transitional state or run the cycle backwards.
		assertFalse(DISCONNECTED.isValidStateChange(CONNECTED));
		assertFalse(DISCONNECTED.isValidStateChange(DISCONNECTING));
		assertFalse(DISCONNECTING.isValidStateChange(CONNECTED));
		assertFalse(CONNECTED.isValidStateChange(CONNECTING));
	}
}
