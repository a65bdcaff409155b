// Stand-in for the in-app billing helper's Inventory: it holds no purchase.
package com.android.vending.billing.utilities;

public class Inventory {
	Inventory() {}
	
	public boolean hasPurchase(String sku) { return false; }
}
