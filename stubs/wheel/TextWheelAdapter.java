// Stands in for a text wheel adapter of android-spinnerwheel (library not served): each number min..max once
// per suffix, e.g. 1L 1R 2L 2R.
package wheel;

import android.content.Context;

public class TextWheelAdapter extends WheelAdapter {
	private final int minValue, maxValue;
	private final String[] suffixes;

	public TextWheelAdapter(Context context, int minValue, int maxValue, String[] suffixes) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.suffixes = suffixes;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1) * suffixes.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) return null;
		return (minValue + index / suffixes.length) + suffixes[index % suffixes.length];
	}
}
