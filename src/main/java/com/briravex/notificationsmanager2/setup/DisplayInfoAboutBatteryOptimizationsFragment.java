/*
 * Setup page about battery optimizations. Besides the shared previous and next buttons, it wires
 * one more button that opens the system screen for ignoring battery optimizations. Navigation
 * itself goes through SetupFragment to SetupActivity.setResult.
 */
package com.briravex.notificationsmanager2.setup;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.notificationsmanager2.R;
import com.briravex.utilities.LogUtilities;

public class DisplayInfoAboutBatteryOptimizationsFragment extends SetupFragment {
    private static final int IGNORE_BATTERY_OPTIMIZATION_SETTINGS_ACTIVITY = 101;

    public DisplayInfoAboutBatteryOptimizationsFragment() {
        super(R.layout.setup_show_info_about_battery_optimizations);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        result.findViewById(R.id.battery_optimizations_setup).setOnClickListener(this);
        return result;
    }

    private void batteryOptimizationsSetup() {
        // A failure to launch the settings screen, such as no activity handling the action, is
        // only logged so the page stays usable. This class does not override onActivityResult, so
        // the outcome never moves the wizard.
        try { startActivityForResult(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), IGNORE_BATTERY_OPTIMIZATION_SETTINGS_ACTIVITY); }
        catch (Exception e) { LogUtilities.show(this, e); }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.battery_optimizations_setup) batteryOptimizationsSetup();
        else super.onClick(v);
    }
}
