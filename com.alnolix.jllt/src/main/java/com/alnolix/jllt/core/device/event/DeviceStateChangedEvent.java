package com.alnolix.jllt.core.device.event;

import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceState;

/**
 * Event arising when the state of a device changes.
 */
public class DeviceStateChangedEvent extends DeviceEvent {

	private final DeviceState oldStateValue;

	private final DeviceState newStateValue;

	/**
	 * @param device the device
	 * @param oldStateValue the state left
	 * @param newStateValue the state entered
	 */
	public DeviceStateChangedEvent(final Device device, final DeviceState oldStateValue, final DeviceState newStateValue) {
		// Old and new may be equal, because Device.setState fires even when the state does not
		// change.
		super(device);
		this.oldStateValue = oldStateValue;
		this.newStateValue = newStateValue;
	}

	public DeviceState getOldStateValue() {
		return oldStateValue;
	}

	public DeviceState getNewStateValue() {
		return newStateValue;
	}
}
