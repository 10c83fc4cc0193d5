package com.alnolix.jllt.file.core.teliumparser;

/**
 * Source of a ContentProperty tree built from an input file.
 */
public interface ITeliumReader {

	/**
	 * Reads data from the input file.
	 * 
	 * @return the data extract from the file
	 */
	public abstract ContentProperty read();
}
