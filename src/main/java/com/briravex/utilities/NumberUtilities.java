/*
 * Parses a decimal int, throwing NumberFormatException on malformed text.
 */
package com.briravex.utilities;

public class NumberUtilities {
	public static int parseInt(String pValue) { return Integer.parseInt(pValue); }
}
