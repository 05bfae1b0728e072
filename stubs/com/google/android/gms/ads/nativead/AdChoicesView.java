// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead), which is not served here; it serves no ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The place of the ad-choices mark in a native ad view. */
public class AdChoicesView extends FrameLayout {
	public AdChoicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
