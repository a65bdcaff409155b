/*
 * Robolectric tests of the app picker ApplicationSelectionActivity. Fake packages are installed
 * into the shadow PackageManager, and the picker is started. Each test waits until the empty view
 * has text, which marks the end of the background load. Rows are read through the adapter, and the
 * options menu is rebuilt on demand to check visibility and checks. Controllers for the picker, a
 * MainService and a rule editor are fields, so tearDown can end whichever ones a test created. The
 * static state the picker keeps between starts is cleared after each test.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app picker. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectionTest {
	/**
	 * Each controller is null unless the test created it.
	 */
	private ActivityController<ApplicationSelectionActivity> iController;
	private ServiceController<MainService> iService;
	private ActivityController<RulePreferencesActivity> iRuleEditor;

	@After
	public void tearDown() {
		close();
		// The picker closes first, then the rule editor and then the service.
		// ApplicationSelectionActivity.clear runs last, so a filter choice or cached list doesn't
		// reach the next test.
		if (iRuleEditor != null) iRuleEditor.pause().stop().destroy();
		if (iService != null) iService.destroy();
		ApplicationSelectionActivity.clear();
	}

	private void close() {
		if (iController != null) iController.pause().stop().destroy();
		// Nulled so tearDown doesn't destroy a picker that the test already closed.
		iController = null;
	}

	private static void install(String packageName, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM makes the picker treat the package as a system app, which it hides unless
		// asked.
		if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(TestSupport.context().getPackageManager()).installPackage(info);
	}

	/** Starts the picker as the rule editor does and waits until the background load has ended. */
	private ApplicationSelectionActivity start(String selectedApp) throws Exception {
		return start(new Intent(TestSupport.context(), ApplicationSelectionActivity.class).putExtra("selected-app", selectedApp));
	}

	private ApplicationSelectionActivity start(Intent intent) throws Exception {
		// setup runs create, start, postCreate, resume and makes the window visible.
		iController = Robolectric.buildActivity(ApplicationSelectionActivity.class, intent).setup();
		ApplicationSelectionActivity activity = iController.get();
		// onPostExecute sets the empty view's text.
		TestSupport.waitUntil("apps not loaded", () -> ((TextView) activity.findViewById(R.id.empty_view)).length() > 0);
		return activity;
	}

	/** The options menu as the action bar builds it now. */
	private static MenuItem menuItem(Activity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		// Only onCreateOptionsMenu fills this fresh menu, so visibility and checks must be set
		// there to show up in these tests.
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	private static View row(Activity activity, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		// A null convertView forces a fresh inflate, so the row shows the item as it is now, with
		// its own listeners bound.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> labels(Activity activity) {
		List<String> labels = new ArrayList<String>();
		// getCount counts only the rows left after the picker's filters.
		for (int i = 0; i < ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount(); i++)
			labels.add(((TextView) row(activity, i).findViewById(R.id.app_name)).getText().toString());
		return labels;
	}

	/** A running MainService with one active notification of the package, which answers the picker's question. */
	private void runMainServiceWithNotificationOf(String packageName) {
		TestSupport.grantNotificationAccess();
		iService = Robolectric.buildService(MainService.class).create();
		// The channel is the app's own, so the notification is built against a channel the app
		// creates.
		Notification notification = new Notification.Builder(TestSupport.context(), Main.RECURRENT_NOTIFICATION_CHANNEL).setContentTitle("New message").build();
		// The shadow keeps this notification as active, so the service can name this package when
		// the picker asks which apps have active notifications.
		shadowOf(iService.get()).addActiveNotification(new StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis()));
	}

	@Test
	public void listsAppsByLabelAndReturnsTheChoice() throws Exception {
		install("com.example.zeta", "Zeta", false);
		// The labels make a case-sensitive sort differ from the picker's: plain compareTo puts
		// "Zeta" first, since 'Z' is 90 and 'a' is 97, while ignoring case gives alpha, Zeta.
		install("com.example.alpha", "alpha", false);
		install("com.example.system", "Beta system", true);
		// A new rule opens the picker first.
		iRuleEditor = Robolectric.buildActivity(RulePreferencesActivity.class, new Intent(TestSupport.context(), RulePreferencesActivity.class).putExtra("rule-type", ApplicationPreferences.RuleData.RULE_TYPE_DELETE)).setup();
		RulePreferencesActivity ruleEditor = iRuleEditor.get();
		// Reusing the rule editor's request means the picker gets exactly the extras the editor
		// sends.
		Intent request = shadowOf(ruleEditor).getNextStartedActivityForResult().intent;
		ApplicationSelectionActivity activity = start(request);
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		// The first dialog shown is the load's progress dialog, and it is already dismissed once
		// the load has ended.
		assertFalse(progress.isShowing());
		// By label ignoring case; the system app and the app itself are left out.
		assertEquals(Arrays.asList("alpha", "Zeta"), labels(activity));
		// No app was chosen yet, so Save is hidden.
		assertFalse(menuItem(activity, R.id.save).isVisible());
		// Position 1 is Zeta, after the sort.
		row(activity, 1).performClick();
		// Turning the phone recreates the picker with the choice kept.
		iController.pause().saveInstanceState(new Bundle()).stop().recreate();
		ApplicationSelectionActivity recreated = activity = iController.get();
		// The recreated picker loads again in the background, so Save shows up only after that
		// load.
		TestSupport.waitUntil("choice lost", () -> menuItem(recreated, R.id.save).isVisible());
		activity.onOptionsItemSelected(menuItem(activity, R.id.save));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The rule editor takes the package.
		shadowOf(ruleEditor).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		// The summary shows the app's label, not its package name.
		assertEquals("Zeta", ((PreferenceFragment) ruleEditor.getFragmentManager().findFragmentById(android.R.id.list)).findPreference("package-name").getSummary());
	}

	@Test
	public void menuFiltersSystemAppsAndAppsWithoutActiveNotifications() throws Exception {
		install("com.example.alpha", "Alpha", false);
		install("com.example.beta", "Beta", false);
		install("com.example.system", "System", true);
		// Beta is preselected here, which later keeps it on screen under the filter.
		ApplicationSelectionActivity activity = start("com.example.beta");
		// No list from MainService: the filter is not offered.
		assertFalse(menuItem(activity, R.id.show_apps_with_no_active_notifications).isVisible());
		activity.onOptionsItemSelected(menuItem(activity, R.id.show_or_hide_system_apps));
		// With system apps shown, System joins the list in label order.
		assertEquals(Arrays.asList("Alpha", "Beta", "System"), labels(activity));
		assertTrue(menuItem(activity, R.id.show_or_hide_system_apps).isChecked());
		// The choice is kept for the next picker, which asks the running MainService.
		close();
		runMainServiceWithNotificationOf("com.example.alpha");
		activity = start("com.example.beta");
		assertEquals(Arrays.asList("Alpha", "Beta", "System"), labels(activity));
		// Only Alpha has an active notification, so only its row shows the marker.
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.has_active_notifications).getVisibility());
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.has_active_notifications).getVisibility());
		MenuItem filter = menuItem(activity, R.id.show_apps_with_no_active_notifications);
		// Checked means apps without active notifications are shown too. Unchecking it then hides
		// System, since it has none.
		assertTrue(filter.isVisible() && filter.isChecked());
		activity.onOptionsItemSelected(filter);
		// The selected app stays visible.
		assertEquals(Arrays.asList("Alpha", "Beta"), labels(activity));
		assertFalse(menuItem(activity, R.id.show_apps_with_no_active_notifications).isChecked());

		// A radio press moves the selection off Beta, which the filter then hides.
		View radio = row(activity, 0).findViewById(R.id.check);
		radio.setPressed(true);
		radio.performClick();
		// Once Alpha is selected, Beta has no notification and isn't selected, so only Alpha
		// remains.
		assertEquals(Arrays.asList("Alpha"), labels(activity));
		// A later answer without any app ends the filter's offer.
		TestSupport.context().sendBroadcast(new Intent(MainService.ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS).setPackage(activity.getPackageName()).putStringArrayListExtra("apps-list", new ArrayList<String>()));
		// Idling the main looper lets the picker's receiver handle the broadcast before the menu
		// is read.
		TestSupport.idle();
		assertFalse(menuItem(activity, R.id.show_apps_with_no_active_notifications).isVisible());
	}

	@Test
	public void aQuickPauseAndResumeDuringTheLoadStillFillsTheList() throws Exception {
		install("com.example.alpha", "Alpha", false);
		// No step idles the main thread, so the cancelled load can end only after the second resume.
		iController = Robolectric.buildActivity(ApplicationSelectionActivity.class).create().start().resume().pause().resume();
		ApplicationSelectionActivity activity = iController.get();
		// Reaching this wait at all shows the load cancelled by the pause still ended with a
		// filled list.
		TestSupport.waitUntil("apps not loaded after the resume", () -> ((TextView) activity.findViewById(R.id.empty_view)).length() > 0);
		assertEquals(Arrays.asList("Alpha"), labels(activity));
	}

	@Test
	public void emptyListsTellWhyAndTheCacheHoldsUntilTheRuleEditorCloses() throws Exception {
		ApplicationSelectionActivity activity = start((String) null);
		// With nothing installed, the picker reports that it can't get the app list rather than an
		// empty filter result.
		assertEquals(activity.getString(R.string.cant_retrieve_installed_apps_list), ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
		close();
		install("com.example.system", "System", true);
		activity = start((String) null);
		// The only app is a system one, hidden by default, so the message blames the filter
		// instead.
		assertEquals(activity.getString(R.string.apps_list_is_empty_after_apply_current_filter_settings), ((TextView) activity.findViewById(R.id.empty_view)).getText().toString());
		close();
		install("com.example.alpha", "Alpha", false);
		// The cached list is reused: Alpha, installed since, stays out until a rule editor closes.
		activity = start((String) null);
		assertEquals(0, labels(activity).size());
		// Back returns no selection.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		close();
		ActivityController<RulePreferencesActivity> ruleEditor = Robolectric.buildActivity(RulePreferencesActivity.class, new Intent(TestSupport.context(), RulePreferencesActivity.class).putExtra("rule-type", ApplicationPreferences.RuleData.RULE_TYPE_DELETE)).setup();
		ruleEditor.get().onBackPressed();
		// The editor opens and backs out without a choice. A full destroy follows, after which the
		// next picker loads afresh and finds Alpha.
		ruleEditor.pause().stop().destroy();
		assertEquals(Arrays.asList("Alpha"), labels(start((String) null)));
	}
}
