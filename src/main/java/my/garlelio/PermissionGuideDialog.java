/*
 * Guide dialog asking for folder access: confirming opens the tree picker for the stored URI, and
 * the secondary button opens the help page.
 */
package my.garlelio;

import android.app.Activity;

class PermissionGuideDialog extends GuideDialog {

    PermissionGuideRunnable owner;

    PermissionGuideDialog(PermissionGuideRunnable owner2, Activity activity, String msg, int guideResId, int captionResId) {
        super(activity, msg, guideResId, captionResId);
        this.owner = owner2;
    }

    @Override
    public void onConfirmed() {
        // Clearing currentPageView lets PermissionGuideRunnable show the guide again; both exits
        // do this first.
        MainActivity.currentPageView = null;
        // 44 is the request code passed with the picker request.
        BookmarkChecker.requestTreePicker(owner.activity, owner.uri, 44);
    }

    @Override
    public void onCancelled() {
        MainActivity.currentPageView = null;
        if (secondaryClicked) {
            BookmarkChecker.openHelpPage(owner.activity);
        }
    }
}
