package com.alnolix.jllt.core.device.event;

import com.alnolix.jllt.core.device.Device;

/**
 * Event arising when a device is described again (product name or identifier).
 */
public class DeviceDescriptionChangeEvent extends DeviceEvent {

	/**
	 * @param device the device
	 */
	public DeviceDescriptionChangeEvent(final Device device) {
		// Sent only by DeviceManager.fireDeviceDescriptionChange, on the caller's thread.
		super(device);
	}
}
