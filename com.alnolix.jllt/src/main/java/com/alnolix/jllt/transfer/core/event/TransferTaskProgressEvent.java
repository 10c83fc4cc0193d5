package com.alnolix.jllt.transfer.core.event;

import com.alnolix.jllt.transfer.core.manager.TransferTask;

/**
 * Events class arising when a {@link TransferTask} progresses
 * 
 */
public class TransferTaskProgressEvent extends TransferTaskChangedEvent {

	/** The new progression value of the {@link TransferTask} */
	private Byte newProgressValue;

	/** True if the {@link TransferTask} transfer has just begun */
	private boolean hasJustBegun;

	/** True if the {@link TransferTask} transfer has just finished */
	private boolean hasJustFinished;

	/**
	 * Default Constructor
	 * 
	 * @param changedTransferTask Changed {@link TransferTask}
	 * @param newProgressValue New progression value
	 * @param hasJustBegun True if the transfer has just begun
	 * @param hasJustFinished True if the transfer has just finished
	 */
	public TransferTaskProgressEvent(final TransferTask changedTransferTask, final Byte newProgressValue,
			final boolean hasJustBegun, final boolean hasJustFinished) {
		// Listeners that test for TransferTaskChangedEvent also receive progress events, because
		// this class extends it.
		super(changedTransferTask);
		// The value is a boxed Byte and may be null. TransferTask keeps progression between 0 and
		// 100 when it computes it.
		this.newProgressValue = newProgressValue;
		// The begun and finished flags are independent. Both can be true when a transfer completes
		// in one step.
		this.hasJustBegun = hasJustBegun;
		this.hasJustFinished = hasJustFinished;
	}

	/**
	 * Get the new progression value of the {@link TransferTask}
	 * 
	 * @return the new progression value of the {@link TransferTask}
	 */
	public Byte getNewProgressValue() {
		return newProgressValue;
	}

	/**
	 * Set the new progression value of the {@link TransferTask}
	 * 
	 * @param newProgressValue the new progression value of the {@link TransferTask}
	 */
	public void setNewProgressValue(final Byte newProgressValue) {
		this.newProgressValue = newProgressValue;
	}

	/**
	 * Check if the transfer of the {@link TransferTask} has just begun
	 * 
	 * @return True if the transfer of the {@link TransferTask} has just begun
	 */
	public boolean isHasJustBegun() {
		return hasJustBegun;
	}

	/**
	 * Set if the transfer of the {@link TransferTask} has just begun
	 * 
	 * @param hasJustBegun True if the transfer of the {@link TransferTask} has just begun
	 */
	public void setHasJustBegun(final boolean hasJustBegun) {
		// This setter and the others change a mutable event, so a listener that changes a field
		// affects every later listener of the same dispatch.
		this.hasJustBegun = hasJustBegun;
	}

	/**
	 * Check if the transfer of the {@link TransferTask} has just finished
	 * 
	 * @return True if the transfer of the {@link TransferTask} has just finished
	 */
	public boolean isHasJustFinished() {
		return hasJustFinished;
	}

	/**
	 * Set if the transfer of the {@link TransferTask} has just finished
	 * 
	 * @param hasJustFinished True if the transfer of the {@link TransferTask} has just finished
	 */
	public void setHasJustFinished(final boolean hasJustFinished) {
		this.hasJustFinished = hasJustFinished;
	}

}
