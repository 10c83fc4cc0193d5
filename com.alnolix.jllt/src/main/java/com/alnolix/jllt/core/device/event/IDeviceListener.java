package com.alnolix.jllt.core.device.event;

/**
 * Listener on the devices known by the DeviceManager.
 */
public interface IDeviceListener {

	/**
	 * Callback when a device is plugged
	 * 
	 * @param event the {@link DeviceAddedEvent}
	 */
	void deviceAdded(DeviceAddedEvent event);

	/**
	 * Callback when the state of a device changes
	 * 
	 * @param event the {@link DeviceStateChangedEvent}
	 */
	void deviceStateChanged(DeviceStateChangedEvent event);

	/**
	 * Callback when a device gets a new description
	 * 
	 * @param event the {@link DeviceDescriptionChangeEvent}
	 */
	void deviceDescriptionChange(DeviceDescriptionChangeEvent event);

	/**
	 * Callback when a device is unplugged
	 * 
	 * @param event the {@link DeviceRemovedEvent}
	 */
	void deviceRemoved(DeviceRemovedEvent event);
}
