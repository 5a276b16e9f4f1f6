/*
 * Turns the low four bits of an int into an upper-case hexadecimal digit by table lookup.
 */
package nl.garrivan.core;

/**
 * Hexadecimal digits.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private Hex() {
		// Utility class
	}

	/**
	 * Gets the hexadecimal digit of a nibble.
	 * 
	 * @param value the value whose low four bits are the nibble; the higher bits are ignored.
	 * @return the upper-case hexadecimal digit.
	 */
	public static char fromNibble(final int value) {
		// Masking keeps the index in 0..15, so 26 gives 'A' and -1 gives 'F'.
		return DIGITS[value & 0xF];
	}
}
