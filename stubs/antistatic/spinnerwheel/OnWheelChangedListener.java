// Stands in for android-spinnerwheel's OnWheelChangedListener (library not served): told when the picked item changes.
package antistatic.spinnerwheel;

public interface OnWheelChangedListener {
	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
