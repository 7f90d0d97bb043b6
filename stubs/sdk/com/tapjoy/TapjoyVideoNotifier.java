// Stand-in for the Tapjoy offer-wall SDK's video-ad callbacks (the stand-in has no video).
package com.tapjoy;

public interface TapjoyVideoNotifier {
	void videoReady();

	void videoError(int statusCode);

	void videoComplete();
}
