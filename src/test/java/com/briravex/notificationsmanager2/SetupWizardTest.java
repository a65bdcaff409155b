/*
 * Walks the setup wizard's pages under Robolectric, checking which page each next, previous and
 * back leads to. It also checks what the wizard stores and starts along the way. Each test starts
 * the wizard through startWizard, which polls the main looper until the splash page has gone, then
 * moves through pages with pressed or accessibility clicks. Pages are named by the simple class
 * name of the current fragment. Notification access is granted through TestSupport, and its effect
 * shows in the stored "service-enabled" preference and in the page that next and previous lead to.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.briravex.notificationsmanager2.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWebView;

/** The setup wizard, page by page, as a user walks it. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	/**
	 * The policy page loads this asset into its web view.
	 */
	private static final String POLICY_URL = "file:///android_asset/cookies_policy.html";

	/** Starts the wizard and waits (bounded) for the splash's 2 s background timer to post its result. */
	private static ActivityController<SetupActivity> startWizard() {
		ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
		SetupActivity activity = controller.get();
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		// Polls up to 200 times with 100 ms each, about 20 s in all, and stops as soon as the
		// splash page is no longer current.
		for (int i = 0; (i < 200) && "SetupSplashScreenFragment".equals(page(activity)); i++) {
			// poll waits for the splash's background timer to post to the main looper, and idle
			// then runs what was posted.
			looper.poll(100);
			TestSupport.idle();
		}
		return controller;
	}

	private static String page(SetupActivity activity) {
		TestSupport.idle();
		String name = activity.getCurrentFragmentName();
		// Strips the package, leaving the fragment's simple class name. A null name, when no page
		// is shown, stays null.
		return (name == null) ? null : name.substring(name.lastIndexOf('.') + 1);
	}

	private static void press(Activity activity, int id) {
		View button = activity.findViewById(id);
		// Marks the button pressed before clicking, as a touch would, so the click goes through
		// any check on the pressed state.
		button.setPressed(true);
		button.performClick();
		TestSupport.idle();
	}

	/** A click from the keyboard or an accessibility service, with no pressed state. */
	private static void clickWithoutTouch(Activity activity, int id) {
		// The accessibility click leaves the pressed state unset, so the test shows these buttons
		// also work for that kind of click.
		activity.findViewById(id).performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
		TestSupport.idle();
	}

	/**
	 * Reads the stored flag, which defaults to false when it was never written.
	 */
	private static boolean serviceEnabled() { return ApplicationPreferences.getBoolean("service-enabled", false); }

	@Test
	public void walksEveryPageToMainActivityAndThenGoesStraightThere() {
		ActivityController<SetupActivity> controller = startWizard();
		SetupActivity activity = controller.get();
		assertEquals("SetupStartingFragment", page(activity));
		press(activity, R.id.next_button);
		assertEquals("CookiesAndPersonalDataPolicyAcceptationFragment", page(activity));
		WebView policy = activity.findViewById(R.id.webview);
		assertEquals(POLICY_URL, ((ShadowWebView) Shadow.extract(policy)).getLastLoadedUrl());
		press(activity, R.id.next_button);
		assertEquals("DisplayNotificationsListenerPermissionInformationFragment", page(activity));

		// The access dialog; accepting it opens the listener settings, where the user grants access.
		press(activity, R.id.authorize_now_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.please_authorize_access_to_notifications_subsystem),
			((TextView) dialog.findViewById(R.id.description)).getText().toString());
		// Accepting the dialog starts the listener settings screen for a result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
		// Access is granted while the wizard is paused, and the result is delivered before it
		// resumes, in the same order as a real return from settings.
		controller.pause();
		TestSupport.grantNotificationAccess();
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		controller.resume();
		assertEquals("DisplayInfoAboutBatteryOptimizationsFragment", page(activity));
		// Returning with access stores the service as enabled and moves on to the battery page.
		assertTrue(serviceEnabled());

		press(activity, R.id.battery_optimizations_setup);
		// This button starts the battery optimisation settings but stays on the page.
		assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		press(activity, R.id.next_button);
		assertEquals("SetupFinishedFragment", page(activity));
		press(activity, R.id.next_button);
		// Finishing starts MainActivity and closes the wizard.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Every step done: a new launch shows no page and opens MainActivity at once.
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertNull(page(again));
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void previousAndBackGoWhereSetResultAndOnBackPressedSay() {
		SetupActivity activity = startWizard().get();
		press(activity, R.id.next_button);
		// A followed link in the policy is walked back first; the wizard stays open.
		WebView policy = activity.findViewById(R.id.webview);
		ShadowWebView shadowPolicy = Shadow.extract(policy);
		// The policy page's web view client loads a followed link inside the web view.
		shadowPolicy.getWebViewClient().shouldOverrideUrlLoading(policy, "file:///android_asset/licenses/licenses.html");
		assertEquals("file:///android_asset/licenses/licenses.html", shadowPolicy.getLastLoadedUrl());
		// The shadow web view does not record loaded pages as history, so two entries are pushed
		// to give back a page to return to.
		shadowPolicy.pushEntryToHistory(POLICY_URL);
		shadowPolicy.pushEntryToHistory("file:///android_asset/licenses/licenses.html");
		activity.onBackPressed();
		// Back goes back once in the web view rather than leaving the page.
		assertEquals(1, shadowPolicy.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		clickWithoutTouch(activity, R.id.next_button);
		assertEquals("DisplayNotificationsListenerPermissionInformationFragment", page(activity));
		clickWithoutTouch(activity, R.id.previous_button);
		assertEquals("CookiesAndPersonalDataPolicyAcceptationFragment", page(activity));
		press(activity, R.id.next_button);
		press(activity, R.id.next_button);
		// Next without access: the battery page, the service stored off; previous returns to the access page.
		assertEquals("DisplayInfoAboutBatteryOptimizationsFragment", page(activity));
		// Without access, next still moves on but stores the service as off.
		assertFalse(serviceEnabled());
		press(activity, R.id.previous_button);
		assertEquals("DisplayNotificationsListenerPermissionInformationFragment", page(activity));
		TestSupport.grantNotificationAccess();
		press(activity, R.id.next_button);
		assertTrue(serviceEnabled());
		// With access granted, previous on the battery page lands on the policy page.
		press(activity, R.id.previous_button);
		assertEquals("CookiesAndPersonalDataPolicyAcceptationFragment", page(activity));
		press(activity, R.id.next_button);
		assertEquals("DisplayInfoAboutBatteryOptimizationsFragment", page(activity));
		press(activity, R.id.next_button);
		// Previous on the finished page returns to the battery page.
		press(activity, R.id.previous_button);
		assertEquals("DisplayInfoAboutBatteryOptimizationsFragment", page(activity));
		press(activity, R.id.next_button);
		assertEquals("SetupFinishedFragment", page(activity));
		assertFalse(activity.isFinishing());
		// Back on a page without history closes the wizard.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Closing by back starts no other activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void declineOnThePolicyPageClosesTheWizard() {
		SetupActivity activity = startWizard().get();
		press(activity, R.id.next_button);
		// Previous on the policy page closes the wizard without starting MainActivity.
		press(activity, R.id.previous_button);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
