/*
 * Runs a setup wizard as a sequence of fragments shown in the activity's content area. Progress is
 * kept in three persisted preference flags for the policy, permission and battery pages, plus
 * in-memory flags for the splash, intro and finish pages. restartSetup derives the first page
 * still needed from those flags on each resume and after each setResult call. Once nothing is
 * left, it opens MainActivity and finishes. Back presses and activity results go to the fragment
 * on top.
 */
package com.briravex.notificationsmanager2.setup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.briravex.notificationsmanager2.ApplicationPreferences;
import com.briravex.notificationsmanager2.MainActivity;
import com.briravex.notificationsmanager2.MainService;
import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class SetupActivity extends Activity {
    /**
     * Result codes that pages pass to setResult; any value other than GO_PREVIOUS_PAGE counts as
     * moving forward.
     */
    public static final int GO_PREVIOUS_PAGE = -1;
    public static final int GO_NEXT_PAGE = +1;

    /**
     * Implemented by a page that handles Back itself; true means it used the press, otherwise the
     * activity finishes.
     */
    public interface OnBackPressed {
        boolean onBackPressed();
    }

    /**
     * Preference keys for steps that stay done across restarts; going back removes a key so that
     * restartSetup shows that page again.
     */
    private static final String COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY = "cookies-and-personal-data-management-policy-accepted";
    private static final String NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY = "notifications-listener-permission-information-displayed";
    private static final String INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY = "info-about-battery-optimizations-displayed";

    /**
     * Held only by this instance, so a recreated activity shows the splash and intro again if any
     * persisted step is still pending.
     */
    private boolean iSplashScreenDisplayed = false;
    private boolean iSetupStartingDisplayed = false;
    private boolean iSetupPagesDisplayed = false;
    private boolean iSetupFinishedDisplayed = false;
    /**
     * Starts true and is false only between onResume and onPause; setCurrentFragment does nothing
     * outside that window.
     */
    private boolean iPaused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
    }

    @Override
    protected void onResume() {
        super.onResume();
        iPaused = false;
        // Re-deriving the page on every resume picks up outside changes, such as a permission
        // granted in system settings; 0 means no animation.
        restartSetup(0);
    }

    @Override
    protected void onPause() {
        iPaused = true;
        super.onPause();
    }

    /**
     * The name is the fragment class name, which setCurrentFragment uses as both the back stack
     * name and the tag; null when the stack is empty.
     */
    public String getCurrentFragmentName() {
        String result = null;
        int count = getFragmentManager().getBackStackEntryCount();
        if (count != 0) {
            result = getFragmentManager().getBackStackEntryAt(count-1).getName();
        }
        return result;
    }

    /**
     * Skips a page of the same class already on top, so repeated resumes do not stack duplicates.
     * It empties the back stack first, so at most the new page stays on it.
     */
    private void setCurrentFragment(Fragment fragment, int animation) {
        if ( ! iPaused) {
            String current = getCurrentFragmentName();
            if (! fragment.getClass().getName().equals(current)) {
                if (current != null) {
                    while (getFragmentManager().getBackStackEntryCount() > 1) {
                        getFragmentManager().popBackStackImmediate();
                    }
                    if (getFragmentManager().getBackStackEntryCount() == 1) {
                        getFragmentManager().popBackStack();
                    }
                }
                LogUtilities.show(this, String.format("Showing fragment from class %s", fragment.getClass().getName()));
                FragmentTransaction transation = getFragmentManager().beginTransaction();
                // Only the exit animation is set; 0 leaves it unset.
                if (animation != 0) transation.setCustomAnimations(0, animation);
                transation.replace(android.R.id.content, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
            }
        }
    }

    /**
     * True while this instance has not shown the splash and at least one persisted step is
     * pending. The listener step counts as pending only if it is unmarked and MainService lacks
     * permissions.
     */
    private boolean splashScreenShouldBeDisplayed() {
        if (! iSplashScreenDisplayed) {
            if (! ApplicationPreferences.getBoolean(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY, false)) return true;
            if (! ApplicationPreferences.getBoolean(NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY, false)) {
                if (! MainService.hasPermissions(this)) return true;
            }
            if (! ApplicationPreferences.getBoolean(INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY, false)) return true;
        }
        return false;
    }

    /**
     * The same pending check as the splash, but only after the splash has been shown and before
     * the intro has been.
     */
    private boolean setupStartingShouldBeDisplayed() {
        if ((iSplashScreenDisplayed) && (! iSetupStartingDisplayed)) {
            if (! ApplicationPreferences.getBoolean(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY, false)) return true;
            if (! ApplicationPreferences.getBoolean(NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY, false)) {
                if (! MainService.hasPermissions(this)) return true;
            }
            if (! ApplicationPreferences.getBoolean(INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY, false)) return true;
        }
        return false;
    }

    /**
     * Pages are tried in a fixed order: splash, intro, policy, listener permission, battery info,
     * finished, then MainActivity. The finished page appears only if this instance showed one of
     * the three steps, so a user who is already set up goes straight to MainActivity.
     */
    private void restartSetup(int animation) {
        if (splashScreenShouldBeDisplayed()) setCurrentFragment(new SetupSplashScreenFragment(), animation);
        else if (setupStartingShouldBeDisplayed()) setCurrentFragment(new SetupStartingFragment(), animation);
        else if (! ApplicationPreferences.getBoolean(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY, false)) {
            iSetupPagesDisplayed = true;
            setCurrentFragment(new CookiesAndPersonalDataPolicyAcceptationFragment(), animation);
        } else if ((! ApplicationPreferences.getBoolean(NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY, false)) && (! MainService.hasPermissions(this))) {
            iSetupPagesDisplayed = true;
            setCurrentFragment(new DisplayNotificationsListenerPermissionInformationFragment(), animation);
        } else if (! ApplicationPreferences.getBoolean(INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY, false)) {
            iSetupPagesDisplayed = true;
            setCurrentFragment(new DisplayInfoAboutBatteryOptimizationsFragment(), animation);
        } else if ((iSetupPagesDisplayed) && (! iSetupFinishedDisplayed)) {
            setCurrentFragment(new SetupFinishedFragment(), animation);
        } else startMainActivity();
    }

    /**
     * Pages call this on previous or next. The flags or keys are updated, then restartSetup
     * derives the next page from them. Fragments of any other class are ignored.
     */
    public void setResult(Fragment fragment, int result) {
        if (fragment instanceof SetupSplashScreenFragment) {
            iSplashScreenDisplayed = true;
            restartSetup(R.animator.slide_from_right);
        } else if (fragment instanceof SetupStartingFragment) {
            iSetupStartingDisplayed = true;
            restartSetup(R.animator.slide_from_right);
        } else if (fragment instanceof CookiesAndPersonalDataPolicyAcceptationFragment) {
            if (result == GO_PREVIOUS_PAGE) finish();
            else {
                ApplicationPreferences.putBoolean(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY, true);
                restartSetup(R.animator.slide_from_right);
            }
        } else if (fragment instanceof DisplayNotificationsListenerPermissionInformationFragment) {
            if (result == GO_PREVIOUS_PAGE) {
                // Clearing the previous step's key makes restartSetup show the policy page again.
                ApplicationPreferences.removeKey(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY);
                restartSetup(R.animator.slide_from_left);
            }
            else {
                ApplicationPreferences.putBoolean(NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY, true);
                // Stores whether the permissions were really granted, so skipping authorization
                // still moves on but records false.
                ApplicationPreferences.putBoolean("service-enabled", MainService.hasPermissions(this));
                restartSetup(R.animator.slide_from_right);
            }
        } else if (fragment instanceof DisplayInfoAboutBatteryOptimizationsFragment) {
            if (result == GO_PREVIOUS_PAGE) {
                ApplicationPreferences.removeKey(NOTIFICATIONS_LISTENER_PERMISSION_INFORMATION_DISPLAYED_KEY);
                // With permissions granted, the listener page is never chosen, so clearing only
                // its key would show this page again. Clearing the policy key too sends the user
                // back to the policy page.
                if (MainService.hasPermissions(this)) ApplicationPreferences.removeKey(COOKIES_AND_PERSONAL_DATA_POLICY_ACCEPTED_KEY);
                restartSetup(R.animator.slide_from_left);
            }
            else {
                ApplicationPreferences.putBoolean(INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY, true);
                restartSetup(R.animator.slide_from_right);
            }
        } else if (fragment instanceof SetupFinishedFragment) {
            if (result == GO_PREVIOUS_PAGE) {
                iSetupFinishedDisplayed = false;
                ApplicationPreferences.removeKey(INFO_ABOUT_BATTERY_OPTIMIZATIONS_DISPLAYED_KEY);
                restartSetup(R.animator.slide_from_left);
            } else {
                iSetupFinishedDisplayed = true;
                restartSetup(R.animator.slide_from_right);
            }
        }
    }

    private void startMainActivity() {
        // The no-animation flag together with overridePendingTransition(0, 0) makes the switch
        // instant, and finishing removes the wizard from the task.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Because the tag equals the back stack name, the top entry's name finds the fragment
        // being shown.
        Fragment current = getFragmentManager().findFragmentByTag(getCurrentFragmentName());
        if ( ! ((current instanceof OnBackPressed) && (((OnBackPressed) current).onBackPressed()))) finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment current = getFragmentManager().findFragmentByTag(getCurrentFragmentName());
        // Results for requests started through the activity, such as the listener authorization,
        // arrive here and go to the page on top.
        current.onActivityResult(requestCode, resultCode, data);
    }
}
