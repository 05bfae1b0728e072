/*
 * Opens the tapped file with mode argument 1 and the type fileTypeOf gives for its name;
 * ViewerChoiceDialog hands it to openEntry for the first button.
 */
package my.garlelio;

class OpenAsImageRunnable implements Runnable {

    OpenAsImageRunnable(ViewerChoiceDialog dialog__) {
        dialog = dialog__;
    }

    final ViewerChoiceDialog dialog;

    @Override
    public void run() {
        MainActivity activity = dialog.listener.adapter.fragment.activity;
        ItemClickListener clickListener = dialog.listener;
        activity.openFile(clickListener.file, null, false, false, MainActivity.fileTypeOf(clickListener.entry.name()), 1, false);
    }

}
