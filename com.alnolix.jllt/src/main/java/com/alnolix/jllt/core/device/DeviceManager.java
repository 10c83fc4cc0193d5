package com.alnolix.jllt.core.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ListenerList;

import com.alnolix.jllt.core.device.event.DeviceAddedEvent;
import com.alnolix.jllt.core.device.event.DeviceDescriptionChangeEvent;
import com.alnolix.jllt.core.device.event.DeviceRemovedEvent;
import com.alnolix.jllt.core.device.event.DeviceStateChangedEvent;
import com.alnolix.jllt.core.device.event.IDeviceListener;
import com.alnolix.jllt.core.teminalcommand.TerminalManager;

/**
 * Keeps the list of plugged devices. On first use it starts a background supervisor which reads
 * {@link DeviceEnumerator#getPluggedDevicesArray()} every second and tells the listeners about
 * the devices plugged and unplugged.
 */
public final class DeviceManager {

	private static Logger logger = LogManager.getLogger(DeviceManager.class);

	/** Period of the enumeration (ms) */
	private static final long POLL_PERIOD = 1000;

	/** Known devices by name */
	private static final Map<String, Device> devices = new HashMap<String, Device>();

	private static final ListenerList<IDeviceListener> listeners = new ListenerList<IDeviceListener>();

	/** Released when the first enumeration pass is done */
	private static final CountDownLatch firstPass = new CountDownLatch(1);

	/**
	 * Created once under the devices lock and never cleared, so a supervisor that has returned is
	 * not started again.
	 */
	private static Thread supervisor;

	private DeviceManager() {
	}

	/**
	 * Starts the supervisor if needed and waits for its first pass (unless called from a listener
	 * during that pass).
	 */
	private static void start() {
		synchronized (devices) {
			if (supervisor == null) {
				supervisor = new Thread("DeviceManager") { //$NON-NLS-1$
					@Override
					public void run() {
						supervise();
					}
				};
				// Daemon, so the polling loop does not keep the JVM alive.
				supervisor.setDaemon(true);
				supervisor.start();
			}
		}
		// Listeners are called from the supervisor during its first pass. If one of them calls
		// back here, waiting on the latch it has not yet released would block forever.
		if (Thread.currentThread() != supervisor) {
			try {
				firstPass.await();
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the caller goes on without the first pass
				// being done.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void supervise() {
		try {
			while (true) {
				final String[][] rows;
				try {
					rows = DeviceEnumerator.getPluggedDevicesArray();
				} catch (LinkageError e) {
					// The native enumeration library is missing: no device will ever be seen
					logger.error("Device enumeration is not available", e); //$NON-NLS-1$
					// The finally block still releases the latch, so callers of start() do not
					// wait forever.
					return;
				}
				try {
					refresh(rows);
				} catch (RuntimeException | LinkageError e) {
					logger.error("Device list update failed", e); //$NON-NLS-1$
				}
				// Only the first call matters: once the count is zero, later calls do nothing.
				firstPass.countDown();
				Thread.sleep(POLL_PERIOD);
			}
		} catch (InterruptedException e) {
			// stop
		} finally {
			// Released on interrupt or early return too, so a blocked start() always wakes up.
			firstPass.countDown();
		}
	}

	/**
	 * One enumeration pass: new rows become devices, vanished ones are removed.
	 */
	private static void refresh(final String[][] rows) {
		// Keeps the enumerator order. Rows with an empty name are skipped, and a duplicate name
		// keeps the last description. A row too short to hold a description gets "".
		final Map<String, String> plugged = new LinkedHashMap<String, String>();
		// A null array counts as no device plugged, so every known device is removed.
		if (rows != null) {
			for (String[] row : rows) {
				if (!row[DeviceEnumerator.DEVICE_NAME_COL].isEmpty()) {
					plugged.put(row[DeviceEnumerator.DEVICE_NAME_COL],
							(row.length > DeviceEnumerator.DEVICE_DESCRIPTION_COL) ? row[DeviceEnumerator.DEVICE_DESCRIPTION_COL] : ""); //$NON-NLS-1$
				}
			}
		}

		final List<Device> added = new ArrayList<Device>();
		final List<Device> removed = new ArrayList<Device>();
		synchronized (devices) {
			// Iterates over a copy because entries are removed inside the loop.
			for (Device device : new ArrayList<Device>(devices.values())) {
				if (!plugged.containsKey(device.getName())) {
					devices.remove(device.getName());
					removed.add(device);
				}
			}
			for (Map.Entry<String, String> row : plugged.entrySet()) {
				if (!devices.containsKey(row.getKey())) {
					// A name already known keeps its Device object, so its description is not
					// refreshed by later passes.
					final Device device = new Device(row.getKey(), guessTeliumRange(row.getValue()), row.getValue());
					devices.put(device.getName(), device);
					added.add(device);
				}
			}
		}

		// Listeners run outside the devices lock, so a slow listener does not block other threads
		// reading the list.
		for (Device device : removed) {
			logger.info("Device removed: " + device); //$NON-NLS-1$
			// A terminal that goes away while linked is handed to its handler before it is forgotten
			if (device.getState() != DeviceState.DISCONNECTED && device.getState() != DeviceState.UNAVAILABLE) {
				TerminalManager.getInstance(device).getProtocolHandler().setUnavailable();
			}
			TerminalManager.unregisterInstance(device.getName());
			for (IDeviceListener listener : listeners) {
				listener.deviceRemoved(new DeviceRemovedEvent(device));
			}
		}
		for (Device device : added) {
			logger.info("Device added: " + device); //$NON-NLS-1$
			for (IDeviceListener listener : listeners) {
				listener.deviceAdded(new DeviceAddedEvent(device));
			}
		}
	}

	/**
	 * Range of a new device, until a connection tells the real one: Tetra when the enumerator
	 * description says so, T2 otherwise.
	 */
	private static TeliumRange guessTeliumRange(final String description) {
		// Case-insensitive: a description containing "TETRA" gives TETRA, and an empty one gives
		// T2.
		return description.toLowerCase().contains("tetra") ? TeliumRange.TETRA : TeliumRange.T2; //$NON-NLS-1$
	}

	/**
	 * @param deviceName the device name
	 * @return the plugged device of this name, or null
	 */
	public static Device getDevice(final String deviceName) {
		// Blocks until the first pass, so a lookup made just after startup sees the devices
		// already plugged.
		start();
		synchronized (devices) {
			return devices.get(deviceName);
		}
	}

	/**
	 * @return a copy of the plugged devices, sorted by name with
	 *         {@link DeviceEnumerator#DEVICE_COMPARATOR}
	 */
	public static Set<Device> getList() {
		start();
		final List<Device> list;
		synchronized (devices) {
			list = new ArrayList<Device>(devices.values());
		}
		// Sorted on a copy, outside the lock. The LinkedHashSet keeps the sorted order, and names
		// are unique because they are map keys.
		Collections.sort(list, (d1, d2) -> DeviceEnumerator.DEVICE_COMPARATOR.compare(d1.getName(), d2.getName()));
		return new LinkedHashSet<Device>(list);
	}

	/**
	 * @return the connected device, or null
	 */
	public static Device getConnectedDevice() {
		start();
		synchronized (devices) {
			// If several devices are connected, the one returned depends on HashMap order.
			for (Device device : devices.values()) {
				if (device.isConnected()) {
					return device;
				}
			}
		}
		return null;
	}

	/**
	 * @return true once the first enumeration pass is done
	 */
	public static boolean isInitilized() {
		// Does not start the supervisor: this stays false until some other method has called
		// start().
		return firstPass.getCount() == 0;
	}

	public static void addDeviceListener(final IDeviceListener listener) {
		// Added before start() so that the listener receives the added events of the first pass.
		listeners.add(listener);
		start();
	}

	public static void removeDeviceListener(final IDeviceListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners that the description of the device has changed.
	 * 
	 * @param device the device
	 */
	public static void fireDeviceDescriptionChange(final Device device) {
		// Runs on the caller's thread, without the devices lock.
		for (IDeviceListener listener : listeners) {
			listener.deviceDescriptionChange(new DeviceDescriptionChangeEvent(device));
		}
	}

	/**
	 * Tells the listeners that the state of the device has changed (called by the device).
	 */
	static void fireDeviceStateChanged(final Device device, final DeviceState oldState, final DeviceState newState) {
		for (IDeviceListener listener : listeners) {
			listener.deviceStateChanged(new DeviceStateChangedEvent(device, oldState, newState));
		}
	}
}
