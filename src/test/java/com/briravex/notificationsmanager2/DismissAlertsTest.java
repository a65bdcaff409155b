/*
 * Drives MainService's alert Dismiss action end to end. Each test posts a notification for a
 * package that has a play-sound rule and fires the alert's pending intent. It then answers the
 * ShowCancelAppNotificationsDialog activity that the service starts. tapDismiss and answer are the
 * two halves of one round trip: the first returns the intent of the started activity, and the
 * second builds the activity from that intent, clicks boxes and a button, and tears the activity
 * down. When tapDismiss returns null, no dialog was started and a remembered answer decided the
 * outcome.
 */
package com.briravex.notificationsmanager2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The alert's Dismiss action asks through ShowCancelAppNotificationsDialog and dismisses the alert. */
@RunWith(RobolectricTestRunner.class)
public class DismissAlertsTest extends ListenerTestBase {
	/**
	 * The play-sound rule for APP, saved before the service connects; tests that need a second
	 * package save a rule for ADS inline.
	 */
	private RuleData rule;

	@Before
	public void setUpRule() {
		rule = rule(RuleData.RULE_TYPE_PLAY_SOUND, APP);
		rule.save();
		connect();
	}

	/** Taps the alert's Dismiss action; returns the confirmation activity the service started, or null. */
	private Intent tapDismiss(Notification alert) throws Exception {
		// Sends the pending intent of the alert's first action, then idles so the service handles
		// it on the main looper before the started activity is read.
		alert.actions[0].actionIntent.send();
		TestSupport.idle();
		// getNextStartedActivity consumes what it returns, so each call sees only activities
		// started since the previous read.
		return shadowOf((Application) context).getNextStartedActivity();
	}

	/** Answers the dialog with a button and the checked boxes; the system then destroys the finished activity. */
	private void answer(Intent intent, int button, boolean this_rule, boolean all_rules) {
		// setup() runs create, start and resume, so the activity has shown its dialog and
		// ShadowDialog returns it as the latest one.
		ActivityController<ShowCancelAppNotificationsDialog> controller = Robolectric.buildActivity(ShowCancelAppNotificationsDialog.class, intent).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove the notifications of " + APP + " too?", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		// performClick toggles a box, so a box is clicked only when its flag asks for it to be
		// ticked.
		if (this_rule) dialog.findViewById(R.id.checkbox1).performClick();
		if (all_rules) dialog.findViewById(R.id.checkbox2).performClick();
		dialog.getButton(button).performClick();
		TestSupport.idle();
		// The answer must finish the activity; the explicit pause, stop and destroy then replay
		// what the system does to a finished activity.
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		TestSupport.idle();
	}

	@Test
	public void yesCancelsTheAppNotificationsAndARememberedAnswerIsApplied() throws Exception {
		StatusBarNotification message = post(APP, "Hello", false);
		Intent ask = tapDismiss(alerts().get(0));
		assertEquals(ShowCancelAppNotificationsDialog.class.getName(), ask.getComponent().getClassName());
		// Positive with only the first box ticked: cancel the app's notifications and remember the
		// answer for this rule.
		answer(ask, DialogInterface.BUTTON_POSITIVE, true, false);
		assertFalse(isActive(message));
		// The system tells the listener the cancelled notification is gone: the alert goes too.
		service.onNotificationRemoved(message);
		assertTrue(alerts().isEmpty());

		StatusBarNotification second = post(APP, "Again", false);
		// Same rule, remembered answer: no dialog is started, and the new notification is
		// cancelled at once.
		assertNull(tapDismiss(alerts().get(0)));
		assertFalse(isActive(second));
	}

	@Test
	public void noKeepsTheAppNotificationsAndCancelDoesNothing() throws Exception {
		StatusBarNotification message = post(APP, "Hello", false);
		// Neutral with both boxes ticked leaves the alert in place, so nothing was answered or
		// stored.
		answer(tapDismiss(alerts().get(0)), DialogInterface.BUTTON_NEUTRAL, true, true);
		assertEquals(1, alerts().size());

		// Negative with both boxes ticked keeps the app's notification, removes the alert, and
		// remembers "no" for this rule and for all rules.
		answer(tapDismiss(alerts().get(0)), DialogInterface.BUTTON_NEGATIVE, true, true);
		assertTrue(isActive(message));
		assertTrue(alerts().isEmpty());
		// No alarm is left scheduled, so the dismissed alert does not come back.
		assertEquals(-1, fireNextAlarm());

		// Remembered for all rules: another rule's alert is dismissed without asking.
		rule(RuleData.RULE_TYPE_PLAY_SOUND, ADS).save();
		StatusBarNotification ad = post(ADS, "Sale", false);
		assertNull(tapDismiss(alerts().get(0)));
		assertTrue(isActive(ad));
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void eachAlertDismissesItsOwnRule() throws Exception {
		rule(RuleData.RULE_TYPE_PLAY_SOUND, ADS).save();
		post(APP, "Hello", false);
		post(ADS, "Sale", false);
		// Reads the alert with id 1 and checks by its title that it belongs to APP, so the package
		// in the started intent shows that the alert carries its own rule and not the latest one.
		Notification first = shadowOf(manager).getNotification(1);
		assertEquals(APP, first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(APP, tapDismiss(first).getStringExtra(ShowCancelAppNotificationsDialog.EXTRA_PACKAGE_NAME));
	}
}
