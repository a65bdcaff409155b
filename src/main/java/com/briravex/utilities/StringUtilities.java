package com.briravex.utilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class StringUtilities {
	/**
	 * Null-safe: two nulls are equal. Serves strings and collections of them alike.
	 */
	public static boolean equals(Object pFirst, Object pSecond) { return Objects.equals(pFirst, pSecond); }

	public static String join(Collection<String> pValues, String pSeparator) { return join(pValues, pSeparator, pSeparator); }

	/**
	 * Puts pMiddleSeparator between the values and pLastSeparator before the last one, as in
	 * "a, b and c". Separators are used as given, spaces included.
	 */
	public static String join(Collection<String> pValues, String pMiddleSeparator, String pLastSeparator) {
		StringBuilder builder = new StringBuilder();
		int index = 0, size = pValues.size();
		for (String value : pValues) {
			if (index > 0) builder.append((index == size - 1) ? pLastSeparator : pMiddleSeparator);
			builder.append(value);
			index++;
		}
		return builder.toString();
	}

	/**
	 * Joins the elements from index pFirst to index pLast, both included.
	 */
	public static String join(String[] pValues, String pSeparator, int pFirst, int pLast) { return join(Arrays.asList(pValues).subList(pFirst, pLast + 1), pSeparator); }

	/**
	 * Shortens to pLength characters at most, the last one being an ellipsis.
	 */
	public static String reduce(String pValue, int pLength) { return (pValue.length() <= pLength) ? pValue : pValue.substring(0, pLength - 1) + "\u2026"; }

	public static long[] toLongs(String[] pValues) {
		long[] values = new long[pValues.length];
		for (int i = 0; i < pValues.length; i++) values[i] = Long.parseLong(pValues[i]);
		return values;
	}

	/**
	 * A null sequence gives an empty string.
	 */
	public static String toString(CharSequence pValue) { return (pValue == null) ? "" : pValue.toString(); }

	public static boolean isLong(String pValue) {
		try {
			Long.parseLong(pValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
