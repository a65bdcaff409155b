// Stand-in for the in-app billing helper's Purchase. The stand-in helper never makes one.
package com.android.vending.billing.utilities;

public class Purchase {
	private final String iSku;
	
	Purchase(String sku) {
		iSku = sku;
	}
	
	public String getSku() { return iSku; }
	
	@Override
	public String toString() { return "Purchase: " + iSku; }
}
