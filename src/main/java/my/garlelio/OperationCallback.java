/*
 * Declares the operations a file-list screen offers to dialogs and background tasks: reset,
 * selection, adding files, refreshing, applying changes, busy state and error display.
 */
package my.garlelio;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

public interface OperationCallback {
	void reset();
	boolean hasChanges();
	void updateView();
	void setItem(Object item);
	void setEnabled(boolean enabled);

	void clearSelection();

	void addFiles(List<File> files);
	List<FileItem> getItems();
	void refresh();
	void apply();
	void setBusy(boolean busy);
	void finishDialog(boolean finished, DialogInterface dialog);
	void showError();
}
