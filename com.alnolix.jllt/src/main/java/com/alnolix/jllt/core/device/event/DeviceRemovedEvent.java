package com.alnolix.jllt.core.device.event;

import com.alnolix.jllt.core.device.Device;

/**
 * Event arising when a device is unplugged.
 */
public class DeviceRemovedEvent extends DeviceEvent {

	/**
	 * @param device the device
	 */
	public DeviceRemovedEvent(final Device device) {
		// Fired after the device has left the list, so DeviceManager.getDevice returns null for
		// its name.
		super(device);
	}
}
