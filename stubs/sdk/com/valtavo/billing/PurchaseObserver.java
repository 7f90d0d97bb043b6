// Stand-in for the in-app billing client's purchase observer: the app's observer extends it and
// ResponseHandler tells it, through its handler, what the billing stand-in answers.
package com.valtavo.billing;

import com.valtavo.billing.BillingService.RequestPurchase;
import com.valtavo.billing.BillingService.RestoreTransactions;
import com.valtavo.billing.Consts.PurchaseState;
import com.valtavo.billing.Consts.ResponseCode;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	void post(Runnable r) {
		mHandler.post(r);
	}
}
