package com.alnolix.jllt.core.device;

/**
 * Connection states of a {@link Device}.
 */
public enum DeviceState {

	DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, UNAVAILABLE;

	/**
	 * Tells if a device in this state may move to the requested state. Staying in the same state
	 * is allowed.
	 * 
	 * @param requestedState the state to move to
	 * @return true if the change is allowed
	 */
	public boolean isValidStateChange(final DeviceState requestedState) {
		// The same state is always allowed, UNAVAILABLE to UNAVAILABLE included.
		if (requestedState == this) {
			return true;
		}
		switch (this) {
		case DISCONNECTED:
		case UNAVAILABLE:
			// Both states are left only by a connection attempt, so DISCONNECTED to UNAVAILABLE is
			// refused.
			return requestedState == CONNECTING;
		case CONNECTING:
			return requestedState == CONNECTED || requestedState == DISCONNECTED || requestedState == UNAVAILABLE;
		case CONNECTED:
			return requestedState == DISCONNECTING || requestedState == DISCONNECTED || requestedState == UNAVAILABLE;
		case DISCONNECTING:
			return requestedState == DISCONNECTED || requestedState == UNAVAILABLE;
		// Not reached for the declared constants.
		default:
			return false;
		}
	}
}
