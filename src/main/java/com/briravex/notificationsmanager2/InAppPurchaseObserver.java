/*
 * Tracks whether the pro item was purchased through the in-app billing helper and broadcasts
 * changes. Connecting creates a helper whose setup callback records billing support, then either
 * launches a pending purchase or queries the inventory. The inventory or purchase callback updates
 * the cached paid state and its check time; the helper is then disposed unless a purchase is still
 * pending. hasPayedFor trusts the cache for 12 hours when paid and 1 hour when not, and reconnects
 * once that has passed. Purchases also need the hosting activity's results passed to
 * onActivityResult.
 */
package com.briravex.notificationsmanager2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.utilities.IabHelper;
import com.android.vending.billing.utilities.IabResult;
import com.android.vending.billing.utilities.Inventory;
import com.android.vending.billing.utilities.Purchase;
import com.briravex.utilities.LogUtilities;

public class InAppPurchaseObserver {
	// Debug tag, for logging
	private static final String TAG = "Billing";
	/**
	 * Both actions carry their value under the same extra key "state", told apart by the action.
	 */
	public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
	public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
	public static final String PRO_VERSION_INSTALLED = "state";
	public static final String BILLING_AVAILABILITY = "state";
	public static final int LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE = 10001;
	/**
	 * The pro item's sku is the app's package name plus this suffix; package "p" gives "p.pro".
	 */
	public static final String PRO_PACKAGE_SUFFIX = ".pro";
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 60 * 60 * 1000;		// 12 hours
	private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 1 * 60 * 60 * 1000;		// 1 hour
	
	private IabHelper iHelper;
	private final Context iContext;
	private final InAppPurchaseEventsReceiver iInAppPurchaseEventsReceiver;
	private boolean iBillingSupported;
	private final String iProPackageName;
	/**
	 * Zero means never checked, so hasPayedFor sees the cache as expired.
	 */
	private long iHasPayedForCheckTime = 0;
	private boolean iHasPayedFor = false;
	private Activity iActivity = null;
	/**
	 * Set by buyProVersion(Activity) and cleared by the activity result or the purchase callback;
	 * while set, the helper survives the inventory query.
	 */
	private boolean iBuyStarted = false;
	private boolean iConnected = false;
	
	InAppPurchaseObserver(Context context) {
		iContext = context;
		iInAppPurchaseEventsReceiver = new InAppPurchaseEventsReceiver();
		iProPackageName = iContext.getPackageName() + PRO_PACKAGE_SUFFIX;
		connect();
	}
	
	private synchronized void connect() {
		// No-op while a helper exists, so repeated hasPayedFor calls don't start parallel setups.
		if (iHelper == null) {
			try {
				iHelper = new IabHelper(iContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
				iHelper.enableDebugLogging(true);
				iHelper.startSetup(iInAppPurchaseEventsReceiver);
			} catch (Exception e) {
				LogUtilities.show(InAppPurchaseObserver.this, e);
				// A failed setup disposes and nulls the helper, so a later call can try again.
				disconnect();
			}
		}
	}
	
	private synchronized void disconnect() {
		try {
			if (iHelper != null) iHelper.dispose();
		} catch (Exception e) {
			LogUtilities.show(InAppPurchaseObserver.this, e);
		} finally {
 			// Runs even when dispose throws, so the next connect always creates a fresh helper.
 			iHelper = null;
 			iConnected = false;
		}
	}
	
	private synchronized void onConnected() {
		try {
			iConnected = true;
			// A purchase requested before setup finished launches here; otherwise the connection
			// only refreshes the paid state.
			if (iBuyStarted && (iActivity != null)) buyProVersion();
			else iHelper.queryInventoryAsync(iInAppPurchaseEventsReceiver);
		} catch (Exception e) {
			LogUtilities.show(this, e);
		}
	}

	private synchronized void onQueryInventoryLoaded() {
		if (! iBuyStarted) disconnect();
	}

	private synchronized void onPurchaseFinished() {
		// A flow that ends without an activity result must not be launched again by connect.
		iBuyStarted = false;
		disconnect();
	}

	private void notifyProVersionAvailabilityStateChanged() {
		// The verification time is stored only for a positive answer.
		if (iHasPayedFor) ApplicationPreferences.putLong("last-license-verification-time", System.currentTimeMillis());
		iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(PRO_VERSION_INSTALLED, iHasPayedFor));
	}
	
	private void notifyBillingAvailabilityStateChanged() {
		iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(BILLING_AVAILABILITY, iBillingSupported));
	}
		
	private synchronized void buyProVersion() {
		LogUtilities.show(this, String.format("%s: Launching purchase flow activity", TAG));
		iHelper.launchPurchaseFlow(iActivity, iProPackageName, LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE, iInAppPurchaseEventsReceiver, null);
	}
	
	/**
	 * Returns false until setup has reported billing support. With no helper, connect starts setup
	 * and onConnected launches the flow; when already connected it launches now; a helper still in
	 * setup launches it from onConnected.
	 */
	public synchronized boolean buyProVersion(Activity context) {
		if (iBillingSupported) {
			try {
				iActivity = context;
				iBuyStarted = true;
				if (iHelper == null) connect();
				else if (iConnected) buyProVersion();
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				iBuyStarted = false;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only for the purchase request code when a helper consumed the result, so
	 * callers can handle other codes themselves.
	 */
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == LAUNCH_PURCHASE_ACTIVITY_REQUEST_CODE) {
			// Cleared before handing over, so a later connection won't relaunch the flow.
			iBuyStarted = false;
			if (iHelper != null) return iHelper.handleActivityResult(requestCode, resultCode, intent);
		}
		return false;
	}
	
	/**
	 * Without an activity, onConnected falls back to an inventory query instead of launching the
	 * flow.
	 */
	public synchronized void cancelBuyProVersion() {
		iActivity = null;
	}
	
	public boolean isBillingSupported() {
		return iBillingSupported;
	}
	
	public boolean hasPayedFor() {
		// Paid and last checked 13 hours ago: 13 exceeds 12, so a reconnect starts; unpaid and
		// checked 30 minutes ago: cached false is returned. The refreshed answer arrives later by
		// broadcast.
		long cacheTime = (iHasPayedFor)?HAS_PAYED_FOR_CACHE_TIME_IF_OK:HAS_PAYED_FOR_CACHE_TIME_IF_KO;
		if (iHasPayedForCheckTime + cacheTime < System.currentTimeMillis()) connect();
		return iHasPayedFor;
	}
	
	private class InAppPurchaseEventsReceiver implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtilities.show(InAppPurchaseEventsReceiver.this, String.format("%s: Purchase finished: %s, purchase: %s", TAG, (result != null?result.toString():"-"), (purchase != null?purchase.toString():"-")));
			if (result.isSuccess()) {
				iHasPayedForCheckTime = System.currentTimeMillis();
				// Counts as paid only when the purchased sku is the pro item.
				iHasPayedFor = purchase.getSku().equals(iProPackageName);
				if (iHasPayedFor) LogUtilities.show(InAppPurchaseEventsReceiver.this, String.format("%s: PRO package %s been buyed", TAG, (iHasPayedFor?"has":"hasn't")));
				notifyProVersionAvailabilityStateChanged();
			}
			InAppPurchaseObserver.this.onPurchaseFinished();
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			LogUtilities.show(InAppPurchaseEventsReceiver.this, String.format("%s: Query inventory finished %s errors", TAG, (result.isSuccess()?"without":"with")));
			if (result.isSuccess()) {
				iHasPayedForCheckTime = System.currentTimeMillis();
				iHasPayedFor = inv.hasPurchase(iProPackageName);
				LogUtilities.show(InAppPurchaseEventsReceiver.this, String.format("%s: PRO features state: %s", TAG, (iHasPayedFor ? "Unlocked" : "Locked")));
				notifyProVersionAvailabilityStateChanged();
			}
			InAppPurchaseObserver.this.onQueryInventoryLoaded();
		}

		@Override
		public void onIabSetupFinished(IabResult result) {
			// The support state is broadcast whether setup succeeded or failed.
			iBillingSupported = result.isSuccess();
			LogUtilities.show(InAppPurchaseEventsReceiver.this, String.format("%s: %s", TAG, (iBillingSupported ? "Supported" : "Not supported by device: " + result.toString())));
			notifyBillingAvailabilityStateChanged();
			// The helper may have been disposed while setup was running, so inventory or purchase
			// runs only if it still exists.
			if (iBillingSupported && (iHelper != null)) onConnected();
		}
	}
}
