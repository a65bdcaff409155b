/*
 * Hosts the settings screen. The activity places a PreferenceFragment in its list container,
 * colors the status bar and action bar, and ties the ads to its lifecycle callbacks. The fragment
 * routes preference clicks and changes to dialogs, to values stored through
 * ApplicationPreferences, to the authorization screen or to file logging. Registration goes
 * through the static onPromoCodeEnterRequired, which may first request GET_ACCOUNTS or, on Android
 * O and later inside this activity, open the system account chooser. The result callbacks then
 * call it again, with the dismiss-terminates flag kept in a static field between calls.
 */
package com.briravex.notificationsmanager2;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.RegistrationDialog;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
	/**
	 * Request code for the GET_ACCOUNTS permission request; onRequestPermissionsResult acts only
	 * on this code.
	 */
	private static final int REQUEST_ACCOUNT_PERMISSION = 101;
	/**
	 * Request code for the account chooser; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	private static final int GET_ACCOUNTS = 102;

	private static final String AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY = "autorize-access-to-notifications-subsystem";
	/**
	 * Request code handed to MainService.startAuthActivity when the authorization entry is tapped.
	 */
	private final static int AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM = 102;
	private final static String APP_VERSION_KEY = "app-version";
	/**
	 * Tap count that triggers the registration prompt; with 7, taps 7, 14, 21 and so on prompt,
	 * and the taps in between do nothing.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	private static final String DEBUG_MODE_FILENAME = "debug.txt";
	private static final String DISABLE_HIDE_SERVICE_NOTIFICATION_CAN_CAUSE_ISSUES_ADVERTISEMENT_DIALOG = "disable-hide-service-notification-can-cause-issues-advertisement-dialog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
    private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";


	/**
	 * Static so that it survives the permission and account-chooser round trips, where the
	 * callbacks do not receive it as an argument. onPromoCodeEnterRequired writes it; getAccounts,
	 * onActivityResult and the Cancel button read it.
	 */
	private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		PreferencesFragment fragment = new PreferencesFragment();
		// The fragment goes on the back stack, so the stack holds at least one entry while it is
		// shown. onBackPressed and getCurrentFragmentName depend on that. A recreated activity
		// gets fragment and stack back from its saved state.
		if (savedInstanceState == null) getFragmentManager().beginTransaction().replace(android.R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		// The same secondary color is applied to both the status bar and the action bar below.
		StatusBarUtilities.setColor(PreferencesActivity.this, ColorUtilities.getColorFromResource(PreferencesActivity.this, R.color.secondary));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtilities.getColorFromResource(PreferencesActivity.this, R.color.secondary)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LogUtilities.show(PreferencesActivity.this, "Class created");
		// Paired with destroyAds, resumeAds and pauseAds in the lifecycle methods below.
		AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
	}

	@Override
	protected void onDestroy() {
		// Ads are released before the activity itself is torn down.
		AdsUtilities.destroyAds(PreferencesActivity.this);
		super.onDestroy();
		LogUtilities.show(PreferencesActivity.this, "Class destroyed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(PreferencesActivity.this);
	}

	@Override
	protected void onPause() {
		// Ads pause before super.onPause and resume after super.onResume, mirroring each other.
		AdsUtilities.pauseAds(PreferencesActivity.this);
		super.onPause();
	}

	@Override
    public void onBackPressed() {
		// With a single entry, only the settings fragment is on screen. Popping it would leave an
		// empty container, so the activity finishes instead.
		if (getFragmentManager().getBackStackEntryCount() == 1) finish(); 
		else getFragmentManager().popBackStack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the Up arrow enabled in onCreate, closes the activity instead
		// of stepping back through the fragment stack.
		finish();
		return true;
	}

	public String getCurrentFragmentName() {
		// Returns the name given in addToBackStack, which is the fragment's class name. It needs a
		// non-empty back stack, because with no entries the index would be -1.
		return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
	}

	public static class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
		/**
		 * Per fragment instance, so the count restarts whenever the fragment is recreated.
		 */
		private int iAppVersionKeyClicks = 0;

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML must be inflated first; otherwise findPreference in initializePreferences
			// finds nothing.
			addPreferencesFromResource(R.xml.preferences);
			initializePreferences();
		}
		
		private void initializePreferences() {
			findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY).setOnPreferenceClickListener(this);
			// The authorization entry stays tappable only while MainService reports that the
			// permissions are missing.
			findPreference(AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY).setEnabled(! MainService.hasPermissions(this.getActivity()));

			findPreference("show-notification").setOnPreferenceClickListener(this);
			// From Android O on, both entries are removed. That is why the summary and
			// availability helpers check for null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getPreferenceScreen().removePreference(findPreference("show-notification"));
				getPreferenceScreen().removePreference(findPreference("show-statusbar-icon"));
			}

			findPreference("debug-mode").setOnPreferenceChangeListener(this);
			((CheckBoxPreference) findPreference("debug-mode")).setChecked(LogUtilities.isLoggingToFile());
			// Locked when Main.isDebugRelease returns true.
			findPreference("debug-mode").setEnabled(! Main.isDebugRelease(this.getActivity()));

			findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
			findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
            findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
			findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);

			// Appends the "pro" string to the summary that the XML defines for the version entry.
			if (Main.getInstance().hasPayedFor()) findPreference(PreferencesActivity.APP_VERSION_KEY).setSummary(findPreference(PreferencesActivity.APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
			findPreference(PreferencesActivity.APP_VERSION_KEY).setOnPreferenceClickListener(this);
			setShowNotificationSummary();
			setShowNotificationDependenciesAvailability();
			setDebugModeSummary();

		}

		/**
		 * SHOW_NOTIFICATION_VALUES and SHOW_NOTIFICATION_DESCRIPTIONS are parallel arrays. If the
		 * stored value equals VALUES[1], the summary becomes DESCRIPTIONS[1]. A stored value not
		 * found in VALUES leaves the summary untouched.
		 */
		private void setShowNotificationSummary() {
			Preference preference = findPreference("show-notification");
			// Null on Android O and later, where the entry has been removed.
			if (preference != null) {
				String id = ApplicationPreferences.getString("show-notification", ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT);
				for (int i=0, length=ApplicationPreferences.SHOW_NOTIFICATION_VALUES.length; i<length; i++) {
					if (ApplicationPreferences.SHOW_NOTIFICATION_VALUES[i].equals(id)) {
						preference.setSummary(ApplicationPreferences.SHOW_NOTIFICATION_DESCRIPTIONS[i]);
						break; } } } }

		private void setShowNotificationDependenciesAvailability() {
			Preference preference = findPreference("show-statusbar-icon");
			// The status bar icon option is enabled only when the notification mode is
			// SHOW_NOTIFICATION_ALWAYS.
			if (preference != null) preference.setEnabled(ApplicationPreferences.SHOW_NOTIFICATION_ALWAYS.equals(ApplicationPreferences.getString("show-notification", ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT))); }

		private void setDebugModeSummary() {
			if (! LogUtilities.isLoggingToFile())
				findPreference("debug-mode").setSummary(R.string.debug_mode_disabled);
			else {
				// The enabled summary embeds the log file path in a string resource and renders it
				// as HTML. The one-argument fromHtml is used below Android N, which lacks the
				// flags overload.
				String text = getString(R.string.debug_mode_enabled, LogUtilities.getLogFile(getActivity()));
				findPreference("debug-mode").setSummary((Build.VERSION.SDK_INT < Build.VERSION_CODES.N)? Html.fromHtml(text) : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)); } }

		@SuppressWarnings("deprecation")
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Dispatches on the preference key. Each branch opens a dialog, a screen or an intent,
			// and the method returns false in every case.
			if (AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM_KEY.equals(preference.getKey())) {
				MainService.startAuthActivity(this.getActivity(), AUTHORIZE_ACCESS_TO_NOTIFICATIONS_SUBSYSTEM); }
			else if ("show-notification".equals(preference.getKey())) {
				ListSelectionDialog dialog = new ListSelectionDialog(
						this.getActivity(),
						ApplicationPreferences.SHOW_NOTIFICATION_DESCRIPTIONS,
						ApplicationPreferences.SHOW_NOTIFICATION_VALUES,
						ApplicationPreferences.getString("show-notification", ApplicationPreferences.SHOW_NOTIFICATION_DEFAULT));
				dialog.setTitle(preference.getTitle());
				dialog.setButton(
						DialogInterface.BUTTON_POSITIVE,
						getString(R.string.accept_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stores the choice, then refreshes the summary and the status bar
								// icon state so the screen matches at once. Cancel has no listener
								// and only closes the dialog.
								ApplicationPreferences.putString("show-notification", ((ListSelectionDialog) dialog).getSelected());
								setShowNotificationSummary();
								setShowNotificationDependenciesAvailability(); } });
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null); 
				dialog.show(); }
			else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
				HtmlViewerDialog dialog = new HtmlViewerDialog(this.getActivity(), "file:///android_asset/licenses/licenses.html");
				dialog.setTitle(R.string.free_software_licenses);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null); 
				dialog.show(); }
			else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
				// FLAG_ACTIVITY_NEW_TASK starts the store listing as its own task.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent); }
			else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
                HtmlViewerDialog dialog = new HtmlViewerDialog(this.getActivity(), "https://apps-publisher.example/android-apps-privacy.html#user-data-policy");
                dialog.setTitle(preference.getTitle());
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
                dialog.show(); }
			else if (CHANGELOG_KEY.equals(preference.getKey())) {
				HtmlViewerDialog dialog = new HtmlViewerDialog(this.getActivity(), "file:///android_asset/changelog.html");
				dialog.setTitle(preference.getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
				dialog.show(); }
			else if (APP_VERSION_KEY.equals(preference.getKey())) {
				// Every REQUIRED_APP_VERSION_KEY_CLICKS taps on the version entry offers registration
				iAppVersionKeyClicks++;
				// Only unpaid users are prompted. Passing false means that cancelling registration
				// leaves this screen open.
				if (iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0)
					if (! Main.getInstance().hasPayedFor()) PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false); }
				// False reports the click as unhandled, so any default handling of the preference
				// still runs.
				return false;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			if ("debug-mode".equals(preference.getKey())) {
				// Checking the box passes 99 and true to LogUtilities.initialize; unchecking
				// passes 1 and false. The value is then saved and the summary rebuilt.
				LogUtilities.initialize(this.getActivity(), ((Boolean) value)? 99 : 1, (Boolean) value);
				ApplicationPreferences.putBoolean("debug-mode", (Boolean) value);
				setDebugModeSummary();}
			// Returning true lets the checkbox keep the new state.
			return true; } }

	private void getAccounts() {
		// On Android O and later, opens the system chooser limited to "com.google" accounts, whose
		// result arrives in onActivityResult. Below O, it goes straight to the registration flow
		// with the stored flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null), GET_ACCOUNTS);
		else PreferencesActivity.onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed); }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Acts only when the permission is actually granted; a denial ends the flow silently.
		if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && PermissionUtilities.permissionGranted(this, android.Manifest.permission.GET_ACCOUNTS)) getAccounts(); }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs registration again once an account is picked; a cancelled chooser does nothing.
		if ((requestCode == GET_ACCOUNTS) && (resultCode == RESULT_OK)) PreferencesActivity.onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed); }

	/**
	 * Shows the registration dialog once the prerequisites are met. A missing GET_ACCOUNTS
	 * permission is requested first. On Android O and later inside this activity, an empty account
	 * list opens the chooser instead. In both cases the dialog is skipped for now.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity, final boolean iTerminateAppIfPromoCodeVerificationDialogDismissed) {
		// Stored first, so the callbacks that resume the flow later use the same flag.
		PreferencesActivity.iTerminateAppIfPromoCodeVerificationDialogDismissed = iTerminateAppIfPromoCodeVerificationDialogDismissed;
		boolean showDialog = true;
		// When the permission is missing, the dialog waits. The grant handler of this class then
		// calls getAccounts, which leads back here.
		if (! PermissionUtilities.permissionGranted(activity, android.Manifest.permission.GET_ACCOUNTS)) {
			PermissionUtilities.requestPermission(activity, android.Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
			showDialog = false; }
		else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activity instanceof PreferencesActivity)) {
			// Stored registration data is cleared before the accounts are read. For example, when
			// getRegistrationAvailableAccounts returns null or an empty array, the chooser is
			// opened instead of the dialog.
			Main.getInstance().clearRegistrationData();
			String[] availableAccounts = Main.getInstance().getRegistrationAvailableAccounts();
			if ((availableAccounts == null) || (availableAccounts.length == 0)) {
				((PreferencesActivity) activity).getAccounts();
				showDialog = false; } }
		if (showDialog) {
			RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			// When dismissing should end the app, back and outside taps cannot close the dialog,
			// leaving only Cancel, which finishes the activity.
			if (iTerminateAppIfPromoCodeVerificationDialogDismissed) dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface  dialog, int which) {
					RegistrationDialog registrationDialog = (RegistrationDialog) dialog;
					// isRegistrationKeyValid takes no arguments, so the account and key are saved
					// before it is called.
					ApplicationPreferences.putString("pro-account", registrationDialog.getAccount());
					ApplicationPreferences.putString("pro-key", registrationDialog.getKey());
					boolean validKey = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, validKey? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
					if (validKey) {
						dialog.dismiss();
						// Recreating rebuilds the fragment, so the version summary shows the paid
						// state.
						if (activity instanceof PreferencesActivity) activity.recreate(); }
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface  dialog, int which) {
					// Reads the static field, which holds the flag from the most recent call.
					if (PreferencesActivity.iTerminateAppIfPromoCodeVerificationDialogDismissed) activity.finish(); } });
			dialog.show(); } }
}
