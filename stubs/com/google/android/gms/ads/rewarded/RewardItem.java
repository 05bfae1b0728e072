// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.rewarded), which is not served here; it serves no ad.
package com.google.android.gms.ads.rewarded;

/** The reward of a rewarded ad; the stand-in never grants one. */
public interface RewardItem {
}
