/*
 * Keeps a record of whether the phone is idle, so other code can ask isPhoneIdle or isCallStarted
 * at any time without listening for broadcasts itself. The record is a boolean in a private
 * preferences file, and it is written on each phone-state broadcast. A missing key reads as idle,
 * so removing the key resets the state to idle. The key is removed at boot, at shutdown, and at
 * initialization when READ_PHONE_STATE is not granted.
 */
package com.briravex.notificationsmanager2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

public class PhoneCallStateChangedReceiver extends BroadcastReceiver {
	private final static String PREFERENCES_FILENAME = "phone-state";
    private final static String PHONE_IDLE_KEY = "phone-idle";

    private static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}
    
    /**
     * Removing the key, rather than storing true, relies on the default of true in isPhoneIdle;
     * commit writes synchronously before returning.
     */
    private static void setPhoneIdle(final Context context) { getPreferences(context).edit().remove(PHONE_IDLE_KEY).commit(); }
    
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		LogUtilities.show(PhoneCallStateChangedReceiver.this, String.format("Received event '%s'", intentAction));
		// Other actions are only logged. For a phone-state change, true is stored only when the
		// state extra equals the idle state, so both ringing and off-hook store false.
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
			getPreferences(context).edit().putBoolean(PHONE_IDLE_KEY, TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))).commit();
	}

	public static void onBootCompleted(final Context context) { PhoneCallStateChangedReceiver.setPhoneIdle(context); }
    public static void onShutdownStarted(final Context context) { PhoneCallStateChangedReceiver.setPhoneIdle(context); }
	
	public static void initialize(Context context) {
		boolean hasPermissions = PermissionUtilities.permissionGranted(context, android.Manifest.permission.READ_PHONE_STATE);
		LogUtilities.show(PhoneCallStateChangedReceiver.class, String.format("Read Phone State permission %s granted", (hasPermissions? "is" : "isn't")));
		// Without the permission no phone-state broadcasts update the record, so it is cleared to
		// idle so that a stale "in call" value is not kept.
		if (! hasPermissions) PhoneCallStateChangedReceiver.setPhoneIdle(context);
	}
    
    /**
     * True when the key is absent, for example on a fresh install or after setPhoneIdle.
     */
    public static boolean isPhoneIdle(final Context context) { return getPreferences(context).getBoolean(PHONE_IDLE_KEY, true); } 
	public static boolean isCallStarted(final Context context) { return !isPhoneIdle(context); }
}
