/*
 * OK handler of the drag-direction guide: it closes the guide and, if the owning listener was
 * built with showVolume, goes on to PrefActivity's volume-way dialog.
 */
package my.garlelio;

import android.content.DialogInterface;

class DragGuideOkListener implements DialogInterface.OnClickListener {
	final DragGuideClickListener owner;
	
	DragGuideOkListener(DragGuideClickListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		if (owner.showVolume) owner.activity.showVolumeWayDialog();
	}
}
