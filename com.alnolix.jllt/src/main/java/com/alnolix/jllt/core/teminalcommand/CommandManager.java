package com.alnolix.jllt.core.teminalcommand;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import com.alnolix.jllt.comlayer.FTPClient;
import com.alnolix.jllt.comlayer.FTPClientCallback;
import com.alnolix.jllt.core.teminalcommand.command.ConnectCommand;
import com.alnolix.jllt.core.teminalcommand.command.DisconnectCommand;
import com.alnolix.jllt.core.teminalcommand.command.ListCommand;
import com.alnolix.jllt.file.core.dao.terminal.TerminalFile;
import com.alnolix.jllt.transfer.core.teminalprotocol.ftp.FTPHandler;

/**
 * Command manager of one terminal: one instance per device name. It is also the callback of the
 * device's FTP client.
 */
public class CommandManager extends AbstractCommandManager implements FTPClientCallback {

	private static Logger logger = LogManager.getLogger(CommandManager.class);

	/** Instances by device name */
	private static final Map<String, CommandManager> instances = new HashMap<String, CommandManager>();

	private CommandManager(final String deviceName) {
		super(deviceName);
	}

	/**
	 * Get the command manager of the given device, creating it if needed
	 * 
	 * @param deviceName the device name
	 * @return the command manager of this device
	 */
	public static synchronized CommandManager getInstance(final String deviceName) {
		// Synchronized so that two threads asking for the same name get the same instance.
		CommandManager instance = instances.get(deviceName);
		if (instance == null) {
			instance = new CommandManager(deviceName);
			instances.put(deviceName, instance);
		}
		return instance;
	}

	/**
	 * Forget the command manager of the given device
	 * 
	 * @param deviceName the device name
	 */
	static synchronized void unregisterInstance(final String deviceName) {
		// A later getInstance for this name builds a new manager with no listeners and an empty
		// queue.
		instances.remove(deviceName);
	}

	/**
	 * Queues the connection of the terminal.
	 */
	public void connect() {
		execute(new ConnectCommand(deviceName));
	}

	/**
	 * Queues the disconnection of the terminal.
	 */
	public void disconnect() {
		execute(new DisconnectCommand(deviceName));
	}

	/**
	 * Lists a terminal directory, waiting for the commands queued before.
	 * 
	 * @param parentPath the directory
	 * @return its files, or null on error
	 */
	public TerminalFile[] listFiles(final String parentPath) {
		try {
			// Blocks until this listing and every command queued before it have run. On the job
			// thread it runs inline.
			return execute(new ListCommand(parentPath, deviceName)).get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and null is returned.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			// The cause is the exception thrown by the list command.
			logger.error("Listing " + parentPath + " failed", e.getCause()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	/**
	 * The FTP client has got the reply of a command; the login reply tells that the link is up
	 * (a connection, or the reconnection after an activity change).
	 */
	@Override
	public void ftpEvent(final FTPClient client) {
		// The login reply means the link is up. Any other reply counts as a finished file
		// operation.
		if (client.getResultCode() == FTPHandler.OK_CODE_FTP_LOGIN) {
			fireConnected();
		} else {
			fireFileOperationDone();
		}
	}
}
