// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
	private static Handler callbackHandler;

	/** There is no ad service to start; this prepares the main-looper handler the loads report on. */
	public static void initialize(Context context) {
		callbackHandler();
	}

	/** Load results are delivered on the main looper, as the SDK delivers them. */
	public static synchronized Handler callbackHandler() {
		if (callbackHandler == null) callbackHandler = new Handler(Looper.getMainLooper());
		return callbackHandler;
	}
}
