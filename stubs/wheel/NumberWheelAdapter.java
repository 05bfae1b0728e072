// Stands in for android-spinnerwheel's NumericWheelAdapter (library not served): the numbers min..max, with an
// optional format.
package wheel;

import android.content.Context;

public class NumberWheelAdapter extends WheelAdapter {
	private final int minValue, maxValue;
	private final String format;

	public NumberWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumberWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) return null;
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
