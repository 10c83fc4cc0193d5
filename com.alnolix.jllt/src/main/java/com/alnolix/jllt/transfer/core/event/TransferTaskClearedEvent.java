package com.alnolix.jllt.transfer.core.event;

/**
 * Events class arising when the list of {@link TransferTask} is cleared
 * 
 */
public class TransferTaskClearedEvent extends TransferTaskEvent {

	/**
	 * Default Constructor
	 */
	public TransferTaskClearedEvent() {
		// A cleared event has no single task, so getTransferTask returns null for it.
		super(null);
	}

}
