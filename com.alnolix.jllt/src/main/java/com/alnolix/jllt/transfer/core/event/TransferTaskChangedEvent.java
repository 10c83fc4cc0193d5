package com.alnolix.jllt.transfer.core.event;

import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Events class arising when a {@link TransferTask} is changed
 * 
 */
public class TransferTaskChangedEvent extends TransferTaskEvent {

	/**
	 * Default Constructor
	 * 
	 * @param changedTransferTask Changed TransferTask
	 */
	public TransferTaskChangedEvent(final TransferTask changedTransferTask) {
		// Progress events reuse this constructor, so a progress event is also a changed event.
		super(changedTransferTask);
	}

}
