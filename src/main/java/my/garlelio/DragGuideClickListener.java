/*
 * Dialog button handler that closes its dialog and, when guide is set, opens the drag-direction
 * guide. That guide's OK button, handled by DragGuideOkListener, then reads showVolume to decide
 * whether the volume-way dialog follows.
 */
package my.garlelio;

import android.content.DialogInterface;

import my.maru2.R;

class DragGuideClickListener implements DialogInterface.OnClickListener {
	final boolean guide;
	final PrefActivity activity;
	final boolean showVolume;

	DragGuideClickListener(PrefActivity activity, boolean guide, boolean showVolume) {
		this.activity = activity;
		this.guide = guide;
		this.showVolume = showVolume;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		// The isFinishing check keeps a new dialog off an activity that is already closing, where
		// showing it can fail.
		if (guide && !activity.isFinishing()) {
			ShareUtils.createDialogBuilder(activity)
			.setTitle(R.string.dragdirect)
			.setMessage(R.string.ani_paging_drag_guide)
			.setPositiveButton(R.string.ook, new DragGuideOkListener(this))
			.show();
		}
	}
}
