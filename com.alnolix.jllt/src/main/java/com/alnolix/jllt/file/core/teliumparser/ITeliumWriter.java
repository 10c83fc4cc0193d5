package com.alnolix.jllt.file.core.teliumparser;

/**
 * Writes its data to the output file it was set up with.
 */
public interface ITeliumWriter {

	/**
	 * Writes data into output file.
	 */
	public abstract void write();
}
