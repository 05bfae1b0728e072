/*
 * Walks a remote folder tree, maps each file to the local folder it belongs in and sums the file
 * sizes. It then passes the map and the total to StartMultiFileDownloadRunnable on the UI thread,
 * which picks the download path.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.archive.CloudFile;
import app.archive.EntryFilter;

class CollectFilesRunnable implements Runnable {
	/**
	 * Recurses into each subfolder with the destination extended by its name, so files in remote
	 * folder a/b map to destination/a/b. totalSize is a one-element array so the sum carries
	 * through the recursion.
	 */
	private void collectFiles(CloudFile folder, File destination,
			EntryFilter filter, final long[] totalSize,
			HashMap<CloudFile, File> fileMap) {
		List files = folder.listEntries(filter);
		for (final Iterator it = files.iterator(); it.hasNext();) {
			final CloudFile entry = (CloudFile) it.next();
			// An entry whose name resolves outside the destination is skipped, along with
			// everything under it.
			if (!isWithin(destination, new File(destination, entry.name())))
				continue;
			if (entry.isFolder())
				collectFiles(entry, new File(destination, entry.name()),
						filter, totalSize, fileMap);
			else {
				totalSize[0] += entry.size();
				// The value is the containing folder; the file name is added later from
				// entry.name().
				fileMap.put(entry, destination);
			}
		}
	}

	/**
	 * Adds a trailing separator to the base path so a sibling folder with the same prefix is
	 * rejected; an IOException counts as outside.
	 */
	private static boolean isWithin(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return child.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		final long[] totalSize = new long[1];
		final HashMap<CloudFile, File> fileMap = new HashMap<CloudFile, File>();
		collectFiles(folder, destDir, filter, totalSize, fileMap);
		
		activity.runOnUiThread(new StartMultiFileDownloadRunnable(this, fileMap, totalSize));
	}
	
	final CloudFile folder;
	final File destDir;
	final EntryFilter filter;
	final Activity activity;
	final int[] resultState;
	final Runnable onDone;

	CollectFilesRunnable(CloudFile folder, File destDir,
			EntryFilter filter, Activity activity, int[] resultState, Runnable onDone) {
		this.folder = folder;
		this.destDir = destDir;
		this.filter = filter;
		this.activity = activity;
		this.resultState = resultState;
		this.onDone = onDone;
	}
}
