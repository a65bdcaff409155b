/*
 * An ad listener that keeps the activity it was built with and, once an ad loads, hands that
 * activity to AdsUtilities.onAdLoaded.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener {
	private final Activity iActivity;
	
	public AdLoadedListener(Activity activity) {
		iActivity = activity;
	}
	
	protected Activity getActivity() {
		return iActivity;
	}
	
    public void onAdLoaded() {
    	AdsUtilities.onAdLoaded(getActivity());
    }
}
