/*
 * Declares callbacks for a file transfer flow: saving lists of files to remove and keep with
 * preferences, restoring state, applying items, moving files, and lifecycle notifications.
 */
package my.garlelio;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

public interface FileTransferCallback {

	void saveFileLists(List<File> filesToRemove,
			   List<File> filesToKeep, SharedPreferences prefs);
	void restoreState();
	void applyItem(File fi, int j, FileItem item, int i);

	void onResult(Object result);
	void onCancel();
    void onDone();
    void onStart();
	void onBack();
	void moveFiles(List<File> files, List<File> filesToMove);
	void toggleSelectAll();

    void onRefresh();
}
