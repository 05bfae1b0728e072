// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded), which is not served here; it serves no ad.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
	public abstract void onAdLoaded(RewardedAd ad);

	public abstract void onAdFailedToLoad(LoadAdError error);
}
