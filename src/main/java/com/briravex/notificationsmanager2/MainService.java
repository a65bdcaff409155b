/*
 * Matches the notifications that other apps post against user-defined rules, kept in priority
 * order in iRulesData, and either cancels a match (delete rules) or tracks it and raises its own
 * alert notification with sound, vibration and LED (play-sound rules). The rule list is rebuilt
 * when the listener connects, when stored rule data or some preferences change, and when rules are
 * added, edited or deleted; every access to it is synchronized on the list itself. After each
 * event one alarm is rescheduled to the shortest pending repeat delay, and when it fires the due
 * rules alert again, in priority order. Once a rule has played a sound, vibrated or set LEDs,
 * rules after it are not allowed to do the same. A broadcast receiver handles the dismiss action
 * on each alert and answers requests for the apps that have active notifications. A persistent
 * service notification shows rule and notification counts.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedMediaPlayer;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ServiceNotification;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VibratorUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Registers itself in onCreate for preference changes, rule data changes and alarms, and
 * unregisters from all three in onDestroy; media player events reach it through the player created
 * in onCreate.
 */
public class MainService extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener, ApplicationPreferences.RuleObservers.OnRuleDataChanged, EnhancedAlarmsReceiver.EnhancedAlarmObserver, EnhancedMediaPlayer.OnMediaPlayerEvent {
	/**
	 * Key of the string list extra in the ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS reply; it holds
	 * package names without duplicates.
	 */
	public static final String EXTRA_APPS_LIST = "apps-list";
	
	/**
	 * Floor in milliseconds for the repeat alarm. setNextAlarm raises any smaller delay to this
	 * value, overdue (negative) delays included, so repeats fire at most once every 10 seconds.
	 */
	private static final long MIN_DELAY_BEFORE_NEXT_ALERT = 10000;
	
	/**
	 * Every action string is prefixed with this class's fully qualified name. The ask action is
	 * private, so callers go through askForAppsWithActiveNotifications; only the reply action is
	 * public.
	 */
	private static final String ACTION_ASK_FOR_APPS_WITH_ACTIVE_NOTIFICATIONS = MainService.class.getName() + ".ASK_FOR_APPS_WITH_ACTIVE_NOTIFICATIONS";
	public static final String ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS = MainService.class.getName() + ".APPS_WITH_ACTIVE_NOTIFICATIONS";
	private static final String ACTION_DISMISS_ALERTS = MainService.class.getName() + ".DISMISS_ALERTS";
	/**
	 * Alarm action owned by this service. onCreate cancels it so that no alarm already scheduled
	 * under this action fires before the rules are loaded.
	 */
	private static final String ACTION_MAIN_SERVICE_ALARM = MainService.class.getName() + ".ALARM";
	
    /**
     * Wall-clock milliseconds, set inside the log calls of onCreate and onListenerConnected.
     */
    private long iServiceStartTime, iServiceConnectTime;

    /**
     * Counter behind getUnrepeatableNumber. Each noticeable rule takes one value from it, for both
     * its alert id and its PendingIntent request code.
     */
    private int iLastUsedNumber;

    private MainServiceNotification iServiceNotification;

    private MainServiceBroadcastReceiver iReceiver;
    /**
     * Sorted by ascending rule priority. Listener callbacks, alarms, the receiver and the service
     * notification all read it, so every access happens inside synchronized(iRulesData).
     */
    private List<MainServiceRuleData> iRulesData;

    /**
     * True between onListenerConnected and onListenerDisconnected. It decides whether
     * onStartCommand asks for a rebind, and which title, text and tap intent the service
     * notification uses.
     */
    private boolean iListenerConnected;
    /**
     * Wall-clock time of the last load, update or deletion of rules; the service notification
     * shows it as its "when" time. It is 0 until the first load.
     */
    private long iRulesLastLoadTime;
    /**
     * Incremented by delete rules each time cancel reports success; it is shown in the service
     * notification text.
     */
    private int iDeletedNotifications;
    private EnhancedMediaPlayer iMediaPlayer;

    /**
     * Only sets up empty state. Rules appear once the listener connects and loadDataRules runs.
     */
    public MainService() {
        super();
        iLastUsedNumber = 0;
        iRulesData = new ArrayList<MainServiceRuleData>();
        iListenerConnected = false;
        iDeletedNotifications = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Drops any pending alarm under this service's action before the observer below is
        // registered.
        EnhancedAlarmsReceiver.cancel(this, ACTION_MAIN_SERVICE_ALARM);

        // The player reports back through this service's OnMediaPlayerEvent methods.
        // stopMediaPlayback still checks for null because onDestroy calls it too.
        iMediaPlayer = new EnhancedMediaPlayer(this, this);

        iServiceNotification = new MainServiceNotification(this);

        // enable also purges the stored per-rule dismissal answers of rules that no longer exist
        // (removeDeletedRulesData) before it starts listening for broadcasts.
        iReceiver = new MainServiceBroadcastReceiver(this);
        iReceiver.enable();

        ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
        // From here on, rule edits arrive through onRuleDataChanged and onRuleDataDeleted.
        ApplicationPreferences.RuleObservers.registerForRuleDataChanges(this, null);
        EnhancedAlarmsReceiver.addObserver(this, ACTION_MAIN_SERVICE_ALARM);
        // iServiceStartTime is assigned inside the format arguments, so it is set even though it
        // is only used for logging.
        LogUtilities.show(this, String.format("Class created at %s", DateTimeUtilities.getStringDateTime(this, 0, iServiceStartTime = System.currentTimeMillis(), true)));
        // The first update runs with an empty rule list and iListenerConnected false, so when the
        // service is enabled the notification shows the "listener isn't connected" title and opens
        // listener settings.
        iServiceNotification.update();
    }

    @Override
    public void onDestroy() {
        // Teardown reverses onCreate: sound stops first, then the observers are unregistered, and
        // only then is the receiver disabled and the service notification hidden. This way no
        // callback can redraw the notification after it has been hidden.
        stopMediaPlayback();
        EnhancedAlarmsReceiver.removeObserver(this);
        ApplicationPreferences.RuleObservers.unregisterForRuleDataChanges(this);
        ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        iReceiver.disable();
        iServiceNotification.hide();
        super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 24 and later, a start request that arrives while the system has not connected the
        // listener asks the system to bind it again. START_STICKY asks the system to recreate the
        // service if it is killed.
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !iListenerConnected) {
			LogUtilities.show(this, "Requesting for service rebind");
            requestRebind(new ComponentName(this, MainService.class));
        }
        return START_STICKY;
    }

    @Override
    public void onListenerConnected() {
		// iServiceConnectTime is set inside the log call. loadDataRules then builds the rules and
		// offers them the notifications that are already active.
		LogUtilities.show(this, String.format("Listener connected at %s", DateTimeUtilities.getStringDateTime(this, 0, iServiceConnectTime = System.currentTimeMillis(), true)));
        iListenerConnected = true;
        loadDataRules();
    }

    @Override
    public void onListenerDisconnected() {
		LogUtilities.show(this, String.format("Listener disconnected at %s", DateTimeUtilities.getStringDateTime(this, 0, System.currentTimeMillis(), true)));
        iListenerConnected = false;
        // Tracked notifications can no longer be followed while disconnected, so each noticeable
        // rule forgets them and hides its alert.
        synchronized(this.iRulesData) {
        	for(MainServiceRuleData rule : iRulesData) {
        		if (rule instanceof MainServiceNoticeableRuleData) ((MainServiceNoticeableRuleData) rule).onListenerDisconnected();
        	}
		}
        iServiceNotification.update();
        
        // No repeat alarm may fire while disconnected. setNextAlarm schedules one again after
        // loadDataRules runs on the next connection.
        EnhancedAlarmsReceiver.cancel(this, ACTION_MAIN_SERVICE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LogUtilities.show(this, "Requesting for service rebind");
            requestRebind(new ComponentName(this, MainService.class));
        }
    }

    /**
     * Only one sound plays at a time: a request that arrives while the player is busy is dropped,
     * not queued. It is called only on API 26 and later, from onNotificationMatchesRule.
     */
    private void startMediaPlayback(Uri uri, int audio_stream) {
    	if (!iMediaPlayer.isPlaying()) {
    		LogUtilities.show(this, String.format("Start playback of %s using stream %d", uri.toString(), audio_stream));
    		iMediaPlayer.play(uri, audio_stream);
    	} else LogUtilities.show(this, "Bypassing sound playback due to the already playing a sound...");
    }
    
    /**
     * Null-checked because onDestroy calls it as well.
     */
    private void stopMediaPlayback() {
    	if (iMediaPlayer != null) iMediaPlayer.stop();
    }
    
    /**
     * Answers true every time it is asked before playback starts; nothing happens when playback
     * ends.
     */
    @Override
    public boolean onMediaPlaybackStarting() {
    	return true;
    }
    
    @Override
    public void onMediaPlaybackEnded() {
    }
    
    /**
     * Used only on API 26 and later, where the notification channel ignores the vibration pattern
     * set on the builder.
     */
    private void startVibrator(long[] pattern) {
    	VibratorUtilities.start(this, pattern, -1);
    }
    
    /**
     * Returns a new mutable list, sorted newest first, or an empty list when the system returns
     * null. It must be mutable because MainServiceRuleData.reload removes the entries that a rule
     * consumes.
     */
    private List<StatusBarNotification> getOrderedActiveNotifications() {
    	List<StatusBarNotification> notifications = new ArrayList<StatusBarNotification>();
    	StatusBarNotification[] actives = getActiveNotifications();
    	if (actives != null) {
	    	for(StatusBarNotification notification : actives) {
	    		notifications.add(notification);
	    	}
	    	Collections.sort(notifications, new MainServiceStatusBarNotificationsComparator());
    	}
    	return notifications;
    }
    
    /**
     * A change with no package name is handled as a deletion. Otherwise the rule with the same
     * identifier is reloaded, or a new one is created by type. A change whose identifier is null
     * does nothing.
     */
    @Override
    public void onRuleDataChanged(RuleData rule_data) {
    	if (rule_data.getPackageName() == null) {
    		onRuleDataDeleted(rule_data);
    		return;
    	}

        String rule_identifier = rule_data.getIdentifier();
        if (rule_identifier != null) {
            long now = SystemClock.elapsedRealtime();
        	LogUtilities.show(this, String.format("Rule identified by %s and affecting %s has been updated", rule_identifier, rule_data.getPackageName()));
            synchronized(this.iRulesData) {
            	int count = iRulesData.size();
            	boolean not_found = true;
            	for(int n = 0; n < count; n++) {
            		MainServiceRuleData rule = iRulesData.get(n);
            		if (rule_identifier.equals(rule.getRuleData().getIdentifier())) {
        	            // Each reload gets a fresh active-notification list, so notifications
        	            // consumed here stay visible to the other rules.
        	            rule.reload(rule_data, getOrderedActiveNotifications());
            			not_found = false;
            			break;
            		}
            	}
        		if (not_found) {
                    MainServiceRuleData rule = null;
                    // Only delete and play-sound types create rule objects; any other type is
                    // ignored and nothing is added.
                    if (RuleData.RULE_TYPE_DELETE.equals(rule_data.getType()))
                        rule = new MainServiceDeleteRuleData(rule_data, getOrderedActiveNotifications());
                    else if (RuleData.RULE_TYPE_PLAY_SOUND.equals(rule_data.getType()))
                        rule = new MainServicePlaySoundRuleData(rule_data, getOrderedActiveNotifications());
                    if (rule != null) iRulesData.add(rule);
        		}
        		// Re-sorted because an update may change the rule's priority. Collections.sort is
        		// stable, so rules with equal priority keep their relative order.
        		Collections.sort(iRulesData, new MainServiceRulesDataComparator());
			}
        	// Elapsed milliseconds, measured with the monotonic clock, only for the log.
        	now = SystemClock.elapsedRealtime() - now;
        	LogUtilities.show(this, String.format("Rule update process ended in %d ms", now));
        	iRulesLastLoadTime = System.currentTimeMillis();
            iServiceNotification.update();
            setNextAlarm();
        }
    }
    
    /**
     * Removes the first rule with a matching identifier and calls onRuleDeleted on it, so a
     * noticeable rule hides its alert. The loop breaks right after the removal, so the list is
     * never walked after it has changed.
     */
    @Override
    public void onRuleDataDeleted(RuleData rule_data) {
        String rule_identifier = rule_data.getIdentifier();
        if (rule_identifier != null) {
            long now = SystemClock.elapsedRealtime();
        	LogUtilities.show(this, String.format("Rule identified by %s and affecting %s has been deleted", rule_identifier, rule_data.getPackageName()));
            synchronized(this.iRulesData) {
            	int count = iRulesData.size();
            	for(int n = 0; n < count; n++) {
            		MainServiceRuleData rule = iRulesData.get(n);
            		if (rule_identifier.equals(rule.getRuleData().getIdentifier())) {
            			iRulesData.remove(rule);
            			rule.onRuleDeleted();
            			break;
            		}
            	}
        	}
        	now = SystemClock.elapsedRealtime() - now;
        	LogUtilities.show(this, String.format("Rule deletion process ended in %d ms", now));
            iRulesLastLoadTime = System.currentTimeMillis();
            iServiceNotification.update();
            setNextAlarm();
        }
    }
    
    /**
     * Reconciles iRulesData with the stored rules. A stored rule that matches an existing object
     * by identifier keeps that object, so its tracked notifications survive, and it is reloaded
     * only when its data differs under equals. Stored rules with a null identifier or package are
     * skipped. If RuleData.get() returns null, the list is simply cleared without calling
     * onRuleDeleted.
     */
    private void loadDataRules() {
    	long now = SystemClock.elapsedRealtime();
    	LogUtilities.show(this, String.format("Starting load rules process at %s", DateTimeUtilities.getNowString()));
        synchronized(this.iRulesData) {
            // One shared list is used for the whole pass. A delete rule that cancels a
            // notification during reload removes it from this list, so rules processed later, in
            // stored order rather than priority order, don't see it.
            List<StatusBarNotification> notifications = getOrderedActiveNotifications();
        	List<MainServiceRuleData> new_rules_data = new ArrayList<MainServiceRuleData>();
        	
	        List<RuleData> rules = RuleData.get();
	        if (rules != null) {
	        	for(RuleData rule_data : rules) {
	        		String rule_identifier = rule_data.getIdentifier();
	        		if ((rule_identifier != null) && (rule_data.getPackageName() != null)) {
	            	    boolean not_found = true;
	        	    	for(MainServiceRuleData rule : iRulesData) {
	        	    		if (rule_identifier.equals(rule.getRuleData().getIdentifier())) {
	        	    			new_rules_data.add(rule);
	        	    			// Unchanged rules keep their current state, so reloading all rules
	        	    			// never replays or hides their alerts.
	        	    			if (!rule_data.equals(rule.getRuleData())) {
									LogUtilities.show(this, String.format("Rule identified by %s has been reloaded", rule_identifier));
	        	    				rule.reload(rule_data, notifications);
	        	    			}
	        	    			not_found = false;
	        	    			break;
	        	    		}
	        	    	}
	        	    	if (not_found) {
							LogUtilities.show(this, String.format("Rule identified by %s has been added", rule_identifier));
	        	            MainServiceRuleData rule = null;
	        	            if (RuleData.RULE_TYPE_DELETE.equals(rule_data.getType()))
	        	                rule = new MainServiceDeleteRuleData(rule_data, notifications);
	        	            else if (RuleData.RULE_TYPE_PLAY_SOUND.equals(rule_data.getType()))
	        	                rule = new MainServicePlaySoundRuleData(rule_data, notifications);
	    	                // Unknown types produce no object, just as in onRuleDataChanged.
	    	                if (rule != null) new_rules_data.add(rule);
	        	    	}
	        		}
	        	}
	        	// Runs only when stored rules were read. MainServiceRuleData doesn't override
	        	// equals, so contains compares object identity, which works because kept rules are
	        	// the same instances.
	        	for(MainServiceRuleData rule : iRulesData) {
	        		if (! new_rules_data.contains(rule)) {
	    				LogUtilities.show(this, String.format("Rule identified by %s has been deleted", rule.getRuleData().getIdentifier()));
	        	        rule.onRuleDeleted();
	        		}
	        	}
	        }
        	// Replaces the contents but keeps the same list object, because that object is also
        	// the lock used everywhere.
        	iRulesData.clear();
	        iRulesData.addAll(new_rules_data);
	        Collections.sort(iRulesData, new MainServiceRulesDataComparator());
        }
    	now = SystemClock.elapsedRealtime() - now;
    	LogUtilities.show(this, String.format("Rules loaded in %d ms", now));
    	iRulesLastLoadTime = System.currentTimeMillis();
        iServiceNotification.update();
        setNextAlarm();
    }
    
    /**
     * Returns the next counter value, skipping MainServiceNotification.NOTIFICATION_ID so that a
     * rule's alert never replaces the service notification. For example, after 100 the next value
     * is 102.
     */
    private int getUnrepeatableNumber() {
    	iLastUsedNumber++;
    	if (iLastUsedNumber == MainServiceNotification.NOTIFICATION_ID) iLastUsedNumber++;
        return iLastUsedNumber;
    }
    
    /**
     * Toggling the service, and before API 26 the two display preferences, reruns loadDataRules.
     * That refreshes the service notification and reschedules the alarm; rule alerts are rebuilt
     * only for rules whose stored data changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (("service-enabled".equals(key)) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && ("show-notification".equals(key) || "show-statusbar-icon".equals(key)))) loadDataRules();
    }
    
    /**
     * Any pending alarm is cancelled first, so at most one is scheduled. The delay is the smallest
     * getDelayUntilNextRepeat among repeating noticeable rules, raised to at least 10 s. For
     * example, 45000 and 3000 give min 3000, then max 10000.
     */
    private void setNextAlarm() {
        EnhancedAlarmsReceiver.cancel(getBaseContext(), ACTION_MAIN_SERVICE_ALARM);
        long delay = Long.MAX_VALUE;
        if (ApplicationPreferences.getBoolean("service-enabled", false)) {
	        synchronized(this.iRulesData) {
	        	for(MainServiceRuleData rule : iRulesData) {
					if (rule instanceof MainServiceNoticeableRuleData) {
						if (((MainServiceNoticeableRuleData) rule).isRepeatingAlerts()) delay = Math.min(delay, ((MainServiceNoticeableRuleData) rule).getDelayUntilNextRepeat());
					}
	        	}
	        }
        }
        delay = Math.max(delay, MIN_DELAY_BEFORE_NEXT_ALERT);
        // When the service is disabled or no rule is repeating, delay stays at Long.MAX_VALUE (the
        // max with 10000 doesn't change it), and no alarm is scheduled.
        if (delay != Long.MAX_VALUE) {
            EnhancedAlarmsReceiver.schedule(this, ACTION_MAIN_SERVICE_ALARM, null, delay);
        }
    }

    @Override
    public void onAlarm(String action, Object data) {
        // Does nothing while the service is disabled, and no new alarm is scheduled, so repeats
        // stop until some other event calls setNextAlarm.
        if (ApplicationPreferences.getBoolean("service-enabled", false)) {
        	long now = SystemClock.elapsedRealtime();
        	LogUtilities.show(this, String.format("Received a alarm at %s", DateTimeUtilities.getNowString()));
        	boolean service_notification_must_be_updated = false;
            synchronized(this.iRulesData) {
                // Each flag starts true and can only turn false. can_notify stands for vibration.
                // Once a rule reports a sound, a vibration or LED lights, every rule after it in
                // priority order receives false for that channel.
                boolean can_play_sound = true, can_notify = true, can_set_leds = true;
            	for(MainServiceRuleData rule : iRulesData) {
        			if (rule instanceof MainServiceNoticeableRuleData) {
                    	// Each rule decides on its own whether its repeat is due; a rule that
                    	// isn't due returns null and leaves the flags unchanged.
                    	MainServiceNoticeableRuleData.NoticeableRuleDataPlaybackResults results = ((MainServiceNoticeableRuleData) rule).onAlarm(can_play_sound, can_notify, can_set_leds);
        	    		if (results != null) {
        	    			can_play_sound = can_play_sound && !results.hasPlayedSounds;
        	    			can_notify = can_notify && !results.hasVibrated;
        	    			can_set_leds = can_set_leds && !results.hasSetLedLights;
        	    			service_notification_must_be_updated |= results.notificationUpdated;
        	    		}
                    }
            	}
        	}
        	if (service_notification_must_be_updated) iServiceNotification.update();
        	now = SystemClock.elapsedRealtime() - now;
        	LogUtilities.show(this, String.format("Process of alarm has ended in %d ms", now));
	        // Rescheduled after every alarm because the rules that alerted have just reset their
	        // last-repeat instants.
	        setNextAlarm();
        }
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
    	// Notifications from this app, meaning its own alerts and the service notification, are
    	// never matched, so an alert can't trigger a rule.
    	if (ApplicationPreferences.getBoolean("service-enabled", false) && (! notification.getPackageName().equals(getPackageName()))) {
        	long now = SystemClock.elapsedRealtime();
        	LogUtilities.show(this, String.format("Notification for package %s has been posted at %s", notification.getPackageName(), DateTimeUtilities.getNowString()));
        	boolean service_notification_must_be_updated = false;
            synchronized(this.iRulesData) {
                boolean can_play_sound = true, can_notify = true, can_set_leds = true;
            	for(MainServiceRuleData rule : iRulesData) {
        			// A delete rule that reports success stops the loop, so no lower-priority rule
        			// sees a notification that was cancelled or snoozed. When cancel returns
        			// false, the loop goes on to the next rule.
        			if ((rule instanceof MainServiceNotNoticeableRuleData) && ((MainServiceNotNoticeableRuleData) rule).onNotificationPosted(notification)) {
        	    		service_notification_must_be_updated = true;
        	    		break;
        			} else if (rule instanceof MainServiceNoticeableRuleData) {
                    	// Play-sound rules get the same narrowing flags as in onAlarm, so each
                    	// post yields at most one rule sounding and one rule vibrating.
                    	MainServiceNoticeableRuleData.NoticeableRuleDataPlaybackResults results = ((MainServiceNoticeableRuleData) rule).onNotificationPosted(notification, can_play_sound, can_notify, can_set_leds);
        	    		if (results != null) {
        	    			can_play_sound = can_play_sound && !results.hasPlayedSounds;
        	    			can_notify = can_notify && !results.hasVibrated;
        	    			can_set_leds = can_set_leds && !results.hasSetLedLights;
        	    			service_notification_must_be_updated |= results.notificationUpdated;
        	    		}
                    }
            	}
        	}
        	// Also refreshes the deleted-notifications count after a delete rule has acted.
        	if (service_notification_must_be_updated) iServiceNotification.update();
        	now = SystemClock.elapsedRealtime() - now;
        	LogUtilities.show(this, String.format("Notification posted process has ended in %d ms", now));
	        setNextAlarm();
	    }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    	// Applies the same service-enabled and own-package filter as onNotificationPosted.
    	if (ApplicationPreferences.getBoolean("service-enabled", false) && (! notification.getPackageName().equals(getPackageName()))) {
        	long now = SystemClock.elapsedRealtime();
        	LogUtilities.show(this, String.format("Notification for package %s has been removed at %s", notification.getPackageName(),  DateTimeUtilities.getNowString()));
        	boolean service_notification_must_be_updated = false;
            synchronized(this.iRulesData) {
            	for(MainServiceRuleData rule : iRulesData) {
        			if (rule instanceof MainServiceNoticeableRuleData) {
        				// A rule reports true only when this removal emptied its tracked list and
        				// hid its alert.
        				service_notification_must_be_updated |= ((MainServiceNoticeableRuleData) rule).onNotificationRemoved(notification);
        			}
            	}
        	}
        	if (service_notification_must_be_updated) {
                iServiceNotification.update();
                // Sound stops only when some rule has no tracked notifications left; a removal
                // that leaves others tracked doesn't cut the sound.
                stopMediaPlayback();
        	}
        	now = SystemClock.elapsedRealtime() - now;
        	LogUtilities.show(this, String.format("Notification removed process has ended in %d ms", now));
	        setNextAlarm();
        }
    }

    /**
     * Reads the secure setting that lists the enabled notification listeners as colon-separated
     * "package/class" component names, and looks for this service's own entry. A null setting or
     * any exception counts as not granted.
     */
    public static boolean hasPermissions(Context ctx) {
        String enabled_notification_listeners = null;
        try {
            enabled_notification_listeners = Settings.Secure.getString(ctx.getContentResolver(), "enabled_notification_listeners");
            if (enabled_notification_listeners != null)
                return (ListUtilities.indexOf(enabled_notification_listeners.split(":"), String.format("%s/%s", ctx.getPackageName(), MainService.class.getName()), -1) != -1);
        } catch (Exception e) {
			LogUtilities.show(MainService.class, e);
		}
        return false;
    }

    /**
     * Shows an explanatory dialog. Accepting opens the system notification-listener settings
     * through startActivityForResult, so the caller's onActivityResult gets request_code when the
     * user returns; cancelling just closes the dialog.
     */
    public static void startAuthActivity(final Activity activity, final int request_code) {
        ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.please_authorize_access_to_notifications_subsystem));
        dialog.setTitle(R.string.information);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
            	activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), request_code);
			}
		});
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
        dialog.show();
    }
    
    /**
     * The broadcast is limited to this app's package. The answer comes back asynchronously as
     * ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS, and only while the service exists, because only then
     * is its receiver enabled.
     */
    public static void askForAppsWithActiveNotifications(Context context) {
    	context.sendBroadcast(new Intent(ACTION_ASK_FOR_APPS_WITH_ACTIVE_NOTIFICATIONS).setPackage(context.getPackageName()));
    }
    
	/**
	 * Only starts the service when it is enabled and not already running; it never stops it.
	 */
	public static void setServiceState(Context context) {
    	if (ApplicationPreferences.getBoolean("service-enabled", false) && (!ServiceUtilities.isRunning(context, MainService.class))) {
    		context.startService(new Intent(context, MainService.class));
    	}
	}
	
	/**
	 * Base for rule objects: it holds the stored rule data and the matching logic. The constructor
	 * calls reload, which dispatches to subclass overrides before the subclass fields are set.
	 * MainServiceNoticeableRuleData guards against this.
	 */
	private abstract class MainServiceRuleData {
		/**
		 * 24 hours in milliseconds: how long cancel snoozes ongoing notifications on API 26 and
		 * later, instead of cancelling them.
		 */
		private static final long SNOOZE_NOTIFICATIONS_TIMEOUT = 86400000;
		
        private ApplicationPreferences.RuleData iRuleData;

        MainServiceRuleData(ApplicationPreferences.RuleData rule_data, List<StatusBarNotification> active_notifications) {
            this.reload(rule_data, active_notifications);
        }

        public ApplicationPreferences.RuleData getRuleData() {
            return iRuleData;
        }

        /**
         * Joins, separated by single spaces, the ticker text, title, text, info text, each text
         * line and the big text (API 21 and later). Searched texts are matched against this one
         * string. For example, title "Ana" and text "Hi" give "Ana Hi".
         */
        private String getNotificationBody(StatusBarNotification notification) {
        	List<String> values = new ArrayList<String>();
        	if (notification.getNotification().tickerText != null) values.add(StringUtilities.toString(notification.getNotification().tickerText));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            	Bundle extras = notification.getNotification().extras;
            	if (extras.containsKey("android.title")) values.add(StringUtilities.toString(extras.getCharSequence("android.title")));
            	if (extras.containsKey("android.text")) values.add(StringUtilities.toString(extras.getCharSequence("android.text")));
            	if (extras.containsKey("android.infoText")) values.add(StringUtilities.toString(extras.getCharSequence("android.infoText")));
            	if (extras.containsKey("android.textLines")) {
            		CharSequence lines[] = extras.getCharSequenceArray("android.textLines");
        			for(CharSequence line : lines) values.add(StringUtilities.toString(line));
            	}
            	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && extras.containsKey("android.bigText")) values.add(StringUtilities.toString(extras.getCharSequence("android.bigText")));
            }
            return StringUtilities.join(values, " ");
        }

        /**
         * Checks in this order and logs the first failure: service enabled, rule enabled, package
         * equal, notification type allowed, searched texts. A null type set allows every
         * notification; a notification that is both clearable and ongoing needs both types
         * allowed.
         */
        protected boolean needsToBeProcessed(StatusBarNotification notification) {
    		LogUtilities.show(this, String.format("Trying to check if notification identified by %s matches the rule identified by %s affecting %s", this.getKey(notification), iRuleData.getIdentifier(), iRuleData.getPackageName()));
            if (!ApplicationPreferences.getBoolean("service-enabled", false)) {
        		LogUtilities.show(this, "Can't process the notification due to service is disabled");
                return false;
            }
            if (!iRuleData.isEnabled()) {
        		LogUtilities.show(this, String.format("Rule identified by %s is disabled", iRuleData.getIdentifier()));
                return false;
            }
            if (!StringUtilities.equals(iRuleData.getPackageName(), notification.getPackageName())) {
        		LogUtilities.show(this, String.format("Rule identified by %s isn't activated by package %s", iRuleData.getIdentifier(), notification.getPackageName()));
                return false;
            }
            Set<String> notification_types = iRuleData.getNotificationTypes();
            if (notification_types != null) {
                if (notification.isClearable() && !notification_types.contains(RuleData.CLEARABLE_NOTIFICATIONS_TYPE)) {
            		LogUtilities.show(this, String.format("Rule identified by %s isn't activated by clearable notifications", iRuleData.getIdentifier()));
                    return false;
                }
                if (notification.isOngoing() && !notification_types.contains(RuleData.ONGOING_NOTIFICATIONS_TYPE)) {
            		LogUtilities.show(this, String.format("Rule identified by %s isn't activated by ongoing notifications", iRuleData.getIdentifier()));
                    return false;
                }
            }
            // A null or empty search list accepts any body.
            List<RuleData.SearchedText> searched_texts = iRuleData.getSearchedTexts();
            if ((searched_texts != null) && (!searched_texts.isEmpty())) {
                String body = getNotificationBody(notification);
                // In all-texts mode, result starts true and is ANDed, stopping at the first miss.
                // Otherwise it starts false and is ORed, stopping at the first hit. For example,
                // with texts "a" and "b" in any mode and a body containing only "b", the result is
                // false, then true.
                boolean result = iRuleData.isRequiringAllTexts();
            	for(RuleData.SearchedText searched_text : searched_texts) {
                    boolean ret = searched_text.match(body);
                    if (iRuleData.isRequiringAllTexts()) {
                    	result &= ret;
                    	if (!result) break;
                    } else {
                    	result |= ret;
                    	if (result) break;
                    }
            	}
            	if (!result) {
            		LogUtilities.show(this, String.format("Rule identified by %s doesn't match notification body which's: %s", iRuleData.getIdentifier(), body));
					return false;
            	}
            }
    		LogUtilities.show(this, String.format("Rule identified by %s is activated by this notification", iRuleData.getIdentifier()));
            return true;
        }

        /**
         * Stores the new data, then offers each active notification, oldest first because the list
         * is ordered newest first, to onNotificationReposted. Entries it consumes are removed from
         * the caller's list; walking the indices downward keeps the remaining indices valid.
         */
        public void reload(ApplicationPreferences.RuleData rule_data, List<StatusBarNotification> active_notifications) {
            iRuleData = rule_data;
            if ((active_notifications != null) && (!active_notifications.isEmpty())) {
                for(int n = active_notifications.size() - 1; n >= 0; n--) {
                    StatusBarNotification notification = active_notifications.get(n);
                    if (this.onNotificationReposted(notification)) active_notifications.remove(n);
                }
            }
        }

        /**
         * Before API 21 StatusBarNotification has no getKey, so the identity is built from
         * package, id and tag. A null tag prints as "null", for example "pkg|7|null".
         */
        protected String getKey(StatusBarNotification notification) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return String.format("%s|%d|%s", notification.getPackageName(), notification.getId(), notification.getTag());
            else
                return notification.getKey();
        }

        /**
         * On API 26 and later, ongoing notifications are snoozed for 24 hours and reported as
         * handled. Otherwise the notification is cancelled and the result is isClearable(), so a
         * non-clearable notification reports false and the caller goes on offering it to further
         * rules.
         */
        protected boolean cancel(StatusBarNotification notification) {
        	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && notification.isOngoing()) {
        		MainService.this.snoozeNotification(notification.getKey(), SNOOZE_NOTIFICATIONS_TIMEOUT);
        		return true;
        	}
        	else {
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) MainService.this.cancelNotification(notification.getPackageName(), notification.getTag(), notification.getId());
        		else MainService.this.cancelNotification(notification.getKey());
        	}
        	return notification.isClearable();
        }

        /**
         * Returns true when the rule consumed the notification, which removes it from the list
         * offered to the remaining rules.
         */
        public abstract boolean onNotificationReposted(StatusBarNotification notification);

        public abstract void onRuleDeleted();
    }

    /**
     * Acts on each matching notification immediately and keeps no per-notification state. Reposts
     * are treated as posts, so creating or reloading such a rule also acts on notifications that
     * are already active. Nothing is shown, so deletion needs no cleanup.
     */
    private abstract class MainServiceNotNoticeableRuleData extends MainServiceRuleData {

        MainServiceNotNoticeableRuleData(RuleData rule_data, List<StatusBarNotification> active_notifications) {
            super(rule_data, active_notifications);
        }

        public boolean onNotificationPosted(StatusBarNotification notification) {
            // false both when the rule doesn't apply and when the subclass action fails.
            return (this.needsToBeProcessed(notification))?this.onPostedNotificationMatchesRule(notification):false;
        }

        public boolean onNotificationReposted(StatusBarNotification notification) {
            return this.onNotificationPosted(notification);
        }

        public void onRuleDeleted() {
        }

        public abstract boolean onPostedNotificationMatchesRule(StatusBarNotification notification);
    }

    /**
     * Keeps the matching notifications in a list ordered oldest to newest. It owns one alert
     * notification, counts the alerts that sounded or vibrated, and notes when the last alert
     * happened; together these drive repeats.
     */
    private abstract class MainServiceNoticeableRuleData extends MainServiceRuleData {
    	/**
    	 * Reports what one alert build actually did. The service folds the first three fields into
    	 * its can_* flags; notificationUpdated asks it to refresh the service notification.
    	 */
    	public class NoticeableRuleDataPlaybackResults {
    		public boolean hasPlayedSounds;
    		public boolean hasVibrated;
    		public boolean hasSetLedLights;
    		public boolean notificationUpdated;
    		
    		public NoticeableRuleDataPlaybackResults() {
    			hasPlayedSounds = false;
    			hasVibrated = false;
    			hasSetLedLights = false;
    			notificationUpdated = false;
    		}
    	}
    	
    	/**
    	 * While a call is active and the rule delays alarms during calls, getDelayUntilNextRepeat
    	 * returns at least one minute.
    	 */
    	private static final long MIN_DELAY_BEFORE_NEXT_ALERT_AFTER_A_PHONE_CALL = 60000;
    	
    	/**
    	 * Guarded by synchronizing on itself. It is final and assigned only after the super
    	 * constructor, so it is still null during the reload that constructor triggers.
    	 */
    	private final List<StatusBarNotification> iNotifications;
        /**
         * iNotificationId is -1 until it is first needed, then fixed for the rule's lifetime, so
         * the alert is replaced in place. iRepeatsCount counts sounding or vibrating alerts since
         * the last new notification.
         */
        private int iNotificationId, iRepeatsCount;
		/**
		 * elapsedRealtime of the last alert built outside a call; getDelayUntilNextRepeat measures
		 * from it.
		 */
		private long iLastRepeatInstant;

        MainServiceNoticeableRuleData(RuleData rule_data, List<StatusBarNotification> active_notifications) {
            super(rule_data, active_notifications);
        	iNotifications = new ArrayList<StatusBarNotification>();
            iNotificationId = -1;
            // The reload done by the super constructor is skipped because iNotifications isn't set yet
            reload(rule_data, active_notifications);
        }

        /**
         * Forgets all tracked notifications, hides the alert, then re-offers the active ones
         * through the repost path with sound, vibration and lights off. Every match is re-added
         * and the alert is rebuilt silently with the new count. The null check skips all of this
         * during the super constructor.
         */
        public void reload(ApplicationPreferences.RuleData rule_data, List<StatusBarNotification> active_notifications) {
        	if (iNotifications != null) {
            	synchronized(iNotifications) {
            		iNotifications.clear();
            	}
            	hideNotification();
        		super.reload(rule_data, active_notifications);
            	iServiceNotification.update();
        	}
        }

        /**
         * Read under the lock because alarms, listener callbacks and the service notification all
         * call it.
         */
        protected int getNotificationsCount() {
        	synchronized(iNotifications) {
        		return iNotifications.size();
        	}
        }
    	
        /**
         * Must return an array whose first element is a NotificationCompat.Builder, or null to
         * hide the alert, and whose second element is a NoticeableRuleDataPlaybackResults, or
         * null.
         */
        protected abstract Object[] getNotification(StatusBarNotification notification, boolean play_sound, boolean vibrate, boolean set_lights);
        
        /**
         * Narrows the allowed channels and builds the alert through getNotification. It shows the
         * alert, or hides it when no builder is returned, then updates the repeat counters. It
         * returns the results, created if needed so that notificationUpdated can be set, or null
         * when nothing was reported or changed.
         */
        private NoticeableRuleDataPlaybackResults onNotificationMatchesRule(StatusBarNotification notification, boolean play_sound, boolean vibrate, boolean set_lights) {
        	boolean notification_updated = false;
        	RuleData rule_data = getRuleData();
        	
            // Within silent hours, only the channels configured as silenced are turned off. For
            // example, with sound silenced but vibration not, play_sound becomes false and vibrate
            // keeps its value.
            if (rule_data.areSilentHoursEnabled() && (SelectTimeDialog.inRange(rule_data.getSilentHoursBegin(), rule_data.getSilentHoursEnd(), SelectTimeDialog.getTimeFromNow()))) {
                play_sound = play_sound && !rule_data.areSoundSilencedInSilentHours();
                vibrate = vibrate && !rule_data.areVibrationSilencedInSilentHours();
                set_lights = set_lights && !rule_data.areLedSilencedInSilentHours();
            }
            
            // With the screen on and screen-on reminders disabled, sound and vibration are
            // dropped, but LED lights are still allowed.
            if (!rule_data.isRemindIfScreenOn() && ScreenUtilities.isScreenOn(getBaseContext())) {
                play_sound = false;
                vibrate = false;
            }
            
        	boolean is_call_started = false;
        	// During a call, sound and vibration are dropped, and the last-repeat instant is left
        	// unchanged below.
        	if (rule_data.isDelayingAlarmsWhileInCall() && PhoneCallStateChangedReceiver.isCallStarted(getBaseContext())) {
                play_sound = false;
                vibrate = false;
                is_call_started = true;
            }
        	
            Object[] objects = getNotification(notification, play_sound, vibrate, set_lights);
            // Both casts rely on the getNotification contract; a shorter array or other element
            // types would throw here.
            NotificationCompat.Builder builder = (NotificationCompat.Builder) objects[0];
            NoticeableRuleDataPlaybackResults results = (NoticeableRuleDataPlaybackResults) objects[1];
            if (builder != null){
				LogUtilities.show(this, String.format("Updating notification related to rule %s affecting %s", rule_data.getIdentifier(), rule_data.getPackageName()));
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	                // Using the rule's notification number as request code keeps one PendingIntent
	                // per rule. Otherwise FLAG_UPDATE_CURRENT would overwrite another rule's
	                // extras. The number is taken here already, before the first show.
	                iNotificationId = (iNotificationId >= 0)?iNotificationId:getUnrepeatableNumber();
	                builder.addAction(new NotificationCompat.Action(0, getString(R.string.dismiss_alerts_from_this_rule),
	                    PendingIntent.getBroadcast(getBaseContext(), iNotificationId,
	                    	new Intent(ACTION_DISMISS_ALERTS).setPackage(getPackageName()).putExtra("rule-identifier", rule_data.getIdentifier()).putExtra(Intent.EXTRA_PACKAGE_NAME, rule_data.getPackageName()),
	                        PendingIntent.FLAG_UPDATE_CURRENT)));
	            }
	            // Built after the dismiss action is added, so the action is part of the shown
	            // alert.
	            Notification not = builder.build();
            	// From API 26 the notification channel, not the builder, decides sound and
            	// vibration, so the service plays the rule's sound and pattern itself.
            	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (results != null)) {
            		if (results.hasPlayedSounds) MainService.this.startMediaPlayback(rule_data.getPlayableRingtone(notification), rule_data.getSystemSoundStream()); 
            		if (results.hasVibrated) MainService.this.startVibrator(rule_data.getPlayableVibrationPattern());
            	}
            	showNotification(not);
            	notification_updated = true;
            } else {
				notification_updated = hideNotification();
            }
            // Only alerts that sounded or vibrated count toward the repeat limit; lights-only
            // rebuilds don't.
            if ((results != null) && (results.hasPlayedSounds || results.hasVibrated)) {
            	iRepeatsCount++;
            }
            // Skipped during a call, so time since the last real alert keeps growing. Once the
            // call ends, the repeat is overdue and fires at the next alarm, which is at least 10 s
            // away.
            if (! is_call_started) iLastRepeatInstant = SystemClock.elapsedRealtime();
            if (notification_updated) {
            	if (results == null) results = new NoticeableRuleDataPlaybackResults();
            	results.notificationUpdated = true;
            }
            return results;
        }

        /**
         * Re-alerts with the newest tracked notification, the last one in the list, but only when
         * repeats are still allowed and the interval has passed. Otherwise it returns null, which
         * callers treat as nothing done.
         */
        public NoticeableRuleDataPlaybackResults onAlarm(boolean can_play_sound, boolean can_notify, boolean can_set_leds) {
        	StatusBarNotification notification = null;
        	if (isRepeatingAlerts() && (getDelayUntilNextRepeat() <= 0)) {
        		synchronized(iNotifications) {
                    if (! iNotifications.isEmpty()) notification = iNotifications.get(iNotifications.size() - 1);
        		}
        		if (notification != null) {
                	RuleData rule_data = getRuleData();
					LogUtilities.show(this, String.format("Noticeable rule identified by %s and affecting %s is active due to a alarm", rule_data.getIdentifier(), rule_data.getPackageName()));
                    return onNotificationMatchesRule(notification, can_play_sound, can_notify, can_set_leds);
        		}
        	}
        	return null;
        }
        
        /**
         * Looks for a tracked notification with the same key, newest first. A new post replaces it
         * and moves it to the end. A repost of a tracked key leaves the list unchanged. A repost
         * of an untracked key is added and handled as new, because repost turns false.
         */
        private NoticeableRuleDataPlaybackResults onNotificationPosted(StatusBarNotification notification, boolean repost, boolean play_sound, boolean vibrate, boolean set_lights) {
            if (needsToBeProcessed(notification)) {
            	StatusBarNotification old_notification = null;
                String key = getKey(notification);
                synchronized(iNotifications) {
                    for(int n = iNotifications.size() - 1; n >= 0; n--) {
                    	if (key.equals(getKey(iNotifications.get(n)))) {
                    		old_notification = iNotifications.get(n);
                    		break;
                    	}
                    }
                	if ((old_notification != null) && (!repost)) {
                    	iNotifications.remove(old_notification);
                    }
                    if ((old_notification == null) || (!repost)) {
                    	iNotifications.add(notification);
                    	repost = false;
                    }
                	// With bypassing enabled, an update to an already tracked notification is
                	// treated as a repost and alerts without sound or vibration, and it doesn't
                	// restart the repeat count.
                	if ((old_notification != null) && getRuleData().isBypassingRepostedNotifications()) {
                    	repost = true;
                    	play_sound = false;
                    	vibrate = false;
                	}
                }
                // A genuinely new notification restarts the repeat sequence: the count goes back
                // to zero, so the repeat limit applies afresh.
                if (!repost) iRepeatsCount = 0;
                // When the original event isn't to be notified, the first alert only sets lights;
                // sound and vibration come later from repeat alarms.
                if (!getRuleData().isNotifyngOriginalEvent()) {
                	play_sound = false;
                	vibrate = false;
                }
            	return onNotificationMatchesRule(notification, play_sound, vibrate, set_lights);
            }
            return null;
        }
        
        /**
         * Entry point used by the service for real posts, so repost is false here.
         */
        public NoticeableRuleDataPlaybackResults onNotificationPosted(StatusBarNotification notification, boolean can_play_sound, boolean can_notify, boolean can_set_lights) {
        	return onNotificationPosted(notification, false, can_play_sound, can_notify, can_set_lights);
        }
        
        /**
         * Adds matches silently and always returns false, so reload never removes anything from
         * the shared list and the other rules still see these notifications.
         */
        public boolean onNotificationReposted(StatusBarNotification notification) {
        	onNotificationPosted(notification, true, false, false, false);
        	return false;
        }

        /**
         * Removes the newest tracked entry with the same key. It returns true only when that
         * removal emptied the list and the alert was hidden; an untracked key changes nothing and
         * returns false.
         */
        public boolean onNotificationRemoved(StatusBarNotification notification) {
            boolean removed = false;
            String key = getKey(notification);
            synchronized(iNotifications) {
                for(int n = iNotifications.size() - 1; n >= 0; n--)
                    if (key.equals(getKey(iNotifications.get(n)))) {
                        iNotifications.remove(n);
                        if (iNotifications.isEmpty()) {
							hideNotification();
							removed = true;
                        } else {	
                            // After one of several tracked notifications goes away, the alert is
                            // rebuilt from the newest one left, with lights only and no sound or
                            // vibration, and the service notification shows the new count.
                            onNotificationMatchesRule(iNotifications.get(iNotifications.size() - 1), false, false, true);
                            iServiceNotification.update();
                        }
                        break;
                    }
            }
            if (removed) {
            	RuleData rule_data = getRuleData();
				LogUtilities.show(this, String.format("Notification removed from rule identified by %s affecting %s", rule_data.getIdentifier(), rule_data.getPackageName()));
            }
            return removed;
        }

        /**
         * Assigns the id on first use and then keeps it, so each later call replaces the same
         * alert.
         */
        private void showNotification(Notification notification) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            iNotificationId = (iNotificationId >= 0)?iNotificationId:getUnrepeatableNumber();
            nm.notify(iNotificationId, notification);
        }
        
        /**
         * Cancels the alert when an id was ever assigned and returns true in that case, even if no
         * alert is currently shown. The id is kept for reuse. The service notification is
         * refreshed in every case.
         */
        private boolean hideNotification() {
        	if (iNotificationId >= 0) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(iNotificationId);
        	iServiceNotification.update();
        	return iNotificationId >= 0;
        }

        /**
         * With cancellation, it cancels a copy of the tracked notifications, because each
         * cancellation leads to onNotificationRemoved, which edits iNotifications. Without it, the
         * tracked list is dropped and the alert hidden, the app's own notifications stay, and
         * repeats stop because the list is empty.
         */
        public void onAlertsDismissed(boolean cancel_app_notifications) {
            if (cancel_app_notifications) {
            	List<StatusBarNotification> list = new ArrayList<StatusBarNotification>();
            	synchronized(iNotifications) {
            		list.addAll(iNotifications);
            	}
            	for(StatusBarNotification notification : list) {
            		cancel(notification);
            	}
            } else {
	        	synchronized(iNotifications) {
	                iNotifications.clear();
	        	}
        	    if (hideNotification()) iServiceNotification.update();
            }
        }

        /**
         * Hides the alert without clearing the tracked list; the object is already out of
         * iRulesData.
         */
        public void onRuleDeleted() {
            hideNotification();
        }
        
        /**
         * Empties the tracked list and hides the alert, so isRepeatingAlerts turns false and
         * setNextAlarm won't schedule for this rule.
         */
        public void onListenerDisconnected() {
        	synchronized(iNotifications) {
                iNotifications.clear();
            }
            hideNotification();
        }
        
        /**
         * false when the rule is disabled, when a positive repeat limit has been reached, or when
         * nothing is tracked; a limit of zero or less means unlimited. The alert at post time
         * counts too, so a limit of 3 with a sounding first alert allows two repeats.
         */
        public boolean isRepeatingAlerts() {
        	RuleData rule_data = getRuleData();
        	if (!rule_data.isEnabled()) return false;
        	if ((rule_data.getRepeatsCount() > 0) && (iRepeatsCount >= rule_data.getRepeatsCount())) return false;
        	synchronized(iNotifications) {
        		return !iNotifications.isEmpty();
        	}
        }
        
        /**
         * Interval minus the time since the last alert, using the same millisecond clock as
         * elapsedRealtime; the value is negative when overdue. For example, an interval of 60000
         * with 75000 elapsed gives -15000, which is due. During a call it is raised to at least
         * 60000.
         */
        public long getDelayUntilNextRepeat() {
        	RuleData rule_data = getRuleData();
        	long elapsed = rule_data.getRepeatsInterval() - (SystemClock.elapsedRealtime() - iLastRepeatInstant);
        	if (rule_data.isDelayingAlarmsWhileInCall() && PhoneCallStateChangedReceiver.isCallStarted(getBaseContext())) {
        		elapsed = Math.max(elapsed, MIN_DELAY_BEFORE_NEXT_ALERT_AFTER_A_PHONE_CALL);
        	}
        	return elapsed;
        }
    }

    /**
     * Cancels or snoozes each matching notification as it is posted, and counts the successes in
     * iDeletedNotifications.
     */
    private class MainServiceDeleteRuleData extends MainServiceNotNoticeableRuleData {

        MainServiceDeleteRuleData(RuleData rule_data, List<StatusBarNotification> active_notifications) {
            super(rule_data, active_notifications);
        }

        /**
         * The counter only grows when cancel returns true, that is when the notification was
         * snoozed or is clearable.
         */
        public boolean onPostedNotificationMatchesRule(StatusBarNotification notification) {
            boolean res = cancel(notification);
            if (res) iDeletedNotifications++;
            return res;
        }
    }

    /**
     * Builds the alert for play-sound rules. getNotification always returns a builder, so its
     * alerts are always shown or replaced, never hidden through getNotification.
     */
    private class MainServicePlaySoundRuleData extends MainServiceNoticeableRuleData {
    	/**
    	 * Full LED cycle in milliseconds: setLights gets half for on and half for off, 500 ms
    	 * each.
    	 */
    	private static final int LED_LIGHT_BLINK_INTERVAL = 1000;
    	
        MainServicePlaySoundRuleData(RuleData rule_data, List<StatusBarNotification> active_notifications) {
            super(rule_data, active_notifications);
        }

        protected Object[] getNotification(StatusBarNotification notification, boolean play_sound, boolean vibrate, boolean set_lights) {
        	RuleData rule_data = getRuleData();
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "recurrent-notification-channel");
        	NoticeableRuleDataPlaybackResults results = new NoticeableRuleDataPlaybackResults(); 
        	
           	// Sound is only reported when it was allowed and the rule yields a ringtone URI; a
           	// null URI leaves hasPlayedSounds false, so later rules may still play.
           	if (play_sound) {
            	Uri uri = rule_data.getPlayableRingtone(notification);
            	if (uri != null) {
            		results.hasPlayedSounds = true;
                	builder.setSound(uri, rule_data.getSystemSoundStream());
            	}
           	}
        	// Vibrates when allowed and the mode is "on", or when the mode follows the device
        	// settings and VibratorUtilities says the device should vibrate.
        	if (vibrate && (RuleData.VIBRATE_ON.equals(rule_data.getVibrate()) || (RuleData.VIBRATE_ACCORDING_DEVICE_SETTINGS.equals(rule_data.getVibrate()) && VibratorUtilities.shouldVibrate(getBaseContext())))) {
        		results.hasVibrated = true;
        		builder.setVibrate(rule_data.getPlayableVibrationPattern());
        	}
        	
        	int defaults = 0;
        	// The colour is stored as hexadecimal text and parsed with radix 16. For example,
        	// "FF0000" gives 16711680.
        	if (set_lights && (!RuleData.NO_LED.equals(rule_data.getLedColor()))) {
        		results.hasSetLedLights = true;
        		defaults |= NotificationCompat.DEFAULT_LIGHTS;
        		builder.setLights(Integer.parseInt(rule_data.getLedColor(), 16), LED_LIGHT_BLINK_INTERVAL/2, LED_LIGHT_BLINK_INTERVAL/2);
        	}
            
			LogUtilities.show(this, String.format(
				"Generating a notification that %s, %s and %s", results.hasPlayedSounds?"play sound":"don't play sound", results.hasVibrated?"vibrates":"don't vibrates", results.hasSetLedLights?"sets LED light":"don't sets LED light"));
        	// Defaults hold only DEFAULT_LIGHTS, when lights are set, so no default sound or
        	// vibration is mixed in.
        	builder.setDefaults(defaults);
            builder.setAutoCancel(false);
            builder.setOngoing(false);
            // Uses the original notification's post time, not the time of this alert or repeat.
            builder.setWhen(notification.getPostTime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // Grouped under this app's package together with the service notification, which
                // is the group summary.
                builder.setGroup(getPackageName());
                builder.setGroupSummary(false);
            }
            builder.setContentTitle(PackageManagerUtilities.getApplicationLabel(getBaseContext(), rule_data.getPackageName(), rule_data.getPackageName()));
            // Tapping the alert fires the original notification's content intent.
            builder.setContentIntent(notification.getNotification().contentIntent);
            // Shows how many notifications this rule currently tracks.
            int count = getNotificationsCount();
            builder.setContentText(getResources().getQuantityString(R.plurals.active_notifications_matching_rule, count, count));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable icon = PackageManagerUtilities.getApplicationIcon(getBaseContext(), rule_data.getPackageName());
                // Only BitmapDrawable icons can supply a bitmap; other drawable types leave no
                // large icon.
                if ((icon != null) && (icon instanceof BitmapDrawable))
                	builder.setLargeIcon(((BitmapDrawable) icon).getBitmap());
            }
            
            builder.setSmallIcon(R.drawable.ic_stat_notification);
            // On API 26 and later the priority is DEFAULT. Before that it is MAX when the rule or
            // the global preference wants a status-bar icon, and MIN otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.setPriority((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationCompat.PRIORITY_DEFAULT:(rule_data.isShowingStatusBarIcon() || ApplicationPreferences.getBoolean("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT))?NotificationCompat.PRIORITY_MAX:NotificationCompat.PRIORITY_MIN);
            
            return new Object[] { builder, results };
        }
    }

    /**
     * Handles the dismiss action from alerts, the ask-for-apps request and device unlock. It also
     * keeps the remembered answers to the "also cancel the app's notifications" question, globally
     * or per rule.
     */
    private class MainServiceBroadcastReceiver extends EnhancedBroadcastReceiver {
    	private static final String DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY = "dont-request-confirmation-about-rule";
    	private static final String CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY = "cancel-app-notifications-when-dismiss-rule-notifications";
    	
        MainServiceBroadcastReceiver(Context context) {
            super(context);
        }

        /**
         * Builds a per-rule key, for example "dont-request-confirmation-about-rule-" followed by
         * the rule identifier.
         */
        private String getKey(String key, String rule_identifier) {
            return String.format("%s-%s", key, rule_identifier);
        }
        
        /**
         * true means the user must be asked. Whenever the global key exists, its value decides for
         * all rules and the per-rule key is ignored.
         */
        private boolean areRequestingConfirmationAboutAppNotificationsCancellationWhenDismissRuleNotifications(String rule_identifier) {
        	if (ApplicationPreferences.hasKey(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY)) {
                return !ApplicationPreferences.getBoolean(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY, false);
        	} else {
                return !ApplicationPreferences.getBoolean(getKey(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY, rule_identifier), false);
        	}
        }
        
        /**
         * Same precedence as the confirmation check: the global answer overrides the per-rule one.
         */
        private boolean isDismissingAppNotificationsWhenDismissRuleNotifications(String rule_identifier) {
        	if (ApplicationPreferences.hasKey(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY)) {
        		return ApplicationPreferences.getBoolean(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY, false);
        	} else {
        		return ApplicationPreferences.getBoolean(getKey(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY, rule_identifier), false);
        	}
        }
        
        /**
         * A null identifier writes the global pair of keys; otherwise the rule's own pair is
         * written. Either way the "don't ask" flag is set to true.
         */
        private void setDontRequestingConfirmationAboutAppNotificationsCancellationWhenDismissRuleNotifications(String rule_identifier, boolean cancel_app_notifications) {
        	if (rule_identifier == null) {
        		ApplicationPreferences.putBoolean(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY, cancel_app_notifications);
                ApplicationPreferences.putBoolean(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY, true);
        	} else {
                ApplicationPreferences.putBoolean(getKey(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY, rule_identifier), cancel_app_notifications);
                ApplicationPreferences.putBoolean(getKey(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY, rule_identifier), true);
        	}
        }
        
        /**
         * Deletes per-rule answer keys whose rule no longer exists. The global keys have no "-"
         * suffix after the prefix, so they don't match, and an empty suffix is skipped.
         */
        private void removeDeletedRulesData() {
        	Set<String> rules = ApplicationPreferences.getPreferences().getAll().keySet();
        	for(String key : rules) {
        		String rule_identifier = null;
        		if (key.startsWith(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY + "-")) rule_identifier = key.substring(DONT_REQUEST_CONFIRMATION_ABOUT_THIS_RULE_KEY.length() + 1);
        		else if (key.startsWith(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY + "-")) rule_identifier = key.substring(CANCEL_APP_NOTIFICATIONS_WHEN_DISMISS_RULE_NOTIFICATIONS_KEY.length() + 1);
        		if ((rule_identifier != null) && (!rule_identifier.isEmpty()) && (!RuleData.exists(rule_identifier))) ApplicationPreferences.removeKey(key);
        	}
        }

        /**
         * Applies the dismissal to the first noticeable rule with this identifier, then
         * reschedules, because that rule may have stopped repeating.
         */
        private void onDismissAlertsConfirmed(String rule_identifier, boolean cancel_app_notifications) {
            synchronized(iRulesData) {
            	for(MainServiceRuleData rule : iRulesData) {
        			if (rule instanceof MainServiceNoticeableRuleData) {
        				if (rule_identifier.equals(rule.getRuleData().getIdentifier())) {
            	            ((MainServiceNoticeableRuleData) rule).onAlertsDismissed(cancel_app_notifications);
                            break;
        				}
        			}
            	}
			}
			setNextAlarm();
        }
        
        /**
         * An intent that carries an answer, as the dialog's does, stores the requested remember
         * options and applies them; both may be stored, per rule first and then globally. Without
         * an answer, a stored answer is applied, or else the dialog activity is launched. Intents
         * without a rule identifier are ignored.
         */
        private void onDismissAlertsRequested(Intent intent) {
            String rule_identifier;
            if ((rule_identifier = intent.getStringExtra("rule-identifier")) != null) {
            	if (intent.hasExtra("cancel-app-notifications")) {
                    boolean cancel_app_notifications = intent.getBooleanExtra("cancel-app-notifications", false);
                    if (intent.getBooleanExtra("dont-request-confirmations-about-selected-rule", false))
                    	setDontRequestingConfirmationAboutAppNotificationsCancellationWhenDismissRuleNotifications(rule_identifier, cancel_app_notifications);
                    if (intent.getBooleanExtra("generalize-answer-to-all-rules", false))
                    	setDontRequestingConfirmationAboutAppNotificationsCancellationWhenDismissRuleNotifications(null, cancel_app_notifications);
					LogUtilities.show(this, String.format("Dismissing alerts %s confirmed now by user", cancel_app_notifications?"and also the app notifications":", but not the app notifications, "));
        	        onDismissAlertsConfirmed(rule_identifier, cancel_app_notifications);
            	} else {
                	if (! areRequestingConfirmationAboutAppNotificationsCancellationWhenDismissRuleNotifications(rule_identifier)) {
						LogUtilities.show(this, String.format("Dismissing alerts %s confirmed previously by user", isDismissingAppNotificationsWhenDismissRuleNotifications(rule_identifier)?"and also the app notifications":", but not the app notifications, "));
                		onDismissAlertsConfirmed(rule_identifier, isDismissingAppNotificationsWhenDismissRuleNotifications(rule_identifier));
                    } else {
                        Intent i = new Intent(getBaseContext(), ShowCancelAppNotificationsDialog.class);
                        i.putExtra("rule-identifier", rule_identifier);
                        i.putExtra("package-name", intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME));
                        i.putExtra("action", ACTION_DISMISS_ALERTS);
						LogUtilities.show(this, "Requesting user confirmation before dismiss of a alert");
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a service rather than an activity.
                        startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
            	}
            }
        }
        
        /**
         * Collects the unique package names of active notifications in the order the system
         * returns them, this app's own included, and sends them back in a package-restricted
         * broadcast. The list is empty when the system returns null.
         */
        private void onAskForAppsWithActiveNotifications() {
            ArrayList<String> apps = new ArrayList<String>();
            StatusBarNotification[] notifications = getActiveNotifications();
            if (notifications != null) {
            	for(StatusBarNotification notification : notifications) {
            		if (!apps.contains(notification.getPackageName()))
            			apps.add(notification.getPackageName());
            	}
            }
            sendBroadcast(new Intent(ACTION_APPS_WITH_ACTIVE_NOTIFICATIONS).setPackage(getPackageName()).putStringArrayListExtra(EXTRA_APPS_LIST, apps));
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
	            String action = intent.getAction();
				LogUtilities.show(this, String.format("Received event %s", action));
		        // The user unlocking the device stops any alert sound that is playing.
		        if (Intent.ACTION_USER_PRESENT.equals(action)) {
		            stopMediaPlayback();
		        }
	            else if (ACTION_DISMISS_ALERTS.equals(action)) {
	            	onDismissAlertsRequested(intent);
	            }
	            else if (ACTION_ASK_FOR_APPS_WITH_ACTIVE_NOTIFICATIONS.equals(action)) {
	            	onAskForAppsWithActiveNotifications();
	            }
        	} catch (Exception e) {
				LogUtilities.show(this, e);
        	}
        }

        public void enable() {
        	// Runs before listening starts, so stale per-rule answers are gone before any
        	// dismissal reads them.
        	removeDeletedRulesData();
            enable(new String[] {
            	ACTION_DISMISS_ALERTS,
            	ACTION_ASK_FOR_APPS_WITH_ACTIVE_NOTIFICATIONS,
                Intent.ACTION_USER_PRESENT
            });
        }
    }

    /**
     * Orders rules by ascending priority value, so lower values are processed first and can block
     * sound, vibration and lights for later rules.
     */
    private class MainServiceRulesDataComparator implements Comparator<MainServiceRuleData> {
    	MainServiceRulesDataComparator() {
    		super();
    	}

		@Override
		public int compare(MainServiceRuleData o1, MainServiceRuleData o2) {
			return (o1.getRuleData().getPriority() < o2.getRuleData().getPriority())?-1:(o1.getRuleData().getPriority() == o2.getRuleData().getPriority())?0:1;
		}
    }
    
    /**
     * Collections.sort is stable, so notifications with equal post times keep the order the system
     * returned.
     */
    private class MainServiceStatusBarNotificationsComparator implements Comparator<StatusBarNotification>  {
    	MainServiceStatusBarNotificationsComparator() {
    		super();
    	}

		@Override
		public int compare(StatusBarNotification arg0, StatusBarNotification arg1) {
			// Newest first. Since reload walks the list backwards, the newest active notification
			// ends up last in each rule's tracked list.
			return (arg0.getPostTime() > arg1.getPostTime())?-1:(arg0.getPostTime() == arg1.getPostTime())?0:1;
		}
    }
    
    /**
     * The persistent notification summarizing rules, tracked notifications and deleted
     * notifications. Every update rebuilds it from iRulesData through build.
     */
    private class MainServiceNotification extends ServiceNotification {
    	/**
    	 * getUnrepeatableNumber skips this value so that rule alerts never reuse it.
    	 */
    	private static final int NOTIFICATION_ID = 101;
    	
    	MainServiceNotification(MainService service) {
    		super(service, NOTIFICATION_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    	}

        /**
         * Returns null when the service is disabled. It also returns null when, while connected,
         * no notification is tracked and the preference asks to show only with active rules. For
         * example, 3 rules, 2 of them enabled, one tracking 2 notifications give 3, 2, 2.
         */
        private NotificationNumbers getNotificationNumbers() {
            if (!ApplicationPreferences.getBoolean("service-enabled", false)) return null;
            NotificationNumbers numbers = new NotificationNumbers();
            synchronized(iRulesData) {
            	for(MainServiceRuleData rule : iRulesData) {
                    RuleData rule_data = rule.getRuleData();
                    numbers.definedRules++;
                    if (rule_data.isEnabled()) {
                        numbers.enabledRules++;
            			if (rule instanceof MainServiceNoticeableRuleData) {
                            int count = ((MainServiceNoticeableRuleData) rule).getNotificationsCount();
                            if (count > 0) {
                            	numbers.activeNotifications += count;
                                if (rule_data.isShowingStatusBarIcon())	numbers.rulesActivesShowingStatusbarIcon++;
                            }
            			}
                    }
                }
            }
            // A disconnected listener always yields numbers, so the warning about the missing
            // connection is shown even when nothing is tracked.
            return ((numbers.activeNotifications == 0) && iListenerConnected && ApplicationPreferences.SHOW_NOTIFICATION_WHEN_ACTIVE_RULES.equals(ApplicationPreferences.getString("show-notification", ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT)))?null:numbers;
        }

		@Override
        protected Notification build() {
        	// A null result makes build return null instead of a notification.
        	NotificationNumbers numbers = getNotificationNumbers();
        	LogUtilities.show(this, (numbers==null)?"Service notification numbers: null":String.format("Service notification numbers: %d %d %d %d", numbers.definedRules, numbers.enabledRules, numbers.activeNotifications, numbers.rulesActivesShowingStatusbarIcon));
            if (numbers != null) {
                List<String> texts = new ArrayList<String>();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), "backgrund-service-notification-channel");
                builder.setDefaults(0);
                builder.setAutoCancel(false);
                builder.setOngoing(true);
                // Shows the time of the last rule load, which is 0 before the first load.
                builder.setWhen(iRulesLastLoadTime);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    builder.setGroup(getPackageName());
                    builder.setGroupSummary(true);
                }
                builder.setSmallIcon(R.drawable.ic_stat_notification_permanent);
                if (iListenerConnected) {
                    builder.setContentTitle((numbers.definedRules == 0)?getString(R.string.no_rules_defined):(numbers.enabledRules == 0)?getString(R.string.no_enabled_rules_count):getResources().getQuantityString(R.plurals.enabled_rules_count, numbers.enabledRules, numbers.enabledRules));
                    // Both branches use NOTIFICATION_ID as request code, but their intents differ
                    // by component or action, so they map to different PendingIntents.
                    builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent(getBaseContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    builder.setContentTitle(getString(R.string.listener_service_isnt_connected_title));
                    builder.setContentIntent(PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), PendingIntent.FLAG_UPDATE_CURRENT));
                }
                // The first text line is the connection state and also the collapsed content text;
                // further lines appear only in the expanded BigTextStyle.
                texts.add(getString(iListenerConnected?R.string.listener_service_is_connected:R.string.listener_service_isnt_connected));
                builder.setContentText(texts.get(0));
                if (iListenerConnected) {
                    if (numbers.enabledRules > 0) {
                        texts.add((numbers.activeNotifications == 0)?getString(R.string.no_notifications_matching_enabled_rules):getResources().getQuantityString(R.plurals.active_notifications_matching_enabled_rules, numbers.activeNotifications, numbers.activeNotifications));
                    }
                    texts.add((iDeletedNotifications == 0)?getString(R.string.no_deleted_notifications_count):getResources().getQuantityString(R.plurals.deleted_notifications_count, iDeletedNotifications, iDeletedNotifications));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtilities.join(texts, "\n")));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					builder.setPriority((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?NotificationCompat.PRIORITY_DEFAULT:((numbers.rulesActivesShowingStatusbarIcon > 0) || ApplicationPreferences.getBoolean("show-statusbar-icon", ApplicationPreferences.SHOW_STATUSBAR_ICON_DEFAULT))?NotificationCompat.PRIORITY_MAX:NotificationCompat.PRIORITY_MIN);
                return builder.build();
            }
            return null;
        }

        /**
         * Totals filled by one pass over iRulesData; all start at zero.
         */
        private class NotificationNumbers {
            public int definedRules, enabledRules, activeNotifications, rulesActivesShowingStatusbarIcon;

            public NotificationNumbers() {
                definedRules = enabledRules = activeNotifications = rulesActivesShowingStatusbarIcon = 0;
            }
        }
    }
}
