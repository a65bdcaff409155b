// Stand-in for the in-app billing helper's IabResult: a response code (0 is success) and a message.
package com.android.vending.billing.utilities;

public class IabResult {
	private final int iResponse;
	private final String iMessage;
	
	IabResult(int response, String message) {
		iResponse = response;
		iMessage = message;
	}
	
	public boolean isSuccess() { return iResponse == 0; }
	
	@Override
	public String toString() { return String.format("IabResult: %s (response: %d)", iMessage, iResponse); }
}
