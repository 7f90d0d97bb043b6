// Stand-in for the in-app billing client's response handler: keeps the registered observer and
// hands it the billing stand-in's answers on the observer's handler.
package com.valtavo.billing;

import com.valtavo.billing.BillingService.RequestPurchase;
import com.valtavo.billing.Consts.ResponseCode;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver = null;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}
}
