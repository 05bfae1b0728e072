/*
 * Builds a combined list of recent files and their bookmarks and shows it in a RecyclerView.
 * saveFileLists parses the newline-separated, tab-separated MainActivity.lastFiles and drops
 * entries whose files are gone or were deleted. It rewrites rewound entries to a zero position and
 * saves lastFiles back when anything changed. It then splices bookmark rows under each file and
 * appends bookmark-only files. The finished allItems list is copied into visibleItems on the UI
 * thread, and the adapter reads that copy. Selection state lives in the static
 * MainActivity.selectionMode flag and in checkedPositions, and the toolbar actions hand the chosen
 * items to FileActions2 or RewindDialog, whose callbacks come back through moveFiles and
 * saveFileLists.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.archive.CloudFile;
import app.archive.DropboxHelper;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import my.onedrive.AccountHelper;
import my.maru2.R;
import my.garlelio.StringSplitter;

/**
 * Lists recently opened files from MainActivity.lastFiles, followed by files that only have
 * saved bookmarks under "bm-img-"/"bm-txt-" keys. It also has a selection mode for deleting,
 * excluding or rewinding entries.
 */
public class RecentFragment extends Fragment implements FileTransferCallback {
	/**
	 * Kept from onCreateView so RecentAdapter.onCreateViewHolder can inflate rows with it.
	 */
	LayoutInflater inflater;
	/**
	 * Toolbar rows toggled as a set: onRefresh shows the normal rows, and setViewMode shows the
	 * selection rows for the chosen action.
	 */
	View rateRow, pathRow, bookmarkRow, rewindRow, deleteRow, checkAllRow, emptyView, cancelRow, sortRow;
	TextView pathLabel, statusLabel;
	Button excludeButton;
	/**
	 * Recomputed on each saveFileLists run and shown in the status line by onBack; they count file
	 * rows and bookmark entries, bookmark-only files included.
	 */
	int fileCount, bookmarkCount;
	/**
	 * Set in onAttach and again in onCreateView; saveFileLists does nothing while it is null.
	 */
	MainActivity activity;
	/**
	 * Indices into visibleItems, not allItems; getSelectedItems maps them back to items, so they
	 * only make sense for the list they were checked against.
	 */
	HashSet<Integer> checkedPositions = new HashSet<>();
	private RecyclerView list;
	/**
	 * saveFileLists fills allItems, then replaces visibleItems with a copy inside a runOnUiThread
	 * block, so the adapter only sees the list change on the UI thread.
	 */
	final ArrayList<FileItem> allItems = new ArrayList<>(), visibleItems = new ArrayList<>();

	/**
	 * Switches the toolbar into selection mode for one action: type 3 shows the delete row, types
	 * 1 and 2 the exclude button, and any other type the rewind row. The row at pos starts
	 * checked.
	 */
	void setViewMode(int pos, int type) {
		pathRow.setVisibility(View.GONE);
		bookmarkRow.setVisibility(View.GONE);
		rateRow.setVisibility(View.GONE);
		sortRow.setVisibility(View.GONE);
		checkAllRow.setVisibility(View.VISIBLE);
		if (type == 3) {
			deleteRow.setVisibility(View.VISIBLE);
			excludeButton.setVisibility(View.GONE);
			rewindRow.setVisibility(View.GONE);
		} else if ((type == 1) || (type == 2)) {
			deleteRow.setVisibility(View.GONE);
			excludeButton.setVisibility(View.VISIBLE);
			// restoreState compares this text with the trimlist string to choose between trimming
			// and excluding, so the label also records which of types 1 and 2 was used.
			excludeButton.setText(type == 2 ? R.string.trimlist : R.string.excludeall);
			rewindRow.setVisibility(View.GONE);
		} else {
			deleteRow.setVisibility(View.GONE);
			excludeButton.setVisibility(View.GONE);
			rewindRow.setVisibility(View.VISIBLE);
		}
		// Hidden here; onRefresh shows it again only when fileOpt2 bit 8 is clear and expand is 1.
		activity.fabMenu.setVisibility(View.GONE);
		cancelRow.setVisibility(View.VISIBLE);
		setSelection(pos);
	}

	/**
	 * Clears all checks, then checks pos if it is 0 or more, so -1 means no row; every row is
	 * rebound so the checkboxes match. Does nothing before onCreateView has set list.
	 */
	void setSelection(int pos) {
		if (list != null) {
			checkedPositions.clear();
			if (pos >= 0)
				checkedPositions.add(pos);
			list.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void moveFiles(final List<File> deleteFiles, final List<File> rewindFiles) {
		saveFileLists(deleteFiles, rewindFiles, null);
	}

	@Override
	public void saveFileLists(final List<File> deleteFiles, final List<File> rewindFiles, SharedPreferences prefs) {
		if (activity == null)
			return;
		// The flag is cleared at once, before the rebuild, so rows bound afterwards show icons
		// instead of checkboxes; only the toolbar reset is posted to the UI thread.
		if (MainActivity.selectionMode) {
			MainActivity.selectionMode = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			});
		}

		allItems.clear();
		try {
			String str = MainActivity.lastFiles;
			StringBuilder sb = new StringBuilder();
			// moveFiles passes null here; applyItem passes the preferences it has just edited.
			if (prefs == null)
				prefs = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			List<String> excludeFromList = new ArrayList<>();
			// With no recent list this part is skipped and lastFiles is left as it is, but the
			// bookmark-only files below are still listed.
			if (str != null && str.length() > 0) {
				String[] sa = str.split("\n");
				int invalid = 0;
				for (String line : sa) {
					// Fields are tab-separated; a "v3:" or "v2:" prefix marks the newer formats.
					boolean v3 = false;
					String[] ss;
					if (line.startsWith("v3:")) {
						ss = line.substring(3).split("\t");
						v3 = true;
					} else if (!line.startsWith("v2:"))
						ss = line.split("\t");
					else {
						ss = line.substring(3).split("\t");
						// The v2 fields are handed to MainActivity.fillSlotEntry, and the line is
						// then treated as v3; unless the entry is rewound, the original line text
						// is written back unchanged.
						MainActivity.fillSlotEntry(ss);
						v3 = true;
					}
					File f = new File(ss[0]);
					// An entry is dropped only when the file is absent locally and
					// StorageUtils.isReachable also returns false; invalid counts these so
					// lastFiles is rewritten without them.
					if ((!f.exists()) && (!StorageUtils.isReachable(activity, ss[0]))) {
						BookmarkStore.unmarkPath(ss[0], true);
						invalid++;
					} else if ((deleteFiles != null) && deleteFiles.contains(f)) {
						// Deleted entries are not appended to sb, so they disappear from
						// lastFiles, and their bookmarks are unmarked.
						AppUtils.getExistingCacheFile(f, activity);
						BookmarkStore.unmarkPath(ss[0], true);
					} else {
						// Each kept entry is prefixed with a newline, and the single leading one
						// is removed by substring(1) when saving. Example: kept lines a and b
						// build newline, a, newline, b, which is saved as a, newline, b.
						sb.append('\n');
						String progress;
						// Fields are counted from 0. A rewound v3 entry is rebuilt as path,
						// position, field 2, progress and field 4, so a v3 line needs at least
						// five fields here; a legacy entry becomes path, 0, field 2, 0.
						if ((rewindFiles != null) && rewindFiles.contains(f)) {
							progress = "0%";
							if (v3) {
								sb.append("v3:");
								sb.append(ss[0]);
								sb.append('\t');
								String ext = AppUtils.getExtension(ss[0]);
								if (AppUtils.isImageExtension(ext)) {
									// For images, firstPosition supplies the new position key in
									// element 0 and the progress recorded for it in element 1.
									String[] sa2 = ArchiveReader.firstPosition(f, activity);
									sb.append(sa2[0]).append("/0/0/-").append('\t');
									sb.append(ss[2]).append('\t');
									sb.append(sa2[1]).append('\t');
									sb.append(ss[4]);
									progress = sa2[1];
								} else {
									// Only the part of the old position before its first '/' is
									// passed to BookmarkPosition.toZeroedKey, and then "/0/0/-" is
									// appended.
									sb.append(BookmarkPosition.toZeroedKey(ss[1].split("/")[0])).append("/0/0/-").append('\t');
									sb.append(ss[2]).append('\t');
									sb.append("0%").append('\t');
									sb.append(ss[4]);
								}
							} else {
								sb.append(ss[0]).append('\t');
								sb.append("0").append('\t');
								sb.append(ss[2]).append('\t');
								sb.append("0");
							}
						} else {
							// Unchanged entries keep their line verbatim. Progress comes from
							// field 3: "42" becomes "42%", "42%" or text ending in "%)" is kept as
							// is, and with fewer than four fields it is "-%".
							sb.append(line);
							progress = "-%";
							if (ss.length > 3) {
								if (ss[3].endsWith("%") || ss[3].endsWith("%)"))
									progress = ss[3];
								else
									progress = ss[3] + '%';
							}
						}
						allItems.add(new FileItem.SelectableFileItem(f, progress, v3));
					}
				}
				// Preferences are written only when a deletion or rewind list was passed or a
				// missing entry was dropped, so a plain refresh with nothing missing leaves
				// storage untouched. If every entry was removed, lastFiles becomes null.
				if ((deleteFiles != null) || (rewindFiles != null) || (invalid > 0)) {
					if (sb.length() > 0)
						MainActivity.lastFiles = sb.substring(1);
					else
						MainActivity.lastFiles = null;
					final SharedPreferences.Editor editor = prefs.edit();
					MainActivity.writePreferences(editor);
					editor.apply();
				}
			}
			// Bits 8-15 of sortFlags pick name order: 256 ascending, 512 descending. Any other
			// value keeps the stored order. The low byte of showProgress picks the extra column instead.
			switch (MainActivity.sortFlags & 0xff00) {
				// Sorting happens before bookmark rows are spliced in, so each file's bookmarks
				// stay directly under it.
				case 256: {
					Collections.sort(allItems, nameAscComparator);
					break;
				}
				case 512: {
					Collections.sort(allItems, nameDescComparator);
					break;
				}
			}
			fileCount = 0;
			bookmarkCount = 0;
			// The loop inserts into the list it walks: the size is re-read on each pass, and i is
			// moved past the inserted bookmark rows. Example: a file at 0 with three bookmarks
			// gets rows 1 to 3, i becomes 3, and the next pass looks at 4. Only type 0 rows are
			// files.
			for (int i = 0; i < allItems.size(); i++) {
				FileItem fi = allItems.get(i);
				if (fi.getType() == 0) {
					fileCount++;
					FileItem.SelectableFileItem sfi = (FileItem.SelectableFileItem) fi;
					File f = sfi.get();
					String k, me;
					// selected decides which key is read: bm-img- when true and bm-txt- otherwise,
					// so each file is checked under one prefix only.
					if (sfi.selected) {
						k = "bm-img-" + f.getAbsolutePath();
						me = prefs.getString(k, null);
						if (me != null) {
							List<FileItem.TypedFileItem> currentItems;
							int size;
							// With showBookmark off, no rows are built; the count comes from
							// StringSplitter.count on tab characters, so the status line still
							// shows a total.
							if (MainActivity.showBookmark) {
								currentItems = FileActions2.parseEntries(activity, f, me, true);
								FileActions2.sortEntries(currentItems);
								allItems.addAll(i + 1, currentItems);
								i += currentItems.size();
								size = currentItems.size();
							} else
								size = StringSplitter.count(me, '\t');
							bookmarkCount += size;
							// Recording the key stops the bookmark-only pass below from listing
							// this file a second time.
							excludeFromList.add(k);
						}
					} else {
						k = "bm-txt-" + f.getAbsolutePath();
						me = prefs.getString(k, null);
						if (me != null) {
							List<FileItem.TypedFileItem> currentItems;
							int size;
							if (MainActivity.showBookmark) {
								currentItems = FileActions2.parseEntries(activity, f, me, false);
								FileActions2.sortEntries(currentItems);
								allItems.addAll(i + 1, currentItems);
								i += currentItems.size();
								size = currentItems.size();
							} else
								size = StringSplitter.count(me, '\t');
							bookmarkCount += size;
							excludeFromList.add(k);
						}
					}
				}
			}

			// The TreeMap orders the remaining bookmark files by key, so all bm-img- files come
			// before bm-txt- ones. They are appended after the recent list and are not affected by
			// the name order above.
			final SortedMap<String, String> bookmarkEntries = new TreeMap<>();
			// Every preference key is scanned; only the two bookmark prefixes count, minus the
			// keys already shown under a recent entry.
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				String key = entry.getKey();
				if ((key.startsWith("bm-img-") || key.startsWith("bm-txt-")) && !excludeFromList.contains(key))
					bookmarkEntries.put(key, prefs.getString(key, null));
			}
			for (String k : bookmarkEntries.keySet()) {
				// Both prefixes are seven characters long, so substring(7) leaves the path. Files
				// that no longer exist are skipped and not counted, but their keys are left in
				// place.
				File f = new File(k.substring(7));
				if (f.exists()) {
					List<FileItem.TypedFileItem> currentItems;
					fileCount++;
					// Built with an empty string where recent entries get their progress text;
					// applyItem and onDone treat items with an empty label as bookmark-only.
					FileItem.SelectableFileItem sfi = new FileItem.SelectableFileItem(f, "");
					allItems.add(sfi);
					int size;
					if (MainActivity.showBookmark) {
						currentItems = FileActions2.parseEntries(activity, f, bookmarkEntries.get(k), k.startsWith("bm-img-"));
						FileActions2.sortEntries(currentItems);
						allItems.addAll(currentItems);
						size = currentItems.size();
					} else {
						size = StringSplitter.count(bookmarkEntries.get(k), '\t');
					}
					bookmarkCount += size;
				}
			}

		} catch (final Exception ex) {
			// Any failure during the rebuild is reported through AppUtils.sendErrorReport;
			// allItems keeps whatever was added before the failure, and the UI update below still
			// runs.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.sendErrorReport(activity, AppUtils.getStackTraceString(ex), R.string.errormail_title);
					}
				});
			}
		}

		// The adapter is created on the first run and only notified after that. An empty list
		// shows the empty view and hides the status line; otherwise onBack decides whether the
		// counts are shown.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				visibleItems.clear();
				visibleItems.addAll(allItems);
				if (list.getAdapter() == null)
					list.setAdapter(new RecentAdapter());
				else
					list.getAdapter().notifyDataSetChanged();
				if (visibleItems.size() > 0) {
					emptyView.setVisibility(View.GONE);
					onBack();
				} else {
					emptyView.setVisibility(View.VISIBLE);
					statusLabel.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MainActivity; the cast throws for any other activity.
		activity = (MainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.recentopen_fragment, container, false);
		pathLabel = (TextView) view.findViewById(R.id.currpath_name2);
		pathLabel.setFocusable(false);
		statusLabel = (TextView) view.findViewById(R.id.bottomstatus);
		// {0} is replaced with ImageViewActivity.maxRecentEntries(); onResume repeats the
		// replacement so a changed value is shown.
		pathLabel.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.maxRecentEntries())));

		list = (RecyclerView) view.findViewById(R.id.list);
		list.setHasFixedSize(true);
		list.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(activity));
		// fileOpt2 bit 0x100 turns the vertical scrollbar on.
		if ((MainActivity.fileOpt2 & 0x100) != 0)
			list.setVerticalScrollBarEnabled(true);
		else
			list.setVerticalScrollBarEnabled(false);
		list.setHorizontalScrollBarEnabled(false);
		list.setLongClickable(true);

		pathRow = view.findViewById(R.id.showpath);
		bookmarkRow = view.findViewById(R.id.showbookmark);
		rateRow = view.findViewById(R.id.showrate);
		sortRow = view.findViewById(R.id.sort);
		checkAllRow = view.findViewById(R.id.checkall);
		deleteRow = view.findViewById(R.id.deletefile);
		rewindRow = view.findViewById(R.id.rewindall);
		excludeButton = (Button) view.findViewById(R.id.excludeall);
		cancelRow = view.findViewById(R.id.cnl);
		// The low byte of showProgress picks the extra column: 1 size, 2 modification date, otherwise
		// progress. onBindViewHolder reads the same byte.
		if ((MainActivity.showProgress & 0xff) == 1)
			((Button) rateRow).setText(R.string.showsize);
		else if ((MainActivity.showProgress & 0xff) == 2)
			((Button) rateRow).setText(R.string.moddate);

		emptyView = view.findViewById(R.id.nocontent);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		pathLabel.setText(activity.getText(R.string.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.maxRecentEntries())));
		// Rebuilds the list on every resume without deleting or rewinding; here lastFiles is only
		// rewritten if some entries were found missing.
		moveFiles(null, null);
	}

	public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RowHolder> {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
		/**
		 * Ten scaled pixels converted to device pixels, used for the smaller second line of the
		 * progress column.
		 */
		int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				activity.getResources().getDisplayMetrics());

		public class RowHolder extends RecyclerView.ViewHolder {
			View group;
			TextView topLabel, nameLabel, subLabel, sizeLabel, fullPathLabel;
			ImageView iconView, bookmarkIcon;
			CheckBox checkBox;

			public RowHolder(View itemView, View group, TextView topLabel, TextView nameLabel, TextView subLabel,
							 TextView sizeLabel, TextView fullPathLabel, ImageView iconView, ImageView bookmarkIcon, CheckBox checkBox) {
				super(itemView);
				this.group = group;
				this.topLabel = topLabel;
				this.nameLabel = nameLabel;
				this.subLabel = subLabel;
				this.sizeLabel = sizeLabel;
				this.fullPathLabel = fullPathLabel;
				this.iconView = iconView;
				this.bookmarkIcon = bookmarkIcon;
				this.checkBox = checkBox;
			}
		}

		@Override
		public int getItemCount() {
			return visibleItems.size();
		}

		private void openFile(FileItem fi, File f) {
			FileActions2.openEntry(activity, fi, f);
		}

		/**
		 * Opens directly when BookmarkChecker.canUseFile accepts the file or UsbVolumes classifies
		 * it as modeThree. Otherwise images either go through StorageUtils.openWithBookmark or get
		 * pendingMode, and other entries get modeOne or modeTwo before
		 * FilesystemFragmentV21.openEntry. openRunnable, which performs the direct open, is handed
		 * to whichever helper is used.
		 */
		private void openEntry(CloudFile selectedFile, FileItem fi, File f) {
			if (BookmarkChecker.canUseFile(f) || (UsbVolumes.classify(selectedFile) == ShareUtils.modeThree)) {
				FileActions2.openEntry(activity, fi, f);
				return;
			}
			Runnable openRunnable = () -> openFile(fi, f);
			String ext = AppUtils.getExtension(selectedFile.name());
			int openHint;
			if (AppUtils.isImageExtension(ext)) {
				// Access is requested only when fileOpt2 bit 0x400 is set and the low byte of
				// ani2 is not 0xff.
				if (((MainActivity.fileOpt2 & 0x400) == 0) || ((MainActivity.ani2 & 0xff) == 0xff)) {
					openHint = ShareUtils.pendingMode;
				} else {
					Integer autoIdx = ShareUtils.findBookmarkIndex(f.getAbsolutePath(), true);
					int[] opt = new int[1];
					StorageUtils.openWithBookmark(activity, selectedFile, autoIdx, f.getParentFile(), opt, openRunnable);
					return;
				}
			} else {
				int type = fi.getType();
				// modeOne for rows of type 1 or 2 or with the summary "I"; modeTwo otherwise, so a
				// type 0 row with any other summary gets modeTwo.
				openHint = (type != 1) && (type != 2) && !"I".equals(fi.getSummary()) ? ShareUtils.modeTwo : ShareUtils.modeOne;
			}
			FilesystemFragmentV21.openEntry(activity, selectedFile, f, false, openHint, false, openRunnable);
		}

		@Override
		public void onBindViewHolder(final RowHolder holder, @SuppressLint("RecyclerView") final int position) {
			if (position >= visibleItems.size())
				return;
			ShareUtils.setScaledHeight(holder.itemView, getResources().getDimension(R.dimen.maru_row_height2));
			FileItem fi = visibleItems.get(position);
			final File f = fi.get();
			int readType = BookmarkStore.getReadState(f.getAbsolutePath(), true);
			BookmarkStore.setBackgroundByType(holder.itemView, readType);
			// onResult compares this tag with its argument to find the row to focus.
			holder.itemView.setTag(position);
			// Type 0 rows are files; every other type is a bookmark entry spliced in by
			// saveFileLists.
			if (fi.getType() == 0) {
				ShareUtils.applyEllipsize(holder.nameLabel, MainActivity.showPath);
				ShareUtils.applyEllipsize(holder.subLabel, MainActivity.showPath);
				ShareUtils.applyEllipsize(holder.fullPathLabel, MainActivity.showPath);
				if (MainActivity.selectionMode) {
					holder.iconView.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.VISIBLE);
					// Views are recycled, so the check state is set from checkedPositions on every
					// bind.
					if (checkedPositions.contains(position))
						holder.checkBox.setChecked(true);
					else
						holder.checkBox.setChecked(false);
					// The listener keeps this bind's position; every change to the list in this
					// class calls notifyDataSetChanged, which rebinds rows with current positions.
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (((CheckBox) v).isChecked())
								checkedPositions.add(position);
							else
								checkedPositions.remove(position);
						}
					});
				} else {
					holder.iconView.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.GONE);
				}
				holder.sizeLabel.setVisibility(View.VISIBLE);
				if ((MainActivity.showProgress & 0xff) == 2) {
					holder.sizeLabel.setText(dateFormat.format(new Date(f.lastModified())));
				} else if ((MainActivity.showProgress & 0xff) == 1) {
					holder.sizeLabel.setText(AppUtils.formatFileSize(f.length()));
				} else {
					String label = fi.getLabel().toString();
					// Empty labels, as on bookmark-only files, show as "-%" like entries without
					// progress.
					if (label.length() == 0)
						label = "-%";
					CharSequence text = label;
					// The part after the first '/' goes on a second, smaller line.
					int sep = ((String) text).indexOf('/');
					// Example: "12%/300" has its separator at 3 and becomes "12%", a newline, then
					// "300". The newline takes the slash's place, so the length stays 7 and the
					// span from 4 to 7 covers "300". A slash at index 0 is not split.
					if (sep > 0) {
						SpannableString ss = new SpannableString(((String) text).substring(0, sep) + '\n'
								+ ((String) text).substring(sep + 1));
						ss.setSpan(new AbsoluteSizeSpan(textSize), sep + 1, ((String) text).length(),
								Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						text = ss;
					}
					holder.sizeLabel.setText(text);
				}
				BookmarkStore.applyTextColor(holder.sizeLabel, readType);
				holder.topLabel.setVisibility(View.GONE);
				if (MainActivity.showPath) {
					holder.nameLabel.setVisibility(View.GONE);
					holder.group.setVisibility(View.VISIBLE);
					holder.subLabel.setText(f.getName());
					// resolveLabel may give a display name for the parent folder; when it returns
					// null, the raw parent path is shown.
					String pathLabel = StorageUtils.resolveLabel(activity, f.getParent());
					if (pathLabel != null)
						holder.fullPathLabel.setText(pathLabel);
					else
						holder.fullPathLabel.setText(f.getParent());
					BookmarkStore.applyTextColor(holder.subLabel, readType);
					BookmarkStore.applyTextColor(holder.fullPathLabel, readType);
				} else {
					holder.nameLabel.setVisibility(View.VISIBLE);
					holder.group.setVisibility(View.GONE);
					holder.nameLabel.setText(f.getName());
					BookmarkStore.applyTextColor(holder.nameLabel, readType);
				}

				holder.bookmarkIcon.setVisibility(View.GONE);
				BookmarkStore.setFileIcon(activity, holder.iconView, f.getName(), readType);
				// Reset because the same view may earlier have shown a bookmark row of type 1 or
				// 3, which skews this paint.
				holder.nameLabel.getPaint().setTextSkewX(0);
			} else {
				holder.iconView.setVisibility(View.GONE);
				holder.bookmarkIcon.setVisibility(View.VISIBLE);
				holder.bookmarkIcon.setImageResource(AppUtils.getBookmarkDrawable(readType));
				holder.topLabel.setVisibility(View.VISIBLE);
				holder.nameLabel.setVisibility(View.VISIBLE);
				holder.nameLabel.setEllipsize(null);
				holder.nameLabel.setSingleLine(false);
				ShareUtils.applyEllipsize(holder.nameLabel, false);
				String lbl = fi.getLabel().toString();
				// Bookmark labels split at the first space: "p12 some text" puts "p12" on the top
				// line and "some text" below. With no space, or a space at index 0, the whole
				// label goes on top.
				int sep = lbl.indexOf(' ');
				if (sep > 0) {
					holder.topLabel.setText(lbl.substring(0, sep));
					holder.nameLabel.setText(lbl.substring(sep + 1));
				} else {
					holder.topLabel.setText(lbl);
					holder.nameLabel.setText("");
				}
				BookmarkStore.applyTextColor(holder.topLabel, readType);
				// Types 1 and 3 get slanted text through a -0.25 skew and the masked color; other
				// bookmark types use upright text.
				if ((fi.getType() == 1) || (fi.getType() == 3)) {
					Paint paint = holder.nameLabel.getPaint();
					paint.setTextSkewX(-0.25f);
					paint.setFakeBoldText(false);
					BookmarkStore.applyTextColorMasked(holder.nameLabel, readType, 0xffffffff);
				} else {
					holder.nameLabel.getPaint().setTextSkewX(0);
					BookmarkStore.applyTextColor(holder.nameLabel, readType);
				}
				holder.sizeLabel.setVisibility(View.GONE);
				holder.group.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MainActivity.selectionMode) {
						// In selection mode a tap toggles the checkbox and keeps checkedPositions
						// in step with it instead of opening anything.
						holder.checkBox.setChecked(!holder.checkBox.isChecked());
						if (holder.checkBox.isChecked())
							checkedPositions.add(position);
						else
							checkedPositions.remove(position);
					} else {
						// Types above FLAG_16 get account checks first. Exactly FLAG_16384 asks
						// for reauthorization. A FLAG_1024 entry whose DropboxHelper record has no
						// account asks DropboxHelper for reauthorization. A FLAG_32768 entry with
						// bit 27 or 28 that matches a stored account asks through AccountHelper.
						// Everything else goes to openEntry, and lower types open locally only if
						// readable.
						CloudFile selectedFile = StorageUtils.getEntry(activity, f.getAbsolutePath(), false);
						if (selectedFile == null)
							Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
						else if (selectedFile.type() > StorageConstants.FLAG_16) {
							if (selectedFile.type() == StorageConstants.FLAG_16384) {
								AccountHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null, StorageConstants.FLAG_16384);
								return;
							}
							// Stays false when no reauthorization dialog was shown, so the entry
							// is opened.
							boolean handled = false;
							if ((selectedFile.type() & StorageConstants.FLAG_1024) != 0) {
								String[] rec = DropboxHelper.findRecord(selectedFile.getAbsolutePath().split(StorageConstants.RECORD_SEPARATOR));
								if ((rec != null) && (!DropboxHelper.hasAccount(rec[1]))) {
									DropboxHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null);
									handled = true;
								}
							} else if ((selectedFile.type() & StorageConstants.FLAG_32768) != 0) {
								if (((selectedFile.type() & StorageConstants.FLAG_BIT27) != 0) || ((selectedFile.type() & StorageConstants.FLAG_BIT28) != 0)) {
									if (AccountHelper.matchesStoredAccount(selectedFile.getAbsolutePath())) {
										AccountHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null, selectedFile.type());
										handled = true;
									}
								}
							}
							if (!handled) {
								openEntry(selectedFile, fi, f);
							}
						} else if (f.canRead())
							FileActions2.openEntry(activity, fi, f);
						else
							Toast.makeText(activity, R.string.nofile2, Toast.LENGTH_SHORT).show();
					}
				}

			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Long press follows the tap checks: an unknown entry goes straight to
					// exclusion, and reauthorization dialogs take precedence over the entry menu.
					// Those branches end by returning true, and the menu's own result is returned
					// only in the last two branches.
					CloudFile selectedFile = StorageUtils.getEntry(activity, f.getAbsolutePath(), false);
					if (selectedFile == null) {
						FileActions2.confirmExclude(RecentFragment.this, activity, Collections.singletonList(fi));
						return true;
					} else if (selectedFile.type() == StorageConstants.FLAG_16384) {
						AccountHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null, StorageConstants.FLAG_16384);
					} else if ((selectedFile.type() & StorageConstants.FLAG_1024) != 0) {
						String[] rec = DropboxHelper.findRecord(selectedFile.getAbsolutePath().split(StorageConstants.RECORD_SEPARATOR));
						if ((rec != null) && (!DropboxHelper.hasAccount(rec[1])))
							DropboxHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null);
						else
							FileActions2.showEntryMenu(RecentFragment.this, activity, fi, f, position);
					} else if ((selectedFile.type() & StorageConstants.FLAG_32768) != 0) {
						if (((selectedFile.type() & StorageConstants.FLAG_BIT27) != 0) || ((selectedFile.type() & StorageConstants.FLAG_BIT28) != 0)) {
							if (AccountHelper.matchesStoredAccount(selectedFile.getAbsolutePath()))
								AccountHelper.showReauthDialog(activity, selectedFile.getAbsolutePath(), null, selectedFile.type());
							else
								FileActions2.showEntryMenu(RecentFragment.this, activity, fi, f, position);
						} else
							return FileActions2.showEntryMenu(RecentFragment.this, activity, fi, f, position);
					} else
						return FileActions2.showEntryMenu(RecentFragment.this, activity, fi, f, position);
					return true;
				}
			});
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.file_row_ro, parent, false);
			final TextView topLabel = (TextView) view.findViewById(R.id.label);
			final TextView nameLabel = (TextView) view.findViewById(R.id.label3);
			final TextView subLabel = (TextView) view.findViewById(R.id.label2);
			final TextView sizeLabel = (TextView) view.findViewById(R.id.size);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
			final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			final View group = (View) view.findViewById(R.id.grp);
			final TextView fullPathLabel = (TextView) view.findViewById(R.id.fullpath);
			fullPathLabel.setSelected(true);
			view.setFocusable(true);
			final ImageView bookmarkIcon = (ImageView) view.findViewById(R.id.bm);
			return new RowHolder(view, group, topLabel, nameLabel, subLabel, sizeLabel, fullPathLabel, iconView, bookmarkIcon, checkBox);
		}
	}

	ArrayList<FileItem> getSelectedItems() {
		// checkedPositions is a HashSet, so the items are not guaranteed to come back in row
		// order.
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		for (int index : checkedPositions)
			list.add(visibleItems.get(index));
		return list;
	}

	// Focuses the given view, or the row tagged with the given object, or else the first row.
	@Override
	public void onResult(Object obj) {
		if ((obj != null) && (obj instanceof View)) {
			((View) obj).requestFocus();
			return;
		}
		if (list == null)
			return;

		int n = list.getChildCount();
		if (n > 0) {
			if (obj != null) {
				for (int i = 0; i < n; i++) {
					View v = list.getChildAt(i);
					if (obj.equals(v.getTag())) {
						v.requestFocus();
						return;
					}
				}
			}
			list.getChildAt(0).requestFocus();
		}
	}

	@Override
	public void toggleSelectAll() { // Select / unselect all
		// Local count of file rows that shadows the field of the same name.
		int fileCount = 0;
		for (int i = (visibleItems.size() - 1); i >= 0; i--) {
			if (visibleItems.get(i).getType() == 0)
				fileCount++;
		}
		// Example: with three file rows and two checked, all three become checked; with three
		// checked, all are cleared. Bookmark rows are never checked here.
		if (checkedPositions.size() >= fileCount)
			checkedPositions.clear();
		else {
			for (int i = 0; i < visibleItems.size(); i++) {
				if (visibleItems.get(i).getType() == 0)
					checkedPositions.add(i);
			}
		}
		list.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void onBack() {
		// The file and bookmark counts show only when fileOpt bit 0x10000000 is set.
		if ((visibleItems.size() > 0) && ((MainActivity.fileOpt & 0x10000000) != 0)) {
			statusLabel.setVisibility(View.VISIBLE);
			// {0} takes the file count and {1} the bookmark count.
			statusLabel.setText(activity.getString(R.string.statusf2).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(bookmarkCount)));
			return;
		}
		statusLabel.setVisibility(View.GONE);
	}

	@Override
	public void onRefresh() {
		pathRow.setVisibility(View.VISIBLE);
		bookmarkRow.setVisibility(View.VISIBLE);
		rateRow.setVisibility(View.VISIBLE);
		sortRow.setVisibility(View.VISIBLE);
		checkAllRow.setVisibility(View.GONE);
		deleteRow.setVisibility(View.GONE);
		rewindRow.setVisibility(View.GONE);
		excludeButton.setVisibility(View.GONE);
		cancelRow.setVisibility(View.GONE);
		setSelection(-1);
		if (((MainActivity.fileOpt2 & 8) == 0) && (MainActivity.expand == 1))
			activity.fabMenu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCancel() {
		List<FileItem> objects = getSelectedItems();
		if (objects.size() == 0) {
			Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
			return;
		}
		FileActions2.confirmDelete(this, activity, objects);
	}

	@Override
	public void onDone() {
		List<FileItem> objects = getSelectedItems();
		if (objects.size() == 0) {
			Toast.makeText(activity, R.string.selectfile3, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only items with a non-empty label are rewound, so bookmark-only files are left out; if
		// that leaves none, a toast is shown instead.
		List<File> list = new ArrayList<>();
		for (FileItem obj : objects)
			if (obj.getLabel().length() != 0)
				list.add(obj.get());
		if (list.size() == 0) {
			Toast.makeText(activity, R.string.notreadfile, Toast.LENGTH_SHORT).show();
			return;
		}
		String msg;
		if (list.size() == 1) {
			msg = activity.getString(R.string.returnfirst_desc) + "\n\n" + list.get(0).getName();
		} else
			msg = activity.getString(R.string.rewindall2).replace("{0}", String.valueOf(list.size()));
		// Confirming shows a waiting dialog whose RewindShowListener runs moveFiles with this list
		// as the rewind files, through ReloadAfterRewind.
		RewindDialog dlg = new RewindDialog(RecentFragment.this, activity, activity.getString(R.string.rewindall), AppUtils.styleParagraphs(msg), list);
		dlg.resizeDialog();
	}

	@Override
	public void applyItem(File f, int position, FileItem fi, int type) {
		// With fileOpt bit 4 set, the first call enters selection mode with type picking the
		// toolbar, and later calls only add position to the checks. Without it, an item with an
		// empty label offers removal of its bookmarks, and any other item gets the action dialog.
		if ((MainActivity.fileOpt & 4) != 0) {
			if (MainActivity.selectionMode) {
				checkedPositions.add(position);
				list.getAdapter().notifyDataSetChanged();
			} else {
				MainActivity.selectionMode = true;
				setViewMode(position, type);
			}
		} else if (((FileItem.SelectableFileItem) fi).getLabel().length() == 0)
			new MessageDialog(activity, activity.getString(R.string.bookmark), AppUtils.styleParagraphs(activity.getString(R.string.delbookmark3) + "\n\n" + f.getName())) {
				@Override
				public void onConfirmed() {
					String fp = f.getAbsolutePath();
					SharedPreferences pref = activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = pref.edit();
					// Both keys are removed because a bookmark-only row can come from either
					// prefix; the list is then rebuilt with the same preferences object.
					ed.remove("bm-img-" + fp);
					ed.remove("bm-txt-" + fp);
					ed.apply();
					saveFileLists(null, null, pref);
				}
			}.resizeDialog();
		else
			FileActions2.showActionDialog(RecentFragment.this, activity, f, fi, type);
	}

	@Override
	public void restoreState() {
		// The exclude button text set by setViewMode tells which action applies: trimlist runs
		// FileActions2.trimMissing in the background behind a waiting dialog that is dismissed
		// when it finishes; otherwise the selection goes to confirmExclude.
		if (excludeButton.getText().toString().equals(activity.getString(R.string.trimlist))) {
			AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dlg) {
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							FileActions2.trimMissing(RecentFragment.this, getSelectedItems(), activity);
							AppUtils.dismissQuietly(dlg);
						}
					}, activity);
				}
			});
		} else
			FileActions2.confirmExclude(this, activity, getSelectedItems());
	}

	/**
	 * Orders by the display label from StorageUtils.resolveLabel when there is one, else by
	 * absolute path, resolving both sides on every comparison; the descending comparator below
	 * negates the same result.
	 */
	final Comparator<FileItem> nameAscComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem fi1, FileItem fi2) {
			String n1 = fi1.get().getAbsolutePath(), n2 = fi2.get().getAbsolutePath();
			String p = StorageUtils.resolveLabel(getContext(), n1);
			if (p != null)
				n1 = p;
			p = StorageUtils.resolveLabel(getContext(), n2);
			if (p != null)
				n2 = p;
			return AppUtils.compareNames(n1, n2);
		}
	};

	final Comparator<FileItem> nameDescComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem fi1, FileItem fi2) {
			String n1 = fi1.get().getAbsolutePath(), n2 = fi2.get().getAbsolutePath();
			String p = StorageUtils.resolveLabel(getContext(), n1);
			if (p != null)
				n1 = p;
			p = StorageUtils.resolveLabel(getContext(), n2);
			if (p != null)
				n2 = p;
			return AppUtils.compareNames(n1, n2) * -1;
		}
	};

}
