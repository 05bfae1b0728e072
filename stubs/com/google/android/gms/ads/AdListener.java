// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

/** Callers override only the events they handle; the others are ignored. */
public abstract class AdListener {
	public void onAdClicked() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}
}
