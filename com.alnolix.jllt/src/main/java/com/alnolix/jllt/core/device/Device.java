package com.alnolix.jllt.core.device;

import com.alnolix.jllt.core.Messages;

/**
 * A plugged terminal, as reported by {@link DeviceEnumerator}. Its name (the port name) identifies
 * it everywhere.
 */
public class Device {

	/** Port name, e.g. "COM5" or "/dev/ttyACM0" */
	private final String name;

	/** Label shown to the user: the text after the last '/' of the name */
	private final String deviceLabel;

	/**
	 * Volatile so that a state set on one thread is seen by the supervisor thread, which reads it
	 * when the device is unplugged.
	 */
	private volatile DeviceState state = DeviceState.DISCONNECTED;

	private volatile TeliumRange teliumRange;

	/** Product name, or the enumerator description until the terminal tells it */
	private volatile String lastDeviceDescription;

	/** "&lt;product identifier&gt;-&lt;serial number&gt;" once the terminal has been connected */
	private volatile String lastDeviceIdentifier;

	/**
	 * @param name the port name
	 * @param teliumRange the range guessed before any connection
	 * @param description the description given by the enumerator
	 */
	public Device(final String name, final TeliumRange teliumRange, final String description) {
		this.name = name;
		this.teliumRange = teliumRange;
		this.lastDeviceDescription = description;
		// Same rule as TransferTask.setDeviceName
		final int labelStartPosition = name.lastIndexOf("/"); //$NON-NLS-1$
		// Only a '/' after the first character splits the name: "/dev/ttyACM0" gives "ttyACM0",
		// while "COM5" and "/x" are kept whole.
		this.deviceLabel = (labelStartPosition > 0) ? name.substring(labelStartPosition + 1) : name;
	}

	public String getName() {
		return name;
	}

	public String getDeviceLabel() {
		return deviceLabel;
	}

	public DeviceState getState() {
		return state;
	}

	/**
	 * Changes the state and tells the device listeners.
	 * 
	 * @param newState the new state
	 */
	public void setState(final DeviceState newState) {
		// The old state is read before the write so that the event carries both. Listeners run on
		// the caller's thread, and isValidStateChange is not checked here.
		final DeviceState oldState = state;
		state = newState;
		DeviceManager.fireDeviceStateChanged(this, oldState, newState);
	}

	/**
	 * @return the label of the current state
	 */
	public String getStateLabel() {
		switch (state) {
		case CONNECTING:
			return Messages.DeviceState_Connecting;
		case CONNECTED:
			return Messages.DeviceState_Connected;
		case DISCONNECTING:
			return Messages.DeviceState_Disconnecting;
		case UNAVAILABLE:
			return Messages.DeviceState_Unavailable;
		// Covers DISCONNECTED and any state not listed above.
		default:
			return Messages.DeviceState_Disconnected;
		}
	}

	public boolean isConnected() {
		return state == DeviceState.CONNECTED;
	}

	public TeliumRange getTeliumRange() {
		return teliumRange;
	}

	public void setTeliumRange(final TeliumRange teliumRange) {
		this.teliumRange = teliumRange;
	}

	public boolean isTeliumLegacy() {
		// Throws NullPointerException if the range has been set to null.
		return teliumRange.isTeliumLegacy();
	}

	public String getLastDeviceDescription() {
		return lastDeviceDescription;
	}

	public void setLastDeviceDescription(final String lastDeviceDescription) {
		this.lastDeviceDescription = lastDeviceDescription;
	}

	public String getLastDeviceIdentifier() {
		return lastDeviceIdentifier;
	}

	public void setLastDeviceIdentifier(final String lastDeviceIdentifier) {
		this.lastDeviceIdentifier = lastDeviceIdentifier;
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hash use the name only, so two objects for the same port are equal whatever
		// their state or range.
		return (obj instanceof Device) && name.equals(((Device) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + " [" + teliumRange + ", " + state + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
