/*
 * Acts as the BookmarkChecker.PermissionCallback for one row, carrying out a file action once
 * folder access is settled. The constructor captures the fragment, action code, file, row position
 * and view. An unresolved URI opens an InfoDialog for the path, and a resolved one dispatches on
 * the action code to rename, open, move or copy, delete, or pass the action back to the fragment.
 */
package my.garlelio;

import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.Collections;

import my.maru2.R;

import app.archive.DocumentFile;

class FileActionCallback implements BookmarkChecker.PermissionCallback {

    FileActionCallback(FilesystemFragmentV21 fragment__, int action__,
            File file__, int position__, View view__) {
        fragment = fragment__;
        action = action__;
        file = file__;
        position = position__;
        view = view__;
    }

    final FilesystemFragmentV21 fragment;

    final int action;

    final File file;

    final int position;

    final View view;

    /**
     * The dialog is kept in MainActivity.currentPageView, and InfoDialog clears that field again
     * when it is confirmed or cancelled.
     */
    @Override
    public void onUriUnresolved(String path) {
        (MainActivity.currentPageView = new InfoDialog(this,
                        fragment.activity, R.string.info, path)).resizeDialog();

    }

    @Override
    public void onUriResolved(Uri uri, String rootPath) {
        // Actions 1 and 6 are tested before the fileOpt check, so they run whatever the 4 bit of
        // fileOpt holds. Actions 2, 3 and 0 run only when that bit is clear, and any other code
        // with the bit clear does nothing.
        if (action == 1) {
            DocumentFile document = new DocumentFile(file);
            FileActions.showRenameDialog(fragment.activity, document, file);
        }
        else if (action == 6) {
            fragment.activity.openFile(file, null, false, false, 2, 4, false);
        }
        else if ((MainActivity.fileOpt & 4) != 0) {
            if (!MainActivity.selectionMode) {
                // Set before the call, so a second resolution cannot start another action until
                // selectionMode is cleared.
                MainActivity.selectionMode = true;
                fragment.onItemAction(position, view, action);
            }
        }
        else if (action == 2 || action == 3) {
            String base = file.getAbsolutePath();
            androidx.documentfile.provider.DocumentFile rel = androidx.documentfile.provider.DocumentFile.fromTreeUri(fragment.activity, uri);
            DocumentFile document = new DocumentFile(base, rel, rootPath, fragment.activity);
            FileActions.showMoveDialog(Collections.singletonList(position),
                Collections.singletonList(document), action, fragment.activity);
        }
        else if (action == 0) {
            // The record and the fragment refresh happen only when File.delete reports success, so
            // a failed delete leaves both untouched.
            if (file.delete()) {
                MainActivity.openedRecords.put(MainActivity.currentEntry,
                        fragment.getTitle());
                fragment.deleteFile(null);
            }
        }

    }

}
