// Stand-in for the in-app billing helper (IabHelper): it answers unpaid. Setup succeeds, the
// inventory holds no purchase and a purchase flow ends without success. Answers are posted to the
// main looper and none is given once the helper is disposed.
package com.android.vending.billing.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	private boolean iDisposed = false;
	
	public IabHelper(Context context, String base64PublicKey) {}
	
	public void enableDebugLogging(boolean enable) {}
	
	private void post(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (! iDisposed) runnable.run();
			}
		});
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}
	
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not available."), null);
			}
		});
	}
	
	/**
	 * No purchase activity is ever started, so no result is this helper's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
	
	public void dispose() { iDisposed = true; }
}
