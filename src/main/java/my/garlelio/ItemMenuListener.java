/*
 * Long-press handler that builds a storage item's action list from the entry's type and its
 * position among count items. Named entries get no modify action, and delete is always added. When
 * delete is the only action it runs at once; otherwise the labels go to ItemActionDialog.
 */
package my.garlelio;

import android.view.View;

import java.util.ArrayList;

import app.archive.FileEntry;
import app.archive.StorageConstants;

import my.maru2.R;

class ItemMenuListener implements View.OnLongClickListener {
	final MainActivity activity;
	final FileEntry entry;
	final int count;
	final int position;
	final String path;

	ItemMenuListener(MainActivity activity, FileEntry entry, int count, int position, String path) {
		this.activity = activity;
		this.entry = entry;
		this.count = count;
		this.position = position;
		this.path = path;
	}

	@Override
	public boolean onLongClick(View v) {
		boolean named = entry.type() == StorageConstants.TYPE_NAMED;
		AppUtils.vibrateShort(activity);
		ArrayList<String> labelList = new ArrayList<String>();
		if (!named)
			labelList.add(activity.getString(R.string.modstorage3));
		String deleteLabel = activity.getString(named ? R.string.delotherapp : R.string.delstorage3);
		labelList.add(deleteLabel);
		// With count 3, position 0 gets only move right, position 2 only move left, and position 1
		// both. A single item gets no move action.
		if (count > 1) {
			String moveLabel;
			if (position == 0) {
				moveLabel = activity.getString(R.string.moveright);
			} else if (position == count - 1) {
				moveLabel = activity.getString(R.string.moveleft);
			} else {
				labelList.add(activity.getString(R.string.moveright));
				moveLabel = activity.getString(R.string.moveleft);
			}
			labelList.add(moveLabel);
		}
		// only the delete action is available: run it directly
		if (labelList.size() == 1) {
			activity.showDeleteDialog(path, named);
		} else {
			String[] labels = labelList.toArray(new String[labelList.size()]);
			// The labels serve both as displayed rows and as the list ItemActionDialog matches the
			// chosen text against.
			new ItemActionDialog(this, activity, activity.getString(R.string.selectact), labels, -1, labels, deleteLabel, named).showDialog();
		}
		// Returning true marks the long press as handled.
		return true;
	}
}
