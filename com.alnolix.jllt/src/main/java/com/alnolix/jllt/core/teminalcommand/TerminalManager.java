package com.alnolix.jllt.core.teminalcommand;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.device.Device;
import com.alnolix.jllt.core.device.DeviceManager;
import com.alnolix.jllt.core.device.TeliumRange;
import com.alnolix.jllt.core.exception.LLTException;
import com.alnolix.jllt.systeminfo.core.terminal.TerminalInformationProvider;
import com.alnolix.jllt.transfer.core.manager.TransferManager;
import com.alnolix.jllt.transfer.core.teminalprotocol.ProtocolCommandHandler;
import com.alnolix.jllt.transfer.core.teminalprotocol.ftp.FTPHandler;
import com.alnolix.jllt.transfer.core.teminalprotocol.ntpt3.NTPT3Handler;

/**
 * Entry point to the managers of one plugged terminal: one instance per device name, until the
 * device becomes unavailable or is unplugged.
 */
public class TerminalManager {

	/** Instances by device name */
	private static final Map<String, TerminalManager> instances = new HashMap<String, TerminalManager>();

	private final Device device;

	/** True once this terminal has been given an FTP handler */
	private boolean ftpHandlerCreated;

	/** True once unregistered: callers must get a new instance */
	private volatile boolean obsolete;

	/**
	 * Private, so instances come only from getInstance, one per registered device name.
	 */
	private TerminalManager(final Device device) {
		this.device = device;
	}

	/**
	 * Get the manager of the given plugged device
	 * 
	 * @param deviceName the device name
	 * @return the manager of this device
	 * @throws LLTException if no such device is plugged
	 */
	public static TerminalManager getInstance(final String deviceName) {
		// Looked up before locking: the first lookup waits for the first enumeration pass
		final Device device = DeviceManager.getDevice(deviceName);
		// The map is a plain HashMap, so every read and write of it happens under this lock.
		synchronized (instances) {
			TerminalManager instance = instances.get(deviceName);
			// An existing instance is returned even if the device has since disappeared; only
			// unregisterInstance drops it.
			if (instance == null) {
				if (device == null) {
					throw new LLTException("Unknown terminal: " + deviceName); //$NON-NLS-1$
				}
				instance = new TerminalManager(device);
				instances.put(deviceName, instance);
			}
			return instance;
		}
	}

	/**
	 * Get the manager of the given plugged device
	 * 
	 * @param device the device
	 * @return the manager of this device
	 */
	public static TerminalManager getInstance(final Device device) {
		// A null device throws NullPointerException here.
		return getInstance(device.getName());
	}

	/**
	 * Forget the manager of the given device and the per-device managers it gave.
	 * 
	 * @param deviceName the device name
	 */
	public static void unregisterInstance(final String deviceName) {
		final TerminalManager instance;
		synchronized (instances) {
			// Only the map removal is locked; the per-device managers are released outside the
			// lock.
			instance = instances.remove(deviceName);
		}
		if (instance != null) {
			// Marked obsolete first, so holders of this instance can tell it is stale while its
			// managers are released.
			instance.obsolete = true;
			// FTPHandler is only asked to forget the device if getProtocolHandler handed one out.
			if (instance.ftpHandlerCreated) {
				FTPHandler.unregisterInstance(deviceName);
			}
			NTPT3Handler.unregisterInstance(deviceName);
			TransferManager.unregisterInstance(deviceName);
			TerminalInformationProvider.unregisterInstance(deviceName);
			CommandManager.unregisterInstance(deviceName);
		}
	}

	/**
	 * Only one terminal may be connected at a time.
	 * 
	 * @param deviceName the device about to be connected
	 * @throws LLTException if another device is connected
	 */
	public static void checkUniqueConnection(final String deviceName) {
		final Device connectedDevice = DeviceManager.getConnectedDevice();
		// No connected device, or the same device again, passes the check.
		if (connectedDevice != null && !connectedDevice.getName().equals(deviceName)) {
			throw new LLTException(NLS.bind(Messages.TerminalManager_Error_UniqueConnectionIsAllowed, connectedDevice.getName()));
		}
	}

	/**
	 * @return the handler of the terminal's protocol, chosen by its current range
	 */
	public ProtocolCommandHandler getProtocolHandler() {
		// Chosen on every call, so a range change of the device switches the handler.
		if (device.isTeliumLegacy()) {
			ftpHandlerCreated = true;
			return FTPHandler.getInstance(device.getName());
		}
		return NTPT3Handler.getInstance(device.getName());
	}

	public TransferManager getTransferManager() {
		return TransferManager.getInstance(device.getName());
	}

	public TerminalInformationProvider getTerminalInformationProvider() {
		return TerminalInformationProvider.getInstance(device.getName());
	}

	public AbstractCommandManager getCommandManager() {
		return CommandManager.getInstance(device.getName());
	}

	public Device getDevice() {
		return device;
	}

	public TeliumRange getTeliumRange() {
		return device.getTeliumRange();
	}

	public boolean isTeliumLegacy() {
		return device.isTeliumLegacy();
	}

	public boolean isObsolete() {
		return obsolete;
	}
}
