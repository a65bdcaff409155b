/*
 * Creates and acquires a wake lock in one call. The lock has no timeout, so it stays held until
 * release. release only acts while the lock is held, so a second call does nothing.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtilities {
	public static PowerManager.WakeLock acquire(Context pContext, int pFlags, String pTag) {
		PowerManager.WakeLock wakeLock = ((PowerManager) pContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(pFlags, pTag);
		wakeLock.acquire();
		return wakeLock;
	}

	public static void release(PowerManager.WakeLock pWakeLock) { if (pWakeLock.isHeld()) pWakeLock.release(); }
}
