// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
