// Stand-in for the Tapjoy offer-wall SDK: it connects, keeps the user id and shows no offer.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance = null;

	private String userID = null;

	private TapjoyConnect() {}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	// No offer is shown, so no points are earned and the notifier is never called.
	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {}

	// There is no video ad, so the notifier is never called.
	public void initVideoAd(TapjoyVideoNotifier notifier) {}

	// There is no offer wall here: nothing opens.
	public void showOffers() {}
}
