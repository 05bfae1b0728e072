package my.garlelio;

import android.content.DialogInterface;

class ViewShowListener implements DialogInterface.OnShowListener {
    final StructureItemClickListener itemClickListener;
    final StructureActivity.ItemViewHolder holder;

    ViewShowListener(StructureItemClickListener itemClickListener, StructureActivity.ItemViewHolder holder) {
        this.itemClickListener = itemClickListener;
        this.holder = holder;
    }

    /**
     * The background lookup starts only once the dialog is showing, so the dialog that lookup
     * dismisses is already on screen.
     */
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new OpenItemRunnable(this, dialog), itemClickListener.structureActivity);
    }
}
