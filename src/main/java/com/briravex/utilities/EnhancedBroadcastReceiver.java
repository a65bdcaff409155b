package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver that registers itself on its context. enable replaces any earlier registration, and
 * disable does nothing while it isn't registered.
 */
public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private final Context iContext;
	private boolean iRegistered = false;
	
	public EnhancedBroadcastReceiver(Context context) {
		iContext = context;
	}
	
	public void enable(String[] actions) {
		disable();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		iContext.registerReceiver(this, filter);
		iRegistered = true;
		onEnabled();
	}
	
	protected void onEnabled() {}
	
	public void disable() {
		if (iRegistered) {
			iContext.unregisterReceiver(this);
			iRegistered = false;
		}
	}
}
