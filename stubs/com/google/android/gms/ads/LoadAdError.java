// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
	public LoadAdError(int code, String message) {
		super(code, message);
	}

	/** The one result of every load through this stand-in. */
	public static LoadAdError noFill() {
		return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
	}
}
