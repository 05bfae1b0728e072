package my.garlelio;

import android.content.DialogInterface;
import android.preference.ListPreference;

import my.maru2.R;

/**
 * flags needs at least three entries: flags[1] gates the change, flags[0] chooses bit 2 and
 * flags[2] chooses bit 8 of paging3.
 */
class PagingOptionClickListener implements DialogInterface.OnClickListener {
	final String title;
	final boolean[] flags;
	final int index;
	final PrefActivity activity;

	PagingOptionClickListener(PrefActivity activity, boolean[] flags, String title, int index) {
		this.activity = activity;
		this.flags = flags;
		this.title = title;
		this.index = index;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppUtils.dismissQuietly(dialog);
		// With flags[1] unset, paging3 is left unchanged, and a guide offers reconfiguring
		// instead of going on to the size dialog.
		if (flags[1]) {
			if (flags[0]) {
				MainActivity.paging3 |= 2;
				MainActivity.paging3 = !flags[2] ? MainActivity.paging3 & ~8 : MainActivity.paging3 | 8;
			} else {
				MainActivity.paging3 &= ~2;
				MainActivity.paging3 = !flags[2] ? MainActivity.paging3 & ~8 : MainActivity.paging3 | 8;					
			}
		} else {
			if (!activity.isFinishing()) {
				ShareUtils.createDialogBuilder(activity)
				.setTitle(title + activity.getString(R.string.guide))
				.setMessage(R.string.notexcludedrag3)
				.setPositiveButton(R.string.reconf, new ReconfigureClickListener(this))
				.show();
			}
			return;
		}

		((ListPreference) activity.findPreference("dorvitra_paging3")).setValue(activity.buildPaging3Value(MainActivity.paging3, MainActivity.leftRight3));
		// The list preference above is refreshed from the updated flags before the size dialog
		// opens.
		activity.showSizeConfirmDialog(title, index);
	}
}
