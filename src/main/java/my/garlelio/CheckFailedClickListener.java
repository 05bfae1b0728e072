/*
 * Click handler that CheckFailedRunnable puts on the version preference once a version check has
 * failed.
 */
package my.garlelio;

import android.preference.Preference;

class CheckFailedClickListener implements Preference.OnPreferenceClickListener {
	final CheckFailedRunnable owner;

	CheckFailedClickListener(CheckFailedRunnable owner) {
		this.owner = owner;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		MainActivity.estimated = true;
		MainActivity.savePreferences(owner.task.activity);
		AppUtils.openMarketPage(owner.task.activity);
		// Returning false reports the click as unhandled, so the preference's own click handling
		// still runs.
		return false;
	}
}
