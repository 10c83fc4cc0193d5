package com.alnolix.jllt.comlayer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of an NGIPSocketImpl; a write returns once every byte is sent.
 */
class NGIPSocketOutputStream extends OutputStream
{
	private final NGIPSocketImpl impl;

	NGIPSocketOutputStream(NGIPSocketImpl impl)
	{
		this.impl = impl;
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		// impl.write may send only part of the range; off and len move on until all is sent, e.g.
		// 16 bytes sent as 10 then 6.
		while (len > 0)
		{
			int n = impl.write(b, off, len);
			off += n;
			len -= n;
		}
	}

	@Override
	public void close() throws IOException
	{
		impl.close();
	}
}
