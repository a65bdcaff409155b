/*
 * Splash page with no buttons. On resume it starts a background task that sleeps for SPLASH_TIMER
 * milliseconds. Then, on the main thread, it reports next to SetupActivity, which marks the splash
 * as seen and moves on.
 */
package com.briravex.notificationsmanager2.setup;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ThreadUtilities;

public class SetupSplashScreenFragment extends Fragment {
    private static final long SPLASH_TIMER = 2000;

    /**
     * Set once and never cleared, so a later resume of the same instance does not start a second
     * timer.
     */
    private AsyncTask iTask = null;

    @Override
    public void onResume() {
        super.onResume();
        initializeTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_splash_screen, container, false);
    }

    protected void goNextPage() {
        ((SetupActivity) getActivity()).setResult(this, SetupActivity.GO_NEXT_PAGE);
    }

    private void initializeTimer() {
        if (iTask == null)  {
            AsyncTaskUtilities.execute(iTask = new SetupTask());
        }
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ThreadUtilities.sleep(SPLASH_TIMER);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was removed during the wait, nothing is reported, so a splash that
            // is already gone cannot move the wizard.
            if (SetupSplashScreenFragment.this.isAdded()) goNextPage();
        }
    }
}
