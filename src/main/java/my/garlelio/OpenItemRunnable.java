package my.garlelio;

import android.content.DialogInterface;
import android.widget.Toast;

import my.maru2.R;

class OpenItemRunnable implements Runnable {
    final ViewShowListener viewShowListener;
    final DialogInterface dialog;

    OpenItemRunnable(ViewShowListener viewShowListener, DialogInterface dialog) {
        this.viewShowListener = viewShowListener;
        this.dialog = dialog;
    }

    /**
     * Walks items in order to find the clicked entry's position. A null page index anywhere shows
     * a toast and stops the whole walk.
     */
    public void run() {
        try {
            // pos counts only items that reach the end of the loop body: type 1 items and type 4
            // items whose page index passes the checks. It is not the index into items.
            int pos = 0;
            for (StructureActivity.ListItem item : viewShowListener.itemClickListener.structureActivity.items) {
                int type = MainActivity.fileTypeOf(item.path);
                if (type == 4) {
                    if (viewShowListener.holder.item.kind == 2) {
                        Integer n1 = viewShowListener.itemClickListener.structureActivity.
                                findPageIndex(viewShowListener.itemClickListener.structureActivity.entryPaths.
                                        get(item.path), viewShowListener.holder.item.path);
                        if (n1 == null) {
                            showCannotView();
                            return;
                        } else {
                            int n = n1.intValue();
                            if (n < 0) {
                                // A negative index skips this item without counting it. A
                                // non-negative index that does not match is still counted.
                                continue;
                            }
                            if (item.path.equals(viewShowListener.holder.item.entryName)) {
                                // Example: pos 3 and page 12 give "\t3:12".
                                String result = "\t" + pos + ":" + n;
                                viewShowListener.itemClickListener.structureActivity.finish();
                                viewShowListener.itemClickListener.structureActivity.runOnUiThread(new OpenMatchRunnable(this, result));
                                return;
                            }
                        }
                    } else {
                        Integer n1 = viewShowListener.itemClickListener.structureActivity.
                                findPageIndex(viewShowListener.itemClickListener.structureActivity.
                                        entryPaths.get(item.path), null);
                        if (n1 == null) {
                            showCannotView();
                            return;
                        } else if (n1.intValue() <= 0) {
                            continue;
                        }
                    }
                } else if (type == 1) {
                    if (viewShowListener.holder.item.kind == 1 &&
                            item.path.equals(viewShowListener.holder.item.path)) {
                        // Example: pos 5 gives "\t5".
                        String result = "\t" + pos;
                        viewShowListener.itemClickListener.structureActivity.finish();
                        viewShowListener.itemClickListener.structureActivity.runOnUiThread(new OpenFirstRunnable(this, result));
                        return;
                    }
                } else {
                    // Other file types are not counted
                    continue;
                }
                pos++;
            }
        } finally {
            // Runs on every exit, including the early returns and exceptions, so the dialog never
            // stays open.
            AppUtils.dismissQuietly(dialog);
        }
    }

    private void showCannotView() {
        viewShowListener.itemClickListener.structureActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(viewShowListener.itemClickListener.structureActivity,
                        R.string.cannotview, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
