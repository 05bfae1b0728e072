/*
 * Opens the tapped file with mode argument 2; ViewerChoiceDialog hands it to openEntry only when
 * the secondary button cancels the dialog.
 */
package my.garlelio;

class OpenAsTextRunnable implements Runnable {

    OpenAsTextRunnable(ViewerChoiceDialog dialog__) {
        dialog = dialog__;
    }

    final ViewerChoiceDialog dialog;

    @Override
    public void run() {
        MainActivity activity = dialog.listener.adapter.fragment.activity;
        ItemClickListener clickListener = dialog.listener;
        activity.openFile(clickListener.file, null, false, false, MainActivity.fileTypeOf(clickListener.entry.name()), 2, false);
    }

}
