/*
 * Resolves a colour resource id to its colour int through ContextCompat.getColor.
 */
package com.briravex.utilities;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorUtilities {
	public static int getColorFromResource(Context pContext, int pColorId) { return ContextCompat.getColor(pContext, pColorId); }
}
