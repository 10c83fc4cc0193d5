/*
 * Growable byte buffer for a message: the message array is the capacity, and index marks how many
 * leading bytes are content. Bytes can be appended or prepended, read back as copies or hex text,
 * padded to a block size and hashed with SHA-256. Capacity is a multiple of 1024 and grows through
 * checkCapacity before each write, while clear only rewinds index and leaves the array as it is.
 */
package com.alnolix.jllt.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BytesMessage {

    /**
     * Backing store; only the first index bytes belong to the message.
     */
    protected byte   message[];
    /**
     * Content length, and also the position where the next appended byte goes.
     */
    protected int    index;

    public BytesMessage() {
        message = new byte[1024];
        index = 0;
    }

    public BytesMessage(BytesMessage originalMessage) {
        byte[] inMessage = originalMessage.getMessage();
        // Integer division already floors, so capacity is the next multiple of 1024 above the
        // length: 1000 bytes give 1024, and 1024 bytes give 2048.
        message = new byte[new Double(Math.floor(inMessage.length / 1024) + 1).intValue() * 1024];
        index = originalMessage.length();
        System.arraycopy(inMessage, 0, message, 0, index);
    }

    public BytesMessage(String originalMessage) {
        byte[] inMessage = ByteUtils.stringToBytes(originalMessage);
        message = new byte[new Double(Math.floor(inMessage.length / 1024) + 1).intValue() * 1024];
        index = inMessage.length;
        System.arraycopy(inMessage, 0, message, 0, index);
    }

    public BytesMessage(byte[] originalMessage) {
        message = new byte[new Double(Math.floor(originalMessage.length / 1024) + 1).intValue() * 1024];
        index = originalMessage.length;
        System.arraycopy(originalMessage, 0, message, 0, index);
    }

    public byte[] getMessage() {
        byte[] result = new byte[index];
        System.arraycopy(message, 0, result, 0, index);
        return result;
    }

    /**
     * The index parameter shadows the field and is an offset into the buffer; the result is a copy
     * of len bytes.
     */
    public byte[] getMessagePart(int index, int len) {
        byte[] result = new byte[len];
        System.arraycopy(message, index, result, 0, len);
        return result;
    }

    public String getStringMessagePart(int index, int len) {
        byte[] result = new byte[len];
        System.arraycopy(message, index, result, 0, len);
        return ByteUtils.bytesToString(result);
    }

    /**
     * Returns the live backing array, not a copy, including capacity beyond length().
     */
    protected byte[] getInternalMessage() {
        return message;
    }

    public int length() {
        return index;
    }

    /**
     * Grows once targetLength reaches capacity, to the next multiple of 1024 above it (a target of
     * 1030 gives 2048), copying over only the first index bytes.
     */
    private void checkCapacity(int targetLength) {
        if (targetLength >= message.length) {
            byte[] buffer = new byte[new Double(Math.floor(targetLength / 1024) + 1).intValue() * 1024];
            System.arraycopy(message, 0, buffer, 0, index);
            message = buffer;
        }
    }

    public void append(byte[] messageToAppend) {
        checkCapacity(index + messageToAppend.length);
        System.arraycopy(messageToAppend, 0, message, index, messageToAppend.length);
        index += messageToAppend.length;
    }

    public void append(String messageToAppend) {
        byte[] buffer = ByteUtils.stringToBytes(messageToAppend);
        append(buffer);
    }

    public void append(byte byteToAppend) {
        checkCapacity(index + 1);
        message[index] = byteToAppend;
        index++;
    }

    public void append(int intToAppend) {
        checkCapacity(index + 1);
        // Keeps only the low eight bits of the int, so 256 appends 0.
        message[index] = new Integer(intToAppend).byteValue();
        index++;
    }

    public void append(BytesMessage messageToAppend) {
        append(messageToAppend.getMessage());
    }

    public void prepend(byte messageToPrepend) {
        byte[] buffer = new byte[] { messageToPrepend };
        prepend(buffer);
    }

    public void prepend(String messageToPrepend) {
        byte[] buffer = ByteUtils.stringToBytes(messageToPrepend);
        prepend(buffer);
    }

    public void prepend(byte[] messageToPrepend) {
        checkCapacity(index + messageToPrepend.length);
        // Shifts existing content right first; System.arraycopy handles the overlapping source and
        // destination as if through a temporary copy.
        System.arraycopy(message, 0, message, messageToPrepend.length, index);
        System.arraycopy(messageToPrepend, 0, message, 0, messageToPrepend.length);
        index += messageToPrepend.length;
    }

    public String toStraightString() {
        return ByteUtils.bytesToString(getMessage());
    }

    public long toStraightLong() {
        byte[] message = getMessage();
        // Treats the content bytes as decimal digit characters in the platform charset, not as a
        // binary number.
        String messageStr = new String(message);
        return Long.parseLong(messageStr);
    }

    /**
     * Appends zero bytes until length() is a multiple of moduloSize, so length 13 with size 8 gets
     * three zeros; a size of zero or less does nothing.
     */
    public void padWithZeroToReachModuloSize(int moduloSize) {
        if (moduloSize > 0) {
            boolean goodLen = false;
            while (!goodLen) {
                if (this.length() % moduloSize == 0) {
                    goodLen = true;
                } else {
                    this.append(0);
                }
            }
        }
    }

    public void clear() {
        this.index = 0;
    }

    public byte[] getSha256() {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            return messageDigest.digest(this.getMessage());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
