/*
 * Schedules one-off alarms through AlarmManager and routes each firing to in-process observers
 * registered per action string. scheduleAtTime turns a wall-clock time into an elapsed-realtime
 * trigger, stores an AlarmData in the static iAlarmsData list and registers a PendingIntent aimed
 * back at this receiver. When a broadcast arrives, onReceive removes every stored alarm whose time
 * has passed and hands its action and parameter to each observer whose action list contains it.
 * Both lists are static and guarded by locking on the lists themselves, and the receive path takes
 * iAlarmsData first, then iObservers. If no observer takes a due alarm, Main.onNotNotifiedAlarm is
 * told the broadcast's action.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.notificationsmanager2.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
    private static final long DEFAULT_DELTA_TIME = 10000;
    /**
     * Floor in milliseconds for how far ahead scheduleAtTime sets an alarm; earlier or past times
     * are pushed out to this delay.
     */
    private static final long MIN_DELTA_TIME = 10000;
    
    /**
     * Intent action of every PendingIntent this class builds; the extras carry the alarm's own
     * action and its gid.
     */
    private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
    private static final String EXTRA_ACTION = "action";
    private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
    
    public interface EnhancedAlarmObserver {
        public void onAlarm(String action, Object parameter);
    }

    /**
     * Pairs one observer with the actions it listens for; addObserver keeps at most one such entry
     * per observer instance, compared by reference.
     */
    private static class EnhancedAlarmObserverData {
        private EnhancedAlarmObserver observer;
        private List<String> actions = new ArrayList<String>();
        
        EnhancedAlarmObserverData(EnhancedAlarmObserver observer, String actions[]) {
            this.observer = observer;
            Collections.addAll(this.actions, actions);
        }
        
        public boolean observes(String action) { return this.actions.contains(action); }
        public void notify(String action, Object parameter) { observer.onAlarm(action, parameter); }
        
        /**
         * Merges new actions, skipping nulls and ones already present, so the list holds no
         * duplicates; always returns true.
         */
        public boolean add(String actions[]) {
            if (actions != null) {
    			synchronized(this.actions) {
    	            for (String action : actions) if (action != null) if (!this.actions.contains(action)) this.actions.add(action);
    			}
            }
            return true;
        }
        
        /**
         * Returns true once the last action is gone, which removeObserver uses as its cue to drop
         * the whole entry.
         */
        public boolean delete(String action) {
        	synchronized(this.actions) {
        		this.actions.remove(action);
	            return (this.actions.isEmpty());
        	}
        }
    }
    
    /**
     * One pending alarm; when is in SystemClock.elapsedRealtime milliseconds, matching the
     * ELAPSED_REALTIME_WAKEUP type used in schedule.
     */
    private static class AlarmData {
        public final int gid;
        public final String action;
        public final Object object;
        public long when;
        
        AlarmData(int gid, String action, Object object, long when) {
            this.gid = gid;
            this.action = action;
            this.object = object;
            this.when = when;
        }
        
        private PendingIntent getPendingIntent(Context context) {
            Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
            intent.setAction(ACTION_ALARM_SCHEDULED);
            intent.putExtra(EXTRA_ACTION, this.action);
            intent.putExtra(EXTRA_INTERNAL_IDENTIFIER, this.gid);
            // Using the unique gid as request code keeps each alarm's PendingIntent distinct, so
            // cancel matches only this alarm and FLAG_UPDATE_CURRENT does not fold two alarms into
            // one.
            return PendingIntent.getBroadcast(context, this.gid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        @SuppressLint("NewApi")
		public void schedule(Context context) {
        	// With exact alarms on, API 23 and later use setExactAndAllowWhileIdle so the alarm
        	// can fire in Doze, and API 19 to 22 use setExact; otherwise, or on older APIs, plain
        	// set is used.
        	if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    	am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
        	} else if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    	am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
        	} else {
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		    	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.when, getPendingIntent(context));
        	}
			// The log converts the elapsed-realtime target back to wall-clock time by adding the
			// remaining delay to the current time.
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format(
					"Added %s alarm identified by %s to be scheduled in %d seconds, at %s (now is %s)",
					iSetExactAlarms ? "exact" : "inexact", this.action,
					(this.when - SystemClock.elapsedRealtime()) / 1000,
					DateTimeUtilities.getTimeString(System.currentTimeMillis() + (this.when - SystemClock.elapsedRealtime())),
					DateTimeUtilities.getNowString()));
        }
        
        public void cancel(Context context) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(getPendingIntent(context));
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
        }
    }

    /**
     * Both flags are read when an alarm is scheduled or received, so changing them affects only
     * later calls.
     */
    private static boolean iUseWakeLock = false;
    private static boolean iSetExactAlarms = true;
    private static final List<EnhancedAlarmObserverData> iObservers = new ArrayList<EnhancedAlarmObserverData>();
    private static final List<AlarmData> iAlarmsData = new ArrayList<AlarmData>();
    /**
     * Incremented before use, so the first alarm gets gid 1; nothing in this class resets it.
     */
    private static int iLastGID = 0;
    
    /**
     * Calls every observer listening for event, newest registration first, while holding the
     * iObservers lock; returns whether at least one was called.
     */
    private static boolean onReceive(Context context, String event, Object object) {
        boolean found = false;
        synchronized (iObservers) {
    		LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event '%s' at %s", event, DateTimeUtilities.getNowString()));
            for (int i=iObservers.size()-1;i>=0;i--) {
                EnhancedAlarmObserverData od = iObservers.get(i);
    			if (od.observes(event)) {
    				LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Calling observer code for event '%s'", event));
                    od.notify(event, object);
                    found = true;
                }
            }
        }
        return found;
    }
    
    private static boolean onReceive(Context context, AlarmData alarmData) {
    	return onReceive(context, alarmData.action, alarmData.object);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (iAlarmsData) {
        	PowerManager.WakeLock wakelock = null;
        	if (iUseWakeLock) wakelock = WakeLockUtilities.acquire(context, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
        	try {
        		LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
        		long now = SystemClock.elapsedRealtime();
        		boolean handled = false;
        		// Walks backwards so remove(i) does not shift entries still to be visited. Every
        		// due alarm is delivered, not only the one this broadcast was for: alarms due at
        		// 5000 and 6000 ms both go out on a broadcast at 6500 ms, and the later broadcast
        		// then finds nothing due and reports to Main.onNotNotifiedAlarm.
        		for (int i=iAlarmsData.size()-1;i>=0;i--) {
        			AlarmData data = iAlarmsData.get(i);
        			if (data.when <= now) handled = onReceive(context, iAlarmsData.remove(i)) | handled;
        		}
        		// Reached when no due alarm had an observer, including when nothing was due yet;
        		// the action comes from the broadcast's extra, not from a stored alarm.
        		if (!handled) Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
        	} catch (Exception e) { LogUtilities.show(EnhancedAlarmsReceiver.class, e);
        	} finally { if (wakelock != null) WakeLockUtilities.release(wakelock); }
		}
    }
    
    /**
     * Ignores a null observer and null or empty arrays; an observer already registered gets the
     * actions merged into its existing entry instead of a second entry.
     */
    public static void addObserver(EnhancedAlarmObserver observer, String actions[]) {
        if ((observer != null) && (actions != null) && (actions.length > 0)) {
            synchronized (iObservers) {
                boolean found = false;
                for (int i=iObservers.size()-1;i>=0;i--) {
                    EnhancedAlarmObserverData od = iObservers.get(i);
                    if (od.observer == observer) {
                    	od.add(actions);
                    	found = true;
                    	break;
                    }
                }
                if (!found) iObservers.add(new EnhancedAlarmObserverData(observer, actions));
            }
        }
    }
    
    public static void addObserver(EnhancedAlarmObserver observer, String action) { addObserver(observer, new String[]{action}); }
    
    /**
     * Drops the action from the observer's entry and removes the entry only once its list is
     * empty; while other actions remain, found stays null and only that one action is gone.
     */
    public static void removeObserver(EnhancedAlarmObserver observer, String action) {
        synchronized (iObservers) {
            EnhancedAlarmObserverData found = null;
            for (int i=iObservers.size()-1;i>=0;i--) {
                EnhancedAlarmObserverData od = iObservers.get(i);
                if ((od.observer == observer) && od.delete(action)) {
                	found = od;
                	break;
                }
            }
            if (found != null) iObservers.remove(found);
        }
    }
    
    /**
     * Removes the observer's entry together with all its actions in one step.
     */
    public static void removeObserver(EnhancedAlarmObserver observer) {
        synchronized (iObservers) {
            EnhancedAlarmObserverData found = null;
            for (int i=iObservers.size()-1;i>=0;i--) {
                EnhancedAlarmObserverData od = iObservers.get(i);
                if (od.observer == observer) {
                	found = od;
                	break;
                }
            }
            if (found != null) iObservers.remove(found);
        }
    }
    
    /**
     * when is wall-clock milliseconds and the remaining delay is re-based onto elapsedRealtime. A
     * time 3000 ms ahead gives 3000 < 10000, so the alarm is set 10000 ms from now; a time 60000
     * ms ahead stays 60000. A null event schedules nothing.
     */
    public static void scheduleAtTime(Context context, String event, Object parameter, long when) {
    	if (event != null) {
    		synchronized (iAlarmsData) {
    			long timeToSchedule = when - System.currentTimeMillis();
				if (timeToSchedule < MIN_DELTA_TIME) {
					LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Updating schedule time for '%s' due to is set to the past", event));
					timeToSchedule = MIN_DELTA_TIME;
				}
    			// The gid is incremented under the iAlarmsData lock, so concurrent calls get
    			// distinct ids and distinct PendingIntents.
    			AlarmData data = new AlarmData(++iLastGID, event, parameter, SystemClock.elapsedRealtime() + timeToSchedule);
    			iAlarmsData.add(data);
    			data.schedule(context);
    		}
    	}
    }
 
    /**
     * delay is milliseconds from now; values under 10000 are raised to that floor by
     * scheduleAtTime.
     */
    public static void schedule(Context context, String event, Object parameter, long delay) {
		scheduleAtTime(context, event, parameter, System.currentTimeMillis() + delay);
    }
    
    /**
     * Removes and cancels every stored alarm with this action; data.action is never null because
     * scheduleAtTime rejects null events.
     */
    public static void cancel(Context context, String event) {
		synchronized (iAlarmsData) {
			for (int i=iAlarmsData.size()-1;i>=0;i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(event)) {
					iAlarmsData.remove(i);
					data.cancel(context);
				}
			}
		}
    }

    public static void cancel(Context context, String events[]) {
    	if (events != null) for (String event : events) cancel(context, event);
    }
    
    /**
     * True while an alarm with this action is stored and has not yet been delivered or cancelled.
     */
    public static boolean hasPendingAlarms(Context context, String event) {
		synchronized (iAlarmsData) { for (int i=iAlarmsData.size()-1;i>=0;i--) if (iAlarmsData.get(i).action.equals(event)) return true; }
		return false;
    }
    
    public static void setUseWakeLocks(boolean enable) { iUseWakeLock = enable; }
    public static void setExactAlarms(boolean exact) { iSetExactAlarms = exact; }
}
