/*
 * On device boot, removes the stored time of the last license verification and lets the phone-call
 * receiver run its boot handling; other actions are only logged.
 */
package com.briravex.notificationsmanager2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			LogUtilities.show(BootCompletedReceiver.class, "Executing onBootCompleted code");
			ApplicationPreferences.removeKey("last-license-verification-time");
			PhoneCallStateChangedReceiver.onBootCompleted(context);
		}
	}
}
