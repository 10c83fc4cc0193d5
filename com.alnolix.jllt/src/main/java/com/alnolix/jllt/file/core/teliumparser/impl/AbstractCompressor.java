/*
 * Base for Compressor implementations, holding the input stream they all read from.
 */
package com.alnolix.jllt.file.core.teliumparser.impl;

import java.io.InputStream;

public abstract class AbstractCompressor implements Compressor {

	protected InputStream input;
	
	public AbstractCompressor(InputStream input) {
		this.input=input;
	}

	
}
