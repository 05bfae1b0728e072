// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead), which is not served here; it serves no ad.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

/** A loaded native ad; the stand-in's AdLoader loads none, so no instance exists. */
public abstract class NativeAd {
	public abstract String getHeadline();

	public abstract String getBody();

	public abstract String getAdvertiser();

	public abstract String getCallToAction();

	public abstract Image getIcon();

	public abstract MediaContent getMediaContent();

	public abstract void destroy();

	public abstract static class Image {
		public abstract Drawable getDrawable();
	}

	public interface OnNativeAdLoadedListener {
		void onNativeAdLoaded(NativeAd nativeAd);
	}
}
