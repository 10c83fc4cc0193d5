/*
 * Adapts an NGIPSocketImpl to InputStream: reads, available and close go to the impl, and the
 * single-byte read is built on the array read.
 */
package com.alnolix.jllt.comlayer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of an NGIPSocketImpl; read returns -1 at the end of the stream.
 */
class NGIPSocketInputStream extends InputStream
{
	private final NGIPSocketImpl impl;

	NGIPSocketInputStream(NGIPSocketImpl impl)
	{
		this.impl = impl;
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		// Masking with 0xff returns byte 0xFF as 255, apart from -1. Any count of 0 or less means
		// end of stream.
		return n <= 0 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		return impl.read(b, off, len);
	}

	@Override
	public int available() throws IOException
	{
		return impl.available();
	}

	@Override
	public void close() throws IOException
	{
		impl.close();
	}
}
