// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here; it serves no ad.
package com.google.android.gms.ads;

public class AdError {
	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "Code: " + code + ", Message: " + message;
	}
}
