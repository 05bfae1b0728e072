// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead), which is not served here; it serves no ad.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

/** The media area of a native ad view. */
public class MediaView extends FrameLayout {
	private MediaContent mediaContent;

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaContent(MediaContent mediaContent) {
		this.mediaContent = mediaContent;
	}
}
