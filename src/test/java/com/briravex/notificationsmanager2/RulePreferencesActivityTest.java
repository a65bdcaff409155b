/*
 * Tests the rule editor activity under Robolectric, starting it with the same "rule-type" or
 * "identifier" extras the main screen sends. Most tests store a rule, start the editor on it, and
 * change values through each preference's dialog, the permission prompts or the action bar switch.
 * They then press back and read the saved RuleData and the activity's result code. The static
 * helpers find the current preference fragment, tap rows by identity, reach into the latest dialog
 * and answer permission requests. RuleMatchTextsTest reuses these helpers.
 */
package com.briravex.notificationsmanager2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** The rule editor, started with the extras MainActivity uses. */
@RunWith(RobolectricTestRunner.class)
public class RulePreferencesActivityTest {
	/**
	 * Package name stored in each test rule and returned by the app picker.
	 */
	static final String APP = "com.example.chat";
	/**
	 * Replaced by start on each call. tearDown closes only the last activity.
	 */
	ActivityController<RulePreferencesActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	RulePreferencesActivity start(String extra, String value) {
		// Starting a second editor in one test first closes the first, so only one activity is
		// live.
		if (controller != null) controller.pause().stop().destroy();
		Intent intent = new Intent(TestSupport.context(), RulePreferencesActivity.class).putExtra(extra, value);
		controller = Robolectric.buildActivity(RulePreferencesActivity.class, intent).setup();
		// Runs posted work such as the app picker launch before the test looks at the activity.
		TestSupport.idle();
		return controller.get();
	}

	/**
	 * RuleData.add creates a rule of that type. Callers that need it stored pass it to stored().
	 */
	static RuleData rule(String type) {
		RuleData rule = RuleData.add(type);
		rule.setPackageName(APP);
		return rule;
	}

	/**
	 * Saves first, so an editor started with the returned identifier finds the rule.
	 */
	static String stored(RuleData rule) {
		rule.save();
		return rule.getIdentifier();
	}

	static PreferenceFragment fragment(RulePreferencesActivity activity) {
		// The fragment is added under its class name as tag, so the activity's current fragment
		// name finds it.
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(activity.getCurrentFragmentName());
	}

	/** Taps the preference's row in the fragment's list. */
	static void click(PreferenceFragment fragment, Object preference) {
		// A key is turned into its preference first. The match below is by identity, not equality.
		if (preference instanceof String) preference = fragment.findPreference((String) preference);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// The adapter walk covers every row, on screen or not, unlike the child views used by
		// deleteFirst in RuleMatchTextsTest.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				TestSupport.idle();
				return;
			}
		}
		// A preference with no row, such as one that is hidden, fails the test here instead of
		// being skipped.
		fail("no row " + preference);
	}

	static String summary(PreferenceFragment fragment, String key) {
		// String.valueOf turns a null summary into "null", not an exception.
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	static boolean checked(PreferenceFragment fragment, String key) {
		return ((CheckBoxPreference) fragment.findPreference(key)).isChecked();
	}

	static String string(int id) {
		return TestSupport.context().getString(id);
	}

	static AlertDialog dialog() {
		// The most recently shown dialog, even if it has since been dismissed. Callers assume it
		// is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static <T extends View> T view(int id) {
		return dialog().findViewById(id);
	}

	/**
	 * Idles after the click so the dialog's listener and any preference update finish before the
	 * caller asserts.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		TestSupport.idle();
	}

	/** The premium dialog's message, then the dialog closed. */
	static String message() {
		// Read before dismissing, so the next dialog() call returns a newer dialog, not this one.
		String message = ((TextView) view(R.id.description)).getText().toString();
		dialog().dismiss();
		return message;
	}

	/**
	 * Depth-first search that returns the first view of the type, checking the root before its
	 * children. It returns null when none is found.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		// Non-group views fail the instanceof test at once, so the loop does not run for them.
		for (int i = 0; (root instanceof ViewGroup) && (i < ((ViewGroup) root).getChildCount()); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The row showing the text in a ListSelectionDialog. */
	static View row(int description) {
		// Idles first so the dialog's list has laid out its rows.
		TestSupport.idle();
		ListView list = view(R.id.list);
		// Rows are matched by the shown text of their description view, for a string resource
		// looked up through string().
		for (int i = 0; i < list.getChildCount(); i++)
			if (string(description).equals(((TextView) list.getChildAt(i).findViewById(R.id.description)).getText().toString())) return list.getChildAt(i);
		throw new AssertionError("no item " + string(description));
	}

	static void choose(int description) {
		row(description).performClick();
	}

	static void answerPermission(Activity activity, String permission, int result) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission, request.requestedPermissions[0]);
		// Granting only in the shadow application makes later permission checks pass. A denial
		// changes nothing there.
		if (result == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		// Calls the result callback with the request's own code, as the system would after the
		// prompt.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
		TestSupport.idle();
	}

	@Test
	public void newRuleOpensAppPickerAndIsSavedOnLeaving() {
		// A new rule has no package yet, so the editor opens the app picker at once.
		RulePreferencesActivity activity = start("rule-type", RuleData.RULE_TYPE_PLAY_SOUND);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ApplicationSelectionActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The action bar switch is absent until an app is chosen.
		assertNull(find(activity.getWindow().getDecorView(), Switch.class));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("selected-app", APP));
		TestSupport.idle();
		assertEquals(APP, summary(fragment(activity), "package-name"));
		// The chosen app enables the play-sound options such as the ringtone.
		assertTrue(fragment(activity).findPreference("ringtone").isEnabled());
		assertNotNull(find(activity.getWindow().getDecorView(), Switch.class));
		activity.onBackPressed();
		// A new rule counts as changed, so back reports RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, RuleData.get().size());
		assertEquals(APP, RuleData.get().get(0).getPackageName());
		assertEquals(RuleData.RULE_TYPE_PLAY_SOUND, RuleData.get().get(0).getType());
	}

	@Test
	public void backFromAppPickerWithoutChoiceClosesAndDropsTheNewRule() {
		RulePreferencesActivity activity = start("rule-type", RuleData.RULE_TYPE_DELETE);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// Pausing before the result and resuming after it follows the order of a real return from
		// the picker.
		controller.pause();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		// Cancelling the picker ends the editor without opening another picker and without storing
		// the rule.
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(RuleData.get().isEmpty());
	}

	@Test
	public void eachPreferenceDialogStoresItsValueWithItsSummary() {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		RulePreferencesActivity activity = start("identifier", identifier);
		PreferenceFragment fragment = fragment(activity);
		// A stored rule already has its package, so no picker opens.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// LED colour and the status bar icon exist below O only.
		assertNull(fragment.findPreference("led-color"));
		assertNull(fragment.findPreference("show-statusbar-icon"));

		click(fragment, "notification-types");
		// Choosing a row toggles it. Starting from all types, turning off ongoing leaves only
		// clearable ones.
		choose(R.string.ongoing_notifications);
		press(BUTTON_POSITIVE);
		assertEquals("Only clearable notifications", summary(fragment, "notification-types"));
		click(fragment, "sound-stream");
		choose(R.string.alarms_stream);
		press(BUTTON_POSITIVE);
		assertEquals(string(R.string.alarms_stream), summary(fragment, "sound-stream"));
		click(fragment, "vibrate");
		choose(R.string.vibrate_off);
		press(BUTTON_POSITIVE);
		assertEquals(string(R.string.vibrate_off), summary(fragment, "vibrate"));
		click(fragment, "repeats-interval");
		((NumberPicker) view(R.id.value)).setValue(10);
		press(BUTTON_POSITIVE);
		assertEquals("Every 10 minutes", summary(fragment, "repeats-interval"));
		click(fragment, "repeats-count");
		((SeekBar) view(R.id.seekbar)).setProgress(4);
		// "Until all dismissed" disables the seek bar and is stored as the negative count.
		view(R.id.check).performClick();
		assertFalse(view(R.id.seekbar).isEnabled());
		press(BUTTON_POSITIVE);
		assertEquals(string(R.string.repeats_count_until_all_dismissed), summary(fragment, "repeats-count"));

		click(fragment, "vibration-pattern");
		EditText pattern = view(R.id.name_1);
		assertEquals("500,250,500", pattern.getText().toString());
		pattern.setText("300,x");
		// A non-number in the pattern disables both Accept and Try.
		assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		assertFalse(dialog().getButton(BUTTON_NEUTRAL).isEnabled());
		pattern.setText("300,100,300");
		press(BUTTON_NEUTRAL);
		// Try plays the pattern but leaves the dialog open.
		assertTrue(dialog().isShowing());
		// Try plays the rhythm that Accept stores and the alert plays: 0 (500 against overheating) first.
		assertArrayEquals(new long[] { 500, 300, 100, 300 }, shadowOf((Vibrator) TestSupport.context().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		press(BUTTON_POSITIVE);
		// The summary shows the pattern as typed, while the stored value below starts with a 0.
		assertEquals("300,100,300", summary(fragment, "vibration-pattern"));

		activity.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		RuleData rule = RuleData.get(identifier);
		assertEquals(Collections.singleton(RuleData.CLEARABLE_NOTIFICATIONS_TYPE), rule.getNotificationTypes());
		assertEquals(RuleData.ALARMS_STREAM, rule.getSoundStream());
		assertEquals(RuleData.VIBRATE_OFF, rule.getVibrate());
		assertEquals(600000, rule.getRepeatsInterval());
		// -5 keeps the chosen count of 5 under "until all dismissed".
		assertEquals(-5, rule.getRepeatsCount());
		assertEquals("0,300,100,300", rule.getVibrationPattern());
	}

	@Test
	public void dialogsOpenAtTheStoredValueAndRefuseAnEmptyChoice() {
		RuleData rule = rule(RuleData.RULE_TYPE_PLAY_SOUND);
		rule.setRepeatsCount(-5);
		// 30000 ms, half a minute, is shown and picked as 1 minute.
		rule.setRepeatsInterval(30000);
		RulePreferencesActivity activity = start("identifier", stored(rule));
		PreferenceFragment fragment = fragment(activity);
		assertEquals("Every 1 minute", summary(fragment, "repeats-interval"));
		click(fragment, "repeats-interval");
		// The picker opens at the stored value, not at a default.
		assertEquals(1, ((NumberPicker) view(R.id.value)).getValue());
		press(BUTTON_NEGATIVE);
		// "Until dismissed" keeps the count it was chosen with.
		click(fragment, "repeats-count");
		assertTrue(((CheckBox) view(R.id.check)).isChecked());
		assertFalse(view(R.id.seekbar).isEnabled());
		// A stored -5 opens as checked, with 5 kept in the value label.
		assertEquals("5", ((TextView) view(R.id.value)).getText().toString());
		// Unchecking stores the kept 5 as a plain count.
		view(R.id.check).performClick();
		press(BUTTON_POSITIVE);
		assertEquals("5 times", summary(fragment, "repeats-count"));
		click(fragment, "notification-types");
		// Turns clearable off first, so turning ongoing off next leaves nothing chosen.
		choose(R.string.clearable_notifications);
		// The check box itself, tapped, counts as the row.
		row(R.string.ongoing_notifications).findViewById(R.id.check).performClick();
		// With no type left, Accept is disabled.
		assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		choose(R.string.ongoing_notifications);
		assertTrue(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		press(BUTTON_NEGATIVE);
		// Cancel leaves the stored types, all of them, unchanged.
		assertEquals(string(R.string.notifications_type_all), summary(fragment, "notification-types"));
		click(fragment, "sound-stream");
		choose(R.string.alarms_stream);
		choose(R.string.notifications_stream);
		choose(R.string.alarms_stream);
		// The stream list keeps a single choice: each pick replaces the one before.
		assertEquals(Arrays.asList(RuleData.ALARMS_STREAM), ((ListSelectionDialog) dialog()).getSelection());
		press(BUTTON_NEGATIVE);
		click(fragment, "vibration-pattern");
		((EditText) view(R.id.name_1)).setText("200,,100");
		// An empty field between commas is refused, as is an empty pattern.
		assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		((EditText) view(R.id.name_1)).setText("");
		assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
		press(BUTTON_NEGATIVE);
		activity.onBackPressed();
		assertEquals(5, RuleData.get(rule.getIdentifier()).getRepeatsCount());
		// The stream picks were cancelled, so the stored stream is unchanged. Only the repeats
		// count was accepted.
		assertEquals(RuleData.NOTIFICATIONS_STREAM, RuleData.get(rule.getIdentifier()).getSoundStream());
	}

	@Test
	public void ringtoneComesFromTheSystemPickerAfterTheStorageQuestion() {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		RulePreferencesActivity activity = start("identifier", identifier);
		click(fragment(activity), "ringtone");
		// Denied: the picker opens all the same.
		answerPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri sound = Settings.System.DEFAULT_ALARM_ALERT_URI;
		// The picked URI comes back in the result extra and is stored as its string.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		activity.onBackPressed();
		assertEquals(sound.toString(), RuleData.get(identifier).getRingtone());
		// With access granted the picker opens at once, at the stored sound; silent is no ringtone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		activity = start("identifier", identifier);
		click(fragment(activity), "ringtone");
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// The picker opens with the stored sound passed as the existing URI.
		assertEquals(sound, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		// A result with no picked URI means silent, stored as a null ringtone.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals(string(R.string.silent_ringtone), summary(fragment(activity), "ringtone"));
		activity.onBackPressed();
		assertNull(RuleData.get(identifier).getRingtone());
	}

	@Test
	public void proOptionsAndSilentHoursWithNextDayAndSameTimeNotes() throws Exception {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		RulePreferencesActivity activity = start("identifier", identifier);
		PreferenceFragment fragment = fragment(activity);
		// Each pro check box, tapped while unpaid, keeps its state and shows the pro dialog.
		for (String key : new String[] { "enable-silent-hours", "use-same-ringtone-than-last-matched-notification", "notify-original-event" }) {
			boolean before = checked(fragment, key);
			click(fragment, key);
			assertEquals(key, before, checked(fragment, key));
			assertEquals(string(R.string.pro_feature), message());
		}
		TestSupport.setPaid();
		click(fragment, "enable-silent-hours");
		click(fragment, "notify-original-event");
		// This option also asks for storage access, and is checked only once that is granted.
		click(fragment, "use-same-ringtone-than-last-matched-notification");
		answerPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
		assertTrue(checked(fragment, "use-same-ringtone-than-last-matched-notification"));
		// Begin 23:00 and end 07:00 by default: the end is on the next day.
		assertTrue(summary(fragment, "silent-hours-end").endsWith("(next day)"));
		click(fragment, "silent-hours-end");
		TimePicker time = view(R.id.time);
		// The end picker opens at the 07:00 default.
		assertEquals(7, time.getHour());
		time.setHour(23);
		press(BUTTON_POSITIVE);
		// An end equal to the begin time shows a note but is still stored, as the 23:00 end below
		// shows.
		assertEquals(string(R.string.begin_and_end_time_coincides), message());
		// Equal times do not count as ending on the next day.
		assertFalse(summary(fragment, "silent-hours-end").endsWith("(next day)"));
		click(fragment, "silent-hours-begin");
		((TimePicker) view(R.id.time)).setHour(8);
		((TimePicker) view(R.id.time)).setMinute(5);
		press(BUTTON_POSITIVE);
		activity.onBackPressed();
		RuleData rule = RuleData.get(identifier);
		assertTrue(rule.areSilentHoursEnabled());
		// The tap while paid turned the option off.
		assertFalse(rule.isNotifyngOriginalEvent());
		assertTrue(rule.isUsingSameRingtoneThanLastMatchedNotification());
		assertEquals("08:05", rule.getSilentHoursBegin());
		assertEquals("23:00", rule.getSilentHoursEnd());
	}

	@Test
	public void silentHoursRangeRules() {
		// Both ends of a range count as inside it.
		assertTrue(SelectTimeDialog.inRange("08:00", "12:30", "08:00"));
		assertTrue(SelectTimeDialog.inRange("08:00", "12:30", "12:30"));
		assertFalse(SelectTimeDialog.inRange("08:00", "12:30", "12:31"));
		// Over midnight.
		assertTrue(SelectTimeDialog.inRange("23:00", "07:00", "23:30"));
		// A single-digit hour is accepted.
		assertTrue(SelectTimeDialog.inRange("23:00", "07:00", "6:59"));
		assertFalse(SelectTimeDialog.inRange("23:00", "07:00", "12:00"));
		// The same time: that minute only.
		assertTrue(SelectTimeDialog.inRange("10:15", "10:15", "10:15"));
		assertFalse(SelectTimeDialog.inRange("10:15", "10:15", "10:16"));
		// A missing begin time never matches.
		assertFalse(SelectTimeDialog.inRange(null, "10:15", "10:15"));
		assertTrue(SelectTimeDialog.endsNextDay("23:00", "07:00"));
		assertFalse(SelectTimeDialog.endsNextDay("10:15", "10:15"));
		assertFalse(SelectTimeDialog.endsNextDay("07:00", "23:00"));
	}

	@Test
	public void checkOptionsAreStored() {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		RulePreferencesActivity activity = start("identifier", identifier);
		PreferenceFragment fragment = fragment(activity);
		// Each tap turns its check box over. The assertions below show which of these start on and
		// which start off.
		for (String key : new String[] { "silent-ringtone-in-silent-hours", "disable-vibration-in-silent-hours", "disable-led-in-silent-hours", "remind-if-screen-on", "bypass-reposted-notifications" })
			click(fragment, key);
		// Delaying alerts in a call asks for the phone state first.
		click(fragment, "delay-notifications-while-in-call");
		// The box stays off until the phone state permission is granted.
		assertFalse(checked(fragment, "delay-notifications-while-in-call"));
		answerPermission(activity, Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
		assertTrue(checked(fragment, "delay-notifications-while-in-call"));
		activity.onBackPressed();
		RuleData rule = RuleData.get(identifier);
		assertFalse(rule.areSoundSilencedInSilentHours());
		assertFalse(rule.areVibrationSilencedInSilentHours());
		assertFalse(rule.areLedSilencedInSilentHours());
		assertFalse(rule.isRemindIfScreenOn());
		assertTrue(rule.isBypassingRepostedNotifications());
		assertTrue(rule.isDelayingAlarmsWhileInCall());
	}

	// Turning the phone saves and recreates the editor: the unsaved change stays on screen, and
	// back still leaves with it saved.
	@Test
	public void recreatedEditorKeepsTheRuleBeingEdited() {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		click(fragment(start("identifier", identifier)), "remind-if-screen-on");
		// saveInstanceState before recreate lets the new activity restore the unsaved change.
		controller.pause().saveInstanceState(new Bundle()).stop().recreate();
		TestSupport.idle();
		RulePreferencesActivity activity = controller.get();
		// The tap turned this option off, and the recreated editor still shows it off.
		assertFalse(checked(fragment(activity), "remind-if-screen-on"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertFalse(RuleData.get(identifier).isRemindIfScreenOn());
	}

	@Test
	public void actionBarSwitchEnablesAndDisablesTheRule() {
		String identifier = stored(rule(RuleData.RULE_TYPE_PLAY_SOUND));
		// The first pass disables the rule and the second enables it again, since each pass starts
		// from what the one before stored.
		for (boolean enabled : new boolean[] { true, false }) {
			RulePreferencesActivity activity = start("identifier", identifier);
			Switch button = find(activity.getWindow().getDecorView(), Switch.class);
			assertEquals(enabled, button.isChecked());
			// A change that wasn't pressed is turned back.
			button.setChecked(!enabled);
			assertEquals(enabled, button.isChecked());
			// Marking the switch pressed makes the click count as the user's.
			button.setPressed(true);
			button.performClick();
			TestSupport.idle();
			activity.onBackPressed();
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals(!enabled, RuleData.get(identifier).isEnabled());
		}
	}

	@Test
	public void deleteRuleShowsOnlyAppTextsAndTypesAndAnUntouchedRuleIsKept() {
		String identifier = stored(rule(RuleData.RULE_TYPE_DELETE));
		RulePreferencesActivity activity = start("identifier", identifier);
		PreferenceScreen screen = fragment(activity).getPreferenceScreen();
		// A delete rule shows only three preferences, in this order.
		assertEquals(3, screen.getPreferenceCount());
		assertEquals("package-name", screen.getPreference(0).getKey());
		assertEquals("searched-texts", screen.getPreference(1).getKey());
		assertEquals("notification-types", screen.getPreference(2).getKey());
		assertEquals(string(R.string.notifications_type_all), summary(fragment(activity), "notification-types"));
		activity.onBackPressed();
		// Nothing changed, so back reports RESULT_CANCELED but the stored rule stays.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(RuleData.exists(identifier));
	}
}
