/*
 * Starts the app under Robolectric and checks its first state: the application object, its
 * notification channels, the launcher resolved from the manifest, the splash fragment, the unpaid
 * billing and ads state, and the stored version.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briravex.notificationsmanager2.setup.SetupActivity;
import com.briravex.notificationsmanager2.setup.SetupSplashScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Android creates Main from the manifest and opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void applicationStartsAndLauncherShowsSplash() {
		Context context = TestSupport.context();
		assertTrue(context instanceof Main);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// No activity has started yet, so both channels come from application startup.
		assertEquals(2, manager.getNotificationChannels().size());
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(SetupActivity.class.getName(), launcher.getComponent().getClassName());
		// The splash's 2 s timer is held back, so the first screen stays on.
		ShadowPausedAsyncTask.overrideExecutor(command -> {});
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, launcher).setup().get();
		// Runs work posted to the main looper, such as the billing helper's answers, before the
		// state is read.
		TestSupport.idle();
		assertEquals(SetupSplashScreenFragment.class.getName(), activity.getCurrentFragmentName());
		// Billing answered through the stand-in: available, unpaid.
		assertTrue(Main.getInstance().canBuyProVersion());
		assertTrue(Main.getInstance().isShowingAds());
		// Compared exactly; a missing key yields the default 0 and fails.
		assertEquals(2.2F, ApplicationPreferences.getPreferences().getFloat("version", 0), 0);
	}
}
