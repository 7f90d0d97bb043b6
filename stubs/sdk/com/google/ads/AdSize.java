// Stand-in for the old AdMob SDK's ad size: only the banner size the code asks for.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {}
}
