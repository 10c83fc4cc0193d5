package com.alnolix.jllt.file.core.teliumparser.impl.legacy;

import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.file.core.teliumparser.impl.ContentReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parser for legacy life counter content.<br/>
 * Content starts with a 5 bytes date, followed by entries.<br/>
 * Each entry is a tag ID (2 bytes little endian), 2 skipped bytes, and a tag value (4 bytes little endian).<br/>
 * Because some values are stored as time, an algorithm decodes the time value as a duration.<br/>
 */
public class LifeCounterLegacyParser implements ITeliumReader {

	private static final char DURATION_SEPARATOR = ',';

	private static final int TIME_BASE_UNIT = 60;
	private static final int TIME_HOUR = TIME_BASE_UNIT * TIME_BASE_UNIT;
	private static final int TIME_DAY = TIME_HOUR * 24;

	private static final String LIFECOUNTER_LEGACY_PREFIX = "LifeCounterLegacy_";
	private static final String LIFECOUNTER_LEGACY_DATE_PREFIX = LIFECOUNTER_LEGACY_PREFIX + "0000";

	private final ContentReader reader;

	public LifeCounterLegacyParser(final byte[] content) {
		reader = new ContentReader(content);
	}

	private StringBuilder swapChars(final StringBuilder str, final int indexA, final int indexB) {
		char charA = str.charAt(indexA);
		char charB = str.charAt(indexB);
		str.setCharAt(indexB, charA);
		str.setCharAt(indexA, charB);
		return str;
	}

	private int decodeData(final byte[] data) {
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Needs at least four bytes; read always passes exactly four.
		final int intValue = bb.getInt();
		return intValue;
	}

	private String decodeField(final byte[] data) {
		StringBuilder reverseHexa = new StringBuilder(data.length);
		// Walks the bytes from last to first, so little endian ID bytes come out most significant
		// first.
		for (int i = data.length - 1; i >= 0; --i) {
			byte b = data[i];
			String hexaStr = StringUtils.parseIntToHexString(b & 0xFF);
			reverseHexa.append(hexaStr);
		}
		return reverseHexa.toString();
	}

	private String decodeDataOld(final byte[] data) {
		StringBuilder dataStr = new StringBuilder();
		for (byte current : data) {
			byte dataValue = (byte)((current >>> 4) & 0xF);

			if (dataValue < 10) {
				dataValue += '0';
			} else {
				dataValue += 'A' - 10;
			}
			dataStr.append((char)dataValue);

			dataValue = (byte)(current & 0xF);
			if (dataValue < 10) {
				dataValue += '0';
			} else {
				dataValue += 'A' - 10;
			}
			dataStr.append((char)dataValue);
		}
		// swap bytes 0 <-> 1, 4 <-> 7 and 5 <-> 6 in the hex string
		dataStr = swapChars(dataStr, 0, 2);
		dataStr = swapChars(dataStr, 1, 3);
		dataStr = swapChars(dataStr, 8, 14);
		dataStr = swapChars(dataStr, 9, 15);
		dataStr = swapChars(dataStr, 10, 12);
		dataStr = swapChars(dataStr, 11, 13);

		return dataStr.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ContentProperty read() {
		// create new property object as root
		final ContentProperty root = new ContentProperty(null, null);
		// First 5 bytes is date.
		final byte[] date = reader.readBytes(5);
		// Stores the array's bracketed list text, such as "[1, 2, 3, 4, 5]", under the date key.
		root.putValue(LIFECOUNTER_LEGACY_DATE_PREFIX, Arrays.toString(date), ValueType.DATE_JJMMAAAA_HHMM);

		// Loop over entries ...
		while (reader.getLength() - reader.getPosition() >= 8) {
			// read entry ID (Field)
			// Two bytes reversed.
			byte[] data = reader.readBytes(2);
			String indexHexaStr = decodeField(data);

			// set the key properly as String prefix_hexaIndex
			StringBuilder indexKey = new StringBuilder();
			indexKey.append(LIFECOUNTER_LEGACY_PREFIX).append(indexHexaStr);
			// skip separator
			reader.shiftPosition(2);
			// read (Data)
			data = reader.readBytes(4);
			final int valueInt = decodeData(data);
			// Only these three IDs are rendered as durations; any other ID is stored as a plain
			// signed integer.
			if ("0014".equals(indexHexaStr)
					|| "0007".equals(indexHexaStr)
					|| "001F".equals(indexHexaStr)) {

				final String duration = getDuration(valueInt);

				root.putValue(indexKey.toString(), duration, ValueType.DURATION_JHMS);
			} else {
				final String value = String.valueOf(valueInt);
				root.putValue(indexKey.toString(), value, ValueType.INTEGER);
			}

		}
		// sort values by key
		root.sortValuesStrByKeys();

		return root;
	}

	/**
	 * Formats a duration in seconds as comma separated days, hours, minutes, seconds and remainder.
	 */
	private String getDuration(final int valueInt) {
		final StringBuilder durationFragment = new StringBuilder();
		int[] computedDuration;
		// Values under 60 skip the day, hour and minute divisions and print zeros for them, then
		// go straight to the seconds step.
		if (valueInt >= TIME_BASE_UNIT) {
			// Check Day value
			computedDuration = computeDuration(valueInt, TIME_DAY);
			// Add day value beginning per day
			durationFragment.append(computedDuration[0]).append(DURATION_SEPARATOR);
			// Check Hour
			computedDuration = computeDuration(computedDuration[1], TIME_HOUR);
			// add hour value beginning per hour
			durationFragment.append(computedDuration[0]).append(DURATION_SEPARATOR);
			// check minute
			computedDuration = new int[] {computedDuration[1] / TIME_BASE_UNIT, computedDuration[1] % TIME_BASE_UNIT};
			// add minutes
			durationFragment.append(computedDuration[0]).append(DURATION_SEPARATOR);
		} else {
			// default
			durationFragment.append("0,").append("0,").append("0,");
			computedDuration = new int[2];
			computedDuration[1] = valueInt;
		}
		// check second
		computedDuration = computeDuration(computedDuration[1], TIME_BASE_UNIT);
		// Add seconds
		durationFragment.append(computedDuration[0]).append(DURATION_SEPARATOR);

		// remainder
		computedDuration = computeDuration(computedDuration[1], 1);
		durationFragment.append(computedDuration[0]);

		return durationFragment.toString();
	}

	// Returns {quotient, remainder}; a zero quotient with a divisor up to TIME_BASE_UNIT returns the remainder as value.
	private int[] computeDuration(final int mod, final int value) {
		if (value == 0) {
			return new int[2];
		}
		int newValue = mod / value;
		int newMod = mod % value;
		// A zero quotient with a divisor up to TIME_BASE_UNIT moves the remainder into the quotient, so
		// seconds and the final field carry the leftover value.
		if (newValue == 0 && (newMod > mod || value <= TIME_BASE_UNIT)) {
			newValue = newMod;
			newMod = 0;
		}
		return new int[] {newValue, newMod};
	}

}
