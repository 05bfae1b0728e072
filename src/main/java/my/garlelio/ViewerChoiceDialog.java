/*
 * Asks which viewer should open a file whose classification is unset. The first button calls
 * openEntry with ShareUtils.modeOne and OpenAsImageRunnable. The secondary button arrives as a
 * cancel and uses modeTwo with OpenAsTextRunnable, and any other cancel does nothing.
 */
package my.garlelio;

import android.app.Activity;

class ViewerChoiceDialog extends MessageDialog {

    ViewerChoiceDialog(ItemClickListener listener__, Activity activity,
            CharSequence title, CharSequence desc,
            CharSequence opt1, CharSequence opt2) {
        super(activity, title, desc, opt1, opt2);
        listener = listener__;
    }

    /**
     * The row's click listener, which gives access to its entry, file and fragment.
     */
    final ItemClickListener listener;

    @Override
    public void onConfirmed() {
        MainActivity activity = listener.adapter.fragment.activity;
        ItemClickListener clickListener = listener;
        FilesystemFragmentV21.openEntry(activity, clickListener.entry, clickListener.file, false, ShareUtils.modeOne, false, new OpenAsImageRunnable(this));
    }

    @Override
    public void onCancelled() {
        if (secondaryClicked) {
            MainActivity activity = listener.adapter.fragment.activity;
            ItemClickListener clickListener = listener;
            FilesystemFragmentV21.openEntry(activity, clickListener.entry, clickListener.file, false, ShareUtils.modeTwo, false, new OpenAsTextRunnable(this));
        }
    }

}
