/*
 * Runs on the UI thread after CopyTask's background query and shows the found apps in an
 * AppPickerDialog. A null list and an empty list both lead to a short toast instead.
 */
package my.garlelio;

import android.widget.Toast;

import java.util.List;

import my.maru2.R;

class AddOtherAppsResult implements Runnable {
	final CopyTask copyTask;
	final List apps;

	AddOtherAppsResult(CopyTask task, List apps) {
		this.copyTask = task;
		this.apps = apps;
	}

	@Override
	public void run() {
		if (apps != null && apps.size() != 0)
			new AppPickerDialog(copyTask.showListener.activity, apps).show();
		else
			Toast.makeText(copyTask.showListener.activity, R.string.noaddother, Toast.LENGTH_SHORT).show();
	}
}
