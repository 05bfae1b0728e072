// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded), which is not served here; it serves no ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** A rewarded ad never loads through this stand-in, so no instance exists and no reward is earned. */
public abstract class RewardedAd {
	/** Reports a failed load with no fill, later, on the main looper. */
	public static void load(Context context, String adUnitId, AdRequest request, final RewardedAdLoadCallback callback) {
		MobileAds.callbackHandler().post(new Runnable() {
			@Override
			public void run() {
				callback.onAdFailedToLoad(LoadAdError.noFill());
			}
		});
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
