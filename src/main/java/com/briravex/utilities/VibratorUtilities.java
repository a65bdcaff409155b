/*
 * Decides from the ringer mode and the interruption filter whether vibration should happen, and
 * starts or cancels the system vibrator with a pattern of durations.
 */
package com.briravex.utilities;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

public class VibratorUtilities {
	private static final long DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT = 500;

	public static boolean shouldVibrate(Context pContext) {
		final int ringerMode = ((AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) return false;
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) return true;
		// In normal ringer mode, vibration is allowed below Lollipop, or when the interruption
		// filter lets everything through.
		return (!VolumeUtilities.canSupportProfiles() || (VolumeUtilities.getInterruptionFilter(pContext) == NotificationManager.INTERRUPTION_FILTER_ALL));
	}

	public static void start(Context pContext, long[] pDurations, int pRepeatIndex) {
		if (pDurations != null) {
			// A single duration becomes a pattern with no delay before it. For example, {300}
			// becomes {0, 300}, then {500, 300} after the next line.
			if (pDurations.length == 1) pDurations = new long[]{ 0, pDurations[0] };
			// Pattern arrays of two or more entries are changed in place, so the caller's array
			// keeps the 500 ms delay.
			if (pDurations[0] == 0) pDurations[0] = DEFAULT_VIBRATION_START_DELAY_TO_PREVENT_VIBRATOR_OVERHEAT;
			Vibrator vibrator = (Vibrator) pContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.vibrate(pDurations, pRepeatIndex);
		}
	}

	public static void stop(Context pContext) {
		Vibrator vibrator = (Vibrator) pContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
    }
}
