/*
 * Downloads one CloudFile to targetFile through tempFile. When the file already matches in size
 * and modified time and forceDownload is off, the transfer is skipped. Most entries use one
 * stream; when BookmarkChecker.isNonRegularType accepts the entry and bit 0x200 of fileOpt2 is
 * set, up to 3 byte ranges are fetched in parallel into one RandomAccessFile. Each path posts a
 * Runnable to the UI thread that gives cancelButton a listener able to reach its executor or
 * streams, and both listeners set resultState to cancelled, which the read loops check. The
 * outcome sits in the shared resultState and is also the return value that onPostExecute uses to
 * report it and run onDone.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.archive.CloudFile;
import app.archive.StorageConstants;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

class FileDownloadTask extends AsyncTask<CloudFile, Long, Integer> {
	/**
	 * Entry size in bytes, also read by the progress code on the UI thread.
	 */
	long totalSize;
	/**
	 * 1 for a single stream, or 2 or 3 for parallel ranges.
	 */
	int segmentCount;

	@Override
	protected Integer doInBackground(final CloudFile... d) {
		// The task fails at once when the parent folder neither exists nor can be created.
		final File parentFolder = targetFile.getParentFile();
		if (parentFolder.exists() || parentFolder.mkdirs()) {
			totalSize = entry.size();
			// Nonzero low 16 bits of getKind() mean the entry reported an error; the not-found
			// flag picks the state.
			if ((entry.getKind() & 0xFFFF) > 0) {
				if ((entry.getKind() & StorageConstants.FLAG_NOT_FOUND) != 0)
					return resultState[0] = STATE_NOT_FOUND;
				else
					return resultState[0] = STATE_FAILED;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Uses the same divisor as setProgress, so a file over Integer.MAX_VALUE bytes
					// still fits the int range.
					progressBar.setMax((int) (totalSize / (totalSize / Integer.MAX_VALUE + 1)));
				}
			});
			if (forceDownload || !targetFile.exists() || targetFile.length() != totalSize
					|| entry.getModifiedTime() != targetFile.lastModified()) {
				if ((entry.getKind() & 0xFFFF) > 0)
					return resultState[0] = STATE_FAILED;

				if (!BookmarkChecker.isNonRegularType(entry.type()) || (MainActivity.fileOpt2 & 0x200) == 0) {
					segmentCount = 1;
				} else {
					// Each range aims at 8,388,608 bytes. For 20,000,000 bytes the division gives
					// 2, the check below raises it to 3, and the cap keeps it at 3 or less.
					long fixedSegmentSize = 0xFFFFFF / 2 + 1;
					segmentCount = (int) (totalSize / fixedSegmentSize);
					if (segmentCount % fixedSegmentSize > 0)
						segmentCount++;
					segmentCount = segmentCount > 3 ? 3 : segmentCount;
				}

				InputStream input = null;
				OutputStream output = null;
				try {
					startTime[0] = SystemClock.uptimeMillis();
					// The loop runs once, so break can leave either path and still reach the
					// shared finally and the outcome handling.
					do {
						if(segmentCount >= 2) {
							// All ranges share one file handle, and the temp file ends up holding
							// the whole download.
							final RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
							try {
							final ThreadPoolExecutor executor = StorageUtils.createExecutor(5, 5);
							// The cancel listener must be installed on the UI thread and needs
							// this executor to interrupt the ranges.
							activity.runOnUiThread(new ParallelSetupRunnable(this, executor, raf));
	
							// One flag per range; once all are set the executor is shut down so
							// awaitTermination returns.
							final boolean[] threadEnded = new boolean[segmentCount];
							// Bytes from all ranges together, used for progress.
							final long[] moreTransferred = new long[1];
							final long[] lastUpdate = new long[1];
							for(int i = 0; i < segmentCount; i++) {
								final int segmentIndex = i;
								// Every range except the last gets totalSize / segmentCount bytes,
								// and the last takes the rest; 20,000,000 bytes in 3 ranges give
								// 6,666,666, 6,666,666 and 6,666,668.
								final long segmentSize_ = totalSize / segmentCount;
								executor.submit(new Runnable() {
									@Override
									public void run() {
										InputStream input = null;		
										try {
											long singleSegmentSize = 
													segmentIndex == segmentCount - 1 ?
															totalSize - (segmentIndex * 
																	segmentSize_) : segmentSize_;
											long segmentHome = segmentIndex * segmentSize_;
											// Each range opens its own stream at its start offset,
											// for its own length.
											input = entry.openStream(
													segmentHome,
													singleSegmentSize);
											if(input == null) {
												synchronized (resultState) {
													resultState[0] = STATE_FAILED;
												}
												return;
											}

											long transferredBytes = 0;
											final byte[] buffer = new byte[1024 * 128];
											int readBytes = (int) Math.min(buffer.length, 
													singleSegmentSize - transferredBytes);
											// A cancel or another range's failure stops this range
											// at its next read.
											while(resultState[0] != STATE_CANCELLED &&
													resultState[0] != STATE_FAILED && readBytes > 0) {
												final int size = input.read(buffer, 0, readBytes);
												// A short stream leaves transferredBytes below the
												// range size, and the range is marked failed below.
												if(size <= 0)
													break;
												// Seek and write must stay together under the lock,
												// or another range could move the file pointer
												// between them.
												synchronized(raf) {
													raf.seek(segmentHome + transferredBytes);
													raf.write(buffer, 0, size);
												}
												synchronized (moreTransferred) {
													moreTransferred[0] += size;
													if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
														publishProgress(moreTransferred[0]);
														lastUpdate[0] = SystemClock.uptimeMillis();
													}
												}
												transferredBytes += size;
												readBytes = (int) Math.min(buffer.length, 
														singleSegmentSize - transferredBytes);
											}
											// A range changes the state to success or failure only
											// if no cancel or failure is already set.
											synchronized (resultState) {
												if(resultState[0] != STATE_CANCELLED &&
													resultState[0] != STATE_FAILED)
													resultState[0] = transferredBytes == singleSegmentSize ?
															STATE_SUCCESS : STATE_FAILED;
											}
										} catch(Exception e) {
											synchronized (resultState) {
												if (resultState[0] != STATE_CANCELLED)
													resultState[0] = STATE_FAILED;
											}
										} finally {
											try {
												if(input != null)
													input.close();
											} catch(Exception e) {}
											// One failing range stops all the others at once.
											if(resultState[0] == STATE_FAILED ||
												resultState[0] == STATE_CANCELLED) {
												if(!executor.isShutdown())
													executor.shutdownNow();
												return;
											} else if(resultState[0] == STATE_SUCCESS) {
												boolean allSuccess;
												synchronized(threadEnded) {
													threadEnded[segmentIndex] = true;
													allSuccess = true;
													for(final boolean b : threadEnded)
														allSuccess &= b;
													if(allSuccess && !executor.isShutdown())
														executor.shutdown();
												}
											}
										}
										try {
											Thread.sleep(100);
										} catch(Exception e) {}
									}
								});
								// No more ranges are submitted once one has failed or the user has
								// cancelled.
								if(resultState[0] == STATE_FAILED ||
									resultState[0] == STATE_CANCELLED)
									break;
							}
							// Returns when the executor terminates or after 30 minutes.
							executor.awaitTermination(30, TimeUnit.MINUTES);
							} finally {
								raf.close();
							}
							break;
						}
						
						// Single stream from offset 0; a length of -1 asks for the rest of the
						// entry.
						input = entry.openStream(0, -1);
						output = new FileOutputStream(tempFile);
						// An empty entry only needs the empty temp file; no stream is read.
						if (totalSize == 0) {
							output.close();
							break;
						}
						
						// A cancel keeps its state, a missing entry returns not-found straight
						// away (the finally below still runs), and anything else fails.
						if (input == null) {
							try {
								output.close();
							} catch (final IOException e) {
								// do nothing
							}
							tempFile.delete();
							if (resultState[0] == STATE_CANCELLED) {
							} else if ((entry.getKind() & StorageConstants.FLAG_NOT_FOUND) == 0)
								resultState[0] = STATE_FAILED;
							else
								return resultState[0] = STATE_NOT_FOUND;
							break;
						}
						// Passes the streams to the UI thread so that cancelling can close them.
						activity.runOnUiThread(new SetSingleCancelListenerRunnable(this, input, output));
						long transferredBytes = 0;
						final byte[] buffer = new byte[1024 * 128];
						long lastUpdate_no_seg = 0;
						// Stops at totalSize bytes, at end of stream, or on cancel.
						while (resultState[0] != STATE_CANCELLED && transferredBytes < totalSize) {
							final int size = input.read(buffer);
							if (size <= 0)
								break;
							transferredBytes += size;
							// Progress is published at most every 100 ms.
							if (SystemClock.uptimeMillis() - lastUpdate_no_seg > 100) {
								publishProgress(transferredBytes);
								lastUpdate_no_seg = SystemClock.uptimeMillis();
							}
							output.write(buffer, 0, size);
						}
						output.close();
						// Fewer bytes than totalSize, as after an early end of stream, counts as a
						// failure.
						if (resultState[0] != STATE_CANCELLED)
							resultState[0] = transferredBytes >= totalSize ? STATE_SUCCESS : STATE_FAILED;
						break;
					} while (false);
				} catch (final Exception e) {
					if (resultState[0] != STATE_CANCELLED)
						resultState[0] = STATE_FAILED;
				} finally {
					// Closes the output if an exception skipped the earlier close.
					if (output != null) {
						try {
							output.close();
						} catch (final IOException e) {
							// do nothing
						}
					}
					// A false result from saveStream turns a download that was not cancelled into
					// a failure; exceptions from it are ignored.
					try {
						if (!entry.saveStream(null))
							if (resultState[0] != STATE_CANCELLED)
								resultState[0] = STATE_FAILED;
					} catch (Exception e) {
					}
					entry.close();
				}
				// Only a success renames the temp file; failure and cancel delete it.
				if (resultState[0] == STATE_FAILED) {
					tempFile.delete();
					return STATE_FAILED;
				} else if (resultState[0] == STATE_CANCELLED) {
					tempFile.delete();
					cancel(true);
					ProgressDialogs.dismissAll();
					return STATE_CANCELLED;
				} else if(resultState[0] == STATE_SUCCESS) {
					tempFile.renameTo(targetFile);
					// Copying the entry's modified time makes the up-to-date check match next
					// time.
					targetFile.setLastModified(entry.getModifiedTime());
					if(updateMedia)
						StorageUtils.updateMediaIndex(Collections.singletonList(targetFile), parentFolder,
								activity);
				}
			} else {
				// An up-to-date file reports full progress at once and counts as a success with no
				// transfer.
				publishProgress(totalSize);
				if(updateMedia)
					StorageUtils.updateMediaIndex(Collections.singletonList(targetFile), parentFolder,
							activity);
				return resultState[0] = STATE_SUCCESS;
			}
			return resultState[0];
		} else {
			return resultState[0] = STATE_FAILED;
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// After a UI error, further updates are skipped.
		if (resultState[0] == STATE_UI_ERROR)
			return;
		try {
			// The status text comes from the first flag that is set, checked in the order folder,
			// archive, remote, direct.
			if (showFolderText)
				statusText.setText(R.string.downloading3);
			else if (showArchiveText)
				statusText.setText(R.string.downloading4);
			else if (showRemoteText)
				statusText.setText(R.string.downloading5);
			else if (showDirectText)
				statusText.setText(R.string.downloading6);
			else
				statusText.setText(R.string.downloading2);
			// progress[0] is cumulative bytes. Speed divides by elapsed milliseconds, at least 1 (a
			// progress in the first millisecond would otherwise fail the download as a UI error).
			speedText.setText(formatFileSize(progress[0]) + "/" + formatFileSize(totalSize)
					+ " (" + formatFileSize(progress[0] * 1000 / Math.max(1, SystemClock.uptimeMillis() - startTime[0]))
					+ "/s)");
			// The divisor is 1 below Integer.MAX_VALUE bytes; for 5,000,000,000 bytes it is 3,
			// which matches the scaled maximum.
			progressBar.setProgress((int) (progress[0] / (totalSize / Integer.MAX_VALUE + 1)));
		} catch (Exception e) {
			resultState[0] = STATE_UI_ERROR;
		}
	}

	@Override
	protected void onPostExecute(final Integer result) {
		// On cancel, dialogs close without running onDone.
		if(result == STATE_CANCELLED) {
			ProgressDialogs.dismissAll();
			return;
		} else if (result != STATE_SUCCESS) {
			// A failure shows a warning in the status text for 1000 ms, then closes the dialogs
			// and runs onDone.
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
				resultState[0] = STATE_UI_ERROR;
				ProgressDialogs.dismissAll();
			}
		} else {
			// On success the end text is shown and onDone runs, without dismissing dialogs here.
			try {
				speedText.setText(R.string.downloadend);
				if (onDone != null)
					onDone.run();
			} catch (Exception e) {
				resultState[0] = STATE_UI_ERROR;
				ProgressDialogs.dismissAll();
			}
		}
	}

	final File targetFile;
	final int[] resultState;
	final CloudFile entry;
	final Activity activity;
	final NumberProgressBar progressBar;
	final boolean forceDownload;
	final boolean updateMedia;
	/**
	 * Shared with the caller; set when the transfer starts and used to compute the speed.
	 */
	final long[] startTime;
	/**
	 * Partial data is written here and renamed to targetFile only on success.
	 */
	final File tempFile;
	final Button cancelButton;
	/**
	 * Dismissed by CloseStreamsRunnable after a single-stream cancel.
	 */
	final Dialog dialog;
	final boolean showFolderText;
	final TextView statusText;
	final TextView speedText;
	final boolean showArchiveText;
	final boolean showRemoteText;
	final boolean showDirectText;
	final Runnable onDone;
	
	FileDownloadTask(final File targetFile, final int[] resultState, 
			final CloudFile entry, final Activity activity,
			final NumberProgressBar progressBar, final boolean forceDownload, final boolean updateMedia,
			final long[] startTime, final File tempFile,
			final Button cancelButton, final Dialog dialog, final boolean showFolderText, final TextView statusText,
			final boolean showArchiveText, final boolean showRemoteText, final boolean showDirectText,
			final TextView speedText, final Runnable onDone) {
		this.targetFile = targetFile;
		this.resultState = resultState;
		this.entry = entry;
		this.activity = activity;
		this.progressBar = progressBar;
		this.forceDownload = forceDownload;
		this.updateMedia = updateMedia;
		this.startTime = startTime;
		this.tempFile = tempFile;
		this.cancelButton = cancelButton;
		this.dialog = dialog;
		this.showFolderText = showFolderText;
		this.statusText = statusText;
		this.showArchiveText = showArchiveText;
		this.showRemoteText = showRemoteText;
		this.showDirectText = showDirectText;
		this.speedText = speedText;
		this.onDone = onDone;
	}
}
