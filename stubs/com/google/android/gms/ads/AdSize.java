// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
	public static final int FULL_WIDTH = -1, AUTO_HEIGHT = -2;
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The width given, with the height at the banner ratio 320:50, kept between 50 and 90 dp. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, Math.max(50, Math.min(90, width * 50 / 320)));
	}

	/** "WIDTHxHEIGHT_as", e.g. "320x50_as"; the callers read the height between 'x' and '_'. */
	@Override
	public String toString() {
		return width + "x" + height + "_as";
	}
}
