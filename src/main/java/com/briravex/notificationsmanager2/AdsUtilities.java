/*
 * Static helpers for the banner view with id ads and for interstitial ads. Each path checks Main's
 * isShowingAds first. The SDK is set up once through initialize. Banner and interstitial show
 * times and counts are stored in ApplicationPreferences. The lifecycle calls pause, resume or
 * destroy the activity's banner and log any exception instead of throwing. An eligible
 * interstitial is shown only on every third attempt, after a short background delay.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ThreadUtilities;

@SuppressWarnings("deprecation")
public class AdsUtilities {
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	
	/**
	 * Set after the first initialize, so later calls skip MobileAds.initialize.
	 */
	private static boolean iInitialized = false;
	
	private static View iCurrentAdView = null;
	
	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity, activity.getString(R.string.ad_unit_id));
			iInitialized = true;
		}
	}
	
    /**
     * Runs when a banner finishes loading. It checks again whether ads are shown, hides the banner
     * if they are not, and records the banner show time only when they are.
     */
    public static void onAdLoaded(Activity activity) {
    	boolean showing = Main.getInstance().isShowingAds();
		final View adView = activity.findViewById(R.id.ads);
		if (showing) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		adView.setVisibility(showing ? View.VISIBLE : View.GONE);
    }
		
	/**
	 * The banner is shown or hidden right away, but a load is only requested while ads are shown,
	 * and the listener then decides the final visibility.
	 */
	public synchronized static void setAdsVisibility(final Activity activity, AdLoadedListener listener) {
		final AdView adView = (AdView) activity.findViewById(R.id.ads);
		iCurrentAdView = adView;
    	boolean showing = Main.getInstance().isShowingAds();
		initialize(activity);
		adView.setVisibility(showing ? View.VISIBLE : View.GONE);
		adView.setAdListener(listener);
		if (showing) adView.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
	}

	public synchronized static void destroyAds(Activity activity) {
		try {
			AdView adView = (AdView) activity.findViewById(R.id.ads);
			// The stored view is cleared only when it belongs to this activity, so destroying
			// another activity's banner leaves it in place.
			if (iCurrentAdView == adView) iCurrentAdView = null;
			adView.destroy();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public synchronized static void pauseAds(Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).pause();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}
	
	public synchronized static void resumeAds(Activity activity) {
		try {
			((AdView) activity.findViewById(R.id.ads)).resume();
		} catch (Exception e) {
			LogUtilities.show(AdsUtilities.class, e);
		}
	}

	/**
	 * Returns null when ads are off. showInterstitialAd accepts null and treats it as not shown.
	 */
	public static InterstitialAd loadInterstitialAd(Activity activity) {
		initialize(activity);
		if (Main.getInstance().isShowingAds()) {
			InterstitialAd interstitialAd = new InterstitialAd(activity);
			interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
			interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build());
			return interstitialAd;
		} else return null;
	}

	public static void refreshInterstitialAd(Activity activity, InterstitialAd interstitialAd) {
	}
	
	public static void showInterstitialAd(Activity activity, InterstitialAd interstitialAd, AdListener listener) {
		boolean show = false;
		if ((interstitialAd != null) && (interstitialAd.isLoaded()) && (Main.getInstance().isShowingAds())) {
			int attempts = ApplicationPreferences.getInt(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			// The counter grows on every attempt that passes the checks, whether or not it shows.
			// For example, stored values 0, 3 and 6 show, while 4 gives 4 % 3 = 1 and is skipped.
			ApplicationPreferences.putInt(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, attempts + 1);
			// Only every third attempt actually shows the interstitial
			show = ((attempts % 3) == 0);
			if (show) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				ApplicationPreferences.putInt(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInt(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new AdsUtilities.ShowInterstitialTask(interstitialAd, listener));
			}
		}
		// When nothing is shown, onAdClosed is called at once, so the caller goes on as if an ad
		// had been closed.
		if (! show) if (listener != null) listener.onAdClosed();
	}
	
	/**
	 * Waits in the background for DELAY_BEFORE_SHOW_INTERSTITIAL milliseconds, then shows the ad
	 * in onPostExecute on the main thread.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private final InterstitialAd iInterstitialAd;
		
		private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;
		
		ShowInterstitialTask(InterstitialAd interstitialAd, AdListener listener) {
			iInterstitialAd = interstitialAd;
			// The caller's listener is attached to the ad itself, so its real close event reaches
			// the caller.
			iInterstitialAd.setAdListener(listener);
		}
		
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}
		
	    protected void onPostExecute(Void param) {
	    	iInterstitialAd.show();
	    }
	}
}
