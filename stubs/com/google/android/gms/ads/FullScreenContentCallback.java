// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

/** Events of a shown full-screen ad; the stand-in never shows one. */
public abstract class FullScreenContentCallback {
	public abstract void onAdClicked();

	public abstract void onAdDismissedFullScreenContent();

	public abstract void onAdFailedToShowFullScreenContent(AdError error);

	public abstract void onAdImpression();

	public abstract void onAdShowedFullScreenContent();
}
