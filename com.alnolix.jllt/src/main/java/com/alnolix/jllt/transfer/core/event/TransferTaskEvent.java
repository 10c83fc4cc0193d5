package com.alnolix.jllt.transfer.core.event;

import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Generic Events class describing changes on {@link TransferTask}
 * 
 * The type of the event is embedded in the class, so the classes extending a {@link TransferTaskEvent}
 * are not described with a "type" here
 * 
 */
public class TransferTaskEvent {

	/** The {@link TransferTask} in relation with this event */
	private final TransferTask transferTask;

	/**
	 * Default Constructor
	 * 
	 * @param transferTask The TransferTask related to the event
	 */
	public TransferTaskEvent(final TransferTask transferTask) {
		// Nothing checks for null here; subclasses such as the cleared event pass null on purpose.
		this.transferTask = transferTask;
	}

	/**
	 * Returns the TransferTask related to the event
	 * 
	 * @return The TransferTask
	 */
	public TransferTask getTransferTask() {
		// Listeners must handle null, at least for cleared events.
		return transferTask;
	}

}
