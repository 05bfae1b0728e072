package my.garlelio;

import android.app.Activity;
import android.graphics.Typeface;

/**
 * A viewer the system recreates after its process ended starts without MainActivity having run.
 * This sets up the shared state that MainActivity's start makes and the viewers read.
 */
final class StateRestorer {
	private StateRestorer() {
	}

	/** Called by a recreated viewer before it opens its content. */
	static void preloadInstance(Activity activity) {
		if (MainActivity.sansTypeface == null) MainActivity.sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		if (MainActivity.boldTypeface == null) MainActivity.boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		MainActivity.cacheEnabled = !ShareUtils.isFourDigitPin();
	}
}
