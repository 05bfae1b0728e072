/*
 * Decides what a tap on a file-list row does. Folders are reloaded through ReloadRunnable in the
 * background. Files are classified by UsbVolumes.classify and then prompt for a viewer, open
 * directly, or go through openEntry or StorageUtils.openWithBookmark with an OpenDefaultRunnable
 * that opens the file the default way.
 */
package my.garlelio;

import android.view.View;

import java.io.File;

import my.maru2.R;

import app.archive.CloudFile;
import app.archive.UsbVolumes;

/**
 * Row tap handler. While selectionMode is set, a tap toggles the row's checkbox instead of opening.
 */
class ItemClickListener implements View.OnClickListener {

    /**
     * Captures the row's entry, its local File, holder and position; the holder is used only for
     * its checkbox in selection mode.
     */
    ItemClickListener(FilesystemFragmentV21.RowAdapter adapter__, CloudFile entry__,
            File file__, FilesystemFragmentV21.RowAdapter.RowHolder holder__, int position__) {
        adapter = adapter__;
        entry = entry__;
        file = file__;
        holder = holder__;
        position = position__;
    }

    final FilesystemFragmentV21.RowAdapter adapter;

    final CloudFile entry;

    final File file;

    final FilesystemFragmentV21.RowAdapter.RowHolder holder;

    final int position;

    @Override
    public void onClick(View v) {
        if (!MainActivity.selectionMode) {
            if (entry.isFolder()) {
                AppUtils.runInBackground(new ReloadRunnable(this), adapter.fragment.activity);
            }
            else {
                int kind = UsbVolumes.classify(entry);
                // An unset classification shows ViewerChoiceDialog, whose two buttons pick the
                // image or the text viewer.
                if (kind == ShareUtils.unsetCode) {
                    (
                            new ViewerChoiceDialog(this, adapter.fragment.activity,
                                    adapter.fragment.getString(R.string.askviewer),
                                    adapter.fragment.getString(R.string.askviewer_desc),
                                    adapter.fragment.getString(R.string.imageviewer),
                                    adapter.fragment.getString(R.string.textviewer)))
                            .resizeDialog();
                }
                else if (kind == ShareUtils.modeThree || BookmarkChecker.canUseFile(file)) {
                    // Files classified as modeThree, and any file BookmarkChecker.canUseFile
                    // accepts, skip openEntry and open at once.
                    adapter.fragment.activity.openFile(file, null, false, false);
                }
                else {
                    OpenDefaultRunnable openDefault = new OpenDefaultRunnable(this);
                    if (AppUtils.isImageFileName(entry.name())) {
                        // The bookmark path is used only when fileOpt2 bit 0x400 is set and the low
                        // byte of ani2 is not 255.
                        if ((MainActivity.fileOpt2 & 0x400) != 0 && (MainActivity.ani2 & 0xff) != 255) {
                            // The bookmark index for the absolute path and a one-element int array
                            // are handed to openWithBookmark together with the parent folder.
                            Integer bookmarkIndex = ShareUtils.findBookmarkIndex(file.getAbsolutePath(), false);
                            int[] res = new int[1];
                            StorageUtils.openWithBookmark(adapter.fragment.activity, entry,
                                bookmarkIndex, file.getParentFile(), res, openDefault);
                        }
                        else {
                            // Image files take ShareUtils.pendingMode here, while the other files
                            // below take unsetCode.
                            FilesystemFragmentV21.openEntry(adapter.fragment.activity, entry, file, false, ShareUtils.pendingMode, false, openDefault);
                        }
                    }
                    else {
                        FilesystemFragmentV21.openEntry(adapter.fragment.activity, entry, file, false, ShareUtils.unsetCode, false, openDefault);
                    }
                }
            }
        }
        else {
            adapter.fragment.toggleCheck(holder.checkBox, position);
        }

    }

}
