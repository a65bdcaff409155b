/*
 * Tells whether the device is interactive, as PowerManager.isInteractive reports it, which usually
 * means the screen is on.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtilities {
	public static boolean isScreenOn(Context pContext) { return ((PowerManager) pContext.getSystemService(Context.POWER_SERVICE)).isInteractive(); }
}
