/*
 * Logs the action of each broadcast it receives, and for the device shutdown action only, hands
 * the context to PhoneCallStateChangedReceiver.onShutdownStarted.
 */
package com.briravex.notificationsmanager2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class ShutdownReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive (Context context, Intent intent) {
        LogUtilities.show(this, "Received event " + intent.getAction());
        // Comparing from the constant side means a null action does not throw; every other action
        // is just logged.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            LogUtilities.show(ShutdownReceiver.class, "Executing onShutdown code");
            PhoneCallStateChangedReceiver.onShutdownStarted(context);
        }
    }
}
