/*
 * Intro wizard page shown after the splash; navigation comes entirely from SetupFragment's
 * buttons.
 */
package com.briravex.notificationsmanager2.setup;

import com.briravex.notificationsmanager2.R;

public class SetupStartingFragment extends SetupFragment {

    public SetupStartingFragment() {
        super(R.layout.setup_starting);
    }

}
