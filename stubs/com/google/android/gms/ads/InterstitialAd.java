// Stand-in for the Google Mobile Ads SDK's InterstitialAd: a load ends loaded and a shown ad
// closes at once, both reported on the main looper. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private AdListener iAdListener = null;
	private boolean iLoaded = false;
	
	public InterstitialAd(Context context) {}
	
	public void setAdUnitId(String adUnitId) {}
	
	public void setAdListener(AdListener listener) { iAdListener = listener; }
	
	public boolean isLoaded() { return iLoaded; }
	
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				iLoaded = true;
				if (iAdListener != null) iAdListener.onAdLoaded();
			}
		});
	}
	
	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iAdListener != null) iAdListener.onAdClosed();
			}
		});
	}
}
