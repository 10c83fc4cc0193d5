package com.alnolix.jllt.core.teminalcommand;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.teminalcommand.command.AbstractCommand;
import com.alnolix.jllt.core.teminalcommand.command.TransferCompletedCommand;
import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Runs the commands of one terminal one at a time in an Eclipse job, and tells the listeners about
 * the connection, the activity and the file operations of this terminal.
 */
public abstract class AbstractCommandManager {

	private static Logger logger = LogManager.getLogger(AbstractCommandManager.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.BUNDLE_NAME);

	/** Listeners told about the connection of every terminal */
	private static final ListenerList<IConnectionCallbackListener> connectionListeners = new ListenerList<IConnectionCallbackListener>();

	/** Listeners of this terminal */
	private final ListenerList<ICommandCallbackListener> commandListeners = new ListenerList<ICommandCallbackListener>();

	/** The device name */
	protected final String deviceName;

	/** Commands waiting to be run */
	private final Deque<QueuedCommand<?>> pendingCommands = new ArrayDeque<QueuedCommand<?>>();

	/** The job running the pending commands */
	private final Job commandJob;

	/**
	 * A command waiting in the queue, with the label of its job.
	 */
	private static final class QueuedCommand<T> extends FutureTask<T> {
		private final String label;

		QueuedCommand(final AbstractCommand<T> command) {
			// Running the command inside a FutureTask keeps its exception in the future, so the
			// job loop goes on.
			super(() -> command.runCommand());
			// The label is looked up at creation, so a missing key makes execute throw before
			// anything is queued.
			label = bundle.getString(AbstractCommand.COMMON_NAME_PREFIX + command.getCommandName());
		}
	}

	/**
	 * @param deviceName the device name
	 */
	protected AbstractCommandManager(final String deviceName) {
		this.deviceName = deviceName;
		commandJob = new Job(NLS.bind(Messages.CommandProcessor_JobName, deviceName)) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				QueuedCommand<?> command;
				// One job run drains the queue, taking commands in the order they were queued.
				while ((command = nextCommand()) != null) {
					monitor.beginTask(command.label, IProgressMonitor.UNKNOWN);
					command.run();
					try {
						// Returns at once after run(). It only brings out the failure so that it
						// can be logged.
						command.get();
					} catch (Exception e) {
						logger.error(command.label + " failed on " + AbstractCommandManager.this.deviceName, e); //$NON-NLS-1$
					}
				}
				monitor.done();
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Get the command manager of the given device
	 * 
	 * @param deviceName the device name
	 * @return the command manager of this device
	 */
	public static AbstractCommandManager getInstance(final String deviceName) {
		return CommandManager.getInstance(deviceName);
	}

	/**
	 * Queues the connection of the terminal.
	 */
	public abstract void connect();

	/**
	 * Queues the disconnection of the terminal.
	 */
	public abstract void disconnect();

	private QueuedCommand<?> nextCommand() {
		synchronized (pendingCommands) {
			return pendingCommands.poll();
		}
	}

	/**
	 * Queues a command; it runs after the ones already queued.
	 * 
	 * @param command the command
	 * @return the result to come
	 */
	protected <T> Future<T> execute(final AbstractCommand<T> command) {
		final QueuedCommand<T> queuedCommand = new QueuedCommand<T>(command);
		// getThread() is null while the job is not running, so callers outside the job always
		// queue.
		if (Thread.currentThread() == commandJob.getThread()) {
			// Asked by a running command: waiting for the queue would never end
			queuedCommand.run();
		} else {
			synchronized (pendingCommands) {
				// The command is queued before scheduling because the job polls the queue once it
				// starts.
				pendingCommands.add(queuedCommand);
			}
			// If the job is making its last poll, schedule() runs it again after it ends, so a
			// command added at that moment is not left waiting.
			commandJob.schedule();
		}
		// For a nested call, the future is already done.
		return queuedCommand;
	}

	/**
	 * Tells the terminal that a transfer is completed.
	 * 
	 * @param transferTask the completed transfer
	 */
	public void completeTransfer(final TransferTask transferTask) {
		execute(new TransferCompletedCommand(transferTask, deviceName) {
			@Override
			public Boolean runCommand() {
				final Boolean completed = super.runCommand();
				// The transferred file is now in the terminal directory
				fireDirectoryNeedRefresh();
				return completed;
			}
		});
	}

	public static void addConnectionCallbackListener(final IConnectionCallbackListener listener) {
		connectionListeners.add(listener);
	}

	public static void removeConnectionCallbackListener(final IConnectionCallbackListener listener) {
		connectionListeners.remove(listener);
	}

	public void addCommandCallbackListener(final ICommandCallbackListener listener) {
		commandListeners.add(listener);
	}

	public void removeCommandCallbackListener(final ICommandCallbackListener listener) {
		commandListeners.remove(listener);
	}

	/**
	 * Tells the listeners of this terminal and the connection listeners that the terminal is
	 * connected.
	 */
	public void fireConnected() {
		// Terminal listeners come first. A listener added to both lists is called twice, since
		// ICommandCallbackListener extends IConnectionCallbackListener.
		for (ICommandCallbackListener listener : commandListeners) {
			listener.connected();
		}
		for (IConnectionCallbackListener listener : connectionListeners) {
			listener.connected();
		}
	}

	/**
	 * Tells the listeners of this terminal and the connection listeners that the terminal is
	 * disconnected.
	 */
	public void fireDisconnected() {
		for (ICommandCallbackListener listener : commandListeners) {
			listener.disconnected();
		}
		for (IConnectionCallbackListener listener : connectionListeners) {
			listener.disconnected();
		}
	}

	/**
	 * Tells the listeners of this terminal that it has switched to another activity.
	 * 
	 * @param newActivityCode the code of the new activity
	 */
	public void fireActivityChange(final byte newActivityCode) {
		for (ICommandCallbackListener listener : commandListeners) {
			listener.activityChangedEvent(newActivityCode);
		}
	}

	protected void fireDirectoryNeedRefresh() {
		for (ICommandCallbackListener listener : commandListeners) {
			listener.directoryNeedRefresh();
		}
	}

	protected void fireFileOperationDone() {
		for (ICommandCallbackListener listener : commandListeners) {
			listener.fileOperationDone();
		}
	}
}
