/*
 * Edits one notification rule on an Android settings screen. The activity hosts a
 * PreferencesFragment that loads or creates a RuleData and binds each row to a dialog, a picker
 * activity or a checkbox that writes straight into that RuleData. For the rule's search texts, a
 * RuleMatchTextsFragment is pushed onto the same back stack. Each fragment is added with its class
 * name as both tag and back-stack name, because the activity sends menu, activity-result and
 * permission callbacks to the fragment whose tag names the top back-stack entry. On finish, the
 * top fragment, if it implements OnFinish, decides whether the rule is saved or discarded. The
 * texts fragment hands its edits back through OnResult when it is destroyed.
 */
package com.briravex.notificationsmanager2;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.RingtoneSelectionDialog;
import com.briravex.dialogs.SelectTimeDialog;
import com.briravex.dialogs.SelectTimeIntervalDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.notificationsmanager2.ApplicationPreferences.RuleData;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.PreferenceWithDeleteImage;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.VibratorUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The starting intent carries either EXTRA_RULE_DATA_IDENTIFIER to edit an existing rule or
 * EXTRA_RULE_TYPE to create one; PreferencesFragment reads both in its onCreate.
 */
public class RulePreferencesActivity extends AppCompatActivity {
	/**
	 * Names an existing rule; when present, EXTRA_RULE_TYPE is not read.
	 */
	public static final String EXTRA_RULE_DATA_IDENTIFIER = "identifier";
	/**
	 * Type of a new rule; RuleData.RULE_TYPE_DELETE hides the notification, silent-hours and
	 * advanced categories.
	 */
	public static final String EXTRA_RULE_TYPE = "rule-type";

	/**
	 * Implemented by the fragment that decides the activity result: finish() passes it the Intent
	 * that becomes the result data and uses the returned code as the result code.
	 */
	public interface OnFinish {
		public int onFinish(Intent intent);
	}

	/**
	 * Every change made on this screen goes straight into iRuleData, and the rule is persisted
	 * only in onFinish, when isUpdated reports a change. Checkboxes use the change callback, while
	 * rows that need a dialog or another screen use the click callback.
	 */
	public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, ApplicationPreferences.RuleObservers.OnRuleDataChanged, OnFinish, CompoundButton.OnCheckedChangeListener, RuleMatchTextsFragment.OnResult {
		/**
		 * Keys of the preference categories that are removed for delete rules.
		 */
		private static final String NOTIFICATION_SETTINGS_KEY = "notification-settings";
		private static final String SILENT_HOURS_SETTINGS_KEY = "silent-hours-settings";
		private static final String ADVANCED_SETTINGS_KEY = "advanced-settings";

		/**
		 * Request codes shared by startActivityForResult and the permission requests. They must
		 * stay distinct, because onActivityResult and onRequestPermissionsResult branch on them.
		 */
		private static final int RINGTONE_SELECTION_DIALOG = 101;
		private static final int REQUEST_PHONE_ACCESS_PERMISSION_TO_DELAY_ALERTS_WHILE_IN_CALL = 102;
		private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION = 103;
		private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE_SELECTION = 104;
		private static final int APPLICATION_SELECTION_ACTIVITY = 105;

		/**
		 * Set once in onCreate and kept across activity recreation, because the instance is
		 * retained.
		 */
		private RuleData iRuleData;
		/**
		 * Kept as a field so that onActivityResult can hand the picked sound back to the same
		 * dialog instance that started the request.
		 */
		private RingtoneSelectionDialog iRingtoneSelectionDialog;
		/**
		 * The first flag lets the storage permission be asked only once per fragment; after that,
		 * a ringtone click opens the dialog whatever the answer was. The second flag lets the app
		 * picker open by itself once; the next time a rule without an app resumes, the activity
		 * finishes instead.
		 */
		private boolean iAskedForReadExternalStoragePermission = false, iShowPackageNameSelectionDialogAlreadyDisplayed = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The preference rows must be inflated before initializePreferences looks them up by
			// key.
			super.onCreate(savedInstanceState);
			// Kept when the activity is recreated, so the rule being edited is not lost.
			setRetainInstance(true);
			addPreferencesFromResource(R.xml.rule_preferences);
			iRingtoneSelectionDialog = new RingtoneSelectionDialog(RingtoneManager.TYPE_NOTIFICATION, true, true);
			// An existing rule is looked up by its identifier; otherwise a new rule of the
			// requested type is added, with no package name yet.
			if (getActivity().getIntent().hasExtra(EXTRA_RULE_DATA_IDENTIFIER)) iRuleData = RuleData.get(getActivity().getIntent().getStringExtra(EXTRA_RULE_DATA_IDENTIFIER));
			else iRuleData = RuleData.add(getActivity().getIntent().getStringExtra(EXTRA_RULE_TYPE));
			// Registering the listener lets onRuleDataChanged refresh the enable switch in the
			// menu after each edit.
			iRuleData.setOnRuleDataChangedListener(this);
			initializePreferences();
			// The result stays RESULT_CANCELED unless finish() replaces it with the code that
			// onFinish returns.
			getActivity().setResult(Activity.RESULT_CANCELED);
		}

		@Override
		public int onFinish(Intent intent) {
			// The change listener is detached before saving or deleting. An updated rule is saved
			// and reported as RESULT_OK. An unchanged rule is deleted only if it still has no
			// package name, for example a new rule whose app was never picked. An unchanged rule
			// that has an app is left as it is. The intent is not filled.
			iRuleData.setOnRuleDataChangedListener(null);
			if (iRuleData.isUpdated()) {
				iRuleData.save();
				return RESULT_OK;
			} else {
				if (iRuleData.getPackageName() == null) iRuleData.delete();
			}
			return RESULT_CANCELED;
		}

		@Override
		public void onResume() {
			super.onResume();
			// The title and menu are reset each time this fragment returns to the top, because the
			// texts fragment sets both to its own.
			getActivity().setTitle(R.string.rule_description);
			getActivity().invalidateOptionsMenu();
			// While no app is picked, the rule cannot be edited, so this goes to the picker or
			// ends the activity.
			if (iRuleData.getPackageName() == null) showPackageNameSelectionDialog();
		}
		
		/**
		 * Returns the hosting activity, so it is null while the fragment is detached.
		 */
		public Context getBaseContext() {
    		return getActivity();
    	}

    	private void showPackageNameSelectionDialog() {
			// On the first call, the app picker opens through the same path as a click on its row.
			// If the picker comes back without a choice, onResume calls this again with the flag
			// already set, and the activity finishes; onFinish then deletes the unchanged app-less
			// rule.
			if (! iShowPackageNameSelectionDialogAlreadyDisplayed) {
				iShowPackageNameSelectionDialogAlreadyDisplayed = true;
				onPreferenceClick(findPreference("package-name"));
			} else {
				getActivity().finish();
			}
		}

		private void initializePreferences() {
			// Rows that open a dialog or another screen get the click listener. Checkboxes copy
			// their state from the rule and then get the change listener.
			findPreference("package-name").setOnPreferenceClickListener(this);
			findPreference("searched-texts").setOnPreferenceClickListener(this);
			findPreference("notification-types").setOnPreferenceClickListener(this);
			((CheckBoxPreference) findPreference("use-same-ringtone-than-last-matched-notification")).setChecked(iRuleData.isUsingSameRingtoneThanLastMatchedNotification());
			findPreference("use-same-ringtone-than-last-matched-notification").setOnPreferenceChangeListener(this);
			findPreference("ringtone").setOnPreferenceClickListener(this);
			findPreference("ringtone").setOnPreferenceChangeListener(this);
			findPreference("sound-stream").setOnPreferenceClickListener(this);
			findPreference("vibrate").setOnPreferenceClickListener(this);
			findPreference("vibration-pattern").setOnPreferenceClickListener(this);
			findPreference("led-color").setOnPreferenceClickListener(this);
			// From Android 8 (O), the LED colour row is not offered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((PreferenceCategory) findPreference(NOTIFICATION_SETTINGS_KEY)).removePreference(findPreference("led-color"));
			}
			findPreference("repeats-interval").setOnPreferenceClickListener(this);
			findPreference("repeats-count").setOnPreferenceClickListener(this);
			((CheckBoxPreference) findPreference("enable-silent-hours")).setChecked(iRuleData.areSilentHoursEnabled());
			findPreference("enable-silent-hours").setOnPreferenceChangeListener(this);
			findPreference("silent-hours-begin").setOnPreferenceClickListener(this);
			findPreference("silent-hours-end").setOnPreferenceClickListener(this);
			((CheckBoxPreference) findPreference("silent-ringtone-in-silent-hours")).setChecked(iRuleData.areSoundSilencedInSilentHours());
			findPreference("silent-ringtone-in-silent-hours").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("disable-vibration-in-silent-hours")).setChecked(iRuleData.areVibrationSilencedInSilentHours());
			findPreference("disable-vibration-in-silent-hours").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("disable-led-in-silent-hours")).setChecked(iRuleData.areLedSilencedInSilentHours());
			findPreference("disable-led-in-silent-hours").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("notify-original-event")).setChecked(iRuleData.isNotifyngOriginalEvent());
			findPreference("notify-original-event").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("remind-if-screen-on")).setChecked(iRuleData.isRemindIfScreenOn());
			findPreference("remind-if-screen-on").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("delay-notifications-while-in-call")).setChecked(iRuleData.isDelayingAlarmsWhileInCall());
			findPreference("delay-notifications-while-in-call").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("show-statusbar-icon")).setChecked(iRuleData.isShowingStatusBarIcon());
			findPreference("show-statusbar-icon").setOnPreferenceChangeListener(this);
			// From Android 8 (O), the status bar icon row is not offered.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getPreferenceScreen().removePreference(findPreference("show-statusbar-icon"));
			}
			((CheckBoxPreference) findPreference("bypass-reposted-notifications")).setChecked(iRuleData.isBypassingRepostedNotifications());
			findPreference("bypass-reposted-notifications").setOnPreferenceChangeListener(this);
			// Delete rules keep only the rows that sit outside these three categories.
			if (RuleData.RULE_TYPE_DELETE.equals(iRuleData.getType())) {
				getPreferenceScreen().removePreference(findPreference(NOTIFICATION_SETTINGS_KEY));
				getPreferenceScreen().removePreference(findPreference(SILENT_HOURS_SETTINGS_KEY));
				getPreferenceScreen().removePreference(findPreference(ADVANCED_SETTINGS_KEY));
			}
			// The summary setters go through the null-tolerant helpers, because some rows may have
			// just been removed.
			setPackageNameSummary();
			setPackageNameDependenciesAvailability();
			setSearchedTextSummary();
			setNotificationsTypesSummary();
			setRingtoneSummary();
			setStreamTypeSummary();
			setVibrateSummary();
			setVibrationPatternSummary();
			setLedColorSummary();
			setRepeatsIntervalSummary();
			setRepeatsCountSummary();
			setSilentHoursBeginSummary();
			setSilentHoursEndSummary();
		}

		private void setPackageNameSummary() {
			// With no app, a placeholder summary is shown and no icon. Otherwise the app label is
			// shown with its icon, or with the default app icon when getIcon returns null.
			if (iRuleData.getPackageName() == null) {
				findPreference("package-name").setSummary(R.string.monitorized_app_summary);
				findPreference("package-name").setIcon(null);
			} else {
				Drawable icon = iRuleData.getIcon();
				findPreference("package-name").setSummary(iRuleData.getLabel());
				if (icon != null) findPreference("package-name").setIcon(icon);
				else findPreference("package-name").setIcon(R.drawable.sym_def_app_icon);
			}
		}

		private void setPreferenceEnabled(Preference preference, boolean value) {
			// findPreference returns null for rows removed in initializePreferences, so these
			// helpers skip such rows instead of throwing.
			if (preference != null) preference.setEnabled(value);
		}

		private void setPreferenceSummary(Preference preference, String summary) {
			if (preference != null) preference.setSummary(summary);
		}

		private void setPreferenceSummary(Preference preference, Spanned summary) {
			if (preference != null) preference.setSummary(summary);
		}

		private void setPackageNameDependenciesAvailability() {
			// Every row except the app row is enabled only once an app has been picked.
			boolean enabled = iRuleData.getPackageName() != null;
			setPreferenceEnabled(findPreference("searched-texts"), enabled);
			// Before Android 8, picking an app for a delete rule overwrites its notification types
			// with only the clearable type; the types dialog greys out the ongoing type for the
			// same case.
			if (enabled && RuleData.RULE_TYPE_DELETE.equals(iRuleData.getType())) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					iRuleData.setNotificationTypes(Arrays.asList(new String[] { RuleData.CLEARABLE_NOTIFICATIONS_TYPE }));
				}
			}
			setPreferenceEnabled(findPreference("notification-types"), enabled);
			setPreferenceEnabled(findPreference("use-same-ringtone-than-last-matched-notification"), enabled);
			setPreferenceEnabled(findPreference("ringtone"), enabled);
			setPreferenceEnabled(findPreference("sound-stream"), enabled);
			setPreferenceEnabled(findPreference("vibrate"), enabled);
			setPreferenceEnabled(findPreference("vibration-pattern"), enabled);
			setPreferenceEnabled(findPreference("led-color"), enabled);
			setPreferenceEnabled(findPreference("repeats-interval"), enabled);
			setPreferenceEnabled(findPreference("repeats-count"), enabled);
			setPreferenceEnabled(findPreference("enable-silent-hours"), enabled);
			setPreferenceEnabled(findPreference("silent-hours-begin"), enabled);
			setPreferenceEnabled(findPreference("silent-hours-end"), enabled);
			setPreferenceEnabled(findPreference("silent-ringtone-in-silent-hours"), enabled);
			setPreferenceEnabled(findPreference("disable-vibration-in-silent-hours"), enabled);
			setPreferenceEnabled(findPreference("disable-led-in-silent-hours"), enabled);
			setPreferenceEnabled(findPreference("notify-original-event"), enabled);
			setPreferenceEnabled(findPreference("remind-if-screen-on"), enabled);
			setPreferenceEnabled(findPreference("delay-notifications-while-in-call"), enabled);
			setPreferenceEnabled(findPreference("show-statusbar-icon"), enabled);
			setPreferenceEnabled(findPreference("bypass-reposted-notifications"), enabled);
			// The types summary is refreshed here because the types may just have been
			// overwritten.
			setNotificationsTypesSummary();
		}

		private void setSearchedTextSummary() {
			List<RuleData.SearchedText> texts = iRuleData.getSearchedTexts();
			// A null or empty list shows the "none defined" text. Otherwise, the count picks a
			// plural whose wording depends on whether all texts or only one must match.
			if ((texts != null) && (!texts.isEmpty())) {
				setPreferenceSummary(findPreference("searched-texts"), getResources().getQuantityString(iRuleData.isRequiringAllTexts()?R.plurals.number_of_defined_search_texts_all_needs_to_match:R.plurals.number_of_defined_search_texts_only_one_needed_to_match, texts.size(), texts.size()));
			} else {
				setPreferenceSummary(findPreference("searched-texts"), getString(R.string.no_defined_search_texts));
			}
		}

		private void setNotificationsTypesSummary() {
			String summary;
			Set<String> types = iRuleData.getNotificationTypes();
			// A null or empty set shows "none". A set as large as NOTIFICATION_TYPES_VALUES shows
			// "all". Any other set shows its descriptions joined with the middle and last
			// separators, then lowercased.
			if ((types == null) || (types.isEmpty())) summary = getString(R.string.notifications_type_none);
			else if (types.size() == RuleData.NOTIFICATION_TYPES_VALUES.length) summary = getString(R.string.notifications_type_all);
			else summary = getString(R.string.notifications_type_selection, StringUtilities.join(getDescriptionFromValue(types, RuleData.NOTIFICATION_TYPES_VALUES, RuleData.NOTIFICATION_TYPES_DESCRIPTIONS), getString(R.string.strings_middle_separator), getString(R.string.strings_last_separator)).toLowerCase());
			setPreferenceSummary(findPreference("notification-types"), summary);
		}

		private void setRingtoneSummary() {
			String uri = iRuleData.getRingtone();
			// A null URI stands for a silent rule.
			setPreferenceSummary(findPreference("ringtone"), (uri == null)? getString(R.string.silent_ringtone) : RingtoneSelectionDialog.getSoundTitle(getBaseContext(), uri));
		}

		private void setStreamTypeSummary() {
			// A stored value missing from the table is shown raw, because getDescriptionFromValue
			// returns its input when no value matches.
			setPreferenceSummary(findPreference("sound-stream"), getDescriptionFromValue(iRuleData.getSoundStream(), RuleData.SOUND_STREAMS_VALUES, RuleData.SOUND_STREAMS_DESCRIPTIONS));
		}

		private void setVibrateSummary() {
			setPreferenceSummary(findPreference("vibrate"), getDescriptionFromValue(iRuleData.getVibrate(), RuleData.VIBRATE_VALUES, RuleData.VIBRATE_DESCRIPTIONS));
		}

		private void setVibrationPatternSummary() {
			String value = iRuleData.getVibrationPattern();
			// The stored pattern starts with the value that Accept puts in front of the typed
			// text. Joining from index 1 shows only what the user typed, while a single-value
			// pattern is shown as stored.
			String[] array = value.split(RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR);
			if (array.length > 1) value = StringUtilities.join(array, RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR, 1, array.length - 1);
			setPreferenceSummary(findPreference("vibration-pattern"), value);
		}

		private void setLedColorSummary() {
			setPreferenceSummary(findPreference("led-color"), getDescriptionFromValue(iRuleData.getLedColor(), RuleData.LED_COLOR_VALUES, RuleData.LED_COLOR_DESCRIPTIONS));
		}

		private void setRepeatsIntervalSummary() {
			// The interval is stored in milliseconds, raised to at least one minute and shown in
			// whole minutes. For example, 150000 gives 2 minutes, and 0 gives 1 minute.
			long repeatsInterval = Math.max(iRuleData.getRepeatsInterval(), 60000);
			int minutes = (int) (repeatsInterval / 60000);
			setPreferenceSummary(findPreference("repeats-interval"), getString(R.string.repeats_interval_summary, getResources().getQuantityString(R.plurals.minutes_value, minutes, minutes)));
		}

		private void setRepeatsCountSummary() {
			int count = iRuleData.getRepeatsCount();
			// A count of zero or less means repeating until all notifications are dismissed. The
			// repeats-count dialog stores that choice as a negative number.
			setPreferenceSummary(findPreference("repeats-count"), (count <= 0)?getString(R.string.repeats_count_until_all_dismissed):getResources().getQuantityString(R.plurals.repeats_count_number, count, count));
		}

		private void setSilentHoursBeginSummary() {
			setPreferenceSummary(findPreference("silent-hours-begin"), DateTimeUtilities.getStringTime(getActivity(), SelectTimeDialog.getTime(iRuleData.getSilentHoursBegin()), false));
		}

		private void setSilentHoursEndSummary() {
			// The next-day wording depends on both stored times, which is why both time dialogs
			// refresh both summaries.
			String value = DateTimeUtilities.getStringTime(getActivity(), SelectTimeDialog.getTime(iRuleData.getSilentHoursEnd()), false);
			if (SelectTimeDialog.endsNextDay(iRuleData.getSilentHoursBegin(), iRuleData.getSilentHoursEnd())) value = getString(R.string.ends_next_day, value);
			setPreferenceSummary(findPreference("silent-hours-end"), value);
		}

		@Override
		public void onResult(List<RuleData.SearchedText> texts, boolean allMustMatch) {
			// Called by RuleMatchTextsFragment when it is destroyed. It replaces the whole list
			// and the all-or-one flag, so deletions made there are applied too.
			iRuleData.setSearchedTexts(texts);
			iRuleData.setRequireAllTexts(allMustMatch);
			setSearchedTextSummary();
		}

		@Override
		public boolean onPreferenceClick(final Preference preference) {
			// Each branch changes iRuleData only from its dialog's Accept button or from a
			// returned result, so Cancel leaves the rule untouched. Any key returns true,
			// including keys without a branch. This method is also called directly by
			// showPackageNameSelectionDialog and after the ringtone permission answer.
			if ("package-name".equals(preference.getKey())) {
				// The current app goes out under "selected-app", and the picker's choice comes
				// back under the same extra in onActivityResult.
				startActivityForResult(new Intent(getActivity(), ApplicationSelectionActivity.class).putExtra("selected-app", iRuleData.getPackageName()), APPLICATION_SELECTION_ACTIVITY);
			} else if ("searched-texts".equals(preference.getKey())) {
				// The texts fragment receives a serialized copy of the texts as its arguments, so
				// its edits reach the rule only through onResult.
				RuleMatchTextsFragment fragment = new RuleMatchTextsFragment();
				fragment.setArguments(RuleMatchTextsFragment.getParameters(iRuleData));
				fragment.setOnResultListener(this);
				// The fragment is tagged and stacked under its class name, which is the name
				// getCurrentFragmentName returns for routing callbacks.
				getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
			} else if ("notification-types".equals(preference.getKey())) {
				String[] disabled = null;
				// Matches the clearable-only types that setPackageNameDependenciesAvailability
				// sets for delete rules before Android 8.
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (RuleData.RULE_TYPE_DELETE.equals(iRuleData.getType()))) disabled = new String[] { RuleData.ONGOING_NOTIFICATIONS_TYPE };
				final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), RuleData.NOTIFICATION_TYPES_DESCRIPTIONS, RuleData.NOTIFICATION_TYPES_VALUES, iRuleData.getNotificationTypes(), disabled, true);
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setNotificationTypes(((ListSelectionDialog) dialog).getSelection());
						setNotificationsTypesSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("repeats-interval".equals(preference.getKey())) {
				// The dialog works in minutes through a single unit whose multiplier is 60000 and
				// starts at the stored interval in minutes. Accept stores value times multiplier,
				// so 5 becomes 300000 ms.
				final SelectTimeIntervalDialog dialog = new SelectTimeIntervalDialog(getActivity(), getString(R.string.repeats_interval_description), (int) (Math.max(iRuleData.getRepeatsInterval(), 60000) / 60000), 1, 60, new String[] { getString(R.string.minutes_title) }, new long[] { 60000 }, 0);
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setRepeatsInterval(((SelectTimeIntervalDialog) dialog).getValue() * ((SelectTimeIntervalDialog) dialog).getMultiplier());
						setRepeatsIntervalSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("repeats-count".equals(preference.getKey())) {
				// The repeat count is kept in one signed int. Its magnitude is the slider value,
				// and a sign of zero or less means "until all dismissed". The dialog opens with
				// its checkbox set for a count of zero or less and with the stored magnitude.
				final RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), getString(R.string.repeats_count_description), getString(R.string.repeats_count_until_all_dismissed), iRuleData.getRepeatsCount() <= 0, true, 1, Math.abs(iRuleData.getRepeatsCount()), 30, 1);
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int value = ((RangedIntegerSelectionDialog) dialog).getProgress();
						// With the checkbox ticked, 5 is stored as -5. The summary then reads
						// "until all dismissed", and the next edit still finds 5.
						if (((RangedIntegerSelectionDialog) dialog).isChecked()) value *= -1;
						iRuleData.setRepeatsCount(value);
						setRepeatsCountSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("silent-hours-begin".equals(preference.getKey())) {
				final SelectTimeDialog dialog = new SelectTimeDialog(getActivity(), iRuleData.getSilentHoursBegin());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setSilentHoursBegin(((SelectTimeDialog) dialog).getTime());
						// Equal begin and end times only show a warning; the value is stored
						// anyway.
						if (iRuleData.getSilentHoursBegin().equals(iRuleData.getSilentHoursEnd())) ShowMessageDialog.show(getActivity(), getString(R.string.information), getString(R.string.begin_and_end_time_coincides));
						setSilentHoursBeginSummary();
						setSilentHoursEndSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("silent-hours-end".equals(preference.getKey())) {
				final SelectTimeDialog dialog = new SelectTimeDialog(getActivity(), iRuleData.getSilentHoursEnd());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setSilentHoursEnd(((SelectTimeDialog) dialog).getTime());
						// The same warning applies when the end time is changed, and both
						// summaries are redrawn for the same reason as for the begin time.
						if (iRuleData.getSilentHoursBegin().equals(iRuleData.getSilentHoursEnd())) ShowMessageDialog.show(getActivity(), getString(R.string.information), getString(R.string.begin_and_end_time_coincides));
						setSilentHoursBeginSummary();
						setSilentHoursEndSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("ringtone".equals(preference.getKey())) {
				// The storage permission is requested once. Its answer comes back through
				// onRequestPermissionsResult, which calls this branch again. By then the flag is
				// set, so the dialog opens whether or not the permission was granted.
				if ((!PermissionUtilities.permissionGranted(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) && (! iAskedForReadExternalStoragePermission)) {
					iAskedForReadExternalStoragePermission = true;
					PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE_SELECTION);
				} else iRingtoneSelectionDialog.show(getActivity(), iRuleData.getRingtone(), RINGTONE_SELECTION_DIALOG, preference);
			} else if ("sound-stream".equals(preference.getKey())) {
				final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), RuleData.SOUND_STREAMS_DESCRIPTIONS, RuleData.SOUND_STREAMS_VALUES, iRuleData.getSoundStream());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setSoundStream(((ListSelectionDialog) dialog).getSelected());
						setStreamTypeSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("vibrate".equals(preference.getKey())) {
				final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), RuleData.VIBRATE_DESCRIPTIONS, RuleData.VIBRATE_VALUES, iRuleData.getVibrate());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setVibrate(((ListSelectionDialog) dialog).getSelected());
						setVibrateSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else if ("vibration-pattern".equals(preference.getKey())) {
				// The editor shows the pattern without its leading stored value, the same way as
				// the summary.
				String value = iRuleData.getVibrationPattern();
				String[] array = value.split(RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR);
				if (array.length > 1) value = StringUtilities.join(array, RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR, 1, array.length - 1);
				final MultiEditTextDialog dialog = new MultiEditTextDialog(getActivity(), value, false, getString(R.string.vibration_pattern_description));
				dialog.setTitle(preference.getTitle());
				// The Try button's listener is set once the dialog is shown, because AlertDialog
				// buttons exist only from then on. Replacing its click listener plays the pattern
				// without closing the dialog.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogActivity) {
						dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Plays the pattern as Accept stores it, behind its leading 0.
								VibratorUtilities.start(getBaseContext(), StringUtilities.toLongs(String.format("0%s%s", RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR, dialog.getText()).split(RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR)), -1);
							}
						});
					}
				});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogActivity, int which) {
						// The leading 0 is put back in front of the typed values, so typed values
						// A and B are stored as 0, A and B.
						iRuleData.setVibrationPattern(String.format("0%s%s", RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR, ((MultiEditTextDialog) dialogActivity).getText()));
						setVibrationPatternSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.try_button), (DialogInterface.OnClickListener) null);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				// The dialog's own enable decision is narrowed further: every piece between
				// separators must parse as a long. The Try button follows the result, and the
				// result is also returned to the dialog.
				dialog.setOnButtonStateChanged(new MultiEditTextDialog.OnButtonStateChanged() {
					@Override
					public boolean onButtonStateChanged(MultiEditTextDialog dialogActivity, boolean enabled) {
						if (enabled) {
							for (String value : dialog.getText().split(RuleData.VIBRATION_PATTERN_VALUES_SEPARATOR)) {
								if (! StringUtilities.isLong(value)) {
									enabled = false;
									break;
								}
							}
						}
						dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
						return enabled;
					}
				});
				dialog.show();
			} else if ("led-color".equals(preference.getKey())) {
				final ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), RuleData.LED_COLOR_DESCRIPTIONS, RuleData.LED_COLOR_VALUES, iRuleData.getLedColor());
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						iRuleData.setLedColor(((ListSelectionDialog) dialog).getSelected());
						setLedColorSummary();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			}
			return true;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning false rejects the new value, so both the checkbox and the rule stay as
			// they were. Switching a gated option back off is always accepted.
			if ("use-same-ringtone-than-last-matched-notification".equals(preference.getKey())) {
				Boolean usingSameRingtoneThanLastMatchedNotification = (Boolean) newValue;
				if (usingSameRingtoneThanLastMatchedNotification) {
					// Turning this on needs the purchase first and the storage permission second.
					// If the permission is requested, onRequestPermissionsResult ticks the box and
					// stores the setting only if it is granted.
					if (! Main.getInstance().hasPayedFor()) {
						Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.pro_feature), null);
						return false;
					} else if (!PermissionUtilities.permissionGranted(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
						PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION);
						return false;
					}
				}
				iRuleData.setUseSameRingtoneThanLastMatchedNotification(usingSameRingtoneThanLastMatchedNotification);
			} else if ("ringtone".equals(preference.getKey())) {
				// newValue is a String and may be null; setRingtoneSummary shows a null value as
				// silent.
				iRuleData.setRingtone((String) newValue);
				setRingtoneSummary();
			} else if ("enable-silent-hours".equals(preference.getKey())) {
				Boolean areSilentHoursEnabled = (Boolean) newValue;
				// Only turning silent hours on is gated by the purchase.
				if ((areSilentHoursEnabled) && (!Main.getInstance().hasPayedFor())) {
					Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.pro_feature), null);
					return false;
				}
				iRuleData.setEnableSilentHours(areSilentHoursEnabled);
			} else if ("silent-ringtone-in-silent-hours".equals(preference.getKey())) {
				iRuleData.setSilentRingtoneInSilentHours((Boolean) newValue);
			} else if ("disable-vibration-in-silent-hours".equals(preference.getKey())) {
				iRuleData.setDisableVibrationInSilentHours((Boolean) newValue);
			} else if ("disable-led-in-silent-hours".equals(preference.getKey())) {
				iRuleData.setDisableLedInSilentHours((Boolean) newValue);
			} else if ("notify-original-event".equals(preference.getKey())) {
				Boolean notifyOriginalEvent = (Boolean) newValue;
				// Here the gated direction is reversed: turning this option off needs the
				// purchase.
				if ((!notifyOriginalEvent) && (!Main.getInstance().hasPayedFor())) {
					Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.pro_feature), null);
					return false;
				}
				iRuleData.setNotifyOriginalEvent(notifyOriginalEvent);
			} else if ("remind-if-screen-on".equals(preference.getKey())) {
				iRuleData.setRemindIfScreenOn((Boolean) newValue);
			} else if ("delay-notifications-while-in-call".equals(preference.getKey())) {
				Boolean delayAlarmsWhileInCall = ((Boolean) newValue);
				// Turning this on without the phone state permission asks for the permission and
				// rejects the change for now; a grant is applied later in
				// onRequestPermissionsResult.
				if (delayAlarmsWhileInCall) {
					if (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
						PermissionUtilities.requestPermission(getActivity(), Manifest.permission.READ_PHONE_STATE, REQUEST_PHONE_ACCESS_PERMISSION_TO_DELAY_ALERTS_WHILE_IN_CALL);
						return false;
					}
				}
				iRuleData.setDelayAlarmsWhileInCall(delayAlarmsWhileInCall);
			} else if ("show-statusbar-icon".equals(preference.getKey())) {
				iRuleData.setShowStatusBarIcon((Boolean) newValue);
			} else if ("bypass-reposted-notifications".equals(preference.getKey())) {
				iRuleData.setBypassRepostedNotifications((Boolean) newValue);
			}
			return true;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A picker that returns anything but RESULT_OK leaves the package null, so the next
			// onResume ends the activity. After a pick, the rows are enabled before the summary is
			// set. On Android versions before 8, this also makes a delete rule clearable-only.
			if (requestCode == RINGTONE_SELECTION_DIALOG) iRingtoneSelectionDialog.onActivityResult(requestCode, resultCode, data);
			else if (requestCode == APPLICATION_SELECTION_ACTIVITY) {
				if (resultCode == Activity.RESULT_OK) {
					iRuleData.setPackageName(data.getStringExtra("selected-app"));
					setPackageNameDependenciesAvailability();
					setPackageNameSummary();
				}
			}
		}
    
		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			// Only a granted answer to either checkbox request ticks the box and stores true; a
			// denial leaves both unchanged. The ringtone request, by contrast, replays the click
			// whatever the answer was.
			if ((requestCode == REQUEST_PHONE_ACCESS_PERMISSION_TO_DELAY_ALERTS_WHILE_IN_CALL) && (PermissionUtilities.permissionGranted(getActivity(), 	Manifest.permission.READ_PHONE_STATE))) {
				((CheckBoxPreference) findPreference("delay-notifications-while-in-call")).setChecked(true);
				iRuleData.setDelayAlarmsWhileInCall(true);
			} else if ((requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_USE_SAME_RINGTONE_THAN_LAST_MATCHED_NOTIFICATION) &&
						(PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))) {
				((CheckBoxPreference) findPreference("use-same-ringtone-than-last-matched-notification")).setChecked(true);
				iRuleData.setUseSameRingtoneThanLastMatchedNotification(true);
			} else if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE_SELECTION) {
				onPreferenceClick(findPreference("ringtone"));
			}
		}

		@Override
		public void onRuleDataChanged(RuleData ruleData) {
			// Rebuilding the menu lets the switch follow the rule's current enabled state and
			// package name.
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onRuleDataDeleted(RuleData ruleData) {
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			// The switch is shown only once an app has been picked. Its listener is attached
			// before setChecked, so setChecked triggers onCheckedChanged, which is why that method
			// checks isPressed.
			menuInflater.inflate(R.menu.rule_preferences_activity, menu);
			menu.findItem(R.id.switch_button).setVisible(iRuleData.getPackageName() != null);
			Switch s = (Switch) menu.findItem(R.id.switch_button).getActionView();
			s.setOnCheckedChangeListener(this);
			s.setChecked(iRuleData.isEnabled());
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a real press changes the rule. A change that was not pressed and disagrees with
			// the rule is reverted. For example, with the rule enabled, an unpressed change to off
			// calls setChecked(true), and the callback that follows matches the rule and does
			// nothing.
			if (iRuleData.isEnabled() != isChecked) {
				if (buttonView.isPressed()) iRuleData.setEnabled(isChecked);
				else { // Just to avoid switch check to change by itself
					buttonView.setPressed(false);
					buttonView.setChecked(!isChecked);
				}
			}
		}
	}

	/**
	 * Edits a local copy of a rule's search texts, one row per text with a delete image. It takes
	 * them from the arguments built by getParameters and reports them through OnResult from
	 * onDestroy.
	 */
	public static class RuleMatchTextsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, PreferenceWithDeleteImage.OnPreferenceDeleteClickListener {
		public interface OnResult {
			public void onResult(List<RuleData.SearchedText> texts, boolean allMustMatch);
		}

		/**
		 * App-wide setting written when the user ticks "don't ask again" in the delete
		 * confirmation.
		 */
		private static final String BYPASS_DELETE_SEARCH_TEXT_CONFIRMATION_DIALOG = "bypass-delete-search-text-confirmation-dialog";
		/**
		 * Each text is serialized as case, reverse and regexp flags followed by the text, joined
		 * by this separator. The text comes last and parsing splits into at most four parts, so
		 * "true~false~false~a~b" yields the text "a~b".
		 */
		private static final String SEPARATOR = "~";
		private static final String EXTRA_SEARCHED_TEXTS = "searched-texts";
		private static final String EXTRA_REQUIRE_ALL_TEXTS = "require-all-texts";

		/**
		 * The source of truth for the texts. Each row maps to its mutable text, and onDestroy
		 * rebuilds the result from this map, so rows must be removed from it as well as from the
		 * screen.
		 */
		private final Map<Preference, SearchedText> iSearchedTexts = new HashMap<Preference, SearchedText>();
		private RuleMatchTextsFragment.OnResult iOnResultListener = null;

		/**
		 * Mutable, so the edit dialog's Accept button updates a text in place through the object
		 * held in the map.
		 */
		private class SearchedText {
			private String text;
			private boolean casesensitive, reverse , regexp;

			SearchedText() {
				// A new text starts empty, with all three flags off.
				this("", false, false, false);
			}

			SearchedText(String text, boolean casesensitive, boolean reverse , boolean regexp) {
				this.text = text;
				this.casesensitive = casesensitive;
				this.reverse = reverse;
				this.regexp = regexp;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept when the activity is recreated, with its texts and its result listener.
			setRetainInstance(true);
			addPreferencesFromResource(R.xml.rule_match_texts);
			// Needs the arguments set by getParameters; with no arguments, initializePreferences
			// throws.
			initializePreferences(getArguments());
		}

		@Override
		public void onDestroy() {
			// Each row is converted back into a RuleData.SearchedText and reported together with
			// the checkbox state; nothing is sent when no listener is set. Because the instance is
			// retained, this runs when the fragment is popped, not when the activity is recreated.
			super.onDestroy();
			if (iOnResultListener != null) {
				List<RuleData.SearchedText> searchedTexts = new ArrayList<RuleData.SearchedText>();
				for (SearchedText text : iSearchedTexts.values()) {
					searchedTexts.add(new RuleData.SearchedText(text.text, text.casesensitive, text.reverse, text.regexp));
				}
				iOnResultListener.onResult(searchedTexts, ((CheckBoxPreference) findPreference("require-all-texts")).isChecked());
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Sets the title and menu for this screen; PreferencesFragment restores its own in
			// onResume.
			getActivity().setTitle(R.string.searched_texts);
			getActivity().invalidateOptionsMenu();
		}

		private void setSearchForTitle() {
			((PreferenceCategory) findPreference("searched-texts")).setTitle((iSearchedTexts.size() == 0)? R.string.no_defined_search_texts : R.string.searched_texts);
		}

		private void addPreference(SearchedText searchedText) {
			PreferenceWithDeleteImage preference = new PreferenceWithDeleteImage(getActivity());
			setTitle(preference, searchedText);
			setSummary(preference, searchedText);
			preference.setOnPreferenceDeleteClickListener(this);
			preference.setOnPreferenceClickListener(this);
			((PreferenceCategory) getPreferenceScreen().findPreference("searched-texts")).addPreference(preference);
			// The map is updated before setSearchForTitle, because the title depends on the map's
			// size.
			iSearchedTexts.put(preference, searchedText);
			setSearchForTitle();
		}

		private void initializePreferences(Bundle parameters) {
			// A missing list leaves no rows. A missing flag falls back to
			// RuleData.REQUIRE_ALL_TEXTS_DEFAULT.
			if (parameters.getStringArrayList(EXTRA_SEARCHED_TEXTS) != null) {
				for(String line : parameters.getStringArrayList(EXTRA_SEARCHED_TEXTS)) {
					String[] fields = line.split(SEPARATOR, 4);
					// Field 3 is the text and fields 0 to 2 are the case, reverse and regexp
					// flags, in the order that getParameters writes them.
					addPreference(new SearchedText(fields[3], Boolean.parseBoolean(fields[0]), Boolean.parseBoolean(fields[1]), Boolean.parseBoolean(fields[2])));
				}
			}
			((CheckBoxPreference) findPreference("require-all-texts")).setChecked(parameters.getBoolean(EXTRA_REQUIRE_ALL_TEXTS, RuleData.REQUIRE_ALL_TEXTS_DEFAULT));
			setSearchForTitle();
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			menuInflater.inflate(R.menu.rule_match_texts, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.add_searched_texts) {
				// Without the purchase, the add item shows the premium dialog instead of the
				// editor when the list holds exactly one text.
				if ((iSearchedTexts.keySet().size() == 1) && (! Main.getInstance().hasPayedFor())) Main.getInstance().showPremiumFeatureDialog(getActivity(), getString(R.string.pro_feature), null);
				else editSearchedText(null);
				return true;
			} else return false;
		}

		private void setTitle(Preference preference, SearchedText searchedText) {
			preference.setTitle(searchedText.text);
		}

		private void setSummary(Preference preference, SearchedText searchedText) {
			// One of eight strings is chosen by the case, regexp and reverse flags and formatted
			// with the text. For example, a case-insensitive, plain, reversed text uses
			// search_for_notifications_not_containing_a_word_not_case_sensitive.
			preference.setSummary(getString(searchedText.casesensitive? (searchedText.regexp? (searchedText.reverse? R.string.search_for_notifications_not_containing_a_regexp_case_sensitive : R.string.search_for_notifications_containing_a_regexp_case_sensitive) : (searchedText.reverse? R.string.search_for_notifications_not_containing_a_word_case_sensitive : R.string.search_for_notifications_containing_a_word_case_sensitive)) : (searchedText.regexp? (searchedText.reverse? R.string.search_for_notifications_not_containing_a_regexp_not_case_sensitive : R.string.search_for_notifications_containing_a_regexp_not_case_sensitive) : (searchedText.reverse? R.string.search_for_notifications_not_containing_a_word_not_case_sensitive : R.string.search_for_notifications_containing_a_word_not_case_sensitive)), searchedText.text));
		}

		@Override
		public void onPreferenceDeleteClick(final Preference preference) {
			// Unless the bypass setting is stored, deleting asks for confirmation, and the "don't
			// ask again" box is saved only when Accept is pressed. Both paths remove the row from
			// the category and from the map, so onDestroy no longer reports the text.
			if (! ApplicationPreferences.getBoolean(BYPASS_DELETE_SEARCH_TEXT_CONFIRMATION_DIALOG, false)) {
				ShowMessageDialog dialog = new ShowMessageDialog(getActivity(), getString(R.string.action_cannot_be_undone_confirmation), getString(R.string.dont_ask_again));
				dialog.setTitle(R.string.warning);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (((ShowMessageDialog) dialog).isCheckboxChecked()) ApplicationPreferences.putBoolean(BYPASS_DELETE_SEARCH_TEXT_CONFIRMATION_DIALOG, true);
						((PreferenceCategory) getPreferenceScreen().findPreference("searched-texts")).removePreference(preference);
						iSearchedTexts.remove(preference);
						setSearchForTitle();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
			} else {
				((PreferenceCategory) getPreferenceScreen().findPreference("searched-texts")).removePreference(preference);
				iSearchedTexts.remove(preference);
				setSearchForTitle();
			}
		}

		private void editSearchedText(final Preference preference) {
			// A null preference means a new text. Its row is created only on Accept, so cancelling
			// an add leaves nothing behind.
			final SearchedText searchedText = ((preference == null)? new SearchedText() : iSearchedTexts.get(preference));
			RuleMatchTextEditDialog dialog = new RuleMatchTextEditDialog(getActivity(), searchedText.text, searchedText.casesensitive, searchedText.reverse, searchedText.regexp);
			dialog.setTitle(R.string.searched_text);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An existing text is changed in place and its row's title and summary are
					// redrawn.
					searchedText.text = ((RuleMatchTextEditDialog) dialog).getText();
					searchedText.casesensitive = ((RuleMatchTextEditDialog) dialog).isCaseSensitiveSearch();
					searchedText.reverse = ((RuleMatchTextEditDialog) dialog).isReversingTestResult();
					searchedText.regexp = ((RuleMatchTextEditDialog) dialog).isRegularExpression();
					if (preference == null) addPreference(searchedText);
					else {
						iSearchedTexts.put(preference, searchedText);
						setTitle(preference, searchedText);
						setSummary(preference, searchedText);
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			editSearchedText(preference);
			return true;
		}

		public void setOnResultListener(OnResult onResultListener) {
			iOnResultListener = onResultListener;
		}

		/**
		 * Builds the arguments that initializePreferences parses. A case-sensitive, not reversed
		 * regexp "abc" becomes "true~false~true~abc", and a null list gives an empty one.
		 */
		public static Bundle getParameters(RuleData ruleData) {
			ArrayList<String> searchedTexts = new ArrayList<String>();
			List<RuleData.SearchedText> texts = ruleData.getSearchedTexts();
			if (texts != null) {
				for(RuleData.SearchedText searchedText : texts) {
					searchedTexts.add(String.format("%s%s%s%s%s%s%s", Boolean.toString(searchedText.casesensitive), SEPARATOR, Boolean.toString(searchedText.reverse), SEPARATOR, Boolean.toString(searchedText.regexp), SEPARATOR, searchedText.text));
				}
			}
			Bundle parameters = new Bundle();
			parameters.putStringArrayList(EXTRA_SEARCHED_TEXTS, searchedTexts);
			parameters.putBoolean(EXTRA_REQUIRE_ALL_TEXTS, ruleData.isRequiringAllTexts());
			return parameters;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide the android.R.id.list container that both fragments are placed
		// into.
		setContentView(R.layout.preferences);
		PreferencesFragment fragment = new PreferencesFragment();
		// A recreated activity gets its fragments and back stack back from its saved state.
		if (savedInstanceState == null) getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		// The status bar and action bar take the secondary colour, and the up arrow is handled in
		// onOptionsItemSelected as a back press.
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.secondary));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtilities.getColorFromResource(this, R.color.secondary)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LogUtilities.show(this, "Class created");
		// Ads are shown, resumed, paused and destroyed in step with this activity's lifecycle.
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		LogUtilities.show(this, "Class destroyed");
		AdsUtilities.destroyAds(this);
		// The editing pass ends, so the next app picker lists the apps installed meanwhile. A
		// recreated editor keeps the cache.
		if (isFinishing()) ApplicationSelectionActivity.clear();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
	}
	
	@Override
	protected void onPause() {
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	@Override
	public void finish() {
		// Only the top fragment is asked. When it is the PreferencesFragment, its onFinish saves
		// or deletes the rule and supplies the result code; otherwise the earlier RESULT_CANCELED
		// stays.
		Fragment fragment = getFragmentManager().findFragmentByTag(getCurrentFragmentName());
		if (fragment instanceof OnFinish) {
			Intent intent = new Intent();
			setResult(((OnFinish) fragment).onFinish(intent), intent);
		}
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// With only the PreferencesFragment on the stack, back finishes through finish() and
		// onFinish instead of popping to an empty container. From the texts fragment, back pops
		// it, which destroys it and delivers its texts.
		if (getFragmentManager().getBackStackEntryCount() == 1) finish();
		else getFragmentManager().popBackStack();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu comes from the top fragment: the enable switch for the rule screen, or the add
		// item for the texts screen.
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like back; other items go to the top fragment.
		if (item.getItemId() == android.R.id.home) onBackPressed();
		else getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
		return true;
	}

	public String getCurrentFragmentName() {
		// The top entry's name equals its fragment's tag, because both fragments are added with
		// their class name for both.
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results go only to the fragment currently on top of the stack.
		getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Runtime permission results are forwarded only from Android 6 (M).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public static String getDescriptionFromValue(String value, String[] values, String[] descriptions) {
		// Returns the description at the first index whose value equals the input, or the input
		// unchanged when none matches. For example, with values {"a","b"} and descriptions
		// {"A","B"}, "b" gives "B" and "c" gives "c"; a null input comes back as null.
		for (int i = 0, tam = values.length; i < tam; i++) {
			if (values[i].equals(value)) {
				value = descriptions[i];
				break;
			}
		}
		return value;
	}

	public static List<String> getDescriptionFromValue(Set<String> values, String[] valuesSet, String[] descriptionSets) {
		// The set is copied into a list, and each known value is replaced in place by its
		// description while unknown values are kept. The result follows the set's iteration order,
		// so {"b","z"} with values {"a","b"} and descriptions {"A","B"} gives B and z.
		List<String> descriptions = new ArrayList<String>(values);
		for (int i = 0, tam = descriptions.size(); i < tam; i++) {
			for (int j = 0, tam2 = valuesSet.length; j < tam2; j++) {
				if (valuesSet[j].equals(descriptions.get(i))) {
					descriptions.set(i, descriptionSets[j]);
					break;
				}
			}
		}
		return descriptions;
	}
}
