/*
 * Action menu for a storage item, opened by ItemMenuListener's long press. Choices are matched by
 * label text, not by row position. The delete label opens the delete prompt. The move labels pass
 * the item and its neighbour to updateStorageOrder and refresh the page. The modify label opens
 * the edit screen that fits the entry's storage type.
 */
package my.garlelio;

import android.app.Activity;

import app.archive.CloudFile;
import app.archive.StorageConstants;

import my.maru2.R;

class ItemActionDialog extends ListDialog {
	final ItemMenuListener listener;
	final String[] labels;
	final String deleteLabel;
	final boolean named;

	ItemActionDialog(ItemMenuListener listener, Activity act, String desc, String[] paras, int buttonBg, String[] labels, String deleteLabel, boolean named) {
		super(act, desc, paras, buttonBg);
		this.listener = listener;
		this.labels = labels;
		this.deleteLabel = deleteLabel;
		this.named = named;
	}

	@Override
	public void onChosen() {
		if (labels[selectedIndex].equals(deleteLabel)) {
			listener.activity.showDeleteDialog(listener.path, named);
		} else {
			// i is the item's position and j its neighbour. For example, move right at position 2
			// passes 2 and 3 to updateStorageOrder.
			int i, j;
			if (labels[selectedIndex].equals(listener.activity.getString(R.string.moveright))) {
				i = listener.position;
				j = listener.position + 1;
			} else if (labels[selectedIndex].equals(listener.activity.getString(R.string.moveleft))) {
				i = listener.position;
				j = listener.position - 1;
			} else if (labels[selectedIndex].equals(listener.activity.getString(R.string.modstorage3))) {
				// dispatch the modify action by entry type
				if (listener.entry.type() == StorageConstants.FLAG_512)
					listener.activity.startAddFtp(listener.path);
				else if (listener.entry.type() == StorageConstants.FLAG_8192)
					listener.activity.startAddSftp(listener.path);
				else if (listener.entry.type() == StorageConstants.FLAG_256)
					listener.activity.startAddSmb(listener.path);
				else if ((listener.entry.type() & StorageConstants.FLAG_1024) != 0)
					listener.activity.startAddDrop(listener.path);
				else if ((listener.entry.type() & StorageConstants.FLAG_2048) != 0)
					listener.activity.startAddGDrive(listener.path);
				else if ((listener.entry.type() & StorageConstants.FLAG_32768) != 0)
					listener.activity.startAddOneDrive(listener.path, (CloudFile) listener.entry);
				else if ((listener.entry.type() & StorageConstants.FLAG_16384) != 0)
					listener.activity.startReauthOneDrive(listener.path);
				else if ((listener.entry.type() & StorageConstants.FLAG_4096) != 0)
					listener.activity.startAddWebDav(listener.path);
				// Modify leaves the order untouched, so it returns before updateStorageOrder; a
				// type matching no branch does nothing.
				return;
			} else return;
			StorageUtils.updateStorageOrder(i, j);
			listener.activity.refreshPage();
		}
	}
}
