/*
 * Drives the listener service through the base-class helpers: rules are saved, the service
 * connects, notifications are posted or removed, screen and call state change, and scheduled
 * alarms are fired one at a time. Each test then checks three things: whether a post is still
 * active, the alert notifications with their sound and vibration, and the service's own status
 * text. The results of fireNextAlarm are compared with delays in milliseconds, and -1 is expected
 * once nothing is scheduled.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.service.notification.StatusBarNotification;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;
import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData.SearchedText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The listener applies the rules and answers which apps have active notifications. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends ListenerTestBase {

	@Test
	public void deleteRuleCancelsAndPlaySoundRuleAlertsAndRepeats() throws Exception {
		// With the screen on, a sound rule gives neither sound nor vibration (as a later test
		// shows), so the screen is turned off first.
		screenOff();
		rule(RuleData.RULE_TYPE_DELETE, ADS).save();
		rule(RuleData.RULE_TYPE_PLAY_SOUND, APP).save();
		connect();
		assertEquals("Connected to the notifications\nNo notifications match the enabled rules\nNo notifications deleted", serviceText());

		// The delete rule cancels the ADS post, and no sound rule targets ADS, so no alert
		// follows.
		assertFalse(isActive(post(ADS, "Sale", false)));
		assertTrue(alerts().isEmpty());

		StatusBarNotification message = post(APP, "Hello", false);
		assertTrue(isActive(message));
		Notification alert = alerts().get(0);
		assertEquals(APP, alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("1 matching notification", alert.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Dismiss", alert.actions[0].title);
		assertEquals(DataSource.toDataSource(context, Uri.parse(SOUND)), sounds.get(0).getDataSource());
		assertEquals(AudioManager.STREAM_NOTIFICATION, sounds.get(0).getTheAudioStreamType());
		ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		// A repeat index of -1 means the pattern plays once without looping.
		assertArrayEquals(new long[] { 500, 500, 250, 500 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
		assertEquals("Connected to the notifications\n1 notification matches the enabled rules\n1 notification deleted", serviceText());

		// Three alerts in all (the first and two repeats, every 5 minutes), then no more alarm.
		assertEquals(300000, fireNextAlarm());
		assertEquals(300000, fireNextAlarm());
		assertEquals(3, sounds.size());
		assertEquals(-1, fireNextAlarm());

		// Removing the match clears the alert, but the deleted count stays at 1 because removals
		// do not lower it.
		remove(message);
		assertTrue(alerts().isEmpty());
		assertEquals("Connected to the notifications\nNo notifications match the enabled rules\n1 notification deleted", serviceText());
	}

	@Test
	public void serviceOffDoesNothing() throws Exception {
		rule(RuleData.RULE_TYPE_DELETE, ADS).save();
		rule(RuleData.RULE_TYPE_PLAY_SOUND, APP).save();
		connect();
		// Switching the service off after connecting is expected to remove the status notification
		// and stop the rules from acting, so the ADS post stays and the APP post neither alerts
		// nor schedules a repeat.
		ApplicationPreferences.putBoolean("service-enabled", false);
		assertNull(serviceText());
		assertTrue(isActive(post(ADS, "Sale", false)));
		post(APP, "Hello", false);
		assertTrue(alerts().isEmpty());
		assertEquals(-1, fireNextAlarm());
	}

	@Test
	public void rulesSavedOrDeletedWhileRunningTakeEffectAtOnce() throws Exception {
		connect();
		StatusBarNotification message = post(APP, "Hello", false);
		RuleData sound = rule(RuleData.RULE_TYPE_PLAY_SOUND, APP);
		sound.save();
		assertEquals(1, alerts().size());
		// A delete rule with a lower priority value consumes the notification before the sound rule sees it.
		RuleData delete = rule(RuleData.RULE_TYPE_DELETE, APP);
		// The rule is saved disabled so it gets stored with a priority without yet cancelling the
		// message.
		delete.setEnabled(false);
		delete.save();
		// Each newly saved rule gets a higher priority value, so the two values are swapped and
		// each rule is saved again for the running service to pick up.
		assertTrue(sound.getPriority() < delete.getPriority());
		long priority = sound.getPriority();
		sound.setPriority(delete.getPriority());
		sound.save();
		delete.setPriority(priority);
		delete.setEnabled(true);
		delete.save();
		assertFalse(isActive(message));
		// Enabling the rule on save cancelled the message; removing it clears the sound alert, and
		// a new APP post is then cancelled before the sound rule sees it.
		remove(message);
		assertTrue(alerts().isEmpty());
		assertFalse(isActive(post(APP, "Again", false)));
		assertTrue(alerts().isEmpty());
		assertTrue(serviceText().endsWith("2 notifications deleted"));

		// With the delete rule gone the sound rule alerts again, and deleting the sound rule
		// clears that alert.
		delete.delete();
		post(APP, "Third", false);
		assertEquals(1, alerts().size());
		sound.delete();
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void textsAndTypesDecideWhatADeleteRuleTakesAndOngoingOnesAreSnoozed() {
		RuleData delete = rule(RuleData.RULE_TYPE_DELETE, ADS);
		// Neither text is case-sensitive and by default one is enough, so Big SALE is cancelled on
		// sale alone.
		delete.setSearchedTexts(Arrays.asList(new SearchedText("sale", false, false, false), new SearchedText("50%", false, false, false)));
		delete.save();
		connect();
		assertFalse(isActive(post(ADS, "Big SALE", false)));
		delete.setRequireAllTexts(true);
		delete.save();
		assertTrue(isActive(post(ADS, "Big sale", false)));
		assertFalse(isActive(post(ADS, "Sale, 50% off", false)));
		// Ongoing: snoozed rather than cancelled (the snooze itself is the bound system's part), and counted.
		assertTrue(isActive(post(ADS, "Sale at 50%", true)));
		// The count is Big SALE, the post holding both texts, and the snoozed ongoing one.
		assertTrue(serviceText().endsWith("3 notifications deleted"));
		// Limited to ongoing notifications, the rule skips a plain post with the same text.
		delete.setNotificationTypes(Arrays.asList(RuleData.ONGOING_NOTIFICATIONS_TYPE));
		delete.save();
		assertTrue(isActive(post(ADS, "Sale at 50%", false)));
	}

	@Test
	public void activeNotificationsAtConnectAlertForTheNewest() throws Exception {
		screenOff();
		rule(RuleData.RULE_TYPE_PLAY_SOUND, APP).save();
		StatusBarNotification older = notification(APP, "One", false), newer = notification(APP, "Two", false);
		connectWith(older, newer);
		// The alert takes its time from the newest match and counts both, yet nothing sounds for
		// notifications found at connect.
		assertEquals(newer.getPostTime(), alerts().get(0).when);
		assertEquals("2 matching notifications", alerts().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(sounds.isEmpty());
		assertTrue(serviceText().contains("\n2 notifications match the enabled rules\n"));
		// Removing one of two updates the alert from the one left, and the service notification's
		// count; removing the last hides it.
		service.onNotificationRemoved(newer);
		assertEquals(older.getPostTime(), alerts().get(0).when);
		assertEquals("1 matching notification", alerts().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(serviceText().contains("\n1 notification matches the enabled rules\n"));
		service.onNotificationRemoved(older);
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void askForAppsWithActiveNotificationsIsAnswered() {
		connect();
		// These are three notifications from two apps, and each app is expected once in the
		// answer; the answer arrives by broadcast, which is why the looper is idled before it is
		// read.
		listener().addActiveNotification(notification(APP, "One", false));
		listener().addActiveNotification(notification(ADS, "Two", false));
		listener().addActiveNotification(notification(APP, "Three", false));
		final List<String> answer = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { answer.addAll(intent.getStringArrayListExtra(MainService.EXTRA_APPS_LIST)); }
		}, new IntentFilter(MainService.ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS));
		MainService.askForAppsWithActiveNotifications(context);
		TestSupport.idle();
		assertEquals(2, answer.size());
		assertTrue(answer.contains(APP) && answer.contains(ADS));
	}

	@Test
	public void screenOnSilentHoursAndCallsLimitTheAlert() throws Exception {
		RuleData rule = rule(RuleData.RULE_TYPE_PLAY_SOUND, APP);
		rule.setRemindIfScreenOn(false);
		// A range of 0:00 to 23:59 spans the whole day, so once silent hours are enabled every
		// post falls inside them.
		rule.setSilentHoursBegin("0:00");
		rule.setSilentHoursEnd("23:59");
		rule.setDisableVibrationInSilentHours(false);
		rule.setDelayAlarmsWhileInCall(true);
		rule.save();
		connect();
		ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		// Screen on: neither sound nor vibration, but the LED.
		post(APP, "One", false);
		assertTrue(sounds.isEmpty());
		assertFalse(vibrator.isVibrating());
		assertTrue((alerts().get(0).flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		// Screen off in silent hours (all day): vibration only, as the rule allows.
		screenOff();
		rule.setEnableSilentHours(true);
		rule.save();
		post(APP, "Two", false);
		assertTrue(sounds.isEmpty());
		assertTrue(vibrator.isVibrating());
		assertEquals(0, alerts().get(0).flags & Notification.FLAG_SHOW_LIGHTS);
		// In a call: nothing sounds or vibrates, and the repeat waits a minute after the call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		rule.setEnableSilentHours(false);
		rule.save();
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		post(APP, "Three", false);
		assertTrue(sounds.isEmpty());
		assertFalse(vibrator.isVibrating());
		// The 300000 ms repeat fires during the call, plays nothing and is put off by 60000 ms,
		// then put off again while the call lasts; once the phone is idle, the next one-minute
		// alarm sounds.
		assertEquals(300000, fireNextAlarm());
		assertEquals(60000, fireNextAlarm());
		assertTrue(sounds.isEmpty());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(60000, fireNextAlarm());
		assertEquals(1, sounds.size());
	}

	@Test
	public void overdueRepeatsWaitTenSecondsAndZeroCountRepeatsUntilDismissed() throws Exception {
		screenOff();
		RuleData rule = rule(RuleData.RULE_TYPE_PLAY_SOUND, APP);
		rule.setRepeatsInterval(60000);
		rule.setRepeatsCount(0);
		rule.save();
		connect();
		post(APP, "One", false);
		// After 55 s the first repeat is 5 s away; the unrelated ADS post makes the service
		// reschedule, and a repeat due that soon is pushed out to 10000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		post(ADS, "Other", false);
		assertEquals(10000, fireNextAlarm());
		for (int n = 0; n < 4; n++) assertEquals(60000, fireNextAlarm());
		// Six sounds (the first alert, the 10 s repeat and four one-minute repeats) show that a
		// count of 0 sets no limit.
		assertEquals(6, sounds.size());
	}

	/**
	 * Broadcasts the phone state the system would send, then idles the looper so the receivers
	 * handle it before the test goes on.
	 */
	private void phone(String state) {
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		TestSupport.idle();
	}

	/**
	 * Adds the given notifications as active before onListenerConnected, so they are already
	 * present at connect.
	 */
	private void connectWith(StatusBarNotification... actives) {
		create();
		for (StatusBarNotification active : actives) listener().addActiveNotification(active);
		service.onListenerConnected();
	}
}
