/*
 * Exercises MainActivity under the genuine-build check, in two states. Without the check passed,
 * the activity shows a single non-cancelable dialog with the invalid-signature text and an exit
 * button, and it lists no rules. Exiting finishes the activity, kills the process and marks Main
 * terminated. With the check passed, the same saved rule is listed, and the startup reminders, the
 * changelog and the access dialog appear in order across resumes. storeOneRule saves one rule
 * before each test, so the count of listed rules tells whether the check held the list back.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Process;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.dialogs.HtmlViewerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.List;

/** The genuine-build check on MainActivity, and what stands behind it. */
@RunWith(RobolectricTestRunner.class)
public class GenuineBuildCheckTest {
	@Before
	public void storeOneRule() {
		// One saved delete rule: rulesShown gives 0 when the check blocks the list and 1 when it
		// passes.
		ApplicationPreferences.RuleData rule = ApplicationPreferences.RuleData.add(ApplicationPreferences.RuleData.RULE_TYPE_DELETE);
		rule.setPackageName("com.example.chat");
		rule.save();
	}

	/**
	 * Text of the description view that the app's dialogs share; findViewById on a dialog searches
	 * its window.
	 */
	private static String message(Dialog dialog) { return ((TextView) dialog.findViewById(R.id.description)).getText().toString(); }

	/**
	 * Counts adapter items rather than child views, so the result does not wait on layout.
	 */
	private static int rulesShown(MainActivity activity) { return ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount(); }

	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Button handlers may post work to the main looper; idling runs that work before the next
		// assertion.
		TestSupport.idle();
	}

	@Test
	public void invalidSignatureShowsTheDialogAndExitEndsTheApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TestSupport.idle();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Only the signature dialog is shown; none of the reminders that the passing test sees.
		assertEquals(1, shown.size());
		Dialog dialog = shown.get(0);
		assertEquals(activity.getString(R.string.invalid_app_signature), message(dialog));
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(0, rulesShown(activity));
		assertEquals(activity.getString(R.string.exit_button), ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// ShadowProcess records the kill instead of ending the test JVM, so the assertions after
		// exit still run.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(Main.getInstance().terminated());
		// Once ended, the app closes any screen that resumes.
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(next.get().isFinishing());
		next.pause().stop().destroy();
		// The first activity is torn down last, after the second one has been checked.
		controller.pause().stop().destroy();
	}

	@Test
	public void behindTheCheckChangelogRemindersAndRules() throws Exception {
		// Passes the check for this test only; the rest of the startup flow then runs as it does
		// in a genuine build.
		TestSupport.behindGenuineCheck();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		TestSupport.idle();
		// Service off is reminded first; the missing access on a later resume.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.remember_to_activate_application_message), message(ShadowDialog.getLatestDialog()));
		assertEquals(1, rulesShown(activity));

		// The changelog a passed check shows on a new app_version (the check itself stays in force).
		Method showChangelog = Main.class.getDeclaredMethod("showChangelog", android.app.Activity.class);
		// showChangelog is private on Main, so it is called through reflection with setAccessible
		// and the running activity.
		showChangelog.setAccessible(true);
		showChangelog.invoke(Main.getInstance(), activity);
		assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlViewerDialog);
		WebView changelog = ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
		assertEquals("file:///android_asset/changelog.html", ((ShadowWebView) Shadow.extract(changelog)).getLastLoadedUrl());
		// Showing the changelog stores the current app_version under last-showed-changelog.
		assertEquals(activity.getString(R.string.app_version), ApplicationPreferences.getString("last-showed-changelog", null));

		controller.pause().resume();
		TestSupport.idle();
		Dialog reminder = ShadowDialog.getLatestDialog();
		// Three dialogs so far: the activation reminder, the changelog, and now the permissions
		// reminder.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.remember_to_allow_permissions_message), message(reminder));
		// The reminder's positive button leads to the access dialog, whose positive button opens
		// the listener settings screen for a result.
		click(reminder, DialogInterface.BUTTON_POSITIVE);
		Dialog access = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.please_authorize_access_to_notifications_subsystem), message(access));
		click(access, DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Each reminder once per screen.
		controller.pause().resume();
		TestSupport.idle();
		// A further resume of the same screen adds a single dialog, because each reminder shows
		// once per screen.
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		TestSupport.idle();
		// A new MainActivity counts as a new screen, so the activation reminder shows again there,
		// even though that activity is destroyed right after setup.
		assertEquals(5, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.remember_to_activate_application_message), message(ShadowDialog.getLatestDialog()));
		controller.pause().stop().destroy();
	}
}
