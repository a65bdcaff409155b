/*
 * Runs the preferences activity under Robolectric and works it as a user would: preferences are
 * found by key in the fragment, tapped through their list rows, and the results read back as
 * dialogs, started activities, toasts and stored values. The registration tests follow one chain:
 * seven taps on the version row ask for the account permission, a grant opens the account chooser,
 * and a picked account opens the registration dialog. Controllers built by a test are kept in
 * fields so tearDown can end both activities.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.briravex.dialogs.RegistrationDialog;
import com.briravex.utilities.LogUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** The preferences screen and the registration flow. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * These are set by start and startFromMainMenu; each stays null when a test never builds that
	 * activity, which tearDown checks for.
	 */
	private ActivityController<PreferencesActivity> iController;
	private ActivityController<MainActivity> iMainActivity;

	@After
	public void tearDown() {
		if (iController != null) iController.pause().stop().destroy();
		if (iMainActivity != null) iMainActivity.pause().stop().destroy();
	}

	private PreferencesActivity start() {
		return start(new Intent(TestSupport.context(), PreferencesActivity.class));
	}

	private PreferencesActivity start(Intent intent) {
		iController = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		return iController.get();
	}

	/** The user opens the preferences from the main screen's menu, after the interstitial flow. */
	private PreferencesActivity startFromMainMenu() throws Exception {
		TestSupport.behindGenuineCheck();
		// The menu is built by hand and its preferences item selected, standing in for a tap in
		// the action bar.
		iMainActivity = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = iMainActivity.get();
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.preferences));
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The start request is polled for rather than read once, since it may come after the item
		// handler returns; the one-slot array lets the lambda hand the result out.
		TestSupport.waitUntil("preferences not opened", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		// The preferences activity is built from that very intent, so whatever the main screen put
		// in it reaches the screen under test.
		return start(started[0].intent);
	}

	private static PreferenceFragment fragment(PreferencesActivity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(PreferencesActivity.PreferencesFragment.class.getName());
	}

	private static Preference preference(PreferencesActivity activity, String key) {
		return fragment(activity).findPreference(key);
	}

	/** Taps the preference's row in the fragment's list. */
	private static void click(PreferencesActivity activity, String key) {
		ListView list = fragment(activity).getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity against the preference object, and a key with no row ends
		// the test with a failure.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference(activity, key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idling runs the work the click posted, so dialogs and started activities are in
				// place when this returns.
				TestSupport.idle();
				return;
			}
		fail("no row for " + key);
	}

	private static void versionTaps(PreferencesActivity activity, int count) {
		for (int i = 0; i < count; i++) click(activity, "app-version");
	}

	/** The system's permission screen answers. */
	private static void answerPermission(PreferencesActivity activity, boolean granted) {
		// Drops the permission screen's start request so the next read finds what follows it, such
		// as the account chooser.
		shadowOf(activity).getNextStartedActivityForResult();
		// The grant is also recorded on the application, so later permission checks agree with the
		// answer delivered below.
		if (granted) shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
		// Reuses the request code of the last request so the activity takes this as the answer to
		// it.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[] { android.Manifest.permission.GET_ACCOUNTS }, new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	private static String loadedUrl(Dialog dialog) {
		return shadowOf((WebView) dialog.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void entriesOpenTheirScreensAndStoreDebugMode() throws Exception {
		PreferencesActivity activity = startFromMainMenu();
		// On the path through the main menu this entry is expected to be absent.
		assertNull(preference(activity, "show-notification"));
		click(activity, "autorize-access-to-notifications-subsystem");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Confirming the dialog opens the system's notification listener settings.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		click(activity, "debug-mode");
		assertTrue(LogUtilities.isLoggingToFile());
		assertTrue(ApplicationPreferences.getBoolean("debug-mode", false));
		// Enabling debug mode turns on file logging, stores the flag and shows the log file's
		// path; the next lines show that a logged message lands in that file under the test
		// class's tag.
		assertEquals("Logging to " + LogUtilities.getLogFile(activity), preference(activity, "debug-mode").getSummary().toString());
		LogUtilities.show(this, "to the file");
		assertTrue(new String(Files.readAllBytes(LogUtilities.getLogFile(activity).toPath())).contains("[PreferencesTest] to the file"));
		click(activity, "debug-mode");
		assertFalse(LogUtilities.isLoggingToFile());
		assertEquals(activity.getString(R.string.debug_mode_disabled), preference(activity, "debug-mode").getSummary());

		// The licence, changelog and data policy rows each open a dialog whose web view loads a
		// page, the first two from the app's assets.
		click(activity, "free-software-licenses");
		assertEquals("file:///android_asset/licenses/licenses.html", loadedUrl(ShadowDialog.getLatestDialog()));
		click(activity, "changelog");
		assertEquals("file:///android_asset/changelog.html", loadedUrl(ShadowDialog.getLatestDialog()));
		click(activity, "user-data-policy");
		assertTrue(loadedUrl(ShadowDialog.getLatestDialog()).endsWith("#user-data-policy"));
		click(activity, "more-by-ryo-software");
		// The last entry opens a store page through ACTION_VIEW.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("play.google.com", store.getData().getHost());
	}

	@Test
	public void sevenVersionTapsStartTheRegistrationThatRefusesAKey() throws Exception {
		PreferencesActivity activity = start();
		// Six taps are not enough; no permission is asked for until the seventh.
		versionTaps(activity, 6);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		versionTaps(activity, 1);
		// Account permission asked; the system grants it.
		assertEquals(android.Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		answerPermission(activity, true);
		// The account chooser: the user picks a Google account, which becomes visible to the app.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The chooser is limited to this account type, and the account is added to the shadow
		// AccountManager before the chooser's result arrives.
		assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
		shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		TestSupport.idle();
		RegistrationDialog dialog = (RegistrationDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.text)).setText("SOME-KEY");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// A rejected key shows a toast but leaves the dialog open for another try; the account is
		// stored anyway and the app stays unpaid.
		assertEquals(activity.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("user@example.com", ApplicationPreferences.getString("pro-account", null));
		assertFalse(Main.getInstance().hasPayedFor());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void registrationEndsWhenPermissionOrChooserIsRefused() {
		PreferencesActivity activity = start();
		versionTaps(activity, 7);
		// A denied permission ends the flow and no chooser starts.
		answerPermission(activity, false);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// Seven more taps ask again; this time the chooser is cancelled.
		versionTaps(activity, 7);
		answerPermission(activity, true);
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled chooser result with no data ends the flow without a dialog or any further
		// activity.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		TestSupport.idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void grantedAccessAndProVersionChangeTheScreen() {
		TestSupport.grantNotificationAccess();
		// A licence verified within the last hours counts as paid.
		ApplicationPreferences.putLong("last-license-verification-time", System.currentTimeMillis());
		PreferencesActivity activity = start();
		// With notification access already granted, the authorize entry is disabled.
		assertFalse(preference(activity, "autorize-access-to-notifications-subsystem").isEnabled());
		// A counted payment adds the pro label to the version summary, and seven taps then ask for
		// nothing.
		assertEquals(activity.getString(R.string.app_version) + " " + activity.getString(R.string.pro), preference(activity, "app-version").getSummary());
		versionTaps(activity, 7);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
