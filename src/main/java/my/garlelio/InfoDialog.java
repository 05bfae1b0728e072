/*
 * Dialog shown when a folder URI cannot be resolved, with the path as both its text and its
 * message.
 */
package my.garlelio;

import android.app.Activity;

class InfoDialog extends GuideDialog {

    InfoDialog(FileActionCallback callback__, Activity activity, int titleRes, String path) {
        super(activity, path, 0, titleRes);
        callback = callback__;
        message = path;
    }

    final FileActionCallback callback;

    final String message;

    /**
     * Saves the callback's file, position and action in MainActivity.pendingAction, then launches
     * the tree picker with request code 42 for a tree URI built from the path.
     */
    @Override
    public void onConfirmed() {
        MainActivity.currentPageView = null;
        FileActionCallback source;
        MainActivity.pendingAction = new MainActivity.PendingRequest((source = callback).file,
            source.position, source.action);
        BookmarkChecker.requestTreePicker(callback.fragment.activity,
                BookmarkChecker.buildTreeUriFromPath(message), 42);
    }

    @Override
    public void onCancelled() {
        MainActivity.currentPageView = null;
        // Only the secondary button opens the help page; any other cancel just closes the dialog.
        if (secondaryClicked) {
            BookmarkChecker.openHelpPage(callback.fragment.activity);
        }

    }

}
