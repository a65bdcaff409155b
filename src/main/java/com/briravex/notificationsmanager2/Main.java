/*
 * Holds app-wide state for the notifications app, starting logging, preferences, alarms, billing
 * and notification channels when the process starts. Activities call checkRunnable first: it
 * blocks the app if the package signature is wrong, shows the changelog once per version, and
 * remembers the outcome in flags that terminate() can later override. Paid status comes from the
 * promo-code verifier first, then a recent license check stored in preferences, then the in-app
 * purchase observer. The static getInstance gives other code the instance stored during onCreate.
 */
package com.briravex.notificationsmanager2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.RSA;

import java.util.ArrayList;
import java.util.List;

public class Main extends Application {
	
	public static final String TAG = "NotificationsManager";
    public static final String BACKGROUND_SERVICE_NOTIFICATION_CHANNEL = "backgrund-service-notification-channel";
    public static final String RECURRENT_NOTIFICATION_CHANNEL = "recurrent-notification-channel";
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	
	/**
	 * Set in onCreate, so getInstance returns null before the application object has been created.
	 */
	private static Main iInstance = null;
	private static final String LAST_SHOWED_CHANGELOG_KEY = "last-showed-changelog";
	/**
	 * iRunnableChecked becomes true only after a passing signature test; iTerminated is set by
	 * terminate and makes the next checkRunnable call kill the process.
	 */
	private boolean iRunnableChecked = false, iTerminated = false;
	private PromoCodeVerifier iPromoCodeVerifier;
	private InAppPurchaseObserver iInAppPurchaseObserver;

	public void onCreate() {
		super.onCreate();
		// Stored first so the helpers created below can already reach the instance through
		// getInstance.
		iInstance = this;
        iPromoCodeVerifier = new PromoCodeVerifier();
        iPromoCodeVerifier.loadAccountsData();
		LogUtilities.setTag(TAG);
		PhoneCallStateChangedReceiver.initialize(this);
	    ApplicationPreferences.initialize(this);
		EnhancedAlarmsReceiver.setExactAlarms(true);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		// The non-short-circuit | evaluates both checks; either the saved preference or a "-debug"
		// version turns on verbose logging (level 99 instead of 1).
		boolean debugMode = ApplicationPreferences.getBoolean("debug-mode", false) | Main.isDebugRelease(this);
		LogUtilities.initialize(this, debugMode ? 99 : 1, debugMode);
		LogUtilities.show(this, String.format("Application started (app version is %s, os version is %d)", getString(R.string.app_version), Build.VERSION.SDK_INT));
        createNotificationsChannels();
	}

	private void createNotificationsChannels() {
        // Notification channels exist only from Android 8.0 (API 26), so older systems skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Minimum importance with sound, vibration and lights off keeps the background service
            // notification unobtrusive.
            NotificationChannel mChannel = new NotificationChannel(
                    BACKGROUND_SERVICE_NOTIFICATION_CHANNEL, getString(R.string.service_notification_channel_name), NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription(getString(R.string.service_notification_channel_description));
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.enableLights(false);
            notificationManager.createNotificationChannel(mChannel);

            // Default importance but still silent and without vibration; only the notification
            // light is enabled.
            mChannel = new NotificationChannel(
                    RECURRENT_NOTIFICATION_CHANNEL, getString(R.string.recurrent_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getString(R.string.recurrent_notification_channel_description));
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(null);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
	
	private void showChangelog(Activity activity) {
		// The version is saved before the dialog opens, so the changelog appears once per version
		// even if the user never presses accept.
		ApplicationPreferences.putString(LAST_SHOWED_CHANGELOG_KEY, getString(R.string.app_version));
		HtmlViewerDialog dialog = new HtmlViewerDialog(activity, "file:///android_asset/changelog.html");
		dialog.setTitle(R.string.changelog);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private static final int[] VALID_SIGNS = new int[] { 971007396, 1710144297 };
	
	/**
	 * Returns true when the hashCode of any package signature matches an entry in VALID_SIGNS.
	 * Once a match is found the inner loop stops running, so valid stays true. A null signature
	 * array gives false.
	 */
	private boolean testSignatures() {
		Signature signatures[] = PackageManagerUtilities.getSignature(this, getPackageName());
		boolean valid = false;
		if (signatures != null)
			for (Signature signature : signatures)
				for (int i = 0; (!valid) && (i < VALID_SIGNS.length); i++)
					valid = (signature.hashCode() == VALID_SIGNS[i]);
		return valid;
	}
	
	private void showEndDialog(final Activity activity, String message) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.error);
		// Not cancelable, so the only way out is the exit button, which finishes the activity and
		// kills the process.
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.exit_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				terminate(true);
			}
		});
		dialog.show();
		
	}
	
	/**
	 * If terminated, finishes the activity and kills the process. Otherwise it runs the signature
	 * check only until one passes. A failed check shows the end dialog and returns false, and the
	 * check repeats on the next call. After a pass, later calls just return true.
	 */
	public boolean checkRunnable(Activity activity) {
		if (iTerminated) {
			activity.finish();
			Process.killProcess(Process.myPid());
			return false;
		} else if (! iRunnableChecked) {
			String lastShowedChangelog;
			if (! testSignatures()) {
				showEndDialog(activity, activity.getString(R.string.invalid_app_signature));
			} else {
				lastShowedChangelog = ApplicationPreferences.getString(LAST_SHOWED_CHANGELOG_KEY, null);
				// The changelog is shown when no version was ever stored or the stored version
				// differs from the current app_version.
				if ((lastShowedChangelog == null) || (! lastShowedChangelog.equals(getString(R.string.app_version)))) showChangelog(activity);
				iRunnableChecked = true;
			}
		}
		return iRunnableChecked;
	}
	
	public boolean isRunnableChecked() {
		return iRunnableChecked;
	}
	
	private void terminate(boolean killProcess) {
		// The finally block sets the terminated flag even if killing the process throws.
		try {
			if (killProcess)
				try { Process.killProcess(Process.myPid()); }
				catch (Exception e) { LogUtilities.show(this, e); }
		} finally { iTerminated = true; }
	}
	
	/**
	 * Only marks the app as terminated; the process is killed on the next checkRunnable call.
	 */
	public void terminate() {
		terminate(false);
	}
	
	public boolean terminated() {
		return iTerminated;
	}

	/**
	 * A registered promo code wins first. Otherwise a license check within the last 3 hours counts
	 * as paid: 3*60*60*1000 = 10,800,000 ms, so a check stored at time T is trusted until T +
	 * 10,800,000. After that the purchase observer decides.
	 */
	public boolean hasPayedFor() {
	    if (iPromoCodeVerifier.isRegistered()) return true;
        long lastVerificationTime = ApplicationPreferences.getLong("last-license-verification-time", 0l);
        if (lastVerificationTime + (3 * 60 * 60 * 1000) > System.currentTimeMillis()) return true;
		return iInAppPurchaseObserver.hasPayedFor();
	}
	
	public boolean isShowingAds() {
	    return ! hasPayedFor();
	}

    public void clearRegistrationData() {
        iPromoCodeVerifier.clear();
    }

    public String[] getRegistrationAvailableAccounts() {
        return iPromoCodeVerifier.getAccounts();
    }

    /**
     * Reloads accounts and clears the cached verification so isRegistered re-evaluates the keys
     * currently saved in preferences.
     */
    public boolean isRegistrationKeyValid() {
        iPromoCodeVerifier.clear();
        return iPromoCodeVerifier.isRegistered();
    }
    
    public void showPremiumFeatureDialog(final Activity activity, String message, DialogInterface.OnDismissListener dismissListener) {
        ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
        dialog.setTitle(R.string.information);
        // The positive button starts the pro purchase flow for the given activity.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_it), new DialogInterface.OnClickListener () { public void onClick(DialogInterface dialog, int whichButton) { buyProVersion(activity); } });
        if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

	public boolean canBuyProVersion() {
		return iInAppPurchaseObserver.isBillingSupported();
	}

	public void buyProVersion(Activity activity) {
		iInAppPurchaseObserver.buyProVersion(activity);
		
	}

	public void cancelBuyProVersion() {
		iInAppPurchaseObserver.cancelBuyProVersion();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		return iInAppPurchaseObserver.onActivityResult(requestCode, resultCode, intent);
	}

	public static boolean isDebugRelease(Context context) {
		// For example "2.1-debug" is a debug release, while "2.1" is not.
		return (context.getString(R.string.app_version).endsWith("-debug"));
	}
	
	public static Main getInstance() {
		return iInstance;
	}

	public static boolean onNotNotifiedAlarm(Context context, String id, long time) {
		return true;
	}

    /**
     * Checks a promo key stored in preferences against the device's Google accounts and caches the
     * outcome until clear() is called.
     */
    private class PromoCodeVerifier {
        public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
        private final List<String> iAccounts = new ArrayList<String>();
        private boolean iVerified = false, iRegistered;

        private void loadAccountsData() {
            try {
                iAccounts.clear();
                // If the account query throws, the exception is logged and the list keeps whatever
                // was added before the failure.
                for (Account account : AccountManager.get(getBaseContext()).getAccounts())
                    if (account.type.equals(ACCOUNT_TYPE_GOOGLE))
                        iAccounts.add(account.name);
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }

        private void loadAccountsDataIfNotReadBefore() {
        	if (iAccounts.isEmpty()) loadAccountsData();
        }

        private String decodeKey(String key) {
            // A null key stays null, and any failure while decrypting with the private key from
            // the raw resource also returns null.
            if (key != null) try {
                key = RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key)), key.trim());
            } catch (Exception e) {
            	key = null;
                LogUtilities.show(this, e);
            }
            return key;
        }

        public boolean isRegistered() {
            if (! iVerified) {
                // iVerified is set before the checks, so a failed verification is cached just like
                // a successful one.
                iVerified = true; iRegistered = false;
                String instalationAccount = ApplicationPreferences.getString("pro-account", "");
                if ((instalationAccount != null) && iAccounts.contains(instalationAccount)) {
                    String instalationKey = decodeKey(ApplicationPreferences.getString("pro-key", null));
                    if (instalationKey != null) {
                        // The decrypted key must be "package,account,expiry". For example
                        // "*,acct,0" matches any package and never expires, provided "acct" equals
                        // the stored pro-account and is one of the device accounts.
                        String[] keyData = instalationKey.split(",");
                        if (keyData.length == 3) {
                            if ((keyData[0].equals(getPackageName())) || (keyData[0].equals("*"))) {
                                if (keyData[1].equals(instalationAccount)) {
                                    long expirationDate = Long.parseLong(keyData[2]);
                                    // An expiry of 0 means unlimited; any other value must be a
                                    // millisecond timestamp later than now.
                                    if ((expirationDate == 0l) || (expirationDate > System.currentTimeMillis())) {
                                        iRegistered = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return iRegistered;
        }

        public void clear() {
            loadAccountsData();
        	iVerified = false;
        }

        public String[] getAccounts() {
            // Returns a new array, so callers cannot change the internal list.
            return iAccounts.toArray(new String[iAccounts.size()]);
        }
    }
}
