package my.garlelio;

import android.view.View;

/**
 * Places a view at a vertical position in its parent.
 */
class ViewMover {
	/** Puts the top edge of view y pixels below the top of its parent. */
	static void moveTo(View view, int y) {
		view.setY(y);
	}
}
