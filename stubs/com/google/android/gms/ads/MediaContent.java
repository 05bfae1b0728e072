// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** The media of a native ad; the stand-in loads no native ad, so none exists. */
public interface MediaContent {
	boolean hasVideoContent();

	Drawable getMainImage();

	VideoController getVideoController();

	float getAspectRatio();
}
