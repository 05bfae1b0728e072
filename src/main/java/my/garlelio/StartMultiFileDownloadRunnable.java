/*
 * Starts the download of the files CollectFilesRunnable gathered. A map with one file goes to the
 * single download, with the full path built from its folder and name. Larger maps take the
 * multi-file folder path when bit 0x200 of fileOpt2 is set, and the batch path otherwise.
 */
package my.garlelio;

import java.io.File;
import java.util.HashMap;

import app.archive.CloudFile;

class StartMultiFileDownloadRunnable implements Runnable {
	@Override
	public void run() {
		// An empty map falls through to the later branches.
		if (fileMap.size() == 1) {
			final CloudFile entry = (CloudFile) fileMap.keySet().iterator().next();
			StorageUtils.startSingleDownload(owner.activity, entry, new File(
					(File) fileMap.get(entry), entry.name()), owner.resultState, owner.onDone, true);
		} else if ((MainActivity.fileOpt2 & 0x200) != 0)
			StorageUtils.startMultiFileDownload(owner.activity, 
					owner.resultState, totalSize[0], fileMap, owner.onDone, false);
		else
			StorageUtils.startMultiFileBatch(owner.activity, 
					owner.resultState, totalSize[0], fileMap, owner.onDone, 1);
	}

	final HashMap fileMap;
	final long[] totalSize;
	final CollectFilesRunnable owner;

	StartMultiFileDownloadRunnable(CollectFilesRunnable owner, HashMap fileMap, long[] totalSize) {
		this.owner = owner;
		this.fileMap = fileMap;
		this.totalSize = totalSize;
	}
}
