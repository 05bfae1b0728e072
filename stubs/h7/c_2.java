// Stands in for the CSS length parser the e-book reader used (not served): the number at the start
// of a length such as "0", "1.5em" or "12px".
package h7;

public class c_2 {
	private final float value;

	private c_2(float value) {
		this.value = value;
	}

	/** Parses the leading number of a CSS length; null when there is none. */
	public static c_2 d(String text) {
		int end = 0;
		while (end < text.length() && "+-.0123456789".indexOf(text.charAt(end)) >= 0) {
			end++;
		}
		try {
			return new c_2(Float.parseFloat(text.substring(0, end)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The number. */
	public float a() {
		return value;
	}
}
