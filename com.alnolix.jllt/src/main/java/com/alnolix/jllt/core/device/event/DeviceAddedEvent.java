package com.alnolix.jllt.core.device.event;

import com.alnolix.jllt.core.device.Device;

/**
 * Event arising when a device is plugged.
 */
public class DeviceAddedEvent extends DeviceEvent {

	/**
	 * @param device the device
	 */
	public DeviceAddedEvent(final Device device) {
		// Fired after the device is in the DeviceManager list, outside its lock.
		super(device);
	}
}
