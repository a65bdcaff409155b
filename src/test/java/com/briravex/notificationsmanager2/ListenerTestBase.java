package com.briravex.notificationsmanager2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;
import com.briravex.utilities.EnhancedAlarmsReceiver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the listener tests share: the system's part around MainService (access, posts, alarms). */
public abstract class ListenerTestBase {
	static final String APP = "com.example.chat", ADS = "com.example.ads";
	static final String SOUND = "content://media/internal/audio/media/7";

	Context context;
	NotificationManager manager;
	MainService service;
	/** Every media player the service created, one per sound it started. */
	final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	private ServiceController<MainService> controller;
	private int nextId = 1;

	@Before
	public void startSystem() {
		context = TestSupport.context();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.grantNotificationAccess();
		ApplicationPreferences.putBoolean("service-enabled", true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(SOUND)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@After
	public void stopSystem() {
		if (controller != null) controller.destroy();
		EnhancedAlarmsReceiver.cancel(context, MainService.class.getName() + ".ALARM");
	}

	void create() {
		controller = Robolectric.buildService(MainService.class).create();
		service = controller.get();
	}

	void connect() {
		create();
		service.onListenerConnected();
	}

	void screenOff() { shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false); }

	/** A rule as the rule editor leaves it: a play-sound rule with a ringtone and vibration on. */
	static RuleData rule(String type, String package_name) {
		RuleData rule = RuleData.add(type);
		rule.setPackageName(package_name);
		if (RuleData.RULE_TYPE_PLAY_SOUND.equals(type)) {
			rule.setRingtone(SOUND);
			rule.setVibrate(RuleData.VIBRATE_ON);
		}
		return rule;
	}

	StatusBarNotification notification(String package_name, String text, boolean ongoing) {
		Notification notification = new Notification.Builder(context, "channel").setSmallIcon(R.drawable.ic_stat_notification).setContentTitle(text).setOngoing(ongoing).build();
		return new StatusBarNotification(package_name, package_name, nextId, null, 10123, 0, notification, Process.myUserHandle(), null, 1700000000000L + nextId++);
	}

	/** Posts as the system does: the notification becomes active, then the listener hears of it. */
	StatusBarNotification post(String package_name, String text, boolean ongoing) {
		StatusBarNotification sbn = notification(package_name, text, ongoing);
		listener().addActiveNotification(sbn);
		service.onNotificationPosted(sbn);
		return sbn;
	}

	void remove(StatusBarNotification sbn) {
		service.cancelNotification(sbn.getKey());
		service.onNotificationRemoved(sbn);
	}

	ShadowNotificationListenerService listener() { return Shadow.extract(service); }

	boolean isActive(StatusBarNotification sbn) {
		for (StatusBarNotification active : service.getActiveNotifications()) if (active.getKey().equals(sbn.getKey())) return true;
		return false;
	}

	/** The service's own notification text, or null while it is hidden. */
	String serviceText() {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		return (notification == null) || shadowOf(service).isForegroundStopped() ? null : notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
	}

	/** The rules' alerts now shown (the service notification, id 101, left out). */
	List<Notification> alerts() {
		List<Notification> list = new ArrayList<>();
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (Main.RECURRENT_NOTIFICATION_CHANNEL.equals(notification.getChannelId())) list.add(notification);
		return list;
	}

	/** Lets time pass up to the next alarm and fires it as the system does; returns its delay, or -1 without alarm. */
	long fireNextAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm == null) return -1;
		long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return delay;
	}
}
