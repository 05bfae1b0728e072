/*
 * Carries out the answer to OverwriteConfirmRunnable's prompt, reading the transfer state from
 * that runnable. Both the confirm path and the neutral path save the destination and cancel page
 * work before handing the transfer to BookmarkChecker.copyInBackground. The exception is one large
 * file, which goes to StorageUtils.startSingleDownload instead.
 */
package my.garlelio;

import android.app.Activity;

import java.io.File;

import app.archive.CloudFile;
import app.archive.DocumentFile;

/**
 * Overwrite prompt for names that already exist. Confirming passes true to copyInBackground,
 * and the neutral button passes false. The neutral button is shown only when skipCountdown is off.
 */
class OverwriteDialog extends MessageDialog {

    OverwriteConfirmRunnable owner;

    OverwriteDialog(OverwriteConfirmRunnable owner2, Activity activity2, CharSequence caption2, CharSequence message2,
                    CharSequence positiveText, CharSequence neutralText) {
        super(activity2, caption2, message2, positiveText, neutralText);
        this.owner = owner2;
    }

    @Override
    public void onConfirmed() {
        // The destination and the checkbox bit are saved together by the single savePreferences
        // call below, whichever way the transfer goes.
        MainActivity.lastDest = owner.currentPath;
        if (owner.offerShowAgain) {
            // A checked box sets bit 0x40000 of fileOpt2 and an unchecked one clears it.
            if (!isShowAgainUnchecked()) MainActivity.fileOpt2 |= 0x40000;
            else MainActivity.fileOpt2 &= ~0x40000;
        }
        MainActivity.savePreferences(owner.activity);
        owner.activity.cancelPageWork();
        // a single large file to a directly writable path is copied on its own
        if (owner.sourceFiles.size() == 1) {
            CloudFile sf = (CloudFile) owner.sourceFiles.get(0);
            // The same test as in CopyConfirmDialog: a non-regular source type, more than 8388608
            // bytes, and a target that is not an external path.
            if (BookmarkChecker.isNonRegularType(sf.type()) && sf.size() > 8 * 1024 * 1024
                    && !BookmarkChecker.isExternalPath(((DocumentFile) owner.targetFiles.get(0)).getAbsolutePath())) {
                int[] resultCode2 = new int[]{BookmarkChecker.RESULT_DEFAULT};
                // This path does not use owner.request.mode and gets its own fresh result array.
                StorageUtils.startSingleDownload(owner.activity, sf, (File) owner.targetFiles.get(0), resultCode2, owner.onDone, false);
                return;
            }
        }
        BookmarkChecker.copyInBackground(owner.activity, owner.sourceFiles, owner.totalBytes, owner.targetFiles, owner.request.mode, true, owner.onDone);
    }

    @Override
    public void onCancelled() {
        // Any other way of closing the dialog starts nothing; the neutral button starts the
        // transfer only when skipCountdown is off.
        if (secondaryClicked && !owner.skipCountdown) {
            MainActivity.lastDest = owner.currentPath;
            MainActivity.savePreferences(owner.activity);
            owner.activity.cancelPageWork();
            // The neutral path does not record the checkbox choice in fileOpt2.
            BookmarkChecker.copyInBackground(owner.activity, owner.sourceFiles, owner.totalBytes, owner.targetFiles, owner.request.mode, false, owner.onDone);
        }
    }
}
