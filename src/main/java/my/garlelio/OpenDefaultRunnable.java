/*
 * Opens the tapped file with the four-argument openFile; ItemClickListener passes it to openEntry
 * and openWithBookmark.
 */
package my.garlelio;

class OpenDefaultRunnable implements Runnable {

    OpenDefaultRunnable(ItemClickListener listener__) {
        listener = listener__;
    }

    final ItemClickListener listener;

    @Override
    public void run() {
        listener.adapter.fragment.activity.openFile(listener.file, null, false, false);
    }

}
