package com.alnolix.jllt.core.device.event;

import com.alnolix.jllt.core.device.Device;

/**
 * Generic event describing a change on a {@link Device}. The type of the event is given by the
 * class extending this one.
 */
public class DeviceEvent {

	/** The device in relation with this event */
	private final Device device;

	/**
	 * @param device the device related to the event
	 */
	public DeviceEvent(final Device device) {
		// The shared Device object is held, so its state may have changed by the time a listener
		// reads it.
		this.device = device;
	}

	/**
	 * @return the device related to the event
	 */
	public Device getDevice() {
		return device;
	}
}
