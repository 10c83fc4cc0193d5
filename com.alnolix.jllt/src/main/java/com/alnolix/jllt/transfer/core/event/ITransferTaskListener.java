package com.alnolix.jllt.transfer.core.event;

/**
 * This interface describes a listener on {@link TransferTask}, to receive
 * modifications on an instance of {@link TransferTask}
 * 
 */
public interface ITransferTaskListener {

	/**
	 * Callback when a {@link TransferTask} is added
	 * 
	 * @param transferTaskAddedEvent The {@link TransferTaskAddedEvent} object
	 */
	void transferTaskAdded(final TransferTaskAddedEvent transferTaskAddedEvent);

	/**
	 * Callback when a {@link TransferTask} is removed
	 * 
	 * @param transferTaskRemovedEvent The {@link TransferTaskRemovedEvent} object
	 */
	void transferTaskRemoved(final TransferTaskRemovedEvent transferTaskRemovedEvent);

	/**
	 * Callback when a {@link TransferTask} is changed
	 * 
	 * @param transferTaskChangedEvent The {@link TransferTaskChangedEvent} object
	 */
	void transferTaskChanged(final TransferTaskChangedEvent transferTaskChangedEvent);

	/**
	 * Callback when a {@link TransferTask} progresses
	 * 
	 * @param transferTaskProgressEvent The {@link TransferTaskProgressEvent} object
	 */
	void transferTaskProgressed(final TransferTaskProgressEvent transferTaskProgressEvent);

	/**
	 * Callback when the list of {@link TransferTask} is cleared
	 * 
	 * @param transferTaskClearedEvent The {@link TransferTaskClearedEvent} object
	 */
	void transferTasksListCleared(final TransferTaskClearedEvent transferTaskClearedEvent);

	/**
	 * Callback when all the transfers of a device have ended; nothing by default
	 * 
	 * @param deviceName The name of the device
	 */
	default void fireAllTransferEnded(final String deviceName) {
		// Nothing by default
	}

}
