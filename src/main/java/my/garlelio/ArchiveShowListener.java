package my.garlelio;

import android.content.DialogInterface;

class ArchiveShowListener implements DialogInterface.OnShowListener {
    final StructureItemClickListener itemClickListener;
    final String path;

    ArchiveShowListener(StructureItemClickListener itemClickListener, String path) {
        this.itemClickListener = itemClickListener;
        this.path = path;
    }

    /**
     * Toggles an entry. If the path's flag is set, the flag and pending path are cleared and the
     * list refreshes at once. Otherwise both are set and the file loads in the background. Every
     * branch closes the dialog eventually.
     */
    public void onShow(DialogInterface dialog) {
        Boolean opened = itemClickListener.structureActivity.openedFlags.get(path);
        // A missing flag counts as not opened.
        if (opened != null && opened) {
            itemClickListener.structureActivity.pendingPath = null;
            itemClickListener.structureActivity.openedFlags.put(path, false);
            itemClickListener.structureActivity.refreshList();
            AppUtils.dismissQuietly(dialog);
        } else {
            itemClickListener.structureActivity.openedFlags.put(path, true);
            itemClickListener.structureActivity.pendingPath = path;
            AppUtils.runInBackground(new ArchiveLoadRunnable(this, dialog),
                    itemClickListener.structureActivity);
        }
    }
}
