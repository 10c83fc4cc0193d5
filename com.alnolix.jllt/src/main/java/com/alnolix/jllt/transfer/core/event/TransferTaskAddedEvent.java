package com.alnolix.jllt.transfer.core.event;

import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Events class arising when a {@link TransferTask} is added
 * 
 */
public class TransferTaskAddedEvent extends TransferTaskEvent {

	/**
	 * Default Constructor
	 * 
	 * @param newTransferTask New TransferTask added
	 */
	public TransferTaskAddedEvent(final TransferTask newTransferTask) {
		// The task is kept as given; it may be null, since nothing here checks it.
		super(newTransferTask);
	}

}
