// Stand-in for the Tapjoy offer-wall SDK's earned-points callback (the stand-in offer wall earns none).
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
