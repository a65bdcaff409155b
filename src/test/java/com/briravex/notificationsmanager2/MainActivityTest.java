/*
 * Drives MainActivity through Robolectric with the genuine-build check passed in setUp. It checks
 * that the controls reach stored state. The service switch writes service-enabled and starts
 * MainService, the row menus change or delete RuleData, and the pro-version broadcasts hide the
 * buy item and the banner. start builds a fresh, resumed activity and tearDown destroys it, then
 * resets AdsUtilities' iInitialized through reflection so that ad setup runs again in the next
 * test. Many flows pass through an animation or an interstitial first, so the helpers either move
 * the main looper clock on with pass or poll with awaitStartedActivity until the next activity
 * intent appears.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service switch, adding a rule, the rule list, the pro version and the ads, on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A package other than the app's own, so its rows show no app label and fall back to the
	 * default icon.
	 */
	private static final String OTHER_PACKAGE = "com.example.other";

	/**
	 * Set by start; tearDown destroys it only when a test started one.
	 */
	private ActivityController<MainActivity> iController;
	private MainActivity iActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.behindGenuineCheck();
	}

	@After
	public void tearDown() throws Exception {
		if (iController != null) iController.pause().stop().destroy();
		// setBoolean on null means iInitialized is static; without the reset, ad setup done in one
		// test would carry over into the next.
		TestSupport.field(AdsUtilities.class, "iInitialized").setBoolean(null, false);
	}

	// With access, on stores the state, starts MainService and turns the colours; off is stored.
	@Test
	public void serviceSwitchStoresStateAndStartsService() {
		// Access is granted before start, so the switch turns on directly instead of opening the
		// access dialog.
		TestSupport.grantNotificationAccess();
		start();
		Switch serviceSwitch = iActivity.findViewById(R.id.checkbox);
		press(serviceSwitch);
		assertTrue(serviceSwitch.isChecked());
		assertTrue(ApplicationPreferences.getBoolean("service-enabled", false));
		// getNextStartedService reads the service start that the switch sent through the
		// application.
		assertEquals(MainService.class.getName(), shadowOf(iActivity.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(iActivity.getString(R.string.monitorize_notifications_on), serviceSwitch.getText().toString());
		// On shows the secondary colour; off, below, shows red.
		assertEquals(iActivity.getColor(R.color.secondary), ((ColorDrawable) serviceSwitch.getBackground()).getColor());
		press(serviceSwitch);
		assertFalse(ApplicationPreferences.getBoolean("service-enabled", true));
		assertEquals(iActivity.getString(R.string.monitorize_notifications_off), serviceSwitch.getText().toString());
		assertEquals(iActivity.getColor(R.color.red), ((ColorDrawable) serviceSwitch.getBackground()).getColor());
	}

	// Without access, the access dialog opens the system screen and the switch goes back off;
	// access granted there turns it on.
	@Test
	public void serviceSwitchWithoutAccessAsksForItFirst() {
		start();
		Switch serviceSwitch = iActivity.findViewById(R.id.checkbox);
		// Without access the click is refused: the switch stays off and nothing is stored.
		press(serviceSwitch);
		assertFalse(serviceSwitch.isChecked());
		assertFalse(ApplicationPreferences.getBoolean("service-enabled", false));
		AlertDialog dialog = latestDialog();
		assertEquals(iActivity.getString(R.string.please_authorize_access_to_notifications_subsystem), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent settings = shadowOf(iActivity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
		// Access is granted before the result comes back, as when the user enables it on the
		// settings screen.
		TestSupport.grantNotificationAccess();
		// The settings screen answers CANCELED when left with back; only the access counts.
		shadowOf(iActivity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		TestSupport.idle();
		assertTrue(serviceSwitch.isChecked());
		assertTrue(ApplicationPreferences.getBoolean("service-enabled", false));
	}

	// The round button shows the two types; a choice opens the editor for a new rule of
	// that type once the interstitial, shown on the first attempt, has closed.
	@Test
	public void addRuleOpensEditorAfterInterstitial() throws Exception {
		start();
		// The type chooser appears through an animation; pass(500) lets it finish before
		// visibility is read.
		iActivity.findViewById(R.id.add_rule_icon).performClick();
		pass(500);
		assertEquals(View.VISIBLE, iActivity.findViewById(R.id.select_rule_type_layout).getVisibility());
		assertEquals(iActivity.getString(R.string.rule_type), iActivity.getTitle().toString());
		iActivity.findViewById(R.id.add_delete_rule).performClick();
		// Nothing starts at once: the first attempt shows the interstitial, and the editor follows
		// only after it closes.
		assertNull(shadowOf(iActivity).getNextStartedActivity());
		Intent editor = awaitStartedActivity();
		assertEquals(RulePreferencesActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(RuleData.RULE_TYPE_DELETE, editor.getStringExtra(RulePreferencesActivity.EXTRA_RULE_TYPE));
		// The counter now holds 1, for the interstitial shown before the editor.
		assertEquals(1, ApplicationPreferences.getInt("number-of-interstitial-ads-showed", 0));
		pass(500);
		// After the flow the chooser is hidden again and the title is back to the app name.
		assertEquals(View.GONE, iActivity.findViewById(R.id.select_rule_type_layout).getVisibility());
		assertEquals(iActivity.getString(R.string.app_name), iActivity.getTitle().toString());
	}

	// Back closes the types first; in the free version a second rule gets the premium dialog,
	// in the paid one the editor.
	@Test
	public void secondRuleNeedsProVersion() throws Exception {
		// One saved rule already reaches the free limit, which the message below states as "1
		// rule".
		addRule(RuleData.RULE_TYPE_PLAY_SOUND, OTHER_PACKAGE, 1);
		start();
		iActivity.findViewById(R.id.add_rule_icon).performClick();
		pass(500);
		// Back with the chooser open only closes the chooser; the activity keeps running.
		iActivity.onBackPressed();
		pass(500);
		assertFalse(iActivity.isFinishing());
		assertEquals(View.GONE, iActivity.findViewById(R.id.select_rule_type_layout).getVisibility());
		iActivity.findViewById(R.id.add_rule_icon).performClick();
		pass(500);
		iActivity.findViewById(R.id.add_play_sound_rule).performClick();
		TestSupport.idle();
		String message = ((TextView) latestDialog().findViewById(R.id.description)).getText().toString();
		assertEquals(iActivity.getString(R.string.max_number_of_rules_reached_in_the_free_version, "1 rule"), message);
		assertNull(shadowOf(iActivity).getNextStartedActivity());
		latestDialog().dismiss();
		// Once paid, the same choice skips the limit and opens the editor.
		TestSupport.setPaid();
		iActivity.findViewById(R.id.add_rule_icon).performClick();
		pass(500);
		iActivity.findViewById(R.id.add_play_sound_rule).performClick();
		assertEquals(RuleData.RULE_TYPE_PLAY_SOUND, awaitStartedActivity().getStringExtra(RulePreferencesActivity.EXTRA_RULE_TYPE));
	}

	// Rows sorted by priority, with what each rule searches for and does; no rules, empty view.
	@Test
	public void ruleListShowsRulesByPriority() {
		// This rule has priority 20 yet is listed second, below the priority-10 rule, so lower
		// priority values come first.
		RuleData deleteRule = addRule(RuleData.RULE_TYPE_DELETE, OTHER_PACKAGE, 20);
		deleteRule.setEnabled(false);
		deleteRule.save();
		RuleData soundRule = RuleData.add(RuleData.RULE_TYPE_PLAY_SOUND);
		soundRule.setPackageName(TestSupport.context().getPackageName());
		soundRule.setPriority(10);
		// One ongoing type, two searched texts, a one-minute interval and a count of 0 produce the
		// row texts asserted below; count 0 shows as "until dismissed".
		soundRule.setNotificationTypes(List.of(RuleData.ONGOING_NOTIFICATIONS_TYPE));
		soundRule.setSearchedTexts(List.of(new RuleData.SearchedText("a", false, false, false), new RuleData.SearchedText("b", false, false, false)));
		soundRule.setRepeatsInterval(60000);
		soundRule.setRepeatsCount(0);
		soundRule.save();
		start();
		assertEquals(View.GONE, iActivity.findViewById(R.id.no_rules_defined).getVisibility());
		List<View> rows = rows();
		assertEquals(2, rows.size());
		assertRow(rows.get(0), iActivity.getString(R.string.app_name), TestSupport.context().getPackageName(),
			"2 searched texts in ongoing notifications", "Play a sound every minute until dismissed", true);
		assertRow(rows.get(1), null, OTHER_PACKAGE, "Any notification", iActivity.getString(R.string.rule_type_delete), false);
		// OTHER_PACKAGE has no icon to load here, so its row uses the system default app icon.
		assertEquals(R.drawable.sym_def_app_icon, shadowOf(((ImageView) rows.get(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertNotNull(((ImageView) rows.get(0).findViewById(R.id.icon)).getDrawable());
		deleteRule.delete();
		soundRule.delete();
		// Resume reloads the rules from storage, so the two deletes show as no rows and a visible
		// empty view.
		iController.pause().resume();
		assertEquals(0, rows().size());
		assertEquals(View.VISIBLE, iActivity.findViewById(R.id.no_rules_defined).getVisibility());
	}

	// The row menu raises and lowers priority (only where there is a neighbour) by swapping them.
	@Test
	public void ruleMenuSwapsPriorities() {
		RuleData first = addRule(RuleData.RULE_TYPE_DELETE, OTHER_PACKAGE, 5);
		RuleData second = addRule(RuleData.RULE_TYPE_PLAY_SOUND, TestSupport.context().getPackageName(), 9);
		start();
		// Row 0 has no neighbour above it, so its menu offers decrease but not increase.
		List<String> titles = titles(openMenu(0));
		assertFalse(titles.contains(iActivity.getString(R.string.menu_increase_priority)));
		assertTrue(titles.contains(iActivity.getString(R.string.menu_decrease_priority)));
		latestDialog().dismiss();
		// Increase on row 1 swaps the two priorities, 5 and 9, rather than changing only one, and
		// the app's row moves to the top.
		choose(openMenu(1), R.string.menu_increase_priority);
		assertEquals(9, RuleData.get(first.getIdentifier()).getPriority());
		assertEquals(5, RuleData.get(second.getIdentifier()).getPriority());
		assertEquals(TestSupport.context().getPackageName(), packageOf(rows().get(0)));
		// The other package's row is now at the bottom, so its menu lacks decrease; increasing it
		// swaps the pair back.
		assertFalse(titles(openMenu(1)).contains(iActivity.getString(R.string.menu_decrease_priority)));
		choose(latestDialog(), R.string.menu_increase_priority);
		assertEquals(OTHER_PACKAGE, packageOf(rows().get(0)));
		// Decrease on the top row swaps once more and puts the app's row back on top.
		choose(openMenu(0), R.string.menu_decrease_priority);
		assertEquals(TestSupport.context().getPackageName(), packageOf(rows().get(0)));
	}

	// Disabling is stored and heard by the rule observers (MainService); delete asks first.
	@Test
	public void ruleMenuTogglesAndDeletes() {
		RuleData rule = addRule(RuleData.RULE_TYPE_DELETE, OTHER_PACKAGE, 1);
		final List<RuleData> changed = new ArrayList<RuleData>();
		// Both callbacks add to one list, so its size counts change and delete notices together.
		ApplicationPreferences.RuleObservers.OnRuleDataChanged observer = new ApplicationPreferences.RuleObservers.OnRuleDataChanged() {
			@Override public void onRuleDataChanged(RuleData data) { changed.add(data); }
			@Override public void onRuleDataDeleted(RuleData data) { changed.add(data); }
		};
		ApplicationPreferences.RuleObservers.registerForRuleDataChanges(observer);
		try {
			start();
			choose(openMenu(0), R.string.disable_rule);
			assertFalse(RuleData.get(rule.getIdentifier()).isEnabled());
			// Exactly one notice is heard for the disable.
			assertEquals(1, changed.size());
			// The row's look follows the stored state after a resume reloads the rules.
			iController.pause().resume();
			assertEquals(View.VISIBLE, rows().get(0).findViewById(R.id.rule_is_disabled).getVisibility());
			assertTrue(titles(openMenu(0)).contains(iActivity.getString(R.string.enable_rule)));
			latestDialog().dismiss();
			choose(openMenu(0), R.string.menu_delete_rule);
			// Negative on the confirmation keeps both the rule and its row.
			latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestSupport.idle();
			assertTrue(RuleData.exists(rule.getIdentifier()));
			assertEquals(1, rows().size());
			choose(openMenu(0), R.string.menu_delete_rule);
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.idle();
			assertFalse(RuleData.exists(rule.getIdentifier()));
			assertEquals(0, rows().size());
		} finally {
			// Unregistering in finally keeps this observer out of later tests, even when an
			// assertion fails.
			ApplicationPreferences.RuleObservers.unregisterForRuleDataChanges(observer);
		}
	}

	// The buy item shows while billing is available and unpaid; buying through the stand-in
	// ends unpaid; pro-state broadcasts hide the banner and the buy item.
	@Test
	public void proVersionStateReachesMenuAndAds() throws Exception {
		start();
		// Billing is available and the app is unpaid at start, so the buy item is shown.
		assertTrue(optionsMenu().findItem(R.id.buy_it).isVisible());
		iActivity.onOptionsItemSelected(optionsMenu().findItem(R.id.buy_it));
		TestSupport.idle();
		Object observer = TestSupport.field(Main.class, "iInAppPurchaseObserver").get(Main.getInstance());
		// Reflection reads Main's purchase observer: iBuyStarted is false again after the attempt
		// and nothing was paid, so the buy item stays visible.
		assertEquals(false, TestSupport.field(InAppPurchaseObserver.class, "iBuyStarted").get(observer));
		assertFalse(Main.getInstance().hasPayedFor());
		assertTrue(optionsMenu().findItem(R.id.buy_it).isVisible());
		TestSupport.setPaid();
		// The pro-state broadcast hides the banner; the billing broadcast then hides the buy item.
		TestSupport.context().sendBroadcast(new Intent(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED));
		TestSupport.idle();
		assertEquals(View.GONE, iActivity.findViewById(R.id.ads).getVisibility());
		TestSupport.context().sendBroadcast(new Intent(InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED));
		TestSupport.idle();
		assertFalse(optionsMenu().findItem(R.id.buy_it).isVisible());
		// Paid: no interstitial, the flow goes on at once.
		iActivity.onOptionsItemSelected(optionsMenu().findItem(R.id.preferences));
		assertEquals(PreferencesActivity.class.getName(), shadowOf(iActivity).getNextStartedActivity().getComponent().getClassName());
		// The counter stays at 0, because no interstitial was shown in this test.
		assertEquals(0, ApplicationPreferences.getInt("number-of-interstitial-ads-showed", 0));
	}

	// The banner shows while unpaid; the interstitial shows on attempts 1 and 4, and each
	// attempt goes on: a row click to its rule's editor, the menu to the preferences.
	@Test
	public void interstitialShowsOnEveryThirdAttempt() throws Exception {
		RuleData rule = addRule(RuleData.RULE_TYPE_DELETE, OTHER_PACKAGE, 1);
		start();
		assertEquals(View.VISIBLE, iActivity.findViewById(R.id.ads).getVisibility());
		// Showing the banner stores a time in last-banner-ads-show-time.
		assertTrue(ApplicationPreferences.getLong("last-banner-ads-show-time", 0) > 0);
		rows().get(0).findViewById(R.id.main_layout).performClick();
		assertEquals(rule.getIdentifier(), awaitStartedActivity().getStringExtra(RulePreferencesActivity.EXTRA_RULE_DATA_IDENTIFIER));
		assertEquals(1, ApplicationPreferences.getInt("number-of-interstitial-ads-showed", 0));
		// Attempts 2 to 4 go through the menu. (attempt + 2) / 3 gives the expected counts 1, 1
		// and 2, since only attempt 4 shows a new interstitial.
		for (int attempt = 2; attempt <= 4; attempt++) {
			iActivity.onOptionsItemSelected(optionsMenu().findItem(R.id.preferences));
			// Only when attempt % 3 is 1 (attempt 4 here) does the interstitial delay the flow, so
			// the test polls; otherwise the activity has already started.
			Intent preferences = ((attempt % 3) == 1) ? awaitStartedActivity() : shadowOf(iActivity).getNextStartedActivity();
			assertEquals(PreferencesActivity.class.getName(), preferences.getComponent().getClassName());
			assertEquals((attempt + 2) / 3, ApplicationPreferences.getInt("number-of-interstitial-ads-showed", 0));
		}
	}

	private void start() {
		// setup() runs create, start, resume and visible; idle then runs the work those steps
		// posted.
		iController = Robolectric.buildActivity(MainActivity.class).setup();
		iActivity = iController.get();
		TestSupport.idle();
	}

	private static RuleData addRule(String type, String packageName, long priority) {
		RuleData rule = RuleData.add(type);
		rule.setPackageName(packageName);
		rule.setPriority(priority);
		rule.save();
		return rule;
	}

	/** Lets the main looper's clock run, so animations end. */
	private static void pass(long milliseconds) {
		// idleFor moves the paused looper's clock on and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private static void press(View view) {
		// The pressed state is set around the click as a tap sets it, and idle afterwards runs any
		// work the click posted.
		view.setPressed(true);
		view.performClick();
		view.setPressed(false);
		TestSupport.idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The interstitial is shown from a task on the thread pool; waits until the flow has gone on. */
	private Intent awaitStartedActivity() throws InterruptedException {
		// A one-slot array lets the lambda keep the intent it found, because a captured local must
		// be effectively final.
		Intent[] started = new Intent[1];
		TestSupport.waitUntil("the flow did not go on after the interstitial", () -> (started[0] = shadowOf(iActivity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The menu the action bar holds, as the activity last built it. */
	private Menu optionsMenu() {
		// A short clock advance lets a pending menu rebuild run before the menu is read.
		pass(100);
		return ((Toolbar) iActivity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	private List<View> rows() {
		// ListView children exist only after layout has run, and they cover only the rows being
		// shown.
		pass(100);
		ListView list = iActivity.findViewById(R.id.list);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	private static String packageOf(View row) {
		return ((TextView) row.findViewById(R.id.package_name)).getText().toString();
	}

	private static void assertRow(View row, String label, String packageName, String searchFor, String action, boolean enabled) {
		TextView labelView = row.findViewById(R.id.app_name);
		// A null label means the row must hide the label view rather than show empty text.
		assertEquals((label == null) ? View.GONE : View.VISIBLE, labelView.getVisibility());
		if (label != null) assertEquals(label, labelView.getText().toString());
		assertEquals(packageName, packageOf(row));
		assertEquals(searchFor, ((TextView) row.findViewById(R.id.search_for)).getText().toString());
		assertEquals(action, ((TextView) row.findViewById(R.id.action)).getText().toString());
		// Exactly one of the two state markers is visible, depending on enabled.
		assertEquals(enabled ? View.VISIBLE : View.GONE, row.findViewById(R.id.rule_is_enabled).getVisibility());
		assertEquals(enabled ? View.GONE : View.VISIBLE, row.findViewById(R.id.rule_is_disabled).getVisibility());
	}

	/** Opens a row's menu with its options button. */
	private AlertDialog openMenu(int row) {
		rows().get(row).findViewById(R.id.show_options).performClick();
		TestSupport.idle();
		return latestDialog();
	}

	private static List<String> titles(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		// The dialog's list adapter holds MenuItems, and their titles are matched against resource
		// strings.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	private void choose(AlertDialog menu, int title) {
		int index = titles(menu).indexOf(iActivity.getString(title));
		// Fails here when the option is absent, instead of passing -1 on to clickOnItem.
		assertTrue(index >= 0);
		shadowOf(menu).clickOnItem(index);
		TestSupport.idle();
	}
}
