// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads no native ad: every request reports a failed load with no fill to the ad listener. */
public class AdLoader {
	private final AdListener adListener;

	private AdLoader(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Reports a failed load with no fill to the ad listener, later, on the main looper. */
	public void loadAds(AdRequest request, int maxNumberOfAds) {
		if (adListener == null) return;
		MobileAds.callbackHandler().post(new Runnable() {
			@Override
			public void run() {
				adListener.onAdFailedToLoad(LoadAdError.noFill());
			}
		});
	}

	public static class Builder {
		private final Context context;
		private final String adUnitId;
		private NativeAd.OnNativeAdLoadedListener nativeAdListener;
		private AdListener adListener;

		public Builder(Context context, String adUnitId) {
			this.context = context;
			this.adUnitId = adUnitId;
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
			nativeAdListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			adListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(adListener);
		}
	}
}
