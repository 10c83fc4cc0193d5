/*
 * Contract for codecs that compress or uncompress data and return the result as an in-memory
 * stream.
 */
package com.alnolix.jllt.file.core.teliumparser.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface Compressor { 

	/**
	 * Buffer size in bytes, available to every implementation.
	 */
	static final int BUF_SIZE = 2048;

	public ByteArrayOutputStream uncompress() throws IOException;

	public ByteArrayOutputStream uncompress(int readTime) throws IOException;

	public ByteArrayOutputStream compress() throws IOException;

}
