/*
 * Downloads every CloudFile key of fileMap into the folder it maps to, running one
 * BatchFileDownloader per file on the shared executor while this AsyncTask waits, reports progress
 * and updates the UI at the end. The workers, the cancel listener and this task share resultState,
 * transferred and startTime. Workers add to transferred and call reportProgress, which feeds
 * onProgressUpdate. The executor ends when the last worker marks its slot complete, when a cancel
 * or failure shuts it down, or when the 30-minute wait runs out. Downloaded image files then go to
 * the media index once per folder, sorted by name unless unsorted is set.
 */
package my.garlelio;

import static my.garlelio.StorageUtils.STATE_CANCELLED;
import static my.garlelio.StorageUtils.STATE_FAILED;
import static my.garlelio.StorageUtils.STATE_NOT_FOUND;
import static my.garlelio.StorageUtils.STATE_SUCCESS;
import static my.garlelio.StorageUtils.STATE_UI_ERROR;
import static my.garlelio.AppUtils.formatFileSize;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.archive.CloudFile;
import app.archive.StorageConstants;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

class BatchDownloadTask extends AsyncTask<Dialog, Long, Integer> {
	@Override
	protected Integer doInBackground(Dialog... d) {
		// The listener sets resultState to cancelled and calls shutdownNow; the loop below and
		// every worker's read loop check that state.
		cancelButton.setOnClickListener(new CancelClickListener(this));

		// Receives image files that were written or found up to date; workers add to it under its
		// own lock.
		ArrayList downloaded = new ArrayList();
		// One-element arrays let the workers share and change these values through the final
		// references handed to them.
		int[] pendingCount = new int[1];
		CloudFile[] _ref = new CloudFile[1];
		// One flag per file; the worker that sets the last one shuts the executor down so
		// awaitTermination returns.
		boolean[] completed = new boolean[fileMap.size()];
		long[] lastUpdate = new long[1];
		startTime[0] = SystemClock.uptimeMillis();
		
		int slot = 0;
		
		for (Iterator iterator = fileMap.keySet().iterator(); iterator.hasNext();) {
			CloudFile entry = (CloudFile) iterator.next();
			if(resultState[0] == STATE_CANCELLED || resultState[0] == STATE_FAILED)
				break;
			
			// A shared-session entry is remembered so its connection is closed once after all
			// workers end, not by each worker.
			if (entry.type() == StorageConstants.TYPE_SHARED_CONNECTION
					|| entry.type() == StorageConstants.TYPE_SHARED_STREAM
					|| entry.type() == StorageConstants.TYPE_SHARED_SESSION)
				_ref[0] = entry;
			
			// Each worker gets its own index into completed, from 0 up to fileMap.size() - 1.
			int currentSlot = slot;
			slot++;
			
			executor.submit(new BatchFileDownloader(this, entry, 
					lastUpdate, downloaded, pendingCount, completed, currentSlot));

			if(resultState[0] == STATE_CANCELLED || resultState[0] == STATE_FAILED)
				break;
			
		}
		// After an early break some slots in completed are never set, so the workers cannot shut
		// the executor down themselves; without this shutdown the wait would run the full 30
		// minutes.
		if(resultState[0] == STATE_CANCELLED || resultState[0] == STATE_FAILED)
			executor.shutdown();
		try {
			// An exception here, such as an interrupt, counts as a failure unless the user already
			// cancelled.
			executor.awaitTermination(30, TimeUnit.MINUTES);
		} catch (Exception e) {
			if (resultState[0] != STATE_CANCELLED)
				resultState[0] = STATE_FAILED;
		}
		// Publishes the final total, which the workers' 100 ms throttle may have skipped.
		synchronized (transferred) {
			publishProgress(transferred[0]);
		}
		if (_ref[0] != null)
			_ref[0].close();
		if (resultState[0] == STATE_FAILED)
			return STATE_FAILED;

		if (resultState[0] == STATE_CANCELLED) {
			cancel(true);
			ProgressDialogs.dismissAll();
			return STATE_CANCELLED;
		}
		
		// Groups files by parent folder so the media index is updated once per folder.
		final HashMap directoryMap = StorageUtils.groupByParent(downloaded);
		if (unsorted)
			for (final File destination : (Iterable<File>) directoryMap.keySet())
				StorageUtils.updateMediaIndex((List) directoryMap.get(destination), destination, activity);
		else
			for (final File destination : (Iterable<File>) directoryMap.keySet()) {
				List files = (List) directoryMap.get(destination);
				Collections.sort(files, BitmapPool.NAME_COMPARATOR);
				StorageUtils.updateMediaIndex(files, destination, activity);
			}
		
		// Reaching here means no cancel or failure was seen.
		resultState[0] = STATE_SUCCESS;
		return STATE_SUCCESS;
	}

	/**
	 * Lets workers on pool threads call the protected publishProgress.
	 */
	void reportProgress(long value) {
		publishProgress(value);
	}

	@Override
	protected void onPostExecute(final Integer result) {
		// On cancel, dialogs close without running onDone.
		if (result == STATE_CANCELLED) {
			ProgressDialogs.dismissAll();
		} else if (result != STATE_SUCCESS) {
			// A failure shows a warning for 1000 ms, then closes the dialogs and runs onDone.
			try {
				if (result == STATE_NOT_FOUND)
					statusText.setText(R.string.notfound);
				else
					statusText.setText(R.string.cannotdownload2);
				statusText.setTextColor(activity.getResources().getColor(R.color.warn_text));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ProgressDialogs.dismissAll();
						if (onDone != null)
							onDone.run();
					}
				}, 1000);
			} catch (Exception e) {
				// A UI exception sets STATE_UI_ERROR, which makes later progress updates return
				// early.
				resultState[0] = STATE_UI_ERROR;
				ProgressDialogs.dismissAll();
			}
		} else {
			try {
				speedText.setText(R.string.downloadend);
				ProgressDialogs.dismissAll();
				if (onDone != null)
					onDone.run();
			} catch (Exception e) {
				resultState[0] = STATE_UI_ERROR;
				ProgressDialogs.dismissAll();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		if (resultState[0] == STATE_UI_ERROR)
			return;
		try {
			// The status text is picked by download kind: folder, archive, or otherwise.
			if (isFolderDownload)
				statusText.setText(R.string.downloading3);
			else if (isArchiveDownload)
				statusText.setText(R.string.downloading6);
			else
				statusText.setText(R.string.downloading2);
			synchronized (transferred) {
				// Speed uses transferred[1] over elapsed milliseconds. For example, 2,000,000
				// bytes in 4000 ms shows 500,000 per second. The elapsed time counts as at least
				// 1 ms.
				speedText.setText(formatFileSize(transferred[0]) + "/" + formatFileSize(totalSize)
						+ " (" + formatFileSize(transferred[1] * 1000 / Math.max(1, SystemClock.uptimeMillis() - startTime[0]))
						+ "/s)");
				// The divisor keeps the value within int range. Below Integer.MAX_VALUE bytes it
				// is 1; for 5,000,000,000 bytes it is 3, giving 1,666,666,666 at the end.
				progressBar.setProgress((int) (transferred[0] / (totalSize / Integer.MAX_VALUE + 1)));
			}
		} catch (Exception e) {
			resultState[0] = STATE_UI_ERROR;
		}
	}


	/**
	 * Shared state that this task, its workers and the cancel listener all read and write.
	 */
	final int[] resultState;
	final ThreadPoolExecutor executor;
	final Map fileMap;
	final boolean unsorted;
	final Activity activity;
	final boolean isFolderDownload;
	final boolean isArchiveDownload;
	final long totalSize;
	final NumberProgressBar progressBar;
	final Runnable onDone;
	final long[] startTime = new long[1];

	/**
	 * Index 0 counts bytes toward totalSize, including files skipped as up to date; index 1 counts
	 * only bytes actually read and feeds the speed.
	 */
	final long[] transferred = new long[2];
	final Button cancelButton;
	final TextView statusText;
	final TextView speedText;

	BatchDownloadTask(Button cancelButton, int[] resultState,
			ThreadPoolExecutor executor, Map fileMap, boolean unsorted,
			Activity activity, boolean isFolderDownload, TextView statusText, 
			boolean isArchiveDownload, TextView speedText, long totalSize, NumberProgressBar progressBar,
			Runnable onDone) {
		this.cancelButton = cancelButton;
		this.resultState = resultState;
		this.executor = executor;
		this.fileMap = fileMap;
		this.unsorted = unsorted;
		this.activity = activity;
		this.progressBar = progressBar;
		this.isFolderDownload = isFolderDownload;
		this.statusText = statusText;
		this.isArchiveDownload = isArchiveDownload;
		this.speedText = speedText;
		this.totalSize = totalSize;
		this.onDone = onDone;
	}
}
