/*
 * Reads the Do Not Disturb state from the global "zen_mode" setting and maps it to interruption
 * filter constants. The mapping is built once per process and cached in a static field; a shell
 * property probe picks the reversed table or the default one. The silenced, normal-mode and
 * can-play checks use that filter on Lollipop and later, and the ringer mode before it.
 * toOtherStreamVolume scales a volume between two audio streams by their maximum volumes.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseIntArray;

public class VolumeUtilities {
	private static final String ZEN_MODE = "zen_mode";
	
	private static SparseIntArray iZenModesTranslationModel = null;
	
	private static boolean isRunningOxygenOs(ShellProcess.ShellProcessExecutor pExecutor) {
		// The probe counts as a match only when the command succeeds, writes nothing to error
		// output and prints a non-empty value.
		if (pExecutor.execute("getprop ro.oxygen.version") && (pExecutor.getErrorOutput() == null)) {
			String tOutput = pExecutor.getStandardOutput();
			if ((tOutput != null) && !tOutput.isEmpty()) return true;
		}
		return false;
	}
	
	// Maps the raw "zen_mode" setting values to interruption filter values
	@SuppressLint("InlinedApi")
	private static SparseIntArray getZenModesTranslationsModel(Context pContext) {
		// The table is filled on the first call and kept after that. A failed probe is never
		// retried, because the default values below fill the table.
		if (iZenModesTranslationModel == null) {
			iZenModesTranslationModel = new SparseIntArray();
			try {
				ShellProcess tShellProcess = new ShellProcess(pContext, ShellProcess.RootMode.ROOT_NOT_NEEDED);
				if (tShellProcess.connect()) {
					try {
						ShellProcess.ShellProcessExecutor executor = tShellProcess.getShellProcessExecutor();
						if (executor != null) {
							if (isRunningOxygenOs(executor)) {
								LogUtilities.show(VolumeUtilities.class, "Device is running OxygenOS");
								// OxygenOS stores the zen modes in reverse order
								iZenModesTranslationModel.append(3, NotificationManager.INTERRUPTION_FILTER_ALL);
								iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
								iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_NONE);
							}
						}
					} catch(Exception e) {
						LogUtilities.show(VolumeUtilities.class, e);
					} finally {
						tShellProcess.disconnect();
					}
				}
			} catch(Exception e) {
				LogUtilities.show(VolumeUtilities.class, e);
			} finally {
				// This runs even after an exception, so the cache is never left empty. Only a
				// successful probe skips the default 0, 1, 2 mapping.
				if (iZenModesTranslationModel.size() == 0) {
					LogUtilities.show(VolumeUtilities.class, "Initializing ZenModes to the default values");
					iZenModesTranslationModel.append(0, NotificationManager.INTERRUPTION_FILTER_ALL);
					iZenModesTranslationModel.append(1, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
					iZenModesTranslationModel.append(2, NotificationManager.INTERRUPTION_FILTER_NONE);
				}
			}
		}
		return iZenModesTranslationModel;
	}
	
	public static boolean canSupportProfiles() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return true;
		return false;
	}
	
	@SuppressLint("InlinedApi")
	public static int getInterruptionFilter(Context pContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Integer.MAX_VALUE marks a missing setting. A missing setting, or a value not in the
			// table, falls back to INTERRUPTION_FILTER_ALL.
			int tZenModeNumber = Settings.Global.getInt(pContext.getContentResolver(), ZEN_MODE, Integer.MAX_VALUE);
			if (tZenModeNumber != Integer.MAX_VALUE) {
				final SparseIntArray model = getZenModesTranslationsModel(pContext);
				if (model.indexOfKey(tZenModeNumber) >= 0) return model.get(tZenModeNumber);
			}
			return NotificationManager.INTERRUPTION_FILTER_ALL;
		} else {
			// 0 matches NotificationManager.INTERRUPTION_FILTER_UNKNOWN.
			return 0;
		}
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isSilenced(Context pContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (getInterruptionFilter(pContext) != NotificationManager.INTERRUPTION_FILTER_ALL);
		} else {
			AudioManager audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return true;
			// Before Lollipop, vibrate mode counts as silenced here, but canPlayNotifications
			// still allows it.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) return true;
			return false;
		}
	}
	
	@SuppressLint("InlinedApi")
	public static boolean isInNormalMode(Context pContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (getInterruptionFilter(pContext) == NotificationManager.INTERRUPTION_FILTER_ALL);
		} else {
			return true;
		}
	}

	@SuppressLint("InlinedApi")
	public static boolean canPlayNotifications(Context pContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (getInterruptionFilter(pContext) == NotificationManager.INTERRUPTION_FILTER_ALL);
		} else {
			int ringerMode = ((AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
			return (ringerMode != AudioManager.RINGER_MODE_SILENT);
		}
	}
	
	/**
	 * A negative pVolume means the origin stream's current volume is used.
	 */
	public static int toOtherStreamVolume(Context pContext, int pOriginStreamType, int pVolume, int pDestinyStreamType) {
		AudioManager audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
		if (pVolume < 0) pVolume = audioManager.getStreamVolume(pOriginStreamType);
		if (pOriginStreamType != pDestinyStreamType) {
			int originStreamMaxVolume = audioManager.getStreamMaxVolume(pOriginStreamType);
			int destinyStreamMaxVolume = audioManager.getStreamMaxVolume(pDestinyStreamType);
			// Integer scaling rounds down. For example, volume 5 on a stream with maximum 7, moved
			// to a stream with maximum 15, gives 75 / 7 = 10. A zero origin maximum leaves the
			// volume unscaled.
			if ((originStreamMaxVolume != destinyStreamMaxVolume) && (originStreamMaxVolume != 0)) pVolume = pVolume * destinyStreamMaxVolume / originStreamMaxVolume;
		}
		return pVolume;
	}
}
