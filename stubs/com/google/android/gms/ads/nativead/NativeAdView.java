// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead), which is not served here; it serves no ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** The frame of a native ad: it holds the views registered for each part of the ad. */
public class NativeAdView extends FrameLayout {
	private AdChoicesView adChoicesView;
	private MediaView mediaView;
	private View callToActionView, headlineView, bodyView, advertiserView, iconView;
	private NativeAd nativeAd;

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdChoicesView(AdChoicesView view) {
		adChoicesView = view;
	}

	public void setMediaView(MediaView view) {
		mediaView = view;
	}

	public void setCallToActionView(View view) {
		callToActionView = view;
	}

	public void setHeadlineView(View view) {
		headlineView = view;
	}

	public void setBodyView(View view) {
		bodyView = view;
	}

	public void setAdvertiserView(View view) {
		advertiserView = view;
	}

	public void setIconView(View view) {
		iconView = view;
	}

	public void setNativeAd(NativeAd ad) {
		nativeAd = ad;
	}

	/** Forgets the ad and the registered views. */
	public void destroy() {
		nativeAd = null;
		adChoicesView = null;
		mediaView = null;
		callToActionView = headlineView = bodyView = advertiserView = iconView = null;
	}
}
