package com.alnolix.jllt.transfer.core.event;

import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Events class arising when a {@link TransferTask} is removed
 * 
 */
public class TransferTaskRemovedEvent extends TransferTaskEvent {

	/**
	 * Default Constructor
	 * 
	 * @param removedTransferTask Removed {@link TransferTask}
	 */
	public TransferTaskRemovedEvent(final TransferTask removedTransferTask) {
		// The removed task is kept so listeners can still read its state after it leaves the list.
		super(removedTransferTask);
	}

}
