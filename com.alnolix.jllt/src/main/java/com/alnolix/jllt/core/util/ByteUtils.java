/*
 * Static helpers that convert between byte arrays and uppercase two-digit hexadecimal text, box
 * and unbox byte arrays, and join or splice arrays. A null array or string input gives a null
 * result rather than an exception, and BytesMessage uses the hex conversions to build and print
 * its buffers.
 */
package com.alnolix.jllt.core.util;

import com.alnolix.jllt.core.exception.LLTException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteUtils {

    /**
     * Reads two hex digits per output byte, so "0AFF" gives {10, -1}; a trailing odd character is
     * ignored, and a non-hex pair throws NumberFormatException from parseInt.
     */
    public static byte[] stringToBytes(String inString) {
        if (null != inString) {
            int outByteArrayLength = inString.length() / 2;
            byte[] outByteArray = new byte[outByteArrayLength];

            for (int i = 0; i < outByteArrayLength; i++) {
                // parseInt yields 0 to 255 and byteValue keeps the low eight bits, so 255 becomes
                // -1.
                outByteArray[i] = new Integer(Integer.parseInt(inString.substring(2 * i, (2 * i) + 2), 16)).byteValue();
            }
            return outByteArray;
        } else {
            return null;
        }
    }

    public static String bytesToString(byte[] inByteArray) {
        if (null != inByteArray) {
            StringBuilder outBuffer = new StringBuilder();
            for (int i = 0, end = inByteArray.length; i < end; i++) {
                outBuffer.append(byteToByteString(inByteArray[i]));
            }
            return outBuffer.toString();
        } else {
            return null;
        }
    }

    public static String byteToByteString(byte inByte) {
        StringBuilder outBuffer = new StringBuilder();
        // Masking with 0xFF stops sign extension, so -1 prints as "FF" rather than "FFFFFFFF";
        // values below 16 give one digit, which is padded to two below, e.g. 5 becomes "05".
        String delta = Integer.toHexString(inByte & 0xFF).toUpperCase();
        if (delta.length() != 2) {
            outBuffer.append("0");
        }
        outBuffer.append(delta);
        return outBuffer.toString();
    }

    /**
     * Returns "1" for true and "0" for false.
     */
    public static String booleanToIntegerString(boolean attribute) {
        int attValue = 0;
        if (attribute) {
            attValue = 1;
        }
        return String.valueOf(attValue);
    }

    public static Byte[] bytesToBytes(byte[] bytesToTransform) {
        if (bytesToTransform == null) {
            return null;
        }

        Byte[] bytes = new Byte[bytesToTransform.length];
        int i = 0;
        for (byte b : bytesToTransform) {
            bytes[i++] = Byte.valueOf(b);
        }
        return bytes;
    }

    public static byte[] bytesToBytes(Byte[] bytesToTransform) {
        if (bytesToTransform == null) {
            return null;
        }

        byte[] bytes = new byte[bytesToTransform.length];
        int i = 0;
        for (Byte b : bytesToTransform) {
            // Null elements become 0, so the result keeps the input length.
            if (b == null) {
                bytes[i++] = 0;
            } else {
                bytes[i++] = b.byteValue();
            }
        }
        return bytes;
    }

    /**
     * Joins the arrays in argument order; if any one is null the whole result is null, and no
     * arguments give an empty array.
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            for (byte[] b : arrays) {
                if (b == null) {
                    return null;
                }
                os.write(b);
            }
        } catch (IOException e) {
            throw new LLTException(e.getMessage());
        }
        return os.toByteArray();
    }

    /**
     * Returns a new array with the values placed starting at index, which may run from 0 to
     * array.length inclusive; for example insert(1, {A,B,C}, X, Y) gives {A,X,Y,B,C}.
     */
    public static byte[] insert(int index, byte[] array, byte... valuesToInsert) {
        byte[] result = null;
        if (array == null) {
            return null;
        }

        if ((index < 0) || (index > array.length)) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Length: " + array.length);
        }

        result = new byte[array.length + valuesToInsert.length];
        System.arraycopy(valuesToInsert, 0, result, index, valuesToInsert.length);
        if (index > 0) {
            System.arraycopy(array, 0, result, 0, index);
        }
        if (index < array.length) {
            System.arraycopy(array, index, result, index + valuesToInsert.length, (array.length) - index);
        }
        return result;
    }

}
