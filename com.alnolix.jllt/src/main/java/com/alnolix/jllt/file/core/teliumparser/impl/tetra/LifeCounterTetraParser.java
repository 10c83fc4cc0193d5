/*
 * Splits life counter content into fixed records. Each record is 8 bytes kept as text and typed as
 * hexadecimal, followed by 2 skipped separator bytes. Records are stored under the prefix plus a
 * counter starting at 0, in read order. Before each record the loop asks hasNextLength for the
 * full 10 bytes, including the separator.
 */
package com.alnolix.jllt.file.core.teliumparser.impl.tetra;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.teliumparser.impl.ContentReader;

public class LifeCounterTetraParser implements ITeliumReader {

	private static final int DATA_LENGTH = 8;
	private static final int DATA_SEPARATOR_LENGTH = 2;
	private static final String LIFECOUNTER_TETRA_PREFIX = "LifeCounterTetra_";

	private final ContentReader reader;

	public LifeCounterTetraParser(final byte[] content) {
		reader = new ContentReader(content);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentProperty read() {
		final ContentProperty root = new ContentProperty(null, null);
		int key = 0;
		boolean hasValue = reader.hasNextLength(DATA_LENGTH + DATA_SEPARATOR_LENGTH);
		while (hasValue) {
			StringBuilder indexKey = new StringBuilder();
			indexKey.append(LIFECOUNTER_TETRA_PREFIX).append(key);
			// new String decodes the 8 bytes with the platform default charset.
			root.putValue(indexKey.toString(), new String(reader.readBytes(DATA_LENGTH)), ValueType.HEXA);
			reader.shiftPosition(DATA_SEPARATOR_LENGTH);
			hasValue = reader.hasNextLength(DATA_LENGTH + DATA_SEPARATOR_LENGTH);
			key++;
		}
		return root;
	}
}
