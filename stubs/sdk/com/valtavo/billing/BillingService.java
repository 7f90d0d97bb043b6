// Stand-in for the in-app billing client: it answers unpaid. There is no store to pay in, so every
// purchase request ends as not paid: the registered observer hears that the user cancelled it.
package com.valtavo.billing;

import com.valtavo.billing.Consts.ResponseCode;

import android.content.Context;

public class BillingService {
	public static class RequestPurchase {
		public final String mDeveloperPayload;

		public RequestPurchase(String developerPayload) {
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {}

	// Nothing to bind to.
	public void setContext(Context context) {}

	// Purchases can be asked for (and are answered unpaid); onBillingSupported is not called.
	public boolean checkBillingSupported() {
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(developerPayload), ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {}
}
