// Stand-in for Apache commons-codec's Hex: the served class keeps its hex digit table private, and the download engine reads it.
package org.apache.commons.codec.binary;

public class Hex {

    /** Characters of the lowercase hexadecimal digits, indexed by nibble value. */
    public static final char[] DIGITS_LOWER = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
}
