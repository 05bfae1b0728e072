// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner view that stays empty: every load reports a failed load with no fill. */
public class AdView extends FrameLayout {
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Reports a failed load with no fill, later, on the main looper; a view destroyed by then reports nothing. */
	public void loadAd(AdRequest request) {
		MobileAds.callbackHandler().post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdFailedToLoad(LoadAdError.noFill());
			}
		});
	}

	public void resume() {
		// no ad is ever shown, so no refresh runs that could be resumed
	}

	/** Drops the listener, so no further load reports reach the caller. */
	public void destroy() {
		adListener = null;
		removeAllViews();
	}
}
