/*
 * Checks that the call-state flag read by PhoneCallStateChangedReceiver.isCallStarted follows the
 * phone-state, shutdown and boot broadcasts, and that boot also clears the stored licence
 * verification time.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest's receivers, reached by the broadcasts the system sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * Sends the broadcast, idles so the manifest receivers run, then reads the stored flag; the
	 * state extra is left out when state is null.
	 */
	private static boolean callStarted(String action, String state) {
		Intent intent = new Intent(action);
		if (state != null) intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		TestSupport.context().sendBroadcast(intent);
		TestSupport.idle();
		return PhoneCallStateChangedReceiver.isCallStarted(TestSupport.context());
	}

	@Test
	public void phoneStateBootAndShutdownStoreTheCallState() {
		String phoneState = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
		assertFalse(PhoneCallStateChangedReceiver.isCallStarted(TestSupport.context()));
		// Ringing and off-hook both count as a call in progress, and idle ends it.
		assertTrue(callStarted(phoneState, TelephonyManager.EXTRA_STATE_RINGING));
		assertFalse(callStarted(phoneState, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(callStarted(phoneState, TelephonyManager.EXTRA_STATE_OFFHOOK));
		// Shutdown and boot reset the phone to idle; boot also drops the last licence verification time.
		assertFalse(callStarted(Intent.ACTION_SHUTDOWN, null));
		// A phone-state broadcast with no state is expected to read as a call in progress.
		assertTrue(callStarted(phoneState, null));
		ApplicationPreferences.putLong("last-license-verification-time", System.currentTimeMillis());
		// A verification time of now makes the app count as paid, until boot clears it.
		assertTrue(Main.getInstance().hasPayedFor());
		assertFalse(callStarted(Intent.ACTION_BOOT_COMPLETED, null));
		assertFalse(ApplicationPreferences.hasKey("last-license-verification-time"));
		assertFalse(Main.getInstance().hasPayedFor());
	}
}
