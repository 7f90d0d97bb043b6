// Stand-in for the Flurry analytics SDK: records nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {}

	public static void onPageView() {}

	public static void logEvent(String eventId, boolean timed) {}

	public static void endTimedEvent(String eventId) {}

	public static void setVersionName(String versionName) {}

	public static void setContinueSessionMillis(long millis) {}

	public static void setCaptureUncaughtExceptions(boolean capture) {}

	/**
	 * Opens no session, unlike Flurry, whose onStartSession begins one.
	 */
	public static void onStartSession(Context context, String apiKey) {}

	public static void onEndSession(Context context) {}
}
