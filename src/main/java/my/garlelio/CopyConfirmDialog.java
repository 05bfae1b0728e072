/*
 * Handles the confirm button of the summary dialog built by CopyConfirmRunnable. It records the
 * "show again" choice, then either hands one large file to StorageUtils.startSingleDownload or
 * runs RetryCopyRunnable in the background to finish the transfer.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;

import app.archive.CloudFile;
import app.archive.DocumentFile;

class CopyConfirmDialog extends MessageDialog {

    CopyConfirmRunnable owner;

    CopyConfirmDialog(CopyConfirmRunnable owner2, Activity activity, CharSequence caption, CharSequence msg, CharSequence positiveText) {
        super(activity, caption, msg, positiveText);
        this.owner = owner2;
    }

    @Override
    public void onConfirmed() {
        ProgressDialogs.showGetReady(owner.activity);
        if (owner.offerShowAgain) {
            // Bit 0x40000 of fileOpt2 mirrors the checkbox: it is set when the box is checked and
            // cleared when unchecked, then saved at once.
            if (!isShowAgainUnchecked()) MainActivity.fileOpt2 |= 0x40000;
            else MainActivity.fileOpt2 &= ~0x40000;
            MainActivity.savePreferences(owner.activity);
        }
        // a single large file to a directly writable path is copied on its own
        if (owner.sourceFiles.size() == 1) {
            CloudFile sf = (CloudFile) owner.sourceFiles.get(0);
            // All three must hold: a non-regular source type, more than 8 MiB (8 * 1024 * 1024 =
            // 8388608 bytes, so exactly 8 MiB does not qualify), and a target that is not an
            // external path.
            if (BookmarkChecker.isNonRegularType(sf.type()) && sf.size() > 8 * 1024 * 1024
                    && !BookmarkChecker.isExternalPath(((DocumentFile) owner.targetFiles.get(0)).getAbsolutePath())) {
                MainActivity.lastDest = owner.currentPath;
                MainActivity.savePreferences(owner.activity);
                // A fresh one-element result array starting at RESULT_DEFAULT is given to the
                // download and not shared with any other task.
                int[] resultCode2 = new int[]{BookmarkChecker.RESULT_DEFAULT};
                StorageUtils.startSingleDownload(owner.activity, sf, (File) owner.targetFiles.get(0), resultCode2, owner.onDone, false);
                return;
            }
        }
        // Everything else, including any multi-item transfer, goes through
        // BookmarkChecker.finishTransfer on a background thread.
        AppUtils.runInBackground(new RetryCopyRunnable(this), owner.activity);
    }
}
