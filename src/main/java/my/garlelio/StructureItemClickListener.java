package my.garlelio;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import my.maru2.R;

class StructureItemClickListener implements AdapterView.OnItemClickListener {
    final StructureActivity structureActivity;

    StructureItemClickListener(StructureActivity structureActivity) {
        this.structureActivity = structureActivity;
    }

    /**
     * Rows without a holder tag, and rows of kind 0, ignore clicks.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StructureActivity.ItemViewHolder holder = (StructureActivity.ItemViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        if (holder.item.kind == 0) {
            return;
        }
        // The file type comes from the displayed title text, while the later opens use
        // holder.item.path.
        String path = holder.titleView.getText().toString();
        int type = MainActivity.fileTypeOf(path);
        if (type == 4) {
            if (holder.item.kind == 2) {
                Toast.makeText(structureActivity,
                        R.string.archivewarn, Toast.LENGTH_SHORT).show();
                return;
            }
            if (holder.item.invalid) {
                Toast.makeText(structureActivity,
                        R.string.invalidimage5, Toast.LENGTH_SHORT).show();
                return;
            }
            // No work starts here. ArchiveShowListener.onShow begins the toggle once the dialog
            // appears.
            AppUtils.showWaitingDialog(structureActivity, new ArchiveShowListener(this, path));
            return;
        }
        if (type == 1) {
            // With no MainActivity instance, a type 1 click does nothing and no dialog is shown.
            if (MainActivity.instance != null) {
                AppUtils.showWaitingDialog(structureActivity, new ViewShowListener(this, holder));
            }
            return;
        }
        if (type == 2) {
            if (MainActivity.instance == null) {
                return;
            }
            if (holder.item.kind == 1) {
                structureActivity.finish();
                // The path gets RECORD_SEPARATOR plus ",0" appended, after the activity is
                // finished.
                MainActivity.instance.openFile(structureActivity.rootDir, holder.item.path +
                        TextPageView.RECORD_SEPARATOR + "," + 0, false, false,
                        4, 2, false);
            } else {
                Toast.makeText(structureActivity,
                        R.string.textwarn, Toast.LENGTH_SHORT).show();
            }
        } else if (type == 8) {
            Toast.makeText(structureActivity,
                    R.string.pdfwarn, Toast.LENGTH_SHORT).show();
        } else if (type == 16) {
            Toast.makeText(structureActivity,
                    R.string.epubwarn, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(structureActivity,
                    R.string.cannotexpress, Toast.LENGTH_SHORT).show();
        }
    }
}
