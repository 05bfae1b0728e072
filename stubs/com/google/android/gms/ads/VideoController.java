// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

/** Playback control of a native ad's video; the stand-in loads no native ad, so none exists. */
public interface VideoController {
	void mute(boolean mute);
}
