/*
 * Declares the operations a gallery screen exposes. These cover deleting, sharing and selecting
 * files, reading the file map, items and selection, and loading directories. They also cover
 * filtering, sorting, refreshing and resetting the action bar, and reacting to item actions, back
 * and done.
 */
package my.garlelio;

import android.net.Uri;
import android.view.View;

import app.archive.CloudFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface GalleryActions {
	void deleteFile(File px);
	void onBack();
	void setMultiSelect(boolean b);
	/**
	 * Takes positions of entries to drop, as opposed to the File-based deleteFile above.
	 */
	void removeItems(List<Integer> indicesToRemove);
	ArrayList<Object> getSelectedItems();
	HashMap<Integer, File> getFileMap();
	void onItemSelected(Object px);
	ArrayList<FileItem> getFileItems();
	void refresh();
	void resetActionBar();
	void loadDirectory(File px, boolean tryDir, int take0chHist);
	void shareFile(Uri fileUri, String mime);
	void onDone();
	void applyFilter(CloudFile filt, boolean hiddn, boolean pin2top, boolean indexReset);
	void onItemAction(int option, View view, int index);
	ArrayList<File> getSelectedFiles();
	String getTitle();
	void setSortMode(int mode);
}
