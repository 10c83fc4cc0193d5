package com.alnolix.jllt.core.util;

/**
 * Class regrouping difference string methods and constants used by this API
 *
 */
public class StringUtils {

    public static final String EMPTY_STRING = "";
    public static final String SPACE_STRING = " ";
    public static final String FALSE_INT_STRING = "0";
    public static final String TRUE_INT_STRING = "1";

    /**
     * Separate information from each other (into report description for instance)
     */
    public static final String INFORMATION_SEPARATOR = " - ";

    public static final String FIELD_SEPARATOR = "\t";

    /**
     * New line separator (Only used for display purpose)
     */

    public static final String NEW_LINE_SEPARATOR = "\n";

    /**
    * The system line separator string.
    */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Means all string (use to build regex expression)
     */
    public static final String JOKER_REGEX_PATTERN = ".*";

    /**
     * Lookup table indexed by a nibble value 0 to 15, giving uppercase hex digits.
     */
    public static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * <p>Joins the elements of the provided array into a single String
     * containing the provided list of elements.</p>
     *
     * <p>No delimiter is added before or after the list.
     * A {@code null} separator is the same as an empty String ("").</p>
     *
     *
     * <pre>
     * StringUtils.join(null, *)               = null
     * StringUtils.join([], *)                 = ""
     * StringUtils.join([null], *)             = ""
     * StringUtils.join(["a", "b", "c"], "--") = "a--b--c"
     * StringUtils.join(["a", "b", "c"], null) = "abc"
     * StringUtils.join(["a", "b", "c"], "")   = "abc"
     * StringUtils.join([null, "", "a"], ';')  = ";;a"
     * </pre>
     *
     * @param array  the array of values to join together, may be null
     * @param separator  the separator character to use, null treated as ""
     * @return the joined String, {@code null} if null array input
     */
    public static String join(String[] array, String separator) {

        if (array == null) {
            return null;
        }

        if (separator == null) {
            separator = "";
        }

        // This is only a capacity hint. For ["ab","c"] with "--" it is 2*(2+2)=8; a null first
        // element counts as 16.
        int arraySize = array.length;

        // ArraySize ==  0: Len = 0
        // ArraySize > 0:   Len = NofStrings *(len(firstString) + len(separator))
        //           (Assuming that all Strings are roughly equally long)
        int bufSize = (arraySize <= 0) ? 0 : arraySize * (((array[0] == null) ? 16 : array[0].toString().length()) + separator.length());
        // An empty array returns "" before the buffer is built, so array[0] is never read out of
        // range.
        if (arraySize <= 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer(bufSize);

        for (int i = 0; i < array.length; i++) {
            // The separator goes before every element except the first, so there is none at the
            // ends.
            if (i > 0) {
                buf.append(separator);
            }
            // A null element adds nothing, but its separators are kept: [null,"","a"] with ";"
            // gives ";;a".
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * <p>Gets the <code>toString</code> of an <code>Object</code> returning
     * an empty string ("") if <code>null</code> input</p>
     *
     * <pre>
     * StringUtils.toString(null)         = ""
     * StringUtils.toString("")           = ""
     * StringUtils.toString("bat")        = "bat"
     * StringUtils.toString(Boolean.TRUE) = "true"
     * </pre>
     *
     * @see String#valueOf(Object)
     * @param obj  the Object to <code>toString</code>, may be null
     * @return the passed in <code>Object</code>'s toString, or "" if <code>null</code> input
     */
    public static String toString(Object obj) {

        if (obj == null) {
            return "";
        }

        return obj.toString();
    }

    /**
     * Method parseBCDToString.
     * @param b byte to modify in string format
     * @return String
     */
    public static String parseBCDToString(byte b) {

        StringBuffer charValue = new StringBuffer();

        byte nibbleLeft = (byte) (b & 0xF0);

        // The mask before the shift already removes the sign bits that the byte cast brings back,
        // so the mask after it is a second safeguard. For 0x93 the result is 9.
        nibbleLeft = (byte) (nibbleLeft >>> 4);
        nibbleLeft = (byte) (nibbleLeft & 0x0F);

        byte nibbleRight = (byte) (b & 0x0F);

        // Appending a byte writes its decimal value, so nibbles above 9 give two characters. 0x3A
        // gives "310", not a single digit.
        charValue.append(nibbleLeft);
        charValue.append(nibbleRight);

        return charValue.toString();
    }

    /**
     * Method parseBCD to parse bytes in string format
     * @param b byte to modify in string format
     * @return String
     */
    public static String parseBCDFromByteArray(byte[] b) {

        StringBuilder hexa = new StringBuilder();

        // Throws NullPointerException for a null array; an empty array gives "".
        for (byte c : b) {
            hexa.append(parseBCDToString(c));
        }
        return hexa.toString();
    }


    /**
     * <p>Convert byte array to HEX string</p>
     *
     * <pre>
     * StringUtils.parseByteToHexString(0xDEADBEEF)       = "DEADBEEF"
     * </pre>
     *
     * @param buf an array of byte
     * @return a string representing the byte array
     */
    public static String parseByteToHexString(byte[] buf) {

        // Two characters per byte; { (byte)0xDE, 0x01 } gives "DE01".
        char[] chars = new char[2 * buf.length];

        for (int i = 0; i < buf.length; ++i) {
          // Masking with 0xF0 before the shift keeps the index within 0 to 15 even for negative
          // bytes.
          chars[2 * i] = HEX[(buf[i] & 0xF0) >>> 4];
          chars[2 * i + 1] = HEX[buf[i] & 0x0F];
        }

        return new String(chars);
    }


    /**
     * <p>Convert an integer into string in hexadecimal format</p>
     *
     * <pre>
     * StringUtils.parseIntToHexString(1279)            = 04FF
     * </pre>
     *
     * @param integer integer value
     * @return hexadecimal string
     */
    public static String parseIntToHexString(int integer) {

        // Negative ints give all 8 digits in two's complement, for example -1 gives "FFFFFFFF".
        StringBuilder hexa = new StringBuilder(Integer.toHexString(integer));

        //Put an extra 0 if there is an odd number of digits
        if (hexa.length() % 2 != 0) {
            // Pads to whole bytes: 1279 is "4ff", which becomes "04FF".
            hexa.insert(0, '0');
        }

        return hexa.toString().toUpperCase();
    }

    /**
     * <p>Pad string to the right adding space</p>
     *
     * <pre>
     * StringUtils.padRightSpace("FF", 4)     = "FF  "
     * </pre>
     *
     * @param strToPad            source string
     * @param sizeTarget          final size required
     * @return update string
     */
    public static String padRightSpace(String strToPad, int sizeTarget) {

        // sizeTarget must be at least 1, or the format string is invalid; longer input is never
        // cut. A null input prints "null".
        return String.format("%1$-" + sizeTarget + "s", strToPad);
    }

    /**
     * <p>Pad string to the left adding space.<br/>
     * Method pad a given string with spaces to the left.</p>
     *
     * <pre>
     * StringUtils.padLeftSpace("FF", 4)     = "  FF"
     * </pre>
     *
     * @param strToPad   source string
     * @param sizeTarget final size required
     * @return updated string
     */
    public static String padLeftSpace(String strToPad, int sizeTarget) {

        // The same rules as padRightSpace apply, with padding on the left.
        return String.format("%1$" + sizeTarget + "s", strToPad);
    }


    /**
     * <p>Method pad a given string to match the given size</p>
     *
     * <pre>
     * StringUtils.pad("FF", 4, '0', true)     = "FF00"
     * StringUtils.pad("FF", 4, '0', false)     = "00FF"
     * </pre>
     *
     * @param strToPad source string
     * @param sizeTarget final size required
     * @param charToAdd character to add at beginning or end
     * @param addAtEnd true to fill at the end, false at the beginning
     * @return padded string
     */
    public static String pad(String strToPad, int sizeTarget, char charToAdd, boolean addAtEnd) {

        // Input longer than sizeTarget is returned unchanged, never cut; a null input throws
        // NullPointerException.
        StringBuffer padded = new StringBuffer(strToPad);

        int delta = sizeTarget - strToPad.length();

        if (delta > 0) {
            if (addAtEnd) {
                for (int i = 0; i < delta; i++) {
                    padded.append(charToAdd);
                }
            } else {
                for (int i = 0; i < delta; i++) {
                    padded.insert(0, charToAdd);
                }
            }
        }
        return padded.toString();
    }


    /**
     * Inserts a space between each group of two characters.
     */
    public static String addSpaceStepTwoChars(String initialStr) {

        StringBuilder newStr = new StringBuilder(initialStr);

        int len = initialStr.length();

        // Gives the last even index before the final character: for length 6 it is 4, for length 5
        // it is 4. Spaces are then inserted from right to left, so earlier indexes stay valid.
        int startValue = (len / 2 - (1 - (len % 2))) * 2;

        // "ABCDEF" gives "AB CD EF"; "ABCDE" gives "AB CD E"; strings of length 0 to 2 are
        // unchanged.
        for (int i = startValue; i > 0; i -= 2) {
            newStr.insert(i, ' ');
        }
        return newStr.toString();
    }
}
