package com.alnolix.jllt.file.core.teliumparser.impl;

import com.alnolix.jllt.core.util.StringUtils;

/**
 * This is a content reader. It allows to read from a content, and to go to any
 * position in the content as wanted, and then read other informations.
 * 
 * 
 */
public class ContentReader {

    /**
     * Allows to have an offset position that can be shifted.
     */
    private class Offset {
        private int position = 0;

        private Offset(final int reference) {
            position = reference;
        }

        public int getPosition() {
            return position;
        }

        public void setValue(final int newRef) {
            position = newRef;
        }

        /**
         * Negative values move the position backward; no bound check is made here.
         */
        public int shift(final int valueToAdd) {
            position += valueToAdd;
            return this.getPosition();
        }
    }

    /**
     * Value meaning that no more character could be read. It is negative, so
     * can't equal any text character.
     */
    public static final int EOF = -1;
    /**
     * Indicates the current position in the content.
     */
    private final Offset pos;
    /**
     * Contains the full text to be read.
     */
    private final byte[] content;
    /**
     * Indicates the text length.
     */
    private final int length;

    /**
     * Constructor of the class : the text and its position are set.
     */
    public ContentReader(final byte[] content) {
        // The array is kept, not copied, so later changes by the caller are visible to reads.
        this.content = content;
        length = content.length;
        pos = new Offset(0);
    }

    /**
     * Read the N next bytes.
     * 
     * @param lengthToRead
     *            the number of bytes to read.
     * @return the bytes read.
     */
    public byte[] readBytes(final int lengthToRead) {
        // No bound check: reading past the end makes System.arraycopy throw
        // IndexOutOfBoundsException, with the position unchanged. Call hasNextLength first.
        final byte[] values = new byte[lengthToRead];
        System.arraycopy(content, pos.getPosition(), values, 0, lengthToRead);
        pos.shift(lengthToRead);
        return values;
    }

    public byte readByte() {
        // Throws like readBytes when no byte remains; it never returns EOF.
        final byte value = this.readBytes(1)[0];
        return value;
    }

    /**
     * Read and parse the N next bytes to an equivalent hexadecimal value.
     * 
     * @param lengthToRead
     *            the number of bytes to read.
     * @return an hexadecimal string from the colleted bytes.
     */
    public String readHexa(final int lengthToRead) {
        final byte[] values = this.readBytes(lengthToRead);
        String ctValuesHex;
        ctValuesHex = StringUtils.parseByteToHexString(values);
        return ctValuesHex;
    }

    /**
     * Read and parse the N next bytes to an equivalent string value.
     * 
     * @param lengthToRead
     *            the number of bytes to read.
     * @return a string from the colleted bytes.
     */
    public String readString(final int lengthToRead) {
        final byte[] values = this.readBytes(lengthToRead);
        // Decodes with the platform default charset, so non-ASCII bytes may read differently
        // across machines.
        final String valuesStr = new String(values);
        return valuesStr;
    }

    /**
     * Shift the internal offset by the given value and return it.
     * 
     * @param valueToAdd
     *            to add or substract to the actual position.
     * @return the new position.
     */
    public int shiftPosition(final int valueToAdd) {
        // The result is not clamped, so it can go negative or past length; the next read then
        // fails.
        return pos.shift(valueToAdd);
    }

    /**
     * Return the actual position.
     * 
     * @return the actual position.
     */
    public int getPosition() {
        return pos.getPosition();
    }

    /**
     * Force to set the position in the content.
     * 
     * @param newValue
     *            the new position.
     */
    public void setPosition(int newValue) {
        pos.setValue(newValue);
    }

    /**
     * Retrieve the current content.
     * 
     * @return the current content.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Retrieve the content length.
     * 
     * @return the content length.
     */
    public int getLength() {
        return length;
    }

    /**
     * Indicates whether the content can be read further the current position.
     */
    public boolean hasNextLength(int nextLength) {
        // True when exactly the remaining bytes are asked for. For example, with length 10 and
        // position 6, hasNextLength(4) is true and hasNextLength(5) is false.
        final boolean hasNextLength = length >= pos.getPosition() + nextLength;
        return hasNextLength;
    }
}
