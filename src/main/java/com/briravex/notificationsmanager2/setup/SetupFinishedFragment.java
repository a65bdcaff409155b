/*
 * Last wizard page; its only behavior is SetupFragment's handling of the previous and next
 * buttons.
 */
package com.briravex.notificationsmanager2.setup;

import com.briravex.notificationsmanager2.R;

public class SetupFinishedFragment extends SetupFragment {

    public SetupFinishedFragment() {
        super(R.layout.setup_finished);
    }

}
