/*
 * Stores the notification-rule settings and the app-wide flags in the default SharedPreferences,
 * through static typed helpers that commit each write on its own. initialize must run first: it
 * records the Context that every preference call uses, fills the resource-driven defaults and
 * labels, and stamps the stored version. RuleData loads one rule's values under keys of the form
 * "rule-<name>-<identifier>", tracks unsaved edits with a dirty flag, and writes everything back
 * in save(). RuleObservers keeps a static listener registry that save() and delete() notify.
 * SearchedText holds one text condition and encodes it as a single string for the rule's ordered
 * string set.
 */
package com.briravex.notificationsmanager2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static holder: nothing here is per-instance, and every accessor depends on the Context set by
 * initialize.
 */
public class ApplicationPreferences {

	/**
	 * One rule, read from preferences when constructed and written back only by save() after a
	 * setter has changed something. A rule with a null identifier has never been saved; save()
	 * gives it a random identifier the first time.
	 */
	public static class RuleData {
		
		/**
		 * One text condition of a rule: plain substring or wildcard pattern, optional case
		 * sensitivity, and optional inversion of the result.
		 */
		public static class SearchedText {
			
			/**
			 * Field separator of the stored form; the text comes last so it may contain this
			 * character itself.
			 */
			private static final String SEPARATOR = "~";
			
			public final String text;
			public final boolean casesensitive, reverse, regexp;
			
			/**
			 * Pattern compiled on the first regexp match and reused afterwards; the fields are
			 * final, so the cache never goes stale.
			 */
			private Pattern iPattern;
			/**
			 * Lower-cased copy of the text for case-insensitive substring matching, also built
			 * lazily on first use.
			 */
			private String iSearcheableText;
			
			/**
			 * Parses the form written by storeable(). The limit of 4 keeps any separators inside
			 * the text, so "true~false~true~a~b" yields text "a~b". Input with fewer than three
			 * separators throws ArrayIndexOutOfBoundsException.
			 */
			protected SearchedText(String storeable) {
				iPattern = null;
				iSearcheableText = null;
				// parts[0..2] are the three flags and parts[3] the text; Boolean.parseBoolean
				// turns anything other than "true" into false.
				String[] parts = storeable.split(SEPARATOR, 4);
				this.text = parts[3];
				casesensitive = Boolean.parseBoolean(parts[0]);
				reverse = Boolean.parseBoolean(parts[1]);
				regexp = Boolean.parseBoolean(parts[2]);
			}
			
			/**
			 * Builds a condition from the editor's values; nothing is compiled until match() is
			 * first called.
			 */
			public SearchedText(String text, boolean casesensitive, boolean reverse, boolean regexp) {
				iPattern = null;
				iSearcheableText = null;
				this.text = text;
				this.casesensitive = casesensitive;
				this.reverse = reverse;
				this.regexp = regexp;
			}

			/**
			 * Returns whether the given notification text satisfies the condition, with the
			 * reverse flag applied last. A null input counts as no match, so with reverse set it
			 * returns true.
			 */
			public boolean match(String another) {
				boolean result = false;
				if (another == null) result = false;
				else if (regexp) {
					// Turns the text into a wildcard pattern: each "." becomes a literal "[.]" and
					// each "*" becomes ".*". For "a*.com" the first replace gives "a*[.]com" and
					// the second "a.*[.]com". Other regex characters in the text keep their regex
					// meaning.
					if (iPattern == null)
						iPattern = Pattern.compile(text.replaceAll("[.]", "[.]").replaceAll("[*]", ".*"), casesensitive?0:Pattern.CASE_INSENSITIVE);
					// find() accepts a match anywhere in the input, so the pattern needs no
					// leading or trailing ".*".
					result = iPattern.matcher(another).find();
				} else {
					// Only the rule's own text is cached; the incoming text is lower-cased again
					// on each call.
					if (iSearcheableText == null) iSearcheableText = casesensitive?text:text.toLowerCase();
					if (!casesensitive) another = another.toLowerCase();
					result = another.contains(iSearcheableText);
				}
				// Inversion is applied to both matching modes alike.
				if (reverse) result = !result;
				return result;
			}
			
			/**
			 * Writes "casesensitive~reverse~regexp~text", for example "false~true~false~sale",
			 * which the protected constructor parses back. equals() and setSearchedTexts also
			 * compare conditions by this string.
			 */
			protected String storeable() {
				return String.format("%s%s%s%s%s%s%s", Boolean.toString(casesensitive), SEPARATOR, Boolean.toString(reverse), SEPARATOR, Boolean.toString(regexp), SEPARATOR, text);
			}
		}
	
		/**
		 * These defaults and the value/description arrays are filled from string resources by
		 * initializeConstants, so they stay null or false until initialize has run.
		 */
		public static boolean USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_DEFAULT;
		
		public static String RULE_TYPE_DELETE, RULE_TYPE_PLAY_SOUND;
		public static String[] RULE_TYPES_DESCRIPTIONS, RULE_TYPES_VALUES;
		public static String CLEARABLE_NOTIFICATIONS_TYPE, ONGOING_NOTIFICATIONS_TYPE;
		public static String[] NOTIFICATION_TYPES_DESCRIPTIONS, NOTIFICATION_TYPES_VALUES;
		/**
		 * Falls back to every value in NOTIFICATION_TYPES_VALUES when the resource split gives an
		 * empty set.
		 */
		private static Set<String> NOTIFICATION_TYPES_DEFAULT;
		
		public static String NOTIFICATIONS_STREAM, ALARMS_STREAM;
		public static String[] SOUND_STREAMS_DESCRIPTIONS, SOUND_STREAMS_VALUES;
		private static String SOUND_STREAM_DEFAULT;
		public static boolean REQUIRE_ALL_TEXTS_DEFAULT;
		
		public static String NO_LED;
		public static String[] LED_COLOR_DESCRIPTIONS, LED_COLOR_VALUES;
		private static String LED_COLOR_DEFAULT;
		public static String VIBRATE_ON, VIBRATE_OFF, VIBRATE_ACCORDING_DEVICE_SETTINGS;
		public static String[] VIBRATE_DESCRIPTIONS, VIBRATE_VALUES;
		private static String VIBRATE_DEFAULT;
		
		private static long REPEATS_INTERVAL_DEFAULT;
		private static int REPEATS_COUNT_DEFAULT;
		
		/**
		 * Separator between the numbers of a stored vibration pattern, as used by
		 * getPlayableVibrationPattern.
		 */
		public static final String VIBRATION_PATTERN_VALUES_SEPARATOR = ",";
		private static String VIBRATION_PATTERN_DEFAULT;
		
		public static boolean ENABLE_SILENT_HOURS_DEFAULT;
		private static String SILENT_HOURS_BEGIN_DEFAULT;
		private static String SILENT_HOURS_END_DEFAULT;
		private static boolean SILENT_RINGTONE_IN_SILENT_HOURS_DEFAULT;
		private static boolean DISABLE_VIBRATION_IN_SILENT_HOURS_DEFAULT;
		private static boolean DISABLE_LED_IN_SILENT_HOURS_DEFAULT;
		
		private static boolean NOTIFY_ORIGINAL_EVENT_DEFAULT;
		private static boolean REMIND_IF_SCREEN_ON_DEFAULT;
		private static boolean DELAY_ALARMS_WHILE_IN_CALL_DEFAULT;
		
		public static boolean SHOW_STATUSBAR_ICON_DEFAULT;
		public static boolean BYPASS_REPOSTED_NOTIFICATIONS_DEFAULT;
		
		/**
		 * Each per-rule value lives under "rule-<key>-<identifier>"; the "id" entry stores the
		 * identifier itself and is what get() looks for when listing rules.
		 */
		private static final String IDENTIFIER_KEY = "id";
		/**
		 * Global counter, not per rule, holding the last priority handed out by reload().
		 */
		private static final String LAST_ASSIGNED_PRIORITY_KEY = "last-assigned-priority";
		private static final String RULE_PREFIX = "rule";
		private static final String PRIORITY_KEY = "priority";
		public static final String ENABLED_KEY = "enabled";
		public static final String TYPE_KEY = "type";
		public static final String PACKAGE_NAME_KEY = "package-name";
		public static final String SEARCHED_TEXTS_KEY = "searched-texts";
		public static final String REQUIRE_ALL_TEXTS_KEY = "require-all-texts";
		public static final String NOTIFICATION_TYPES_KEY = "notification-types";
		public static final String USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_KEY = "use-same-ringtone-than-last-matched-notification";
		public static final String RINGTONE_KEY = "ringtone";
		public static final String SOUND_STREAM_KEY = "sound-stream";
		public static final String VIBRATE_KEY = "vibrate";
		public static final String VIBRATION_PATTERN_KEY = "vibration-pattern";
		public static final String LED_COLOR_KEY = "led-color";
		public static final String REPEATS_INTERVAL_KEY = "repeats-interval";
		public static final String REPEATS_COUNT_KEY = "repeats-count";
		public static final String ENABLE_SILENT_HOURS_KEY = "enable-silent-hours";
		public static final String SILENT_HOURS_BEGIN_KEY = "silent-hours-begin";
		public static final String SILENT_HOURS_END_KEY = "silent-hours-end";
		public static final String SILENT_RINGTONE_IN_SILENT_HOURS_KEY = "silent-ringtone-in-silent-hours";
		public static final String DISABLE_VIBRATION_IN_SILENT_HOURS_KEY = "disable-vibration-in-silent-hours";
		public static final String DISABLE_LED_IN_SILENT_HOURS_KEY = "disable-led-in-silent-hours";
		public static final String NOTIFY_ORIGINAL_EVENT_KEY = "notify-original-event";
		public static final String REMIND_IF_SCREEN_ON_KEY = "remind-if-screen-on";
		public static final String DELAY_ALARMS_WHILE_IN_CALL_KEY = "delay-notifications-while-in-call";
		public static final String SHOW_STATUSBAR_ICON_KEY = "show-statusbar-icon";
		public static final String BYPASS_REPOSTED_NOTIFICATIONS_KEY = "bypass-reposted-notifications";
		
		/**
		 * Null until the first save(); it becomes part of every per-rule preference key.
		 */
		private String iIdentifier;

		/**
		 * Defaults to the next value of the global counter, so a rule with no stored priority gets
		 * a higher number than any rule loaded before it.
		 */
		private long iPriority;
		private boolean iEnabled;
		private String iType;
		private String iPackageName;
		private boolean iRequireAllTexts;
		private List<SearchedText> iSearchedTexts;
		private Set<String> iNotificationTypes;
		private boolean iUseSameRingtoneThanLastMatchedNotification;
		private String iRingtone;
		private String iStream;
		private String iVibrate;
		private String iVibrationPattern;
		private String iLedColor;
		private long iRepeatsInterval;
		private int iRepeatsCount;
		private boolean iEnableSilentHours;
		private String iSilentHoursBegin;
		private String iSilentHoursEnd;
		private boolean iSilentRingtoneInSilentHours;
		private boolean iDisableVibrationInSilentHours;
		private boolean iDisableLedInSilentHours;
		private boolean iNotifyOriginalEvent;
		private boolean iRemindIfScreenOn;
		private boolean iDelayAlarmsWhileInCall;
		private boolean iShowStatusBarIcon;
		private boolean iBypassRepostedNotifications;
		
		/**
		 * Dirty flag: set by every setter that changes a value and cleared by reload() and save().
		 * save() writes nothing while it is false.
		 */
		private boolean iUpdated;
		/**
		 * Per-instance listener, called on each in-memory change and on delete. It is separate
		 * from the static RuleObservers registry, which hears only about saves and deletions.
		 */
		private RuleObservers.OnRuleDataChanged iOnRuleDataChanged = null;
		
		/**
		 * Label and icon are looked up from the package manager lazily; the loaded flags let a
		 * null result be cached too, and onPackageNameChanged clears them.
		 */
		private String iLabel;
		private boolean iLabelLoaded;
		private Drawable iIcon;
		private boolean iIconLoaded;

		/**
		 * Package-private; callers use get(identifier), get() or add(type). Loading happens right
		 * away through reload().
		 */
		RuleData(String identifier) {
			iIdentifier = identifier;
			reload();
		}
		
		/**
		 * With a null identifier it returns the bare prefix "rule-<key>-", which get() uses to
		 * scan keys. With "42" it returns "rule-<key>-42".
		 */
		private static String getKey(String key, String identifier) {
			return (identifier == null)?String.format("%s-%s-", RULE_PREFIX, key):String.format("%s-%s-%s", RULE_PREFIX, key, identifier);
		}
		
		/**
		 * Removes every per-rule key together with its "-type" companion (see removeKey). A null
		 * identifier means the rule was never saved, so there is nothing to remove.
		 */
		private static void delete(String identifier) {
			if (identifier != null) {
				removeKey(getKey(IDENTIFIER_KEY, identifier));
				removeKey(getKey(PRIORITY_KEY, identifier));
				removeKey(getKey(ENABLED_KEY, identifier));
				removeKey(getKey(TYPE_KEY, identifier));
				removeKey(getKey(PACKAGE_NAME_KEY, identifier));
				removeKey(getKey(REQUIRE_ALL_TEXTS_KEY, identifier));
				removeKey(getKey(SEARCHED_TEXTS_KEY, identifier));
				removeKey(getKey(NOTIFICATION_TYPES_KEY, identifier));
				removeKey(getKey(USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_KEY, identifier));
				removeKey(getKey(RINGTONE_KEY, identifier));
				removeKey(getKey(SOUND_STREAM_KEY, identifier));
				removeKey(getKey(VIBRATE_KEY, identifier));
				removeKey(getKey(VIBRATION_PATTERN_KEY, identifier));
				removeKey(getKey(LED_COLOR_KEY, identifier));
				removeKey(getKey(REPEATS_INTERVAL_KEY, identifier));
				removeKey(getKey(REPEATS_COUNT_KEY, identifier));
				removeKey(getKey(ENABLE_SILENT_HOURS_KEY, identifier));
				removeKey(getKey(SILENT_HOURS_BEGIN_KEY, identifier));
				removeKey(getKey(SILENT_HOURS_END_KEY, identifier));
				removeKey(getKey(SILENT_RINGTONE_IN_SILENT_HOURS_KEY, identifier));
				removeKey(getKey(DISABLE_VIBRATION_IN_SILENT_HOURS_KEY, identifier));
				removeKey(getKey(DISABLE_LED_IN_SILENT_HOURS_KEY, identifier));
				removeKey(getKey(NOTIFY_ORIGINAL_EVENT_KEY, identifier));
				removeKey(getKey(REMIND_IF_SCREEN_ON_KEY, identifier));
				removeKey(getKey(DELAY_ALARMS_WHILE_IN_CALL_KEY, identifier));
				removeKey(getKey(SHOW_STATUSBAR_ICON_KEY, identifier));
				removeKey(getKey(BYPASS_REPOSTED_NOTIFICATIONS_KEY, identifier));
			}
		}
		
		/**
		 * Replaces all in-memory values with the stored ones, or with the defaults for missing
		 * keys, and so discards unsaved edits.
		 */
		public void reload() {
			// The counter is advanced and committed on every reload, even when the rule already
			// has a stored priority. If the counter is 5, it becomes 6, and a rule with no stored
			// priority takes 6.
			long priority = getLong(LAST_ASSIGNED_PRIORITY_KEY, 0);
			priority++;
			putLong(LAST_ASSIGNED_PRIORITY_KEY, priority);

			// For an unsaved rule the identifier is null, so lookups use the bare-prefix keys.
			// save() never writes those because it assigns an identifier first, so the defaults
			// apply.
			iPriority = getLong(getKey(PRIORITY_KEY, iIdentifier), priority);
			iEnabled = getBoolean(getKey(ENABLED_KEY, iIdentifier), true);
			iType = getString(getKey(TYPE_KEY, iIdentifier), null);
			iPackageName = getString(getKey(PACKAGE_NAME_KEY, iIdentifier), null);
			iRequireAllTexts = getBoolean(getKey(REQUIRE_ALL_TEXTS_KEY, iIdentifier), REQUIRE_ALL_TEXTS_DEFAULT);
			// A fresh list is built each time, so lists previously returned by getSearchedTexts no
			// longer reflect the rule.
			iSearchedTexts = new ArrayList<SearchedText>();
			// The texts are stored as an ordered set of storeable() strings; a missing key gives
			// null and leaves the list empty.
			List<String> list = getArrayList(getKey(SEARCHED_TEXTS_KEY, iIdentifier), null);
			if (list != null) for (String text : list) iSearchedTexts.add(new SearchedText(text));
			// With no stored set the shared default set object itself is returned, not a copy.
			iNotificationTypes = getStrings(getKey(NOTIFICATION_TYPES_KEY, iIdentifier), NOTIFICATION_TYPES_DEFAULT);
			iUseSameRingtoneThanLastMatchedNotification = getBoolean(getKey(USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_KEY, iIdentifier), USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_DEFAULT);
			iRingtone = getString(getKey(RINGTONE_KEY, iIdentifier), null);
			iStream = getString(getKey(SOUND_STREAM_KEY, iIdentifier), SOUND_STREAM_DEFAULT);
			iVibrate = getString(getKey(VIBRATE_KEY, iIdentifier), VIBRATE_DEFAULT);
			iVibrationPattern = getString(getKey(VIBRATION_PATTERN_KEY, iIdentifier), VIBRATION_PATTERN_DEFAULT);
			iLedColor = getString(getKey(LED_COLOR_KEY, iIdentifier), LED_COLOR_DEFAULT);
			iRepeatsInterval = getLong(getKey(REPEATS_INTERVAL_KEY, iIdentifier), REPEATS_INTERVAL_DEFAULT);
			iRepeatsCount = getInt(getKey(REPEATS_COUNT_KEY, iIdentifier), REPEATS_COUNT_DEFAULT);
			iEnableSilentHours = getBoolean(getKey(ENABLE_SILENT_HOURS_KEY, iIdentifier), ENABLE_SILENT_HOURS_DEFAULT);
			iSilentHoursBegin = getString(getKey(SILENT_HOURS_BEGIN_KEY, iIdentifier), SILENT_HOURS_BEGIN_DEFAULT);
			iSilentHoursEnd = getString(getKey(SILENT_HOURS_END_KEY, iIdentifier), SILENT_HOURS_END_DEFAULT);
			iSilentRingtoneInSilentHours = getBoolean(getKey(SILENT_RINGTONE_IN_SILENT_HOURS_KEY, iIdentifier), SILENT_RINGTONE_IN_SILENT_HOURS_DEFAULT);
			iDisableVibrationInSilentHours = getBoolean(getKey(DISABLE_VIBRATION_IN_SILENT_HOURS_KEY, iIdentifier), DISABLE_VIBRATION_IN_SILENT_HOURS_DEFAULT);
			iDisableLedInSilentHours = getBoolean(getKey(DISABLE_LED_IN_SILENT_HOURS_KEY, iIdentifier), DISABLE_LED_IN_SILENT_HOURS_DEFAULT);
			iNotifyOriginalEvent = getBoolean(getKey(NOTIFY_ORIGINAL_EVENT_KEY, iIdentifier), NOTIFY_ORIGINAL_EVENT_DEFAULT);
			iRemindIfScreenOn = getBoolean(getKey(REMIND_IF_SCREEN_ON_KEY, iIdentifier), REMIND_IF_SCREEN_ON_DEFAULT);
			iDelayAlarmsWhileInCall = getBoolean(getKey(DELAY_ALARMS_WHILE_IN_CALL_KEY, iIdentifier), DELAY_ALARMS_WHILE_IN_CALL_DEFAULT);
			iShowStatusBarIcon = getBoolean(getKey(SHOW_STATUSBAR_ICON_KEY, iIdentifier), SHOW_STATUSBAR_ICON_DEFAULT);
			iBypassRepostedNotifications = getBoolean(getKey(BYPASS_REPOSTED_NOTIFICATIONS_KEY, iIdentifier), BYPASS_REPOSTED_NOTIFICATIONS_DEFAULT);
			
			// Loaded state counts as unmodified.
			iUpdated = false;
		}
		
		/**
		 * Writes every field only when a setter has changed something, then notifies the
		 * registered observers. Each put commits on its own, so a failure part-way leaves some
		 * keys written.
		 */
		public void save() {
			if (iUpdated) {
				// First save of a new rule: random long identifiers are drawn until one has no
				// "id" key yet.
				if (iIdentifier == null) {
					Random random = new Random();
					// The identifier is the decimal text of a random long and may be negative, for
					// example "-812".
					do {
						iIdentifier = Long.toString(random.nextLong());
					} while (hasKey(getKey(IDENTIFIER_KEY, iIdentifier)));
				}
				// The "id" entry is written so that get() can list this rule later.
				putString(getKey(IDENTIFIER_KEY, iIdentifier), iIdentifier);
				putLong(getKey(PRIORITY_KEY, iIdentifier), iPriority);
				putBoolean(getKey(ENABLED_KEY, iIdentifier), iEnabled);
				// Writing a null string through putString removes the key in SharedPreferences, so
				// a cleared value falls back to the default on the next reload.
				putString(getKey(TYPE_KEY, iIdentifier), iType);
				putString(getKey(PACKAGE_NAME_KEY, iIdentifier), iPackageName);
				putBoolean(getKey(REQUIRE_ALL_TEXTS_KEY, iIdentifier), iRequireAllTexts);
				// An empty list is stored as null, which removes the key instead of writing an
				// empty set.
				List<String> list = null;
				if (!iSearchedTexts.isEmpty()) {
					list = new ArrayList<String>();
					for (SearchedText text : iSearchedTexts) list.add(text.storeable());
				}
				// The List overload stores the texts as an ordered set. Two conditions with the
				// same storeable() string therefore collapse into one entry.
				putStrings(getKey(SEARCHED_TEXTS_KEY, iIdentifier), list);
				// The Set overload keeps insertion order only if the set is a LinkedHashSet; a
				// HashSet from setNotificationTypes(List) is stored unordered.
				putStrings(getKey(NOTIFICATION_TYPES_KEY, iIdentifier), iNotificationTypes);
				putBoolean(getKey(USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_KEY, iIdentifier), iUseSameRingtoneThanLastMatchedNotification);
				putString(getKey(RINGTONE_KEY, iIdentifier), iRingtone);
				putString(getKey(SOUND_STREAM_KEY, iIdentifier), iStream);
				putString(getKey(VIBRATE_KEY, iIdentifier), iVibrate);
				putString(getKey(VIBRATION_PATTERN_KEY, iIdentifier), iVibrationPattern);
				putString(getKey(LED_COLOR_KEY, iIdentifier), iLedColor);
				putLong(getKey(REPEATS_INTERVAL_KEY, iIdentifier), iRepeatsInterval);
				putInt(getKey(REPEATS_COUNT_KEY, iIdentifier), iRepeatsCount);
				putBoolean(getKey(ENABLE_SILENT_HOURS_KEY, iIdentifier), iEnableSilentHours);
				putString(getKey(SILENT_HOURS_BEGIN_KEY, iIdentifier), iSilentHoursBegin);
				putString(getKey(SILENT_HOURS_END_KEY, iIdentifier), iSilentHoursEnd);
				putBoolean(getKey(SILENT_RINGTONE_IN_SILENT_HOURS_KEY, iIdentifier), iSilentRingtoneInSilentHours);
				putBoolean(getKey(DISABLE_VIBRATION_IN_SILENT_HOURS_KEY, iIdentifier), iDisableVibrationInSilentHours);
				putBoolean(getKey(DISABLE_LED_IN_SILENT_HOURS_KEY, iIdentifier), iDisableLedInSilentHours);
				putBoolean(getKey(NOTIFY_ORIGINAL_EVENT_KEY, iIdentifier), iNotifyOriginalEvent);
				putBoolean(getKey(REMIND_IF_SCREEN_ON_KEY, iIdentifier), iRemindIfScreenOn);
				putBoolean(getKey(DELAY_ALARMS_WHILE_IN_CALL_KEY, iIdentifier), iDelayAlarmsWhileInCall);
				putBoolean(getKey(SHOW_STATUSBAR_ICON_KEY, iIdentifier), iShowStatusBarIcon);
				putBoolean(getKey(BYPASS_REPOSTED_NOTIFICATIONS_KEY, iIdentifier), iBypassRepostedNotifications);
				// Cleared before notifying, so observers that check isUpdated() see a saved rule.
				iUpdated = false;
				// Only the static observers are told here; the instance listener has already heard
				// each change from the setters.
				RuleObservers.onRuleDataChanged(this);
			}
		}
		
		/**
		 * Field-by-field comparison that includes the identifier and the priority. It overloads
		 * equals rather than overriding Object.equals, so collections and hash lookups do not use
		 * it.
		 */
		public boolean equals(RuleData another) {
			if (!StringUtilities.equals(iIdentifier, another.iIdentifier)) return false;
			else if (iPriority != another.iPriority) return false;
			else if (iEnabled ^ another.iEnabled) return false;
			else if (!StringUtilities.equals(iType, another.iType)) return false;
			else if (!StringUtilities.equals(iPackageName, another.iPackageName)) return false;
			else if (iRequireAllTexts ^ another.iRequireAllTexts) return false;
			else {
				// Searched texts are compared through their storeable() strings, with empty lists
				// mapped to null the same way save() maps them.
				List<String> text1 = null, text2 = null;
				if (!iSearchedTexts.isEmpty()) {
					text1 = new ArrayList<String>();
					for (SearchedText text : iSearchedTexts) text1.add(text.storeable());
				}
				if (!another.iSearchedTexts.isEmpty()) {
					text2 = new ArrayList<String>();
					for (SearchedText text : another.iSearchedTexts) text2.add(text.storeable());
				}
				// Notification types are compared as sets, so order does not matter here.
				if (!StringUtilities.equals(text1, text2)) return false;
				else if (!StringUtilities.equals(iNotificationTypes, another.iNotificationTypes)) return false;
				else if (iUseSameRingtoneThanLastMatchedNotification ^ another.iUseSameRingtoneThanLastMatchedNotification) return false;
				else if (!StringUtilities.equals(iRingtone, another.iRingtone)) return false;
				else if (!StringUtilities.equals(iStream, another.iStream)) return false;
				else if (!StringUtilities.equals(iVibrate, another.iVibrate)) return false;
				else if (!StringUtilities.equals(iVibrationPattern, another.iVibrationPattern)) return false;
				else if (!StringUtilities.equals(iLedColor, another.iLedColor)) return false;
				else if (iRepeatsInterval != another.iRepeatsInterval) return false;
				else if (iRepeatsCount != another.iRepeatsCount) return false;
				else if (iEnableSilentHours ^ another.iEnableSilentHours) return false;
				else if (!StringUtilities.equals(iSilentHoursBegin, another.iSilentHoursBegin)) return false;
				else if (!StringUtilities.equals(iSilentHoursEnd, another.iSilentHoursEnd)) return false;
				else if (iSilentRingtoneInSilentHours ^ another.iSilentRingtoneInSilentHours) return false;
				else if (iDisableVibrationInSilentHours ^ another.iDisableVibrationInSilentHours) return false;
				else if (iDisableLedInSilentHours ^ another.iDisableLedInSilentHours) return false;
				else if (iNotifyOriginalEvent ^ another.iNotifyOriginalEvent) return false;
				else if (iRemindIfScreenOn ^ another.iRemindIfScreenOn) return false;
				else if (iDelayAlarmsWhileInCall ^ another.iDelayAlarmsWhileInCall) return false;
				else if (iShowStatusBarIcon ^ another.iShowStatusBarIcon) return false;
				else if (iBypassRepostedNotifications ^ another.iBypassRepostedNotifications) return false;
				else return true;
			}
		}
		
		/**
		 * Removes the stored keys, clears the cached label and icon, then notifies the static
		 * observers followed by the instance listener. The in-memory fields stay readable after
		 * the call.
		 */
		public void delete() {
			delete(iIdentifier);
			// Makes the next getLabel or getIcon call reload from the package manager.
			onPackageNameChanged();
			RuleObservers.onRuleDataDeleted(this);
			// The instance listener is notified after the registry, matching the order used for
			// deletions only.
			if (iOnRuleDataChanged != null) iOnRuleDataChanged.onRuleDataDeleted(this);
		}
		
		/**
		 * True when in-memory values differ from what was last loaded or saved.
		 */
		public boolean isUpdated() { return iUpdated; }

		/**
		 * Common path of every setter: marks the rule dirty and tells the instance listener at
		 * once. Nothing is written until save().
		 */
		private void onRuleDataChanged() {
			iUpdated = true;
			if (iOnRuleDataChanged != null) iOnRuleDataChanged.onRuleDataChanged(this);
		}
		
		/**
		 * Only one instance listener is kept; a new call replaces it, and null removes it.
		 */
		public void setOnRuleDataChangedListener(RuleObservers.OnRuleDataChanged listener) {
			iOnRuleDataChanged = listener;
		}

		public String getIdentifier() { return iIdentifier; }
		
		public long getPriority() { return iPriority; }
		public void setPriority(long priority) {
			if (iPriority != priority) {
				iPriority = priority;
				onRuleDataChanged();
			}
		}
		
		public boolean isEnabled() { return iEnabled; }
		public void setEnabled(boolean enabled) {
			if (iEnabled ^ enabled) {
				iEnabled = enabled;
				onRuleDataChanged();
			}
		}
		
		public String getType() { return iType; }
		public void setType(String type) {
			if (!StringUtilities.equals(iType, type)) {
				iType = type;
				onRuleDataChanged();
			}
		}
		
		/**
		 * Resets both lazy-load flags so the next getLabel or getIcon call looks the package up
		 * again.
		 */
		private void onPackageNameChanged() {
			iIconLoaded = false;
			iLabelLoaded = false;
		}
		
		public String getPackageName() { return iPackageName; }
		
		/**
		 * Returns null when the rule has no package. Otherwise it asks the package manager once,
		 * passing the package name as the third argument, and caches the result even if it is
		 * null.
		 */
		public String getLabel() {
			if (iPackageName == null) return null;
			else {
				if (!iLabelLoaded) {
					// Uses the static Context set in initialize.
					iLabel = PackageManagerUtilities.getApplicationLabel(getContext(), iPackageName, iPackageName);
					iLabelLoaded = true;
				}
				return iLabel;
			}
		}
				
		/**
		 * Same lazy caching as getLabel; a null icon is cached as well.
		 */
		public Drawable getIcon() {
			if (iPackageName == null) return null;
			else {
				if (!iIconLoaded) {
					iIcon = PackageManagerUtilities.getApplicationIcon(getContext(), iPackageName);
					iIconLoaded = true;
				}
				return iIcon;
			}
				
		}

		/**
		 * A changed package also invalidates the cached label and icon before the rule is marked
		 * dirty.
		 */
		public void setPackageName(String packageName) {
			if (!StringUtilities.equals(iPackageName, packageName)) {
				iPackageName = packageName;
				onPackageNameChanged();
				onRuleDataChanged();
			}
		}
		
		public boolean isRequiringAllTexts() { return iRequireAllTexts; }
		public void setRequireAllTexts(boolean all) {
			if (iRequireAllTexts ^ all) {
				iRequireAllTexts = all;
				onRuleDataChanged();
			}
		}

		/**
		 * Returns the live list: changing it directly does not set the dirty flag, so save() may
		 * then write nothing.
		 */
		public List<SearchedText> getSearchedTexts() { return iSearchedTexts; }
		/**
		 * Replaces the texts only when their storeable() strings differ from the current ones.
		 * Null and an empty list are treated as the same, and both leave the rule with no texts.
		 */
		public void setSearchedTexts(List<SearchedText> texts) {
			List<String> text1 = null, text2 = null;
			if (!iSearchedTexts.isEmpty()) {
				text1 = new ArrayList<String>();
				for (SearchedText text : iSearchedTexts) text1.add(text.storeable());
			}
			// A null or empty input both map to null, like the current empty list, so clearing an
			// already empty rule changes nothing.
			if (texts != null && !texts.isEmpty()) {
				text2 = new ArrayList<String>();
				for (SearchedText text : texts) text2.add(text.storeable());
			}
			// The comparison is ordered, so the same texts in a new order count as a change.
			if (!StringUtilities.equals(text1, text2)) {
				iSearchedTexts.clear();
				// Copies the elements into the existing list, so later changes to the caller's
				// list do not reach the rule.
				if (texts != null) iSearchedTexts.addAll(texts);
				onRuleDataChanged();
			}
		}
		
		/**
		 * Returns the live set, which may be the shared default set.
		 */
		public Set<String> getNotificationTypes() { return iNotificationTypes; }
		public void setNotificationTypes(Set<String> types) {
			if (!StringUtilities.equals(iNotificationTypes, types)) {
				// Keeps the caller's set object itself rather than a copy.
				iNotificationTypes = types;
				onRuleDataChanged();
			}
		}
		
		/**
		 * Converts to a HashSet, so the order is lost and duplicates are dropped before comparing.
		 */
		public void setNotificationTypes(List<String> types) {
			setNotificationTypes(new HashSet<String>(types));
		}
		
		public boolean isUsingSameRingtoneThanLastMatchedNotification() { return iUseSameRingtoneThanLastMatchedNotification; }
		public void setUseSameRingtoneThanLastMatchedNotification(boolean value) {
			if (iUseSameRingtoneThanLastMatchedNotification ^ value) {
				iUseSameRingtoneThanLastMatchedNotification = value;
				onRuleDataChanged();
			}
		}
		
		public String getRingtone() { return iRingtone; }
		/**
		 * Resolves the sound to play for a matched notification: either that notification's own
		 * sound, which may be null, or the rule's stored ringtone parsed as a URI.
		 */
		public Uri getPlayableRingtone(StatusBarNotification sbn) {
			if (isUsingSameRingtoneThanLastMatchedNotification()) return sbn.getNotification().sound;
			else {
				String ringtone = getRingtone();
				// No stored ringtone gives null rather than an empty URI.
				return (ringtone == null)?null:Uri.parse(ringtone);
			}
		}
		public void setRingtone(String ringtone) {
			if (!StringUtilities.equals(iRingtone, ringtone)) {
				iRingtone = ringtone;
				onRuleDataChanged();
			}
		}

		public String getSoundStream() { return iStream; }
		/**
		 * Only the alarms value selects STREAM_ALARM; any other value, including null, gives
		 * STREAM_NOTIFICATION.
		 */
		public int getSystemSoundStream() { return ALARMS_STREAM.equals(iStream)?AudioManager.STREAM_ALARM:AudioManager.STREAM_NOTIFICATION; }
		public void setSoundStream(String stream) {
			if (!StringUtilities.equals(iStream, stream)) {
				iStream = stream;
				onRuleDataChanged();
			}
		}

		public String getVibrate() { return iVibrate; }
		public void setVibrate(String vibrate) {
			if (!StringUtilities.equals(iVibrate, vibrate)) {
				iVibrate = vibrate;
				onRuleDataChanged();
			}
		}

		public String getVibrationPattern() { return iVibrationPattern; }
		/**
		 * Splits the stored text on commas, so "0,300,200" yields the pieces "0", "300" and "200"
		 * for StringUtilities.toLongs. A null pattern gives null.
		 */
		public long[] getPlayableVibrationPattern() { return (iVibrationPattern == null)?null:StringUtilities.toLongs(iVibrationPattern.split(VIBRATION_PATTERN_VALUES_SEPARATOR)); }
		public void setVibrationPattern(String pattern) {
			if (!StringUtilities.equals(iVibrationPattern, pattern)) {
				iVibrationPattern = pattern;
				onRuleDataChanged();
			}
		}

		public String getLedColor() { return iLedColor; }
		public void setLedColor(String led_color) {
			if (!StringUtilities.equals(iLedColor, led_color)) {
				iLedColor = led_color;
				onRuleDataChanged();
			}
		}

		public long getRepeatsInterval() { return iRepeatsInterval; }
		public void setRepeatsInterval(long repeats_interval) {
			if (iRepeatsInterval != repeats_interval) {
				iRepeatsInterval = repeats_interval;
				onRuleDataChanged();
			}
		}

		public int getRepeatsCount() { return iRepeatsCount; }
		public void setRepeatsCount(int repeats_count) {
			if (iRepeatsCount != repeats_count) {
				iRepeatsCount = repeats_count;
				onRuleDataChanged();
			}
		}
		
		public boolean areSilentHoursEnabled() { return iEnableSilentHours; }
		public void setEnableSilentHours(boolean enabled) {
			if (iEnableSilentHours ^ enabled) {
				iEnableSilentHours = enabled;
				onRuleDataChanged();
			}
		}

		public String getSilentHoursBegin() { return iSilentHoursBegin; }
		public void setSilentHoursBegin(String time) {
			if (!StringUtilities.equals(iSilentHoursBegin, time)) {
				iSilentHoursBegin = time;
				onRuleDataChanged();
			}
		}

		public String getSilentHoursEnd() { return iSilentHoursEnd; }
		public void setSilentHoursEnd(String time) {
			if (!StringUtilities.equals(iSilentHoursEnd, time)) {
				iSilentHoursEnd = time;
				onRuleDataChanged();
			}
		}

		public boolean areSoundSilencedInSilentHours() { return iSilentRingtoneInSilentHours; }
		public void setSilentRingtoneInSilentHours(boolean sound_silenced) {
			if (iSilentRingtoneInSilentHours ^ sound_silenced) {
				iSilentRingtoneInSilentHours = sound_silenced;
				onRuleDataChanged();
			}
		}

		public boolean areVibrationSilencedInSilentHours() { return iDisableVibrationInSilentHours; }
		public void setDisableVibrationInSilentHours(boolean vibration_silenced) {
			if (iDisableVibrationInSilentHours ^ vibration_silenced) {
				iDisableVibrationInSilentHours = vibration_silenced;
				onRuleDataChanged();
			}
		}

		public boolean areLedSilencedInSilentHours() { return iDisableLedInSilentHours; }
		public void setDisableLedInSilentHours(boolean led_silenced) {
			if (iDisableLedInSilentHours ^ led_silenced) {
				iDisableLedInSilentHours = led_silenced;
				onRuleDataChanged();
			}
		}

		public boolean isNotifyngOriginalEvent() { return iNotifyOriginalEvent; }
		public void setNotifyOriginalEvent(boolean enabled) {
			if (iNotifyOriginalEvent ^ enabled) {
				iNotifyOriginalEvent = enabled;
				onRuleDataChanged();
			}
		}

		public boolean isRemindIfScreenOn() { return iRemindIfScreenOn; }
		public void setRemindIfScreenOn(boolean remind) {
			if (iRemindIfScreenOn ^ remind) {
				iRemindIfScreenOn = remind;
				onRuleDataChanged();
			}
		}

		public boolean isDelayingAlarmsWhileInCall() { return iDelayAlarmsWhileInCall; }
		public void setDelayAlarmsWhileInCall(boolean delay) {
			if (iDelayAlarmsWhileInCall ^ delay) {
				iDelayAlarmsWhileInCall = delay;
				onRuleDataChanged();
			}
		}

		public boolean isShowingStatusBarIcon() { return iShowStatusBarIcon; }
		public void setShowStatusBarIcon(boolean show) {
			if (iShowStatusBarIcon ^ show) {
				iShowStatusBarIcon = show;
				onRuleDataChanged();
			}
		}

		public boolean isBypassingRepostedNotifications() { return iBypassRepostedNotifications; }
		public void setBypassRepostedNotifications(boolean bypass) {
			if (iBypassRepostedNotifications ^ bypass) {
				iBypassRepostedNotifications = bypass;
				onRuleDataChanged();
			}
		}

		/**
		 * Builds one RuleData per stored "id" entry by scanning every preference key. Each
		 * construction runs reload(), which advances the global priority counter once per rule.
		 */
		public static List<RuleData> get() {
			List<RuleData> list = new ArrayList<RuleData>();
			// The bare prefix "rule-id-" with a trailing dash.
			String base_string = getKey(IDENTIFIER_KEY, null);
			for (String key : getPreferences().getAll().keySet())
				if (key.startsWith(base_string)) {
					String identifier = getString(key, null);
					// Accepts a key only if the identifier stored in it rebuilds that same key.
					// Keys that merely share the prefix, or whose value is not a string, are
					// skipped.
					if ((identifier != null) && (key.equals(getKey(IDENTIFIER_KEY, identifier)))) {
						list.add(new RuleData(identifier));
					}
				}
			return list;
		}

		/**
		 * Does not check that the rule exists; an unknown identifier gives a rule filled with
		 * defaults, and it is saved under that identifier on the first changed save().
		 */
		public static RuleData get(String identifier) { return new RuleData(identifier); }
		/**
		 * Checks only the "id" entry, which save() writes first for each rule.
		 */
		public static boolean exists(String identifier) { return hasKey(getKey(IDENTIFIER_KEY, identifier)); }
		
		/**
		 * Creates an unsaved rule with a null identifier. The type is assigned directly without
		 * setting the dirty flag, so save() writes nothing until some setter changes a value.
		 */
		public static RuleData add(String type) {
			RuleData result = new RuleData(null);
			result.iType = type;
			return result;
		}
		
	}
	
	/**
	 * Static registry of listeners that are told when rules are saved or deleted, either for every
	 * rule or for one chosen rule.
	 */
	public static class RuleObservers {
		
		/**
		 * Called by save() and delete(); RuleData also calls it directly for its per-instance
		 * listener on each setter change.
		 */
		public interface OnRuleDataChanged  {
			void onRuleDataChanged(RuleData rule);
			void onRuleDataDeleted(RuleData rule);
		}
		
		/**
		 * Maps each listener to the rule it follows, with null meaning every rule. Each listener
		 * appears once, so registering it again replaces its filter. Access is synchronized on the
		 * map itself.
		 */
		private static final Map<OnRuleDataChanged, RuleData> iListeners = new HashMap<OnRuleDataChanged, RuleData>();

		/**
		 * A listener tied to a rule also hears about other RuleData instances with the same
		 * non-null identifier.
		 */
		public static void registerForRuleDataChanges(OnRuleDataChanged listener, RuleData rule) {
			synchronized(iListeners) { iListeners.put(listener, rule); }
		}

		/**
		 * Registers the listener for every rule.
		 */
		public static void registerForRuleDataChanges(OnRuleDataChanged listener) {
			registerForRuleDataChanges(listener, null);
		}

		/**
		 * Removing a listener that is not registered has no effect.
		 */
		public static void unregisterForRuleDataChanges(OnRuleDataChanged listener) {
			synchronized(iListeners) { iListeners.remove(listener); }
		}
				
		/**
		 * Collects the matching listeners while holding the lock and calls them after releasing
		 * it, so a callback may register or unregister without changing the map during iteration.
		 */
		private static void onRuleDataChanged(RuleData rule) {
			List<OnRuleDataChanged> listeners = new ArrayList<OnRuleDataChanged>();
			synchronized(iListeners) {
				for (OnRuleDataChanged listener : iListeners.keySet()) {
					RuleData check = iListeners.get(listener);
					// A listener matches if it follows every rule, this same object, or a rule
					// with the same non-null identifier. A rule with a null identifier matches
					// only through the first two cases; check is never null in the third test
					// because of short-circuiting.
					if ((check == null) || (rule == check) || ((rule.getIdentifier() != null) && (StringUtilities.equals(rule.getIdentifier(), check.getIdentifier()))))
						listeners.add(listener);
				}
			}
			// Callbacks run on the caller's thread, in the map's iteration order.
			if (!listeners.isEmpty())
				for (OnRuleDataChanged listener : listeners)
					listener.onRuleDataChanged(rule);
		}
		
		/**
		 * Same matching and locking as onRuleDataChanged, but it calls onRuleDataDeleted. delete()
		 * calls it after the keys are gone, so listeners cannot read the rule back from
		 * preferences.
		 */
		private static void onRuleDataDeleted(RuleData rule) {
			List<OnRuleDataChanged> listeners = new ArrayList<OnRuleDataChanged>();
			synchronized(iListeners) {
				for (OnRuleDataChanged listener : iListeners.keySet()) {
					RuleData check = iListeners.get(listener);
					if ((check == null) || (rule == check) || ((rule.getIdentifier() != null) && (StringUtilities.equals(rule.getIdentifier(), check.getIdentifier()))))
						listeners.add(listener);
				}
			}
			if (!listeners.isEmpty())
				for (OnRuleDataChanged listener : listeners)
					listener.onRuleDataDeleted(rule);
		}
	}
	
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer";
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.notificationsmanager";

	public static final String DEBUG_MODE_KEY = "debug-mode";
	public static final String SHOW_NOTIFICATION_KEY = "show-notification";
	public static final String SHOW_STATUSBAR_ICON_KEY = "show-statusbar-icon";

	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	/**
	 * Three hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000.
	 */
	public static final long LICENSE_GRACE_TIME = 3 * 60 * 60 * 1000;
	
	/**
	 * Resource-driven values filled by initializeConstants; they are null until initialize has
	 * run.
	 */
	public static String SHOW_NOTIFICATION_ALWAYS;
	public static String SHOW_NOTIFICATION_WHEN_ACTIVE_RULES;
	public static String SHOW_NOTIFICATION_DEFAULT;
	public static String[] SHOW_NOTIFICATION_DESCRIPTIONS;
	public static String[] SHOW_NOTIFICATION_VALUES;
	public static boolean SHOW_STATUSBAR_ICON_DEFAULT;
	
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	public static final String SERVICE_ENABLED_KEY = "service-enabled";
	public static final boolean SERVICE_ENABLED_DEFAULT = false;
	
	/**
	 * Version stamp of the preference layout; initialize compares the stored value against
	 * VERSION_VALUE.
	 */
	private static final String VERSION_KEY = "version";
	private static final float VERSION_VALUE = 2.2F;
	
	/**
	 * Set once by initialize; every preference helper and the label and icon lookups depend on it.
	 */
	private static Context iContext;
	
	private static Context getContext() { return iContext; }
	
	/**
	 * Migration step for stored versions below 2.2 on Android O or later: it deletes all of this
	 * app's notification channels. It returns null, so initialize opens its own editor.
	 */
	private static SharedPreferences.Editor upgrade(Context context, SharedPreferences preferences, float stored_version) {
		SharedPreferences.Editor result = null;
		// A fresh install reads 0 as the stored version, so it also takes this branch on O or
		// later.
		if ((stored_version < 2.2F) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// getNotificationChannels lists only the channels created by this app.
			List<NotificationChannel> chanels = manager.getNotificationChannels();
			if (chanels != null)
				for (NotificationChannel channel : chanels) manager.deleteNotificationChannel(channel.getId());
		}
		// A non-null editor returned here would receive the version stamp in the same commit.
		return result;
	}
	
	/**
	 * Loads every resource-based value and default, covering both the app-wide ones and those in
	 * RuleData. It must run before any RuleData is constructed, because reload() reads these
	 * defaults.
	 */
	private static void initializeConstants(Context context) {
		SHOW_NOTIFICATION_ALWAYS = context.getString(R.string.show_notification_always_value);
		SHOW_NOTIFICATION_WHEN_ACTIVE_RULES = context.getString(R.string.show_notification_when_active_rules_value);
		SHOW_NOTIFICATION_DEFAULT = context.getString(R.string.show_notification_default);
		SHOW_NOTIFICATION_DESCRIPTIONS = new String[]{ context.getString(R.string.show_notification_always), context.getString(R.string.show_notification_when_active_rules)};
		SHOW_NOTIFICATION_VALUES = new String[]{ SHOW_NOTIFICATION_ALWAYS, SHOW_NOTIFICATION_WHEN_ACTIVE_RULES};
		SHOW_STATUSBAR_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_statusbar_icon_default));
		
		RuleData.REQUIRE_ALL_TEXTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.require_all_texts_default));
		RuleData.RULE_TYPE_DELETE = context.getString(R.string.rule_type_delete_value);
		RuleData.RULE_TYPE_PLAY_SOUND = context.getString(R.string.rule_type_play_sound_value);
		RuleData.RULE_TYPES_DESCRIPTIONS = new String[]{ context.getString(R.string.rule_type_delete), context.getString(R.string.rule_type_play_sound)};
		RuleData.RULE_TYPES_VALUES = new String[]{ RuleData.RULE_TYPE_DELETE, RuleData.RULE_TYPE_PLAY_SOUND};
		RuleData.CLEARABLE_NOTIFICATIONS_TYPE = context.getString(R.string.clearable_notifications_value);
		RuleData.ONGOING_NOTIFICATIONS_TYPE = context.getString(R.string.ongoing_notifications_value);
		RuleData.NOTIFICATION_TYPES_DESCRIPTIONS = new String[]{ context.getString(R.string.clearable_notifications), context.getString(R.string.ongoing_notifications)};
		RuleData.NOTIFICATION_TYPES_VALUES = new String[]{ RuleData.CLEARABLE_NOTIFICATIONS_TYPE, RuleData.ONGOING_NOTIFICATIONS_TYPE};
		// The default resource is split with the separator resource, which String.split treats as
		// a regular expression.
		RuleData.NOTIFICATION_TYPES_DEFAULT = new HashSet<String>(Arrays.asList(context.getString(R.string.notifications_types_default).split(context.getString(R.string.notifications_types_separator))));
		// An empty result falls back to every notification type.
		if (RuleData.NOTIFICATION_TYPES_DEFAULT.isEmpty()) RuleData.NOTIFICATION_TYPES_DEFAULT = new HashSet<String>(Arrays.asList(RuleData.NOTIFICATION_TYPES_VALUES));

		RuleData.USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.use_same_ringtone_than_last_matched_notification_default));
		RuleData.NOTIFICATIONS_STREAM = context.getString(R.string.notifications_stream_value);
		RuleData.ALARMS_STREAM = context.getString(R.string.alarms_stream_value);
		RuleData.SOUND_STREAMS_DESCRIPTIONS = new String[]{ context.getString(R.string.notifications_stream), context.getString(R.string.alarms_stream)};
		RuleData.SOUND_STREAMS_VALUES = new String[]{ RuleData.NOTIFICATIONS_STREAM, RuleData.ALARMS_STREAM};
		RuleData.SOUND_STREAM_DEFAULT = context.getString(R.string.sound_stream_default);
		RuleData.VIBRATE_ON = context.getString(R.string.vibrate_on_value);
		RuleData.VIBRATE_OFF = context.getString(R.string.vibrate_off_value);
		RuleData.VIBRATE_ACCORDING_DEVICE_SETTINGS = context.getString(R.string.vibrate_uses_phone_settings_value);
		RuleData.VIBRATE_DESCRIPTIONS = new String[]{ context.getString(R.string.vibrate_on), context.getString(R.string.vibrate_off), context.getString(R.string.vibrate_uses_phone_settings)};
		RuleData.VIBRATE_VALUES = new String[]{ RuleData.VIBRATE_ON, RuleData.VIBRATE_OFF, RuleData.VIBRATE_ACCORDING_DEVICE_SETTINGS};
		RuleData.VIBRATE_DEFAULT = context.getString(R.string.vibrate_default);
		RuleData.VIBRATION_PATTERN_DEFAULT = context.getString(R.string.vibration_pattern_default);
		RuleData.NO_LED = context.getString(R.string.no_led_value);
		RuleData.LED_COLOR_DESCRIPTIONS = new String[]{
			context.getString(R.string.led_color_noled),
			context.getString(R.string.led_color_blue),
			context.getString(R.string.led_color_light_blue),
			context.getString(R.string.led_color_purple),
			context.getString(R.string.led_color_red),
			context.getString(R.string.led_color_green),
			context.getString(R.string.led_color_yellow),
			context.getString(R.string.led_color_white),
			context.getString(R.string.led_color_gray)
		};
		RuleData.LED_COLOR_VALUES = new String[]{
			context.getString(R.string.no_led_value),
			context.getString(R.string.led_color_blue_value),
			context.getString(R.string.led_color_light_blue_value),
			context.getString(R.string.led_color_purple_value),
			context.getString(R.string.led_color_red_value),
			context.getString(R.string.led_color_green_value),
			context.getString(R.string.led_color_yellow_value),
			context.getString(R.string.led_color_white_value),
			context.getString(R.string.led_color_gray_value)
		};
		RuleData.LED_COLOR_DEFAULT = context.getString(R.string.led_color_default);

		// Parsed from text resources; a non-numeric resource throws NumberFormatException during
		// initialize.
		RuleData.REPEATS_INTERVAL_DEFAULT = Long.parseLong(context.getString(R.string.repeats_interval_default));
		RuleData.REPEATS_COUNT_DEFAULT = Integer.parseInt(context.getString(R.string.repeats_count_default));
		
		RuleData.ENABLE_SILENT_HOURS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.enable_silent_hours_default));
		RuleData.SILENT_HOURS_BEGIN_DEFAULT = context.getString(R.string.silent_hours_begin_default);
		RuleData.SILENT_HOURS_END_DEFAULT = context.getString(R.string.silent_hours_end_default);
		RuleData.SILENT_RINGTONE_IN_SILENT_HOURS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.silent_ringtone_in_silent_hours_default));
		RuleData.DISABLE_VIBRATION_IN_SILENT_HOURS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_vibration_in_silent_hours_default));
		RuleData.DISABLE_LED_IN_SILENT_HOURS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.disable_led_in_silent_hours_default));
		
		RuleData.NOTIFY_ORIGINAL_EVENT_DEFAULT = Boolean.parseBoolean(context.getString(R.string.notify_original_event_default));
		RuleData.REMIND_IF_SCREEN_ON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.remind_if_screen_on_default));
		RuleData.DELAY_ALARMS_WHILE_IN_CALL_DEFAULT = Boolean.parseBoolean(context.getString(R.string.delay_notifications_while_in_call_default));
		
		RuleData.SHOW_STATUSBAR_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.show_statusbar_icon_default));
		RuleData.BYPASS_REPOSTED_NOTIFICATIONS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.bypass_reposted_notifications_default));
}
	
	/**
	 * Must be called before any other member is used. It keeps the Context, loads the constants,
	 * and when the stored version differs from VERSION_VALUE it runs the upgrade for older
	 * versions and then writes the new version.
	 */
	public static void initialize(Context context) {
		// Stored statically, and used by getPreferences for the rest of the process.
		iContext = context;
		initializeConstants(context);
		SharedPreferences preferences = getPreferences();
		// A missing version reads as 0, which differs from 2.2 and so goes through the upgrade
		// path.
		if (preferences.getFloat(VERSION_KEY, 0) != VERSION_VALUE) {
			SharedPreferences.Editor editor = null;
			// A stored version newer than VERSION_VALUE skips the upgrade but is still overwritten
			// with VERSION_VALUE.
			if (preferences.getFloat(VERSION_KEY, 0) < VERSION_VALUE)
				editor = upgrade(context, preferences, preferences.getFloat(VERSION_KEY, 0));
			// Used when upgrade did not return an editor of its own.
			if (editor == null) editor = preferences.edit();
			editor.putFloat(VERSION_KEY, VERSION_VALUE);
			editor.commit();
		}
	}
	
	/**
	 * Opened on each call; all helpers below go through it and need the Context set in initialize.
	 */
	public static SharedPreferences getPreferences() { return PreferenceManager.getDefaultSharedPreferences(getContext()); }
	public static boolean getBoolean(String key, boolean default_value) { return getPreferences().getBoolean(key, default_value); }
	/**
	 * Each put opens its own editor and commits synchronously, so several puts are several
	 * separate disk writes.
	 */
	public static void putBoolean(String key, boolean value) { getPreferences().edit().putBoolean(key, value).commit(); }
	public static int getInt(String key, int default_value) { return getPreferences().getInt(key, default_value); }
	public static void putInt(String key, int value) { getPreferences().edit().putInt(key, value).commit(); }
	public static long getLong(String key, long default_value) { return getPreferences().getLong(key, default_value); }
	public static void putLong(String key, long value) { getPreferences().edit().putLong(key, value).commit(); }
	public static String getString(String key, String default_value) { return getPreferences().getString(key, default_value); }
	public static void putString(String key, String value) { getPreferences().edit().putString(key, value).commit(); }
	
	/**
	 * Reads a string set, rebuilding its order when a "<key>-type" entry marks it as an
	 * "ordered-list" written by putStrings. When nothing is stored, the default is returned
	 * unchanged.
	 */
	public static Set<String> getStrings(String key, Set<String> default_value) {
		Set<String> result = null;
		// The companion entry "<key>-type" holds the marker; it is absent for plain sets.
		String type = getString(String.format("%s-type", key), null);
		// A plain set comes back in whatever order SharedPreferences returns it.
		if ((type == null) || (!type.equals("ordered-list"))) result = getPreferences().getStringSet(key, default_value);
		else {
			result = getPreferences().getStringSet(key, default_value);
			// When nothing is stored, getStringSet returns the default object itself, and this
			// identity test detects that and skips parsing.
			if (result == default_value) result = default_value;
			else {
				// Entries are indexed by their number so they can be put back in order.
				Map<Integer, String> map = new HashMap<Integer, String>();
				String[] parts;
				for (String value : result) {
					// The limit of 2 keeps colons inside the value, so "1:a:b" yields index 1 and
					// value "a:b". An entry without a colon, or with a non-numeric prefix, throws.
					parts = value.split(":", 2);
					map.put(Integer.parseInt(parts[0]), parts[1]);
				}
				result = new LinkedHashSet<String>();
				int counter = 0;
				// Walks the indexes from 0 and stops at the first missing one. With "0:x" and
				// "1:y" the result is [x, y]; entries after a gap are dropped.
				while (map.containsKey(counter)) {
					result.add(map.get(counter));
					counter++;
				}
			}
		}
		return result;
	}
	
	/**
	 * List view of getStrings; the default is returned only when nothing is stored under the key.
	 */
	public static ArrayList<String> getArrayList(String key, ArrayList<String> default_value) {
		Set<String> set = getStrings(key, null);
		// For an ordered set the list follows the stored order.
		return (set == null)?default_value:new ArrayList<String>(set);
	}
	
	/**
	 * Null removes the key; any set that is not a LinkedHashSet is stored as a plain set. A
	 * LinkedHashSet is encoded as numbered entries so getStrings can restore its order.
	 */
	public static void putStrings(String key, Set<String> value) {
		if ((value == null) || (!(value instanceof LinkedHashSet<?>)))
			getPreferences().edit().putStringSet(key, value).commit();
		else {
			// Ordered sets are stored as "index:value" entries plus a type marker so the order can be restored
			List<String> list = new ArrayList<String>();
			// Indexes start at 0, matching the loop in getStrings. ["a", "b"] becomes {"0:a",
			// "1:b"}.
			int counter = 0;
			for (String string : value) {
				list.add(String.format("%d:%s", counter, string));
				counter++;
			}
			// The set and its marker go into one editor and are committed together.
			SharedPreferences.Editor editor = getPreferences().edit().putStringSet(key, new HashSet<String>(list));
			editor.putString(String.format("%s-type", key), "ordered-list");
			editor.commit();
		}
	}
	
	/**
	 * Wrapping the list in a LinkedHashSet selects the ordered encoding and drops duplicate
	 * entries.
	 */
	public static void putStrings(String key, List<String> value) {
		putStrings(key, (value == null)?null:new LinkedHashSet<String>(value));
	}
	
	public static float getFloat(String key, float default_value) { return getPreferences().getFloat(key, default_value); }
	public static void putFloat(String key, float value) { getPreferences().edit().putFloat(key, value).commit(); }

	/**
	 * True whenever the key is stored, whatever the type of its value.
	 */
	public static boolean hasKey(String key) { return getPreferences().contains(key); }
	/**
	 * Also removes the "<key>-type" marker, so removing an ordered set leaves no stale marker
	 * behind.
	 */
	public static void removeKey(String key) { getPreferences().edit().remove(key).remove(String.format("%s-type", key)).commit(); }

	/**
	 * Without a stored version it reports VERSION_VALUE, so "2.2".
	 */
	public static String getPreferencesVersion() { return Float.toString(getPreferences().getFloat(VERSION_KEY, VERSION_VALUE)); }

}
