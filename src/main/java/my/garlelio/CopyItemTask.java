/*
 * Copies one source entry to one target, as one of several tasks sharing the same owner. Folders
 * are only created, while files are streamed through a buffer. Each step adds to the owner's
 * shared progress counters under a lock, publishing at most once per 100 ms using the last-publish
 * time in startTimes[0]. Failures are reported by writing a code into owner.resultCode[0], and
 * most failure paths leave a cancelled code in place. Whatever the outcome, the task marks its own
 * slot in doneFlags, and the task that completes the set shuts down the owner's executor.
 */
package my.garlelio;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.StorageConstants;

class CopyItemTask implements Runnable {

  private final CopyMoveTask owner;
  private final CloudFile source;
  private final DocumentFile target;
  /**
   * Single-element slot shared by all tasks, holding the uptime in ms of the last progress
   * publish; it is read and reset only while holding owner.progressBytes.
   */
  private final long[] startTimes;
  private final ArrayList failedFiles;
  /**
   * One flag per task, shared by all tasks and also used as their lock; index picks this task's
   * slot.
   */
  private final boolean[] doneFlags;
  private final int index;

  /**
   * Arrays and the list are stored by reference, so counters, flags and failures are seen by the
   * owner and by every task built with the same ones.
   */
  CopyItemTask(CopyMoveTask _owner,
           CloudFile _source, DocumentFile _target,
           long[] _startTimes,
           ArrayList _failedFiles,
           boolean[] _doneFlags, int _index) {
    owner = _owner;
    source = _source;
    target = _target;
    startTimes = _startTimes;
    failedFiles = _failedFiles;
    doneFlags = _doneFlags;
    index = _index;
  }

  @Override
  public void run() {
		try {
    // 128 * 1024 = 131072 bytes per read.
    byte[] buf = new byte[128 * 1024];
    long size;
    OutputStream os;
    InputStream is;
    if (source.isFolder()) {
      if (!DocumentFile.ensureDirectories(target)) {
        owner.resultCode[0] = BookmarkChecker.RESULT_NO_PERMISSION;
        return;
      }
      // A folder counts as one unit in progressBytes[0]. Throttle example: last publish at 1000 ms
      // and now 1150 ms gives 150 > 100, so progress is published and the time reset; at 1080 ms
      // nothing is published.
      synchronized (owner.progressBytes) {
        owner.progressBytes[0]++;
        if (SystemClock.uptimeMillis() - startTimes[0] > 100) {
          owner.publishProgress(owner.progressBytes[0]);
          startTimes[0] = SystemClock.uptimeMillis();
        }
      }
      // mode 3 moves: the source is deleted after copying
      if (owner.mode == 3) {
        // In mode 3 the folder source is added to failedFiles instead of being deleted here; every
        // branch then ends the task the same way.
        failedFiles.add(source);
      } else if (owner.resultCode[0] == BookmarkChecker.RESULT_CANCELLED) {
        return;
      }
      return;
    }
    // A file cannot replace an existing directory of the same name.
    if (target.exists() && target.isDirectory()) {
      owner.resultCode[0] = BookmarkChecker.RESULT_SAME_EXISTS;
      return;
    }
    //ensure dirs
    DocumentFile parent = (DocumentFile)(target.getParentEntry());
    if (!DocumentFile.ensureDirectories(parent)) {
      owner.resultCode[0] = BookmarkChecker.RESULT_NO_PERMISSION;
      return;
    }
    size = source.size();
    // When the overwrite flag (showProgress) is false, an existing target is left as is and its size counted as done;
    // otherwise it is deleted and copied again.
    if (target.exists()) {
      if (!owner.showProgress) {
        synchronized (owner.progressBytes) {
          owner.progressBytes[0] += size;
          if (SystemClock.uptimeMillis() - startTimes[0]
            > 100) {
            owner.publishProgress(owner.progressBytes[0]);
            startTimes[0] = SystemClock.uptimeMillis();
          }
        }
        return;
      }
      target.delete();
    }
    if (size != 0) {
      is = null; os = null;
      try {
        is = source.openStream(0, -1);
        if (is != null) {
          os = target.openOutputStream2();
          if (os == null) {
            owner.resultCode[0] = BookmarkChecker.RESULT_NO_PERMISSION;
            return;
          }

          int c;
          int copied = 0;
          // The loop stops on cancel, once size bytes are copied, or at end of stream.
          // progressBytes[1] counts only bytes actually read, while [0] also includes skipped
          // sizes and folders.
          while (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED && copied < size) {
            c = is.read(buf);
            if (c > 0) {
              copied += c;

              synchronized (owner.progressBytes) {
                owner.progressBytes[0] += c;
                owner.progressBytes[1] += c;
                if (SystemClock.uptimeMillis() - startTimes[0]
                  > 100) {
                  owner.publishProgress(owner.progressBytes[0]);
                  startTimes[0] = SystemClock.uptimeMillis();
                }
              }

              os.write(buf, 0, c);
            } else break;
          }
          os.close();
        } else {
          // the source could not be opened
          if (!target.exists() || target.delete()) {
            // BIT_2 of the kind (as in the sequential copy) selects NOT_FOUND over FAILED; a cancelled result is never
            // overwritten by either.
            if ((source.getKind() & StorageConstants.BIT_2) != 0) {
              if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
                owner.resultCode[0] = BookmarkChecker.RESULT_NOT_FOUND;
            } else {
              if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
                owner.resultCode[0] = BookmarkChecker.RESULT_FAILED;
            }
          } else {
            if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
              owner.resultCode[0] = BookmarkChecker.RESULT_NO_PERMISSION;
          }
          return;
        }
      } catch (Exception ee) {
        // Any exception while opening, reading or writing closes the output and removes the
        // partial target.
        if (os != null) {
          try {
            os.close();
          } catch (Exception e) {}//NOP
        }
        target.delete();
        if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
          owner.resultCode[0] = BookmarkChecker.RESULT_FAILED;
        return;
      } finally {
        try {
          if (is != null) {
            is.close();
            source.close();
            // This runs on every exit from the try once the input was opened, including the
            // returns above. A cancel here deletes the target and stops pending tasks with
            // shutdownNow.
            if (owner.resultCode[0] == BookmarkChecker.RESULT_CANCELLED) {
              target.delete();
              if (!owner.executor.isShutdown())
                owner.executor.shutdownNow();
              return;
            } else {
              // When not cancelled, saveStream must accept the closed stream; otherwise the copy
              // is discarded, the result becomes FAILED and the whole batch is stopped.
              if (!source.saveStream(is)) {
                target.delete();
                if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
                  owner.resultCode[0] = BookmarkChecker.RESULT_FAILED;
                if (!owner.executor.isShutdown())
                  owner.executor.shutdownNow();
                return;
              }
            }
          }
        } catch (Exception e) {
        }//NOP
      }
    } else {
      try {
        // An empty source is copied by creating the target and closing it at once, without opening
        // the source.
        target.openOutputStream2().close();
      } catch (Exception e) {
        if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
          owner.resultCode[0] = BookmarkChecker.RESULT_FAILED;
        return;
      }
    }
    // A cancel seen after the copy discards the finished target.
    if (owner.resultCode[0] == BookmarkChecker.RESULT_CANCELLED) {
      //:-) we lose changes in this case
      target.delete();
      return;
    } else if (owner.mode == 3) {
      // In mode 3 the source is deleted only after a complete, uncancelled copy.
      if (!source.delete()) {
        if (owner.resultCode[0] != BookmarkChecker.RESULT_CANCELLED)
          owner.resultCode[0] = BookmarkChecker.RESULT_FAILED;
        return;
      }
    }
		} finally {
			// Three-task example: flags false, true, true become true, true, true when this task
			// sets its slot, so everythingDone is true and the executor is shut down unless
			// already shut down. Shutdown lets tasks that were already submitted finish but
			// accepts no new ones.
			synchronized (doneFlags) {
				doneFlags[index] = true;
				boolean everythingDone = true;
				for(boolean x: doneFlags)
					everythingDone &= x;
				if (everythingDone && ! owner.executor.isShutdown())
					owner.executor.shutdown();
			}
		}
  }
}
