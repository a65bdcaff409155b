/*
 * Linear search of an array using equals. It returns pNotFound when nothing matches, and every
 * element must be non-null.
 */
package com.briravex.utilities;

public class ListUtilities {
	public static <T> int indexOf(T[] pArray, T pValue, int pNotFound) {
		for (int i = 0; i < pArray.length; i++) if (pArray[i].equals(pValue)) return i;
		return pNotFound;
	}
}
