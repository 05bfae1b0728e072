/*
 * Reconfigure button of the paging guide. It calls showAniSpeedDialog again with the title and
 * index the paging choice used.
 */
package my.garlelio;

import android.content.DialogInterface;

class ReconfigureClickListener implements DialogInterface.OnClickListener {
	final PagingOptionClickListener owner;

	ReconfigureClickListener(PagingOptionClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.showAniSpeedDialog(owner.title, owner.index);
	}	
}
