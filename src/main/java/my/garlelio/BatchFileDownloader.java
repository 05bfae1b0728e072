/*
 * Downloads one CloudFile for BatchDownloadTask into the folder fileMap gives for it, through a
 * temp file that is renamed on success. A file already present with the same size and modified
 * time is counted as transferred without being read. Progress goes into owner.transferred under
 * its lock and is published at most every 100 ms across all workers, using the shared lastUpdate.
 * Whatever happens, the outer finally marks this worker's slot in completed and shuts the executor
 * down once every slot is set.
 */
package my.garlelio;

import static my.garlelio.StorageUtils.STATE_CANCELLED;
import static my.garlelio.StorageUtils.STATE_FAILED;
import static my.garlelio.StorageUtils.STATE_NOT_FOUND;
import static my.garlelio.AppUtils.isImageFileName;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.archive.CloudFile;
import app.archive.StorageConstants;

class BatchFileDownloader implements Runnable {
	@Override
	public void run() {
		boolean allDone;
		try {
			// The map value is the destination folder, not the file.
			File targetFile = (File) owner.fileMap.get(entry);
			// The isDirectory check covers a folder created by another worker between exists() and
			// mkdirs().
			if (!targetFile.exists() && !targetFile.mkdirs() && !targetFile.isDirectory()) {
				owner.resultState[0] = STATE_FAILED;
				return;
			}
			final File file = new File(targetFile, entry.name());
			// The uptimeMillis suffix keeps partial data apart from the final file until the
			// rename.
			final File tempFile = new File(targetFile, entry.name() + "." + SystemClock.uptimeMillis());
			// Names that resolve outside the folder, such as ones holding "..", are skipped
			// without changing resultState.
			if (!isWithin(targetFile, file) || !isWithin(targetFile, tempFile))
				return;
			// The file counts as up to date when size and modified time both match; a successful
			// download sets the file's modified time to the entry's.
			if (file.exists() && file.length() == entry.size()
					&& entry.getModifiedTime() == file.lastModified()) {
				// Nonzero low 16 bits of getKind() mark an error on the entry; the not-found flag
				// decides which state is reported.
				if ((entry.getKind() & 0xFFFF) > 0) {
					if ((entry.getKind() & StorageConstants.FLAG_NOT_FOUND) != 0) {
						owner.resultState[0] = STATE_NOT_FOUND;
					} else {
						owner.resultState[0] = STATE_FAILED;
					}
					return;
				} else {
					synchronized (owner.transferred) {
						// Only index 0 grows here, so skipped files move the progress bar but not
						// the speed.
						owner.transferred[0] += entry.size();
						if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
							owner.reportProgress(owner.transferred[0]);
							lastUpdate[0] = SystemClock.uptimeMillis();
						}
					}
					if (isImageFileName(entry.name())) {
						synchronized (downloaded) {
							downloaded.add(file);
						}
					}
				}
				return;
			}
			// An empty entry is created directly, without opening a stream.
			if (entry.size() == 0) {
				try {
					new FileOutputStream(file).close();
				} catch (Exception e) {
					if (owner.resultState[0] != STATE_CANCELLED)
						owner.resultState[0] = STATE_FAILED;
				}
				return;
			}
			InputStream input = null;
			FileOutputStream fos = null;
			try {
				input = entry.openStream(0, -1);
				if (input == null) {
					if (owner.resultState[0] != STATE_CANCELLED) {
						if ((entry.getKind() & StorageConstants.FLAG_NOT_FOUND) != 0)
							owner.resultState[0] = STATE_NOT_FOUND;
						else
							owner.resultState[0] = STATE_FAILED;
					}
					return;
				}
				fos = new FileOutputStream(tempFile);
				int transferredBytes = 0;
				final byte[] buffer = new byte[1024 * 128];
				// Each read asks for at most the buffer size or the bytes left, so 300,000 bytes
				// are read as 131,072, 131,072 and 37,856.
				int readBytes = (int) Math.min(buffer.length, entry.size() - transferredBytes);
				// A cancel or any worker's failure stops this loop too, because resultState is
				// shared.
				while (owner.resultState[0] != STATE_CANCELLED && owner.resultState[0] != STATE_FAILED && readBytes > 0) {
					final int size = input.read(buffer, 0, readBytes);
					// A stream that ends before entry.size() bytes fails this file, and the catch
					// deletes the temp file.
					if (size <= 0)
						throw new IOException("Unexpected end of stream");
					transferredBytes += size;
					fos.write(buffer, 0, size);
					synchronized (owner.transferred) {
						owner.transferred[0] += size;
						owner.transferred[1] += size;
						if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
							owner.reportProgress(owner.transferred[0]);
							lastUpdate[0] = SystemClock.uptimeMillis();
						}
					}
					readBytes = (int) Math.min(buffer.length, entry.size() - transferredBytes);
				}
				fos.close();
			} catch (final Exception e) {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e1) {
					}
				}
				tempFile.delete();
				if (owner.resultState[0] != STATE_CANCELLED)
					owner.resultState[0] = STATE_FAILED;
			} finally {
				if (input != null) {
					try {
						input.close();
						if (owner.resultState[0] == STATE_CANCELLED) {
							tempFile.delete();
							return;
						}
						// A false result from saveStream fails the whole batch and stops the other
						// workers at once through shutdownNow.
						if (!entry.saveStream(input)) {
							tempFile.delete();
							if (owner.resultState[0] != STATE_CANCELLED) {
								owner.resultState[0] = STATE_FAILED;
								if (!owner.executor.isShutdown())
									owner.executor.shutdownNow();
							}
							return;
						}
					} catch (Exception e) {
						if (owner.resultState[0] != STATE_CANCELLED)
							owner.resultState[0] = STATE_FAILED;
					}
				}
			}
			if (owner.resultState[0] == STATE_FAILED || owner.resultState[0] == STATE_CANCELLED) {
				tempFile.delete();
			} else {
				// Copying the modified time makes the up-to-date check match on a later run.
				tempFile.renameTo(file);
				file.setLastModified(entry.getModifiedTime());
				if (isImageFileName(entry.name())) {
					synchronized (downloaded) {
						downloaded.add(file);
					}
				}
			}
		} finally {
			synchronized (pendingCount) {
				pendingCount[0]--;
			}
			// The check runs under the lock, so the worker that sets the last flag sees them all
			// set.
			synchronized (completed) {
				completed[slot] = true;
				allDone = true;
				for (final boolean b : completed) {
					allDone &= b;
				}
				if (allDone && !owner.executor.isShutdown())
					owner.executor.shutdown();
			}
		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so "/a/b" does not accept
	 * "/a/bc/x"; an IOException counts as outside.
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

	/**
	 * All fields except entry and slot are shared with every worker of the same batch.
	 */
	final CloudFile entry;
	final long[] lastUpdate;
	final ArrayList downloaded;
	final int[] pendingCount;
	final boolean[] completed;
	final int slot;
	final BatchDownloadTask owner;

	BatchFileDownloader(BatchDownloadTask owner, CloudFile entry,
			long[] lastUpdate, ArrayList downloaded, int[] pendingCount,
			boolean[] completed, int slot) {
		this.owner = owner;
		this.entry = entry;
		this.lastUpdate = lastUpdate;
		this.downloaded = downloaded;
		this.pendingCount = pendingCount;
		this.completed = completed;
		this.slot = slot;
	}
	
}
