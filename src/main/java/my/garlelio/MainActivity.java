package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipException;
import my.dorvitra.ext.FloatingActionsMenu;
import my.maru2.R;
import app.archive.CloudFile;
import app.archive.StorageConstants;
import storage.StorageEntry;
import app.archive.UsbVolumes;
import ui.ViewMover;
import util.StringSplitter;

public class MainActivity extends FragmentActivity {
	static int imageMin;
	static String lastPath;
	static int slide;
	private static View floatingView;
	static int exitFlags;
	static int guide;
	static int pendingCode;
	static FileSelection selection;
	static int keyboard;
	static FileEntry pendingEntry;
	static int viewFlags;
	static Activity topActivity;
	static int listFlags;
	static Uri pendingUri;
	static int menuFlags;
	static String lastFiles;
	static int scrollFlags;
	static String lastFolder;
	static File startDir;
	static int zoomFlags;
	static File homeDir;
	static File currentDir;
	static int fileOpt;
	static int recentCount;
	static StorageEntry currentItem;
	static int showLast;
	static ListLoader listLoader;
	public static int recentFile2;
	static int pageFlags;
	static LayoutInflater inflater;
	public static int orientation;
	static int fontFlags;
	public static int openPopup;
	static int colorFlags;
	static boolean started;
	public static int division;
	static int marginFlags;
	static boolean excludeChanged;
	public static int arrangeImage;
	static int touchFlags;
	static boolean permissionAsked;
	public static int resolution;
	static int keyFlags;
	static boolean storageChanged;
	public static int backspace;
	static int soundFlags;
	static PageSource activeViewer;
	public static int paging3;
	static int themeFlags;
	static TextSource archiveViewer;
	public static int pageGap;
	static int tabFlags;
	static Intent pendingIntent;
	public static int pageColor;
	static int cacheFlags;
	public static int textSize;
	static int backupFlags;
	public static int textColor;
	static int syncFlags;
	public static int backColor;
	static int rotateFlags;
	static boolean darkTheme;
	static int screenFlags;
	static boolean warnCircle;
	static int lockFlags;
	static boolean pendingFlag;
	static int noticeFlags;
	static boolean showHidden;
	static int folderFlags;
	static boolean showThumbs;
	static int thumbFlags;
	static boolean keepScreenOn;
	static long lastBackTime;
	static boolean useVolumeKeys;
	static long lastScanTime;
	static boolean confirmExit;
	static FilesystemPage fileBrowser;
	static boolean autoRotate;
	static RecentPage recentFragment;
	static boolean fullScreen;
	static SearchPage searchFragment;
	public static boolean recreating;
	static String dateFormat;
	public static MainActivity instance;
	static String timeFormat;
	public static int marginSize;
	static String fontName;
	public static int fileOpt2;
	static String fontPath;
	public static int lineSpace;
	static String encoding;
	public static int ani2;
	static String startFolder;
	public static int fontStyle;
	static String backupPath;
	public static int brightness;
	public static String textFontName;
	static int paging2;
	public static String titleFontName;
	static int sortMode;
	public static String imageFolder;
	static int sortOrder;
	public static String textFolder;
	static int listMode;
	static boolean firstRun;
	static int gridSize;
	static Typeface textFont;
	static int thumbSize;
	static Typeface titleFont;
	static int iconSize;
	static ViewPager viewPager;
	static int tabIndex;
	static String lastQuery;
	static List<File> recentFolders = new ArrayList<>();
	static HashMap<Object, String> openedRecords = new HashMap<>();
	static float density = 1.0F;
	static int columnCount = 3;
	boolean searching;
	private int pendingAutoNext;
	int fileCount;
	FileActions fileActions;
	int counter;
	Thumbnails thumbnails;
	ViewGroup contentContainer;
	boolean destroyed;
	boolean lastOpenChecked;
	private MainPagerAdapter pagerAdapter;
	private Object lock;
	boolean dirty;
	private boolean resumed;
	private boolean restarted;
	int defaultMode;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	View emptyView;
	ViewGroup garleLio;
	FileListAdapter listAdapter;
	boolean busy, loading, exiting, refreshing;
	View anchorView;
	private Comparator<File> fileComparator;
	ViewSettings settings;
	HashMap<String, Bitmap> iconCache = new HashMap<>();
	BroadcastReceiver mediaReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, Intent intent){
			// Any action other than ACTION_MEDIA_UNMOUNTED is treated as a newly added volume.
			// Unmounts are handled 2000 ms later; mounts are handled at once.
			if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
				handler.postDelayed(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(context, R.string.usbremove2, Toast.LENGTH_SHORT).show();
						pickStorageFile(true);
						// On the file page, a local current item that can no longer be read sends
						// the browser to homeDir, and the recent page is then left alone.
						if(viewPager.getCurrentItem() == 0 && currentItem != null && currentItem.type() == StorageConstants.TYPE_FILE && !((File)currentItem).canRead() && fileBrowser != null && ((Fragment)fileBrowser).isAdded()){
							fileBrowser.deleteFile(homeDir);
							return;
						}
						if(viewPager.getCurrentItem() == 1 && recentFragment != null && ((Fragment)recentFragment).isAdded()) recentFragment.moveFiles(null, null);
					}
				}, 2000);
			else{
				Toast.makeText(context, R.string.usbadded2, Toast.LENGTH_SHORT).show();
				pickStorageFile(true);
			}
		}
	};
	private FileFilter imageFileFilter = new FileFilter(){
		@Override
		public boolean accept(File file){
			// Accepts regular files with an image name only, never directories.
			return file.isFile() && AppUtils.isImageFileName(file.getName());
		}
	};
	private FileFilter extensionFileFilter = new FileFilter(){
		@Override
		public boolean accept(File file){
			// Accepts regular files whose extension is supported, never directories.
			return file.isFile() && AppUtils.isSupportedExtension(AppUtils.getExtension(file.getName()));
		}
	};
	Handler handler = new Handler();

	private void openFileViewer(File file, String fixedName, boolean updateRecent, boolean exactMatch, int indexKind, boolean useCopyPaste, final Dialog prog){
		if(indexKind == 4){
			try{
				if((ani2 & 0xff) == 255) {
					PageSource viewer = new SplitPageSource(new ArchiveReader(file, this, prog, false));
					activeViewer = viewer;
				}
				else {
					PageSource viewer;
					int[] choice = new int[1];
					{
						CloudFile file2 = StorageUtils.fromPath(this, file.getAbsolutePath(), false);
						// A remote entry reporting size 0 takes the local copy's length and time.
						// A 1000-byte local file then makes size() 1000, so the check below takes
						// the ArchiveReader branch.
						if(file2.type() > StorageConstants.LAST_LOCAL_TYPE && !file2.isFolder() && BookmarkChecker.canUseFile(file) && file2.size() == 0){
							file2.setLength(file.length());
							file2.setModifiedTime(file.lastModified());
						}
						// a remote entry whose size differs from the local copy
						if(file2.type() > StorageConstants.LAST_LOCAL_TYPE && (file.length() != file2.size()) ){
							// Only a name ending in cbz is probed. A cbz stream with that header
							// goes to the prompt instead of opening an image source.
							boolean isZip1 = "cbz".equals(AppUtils.getExtension(file2.name())), isZip2;
							if(isZip1 && ShareUtils.hasFontHeader(file2.openStream(-1, 0)))
								isZip2 = true;
							else
								isZip2 = false;
							if(!isZip2){
								viewer = new ArchiveImageSource(file, file2, this, 4, false);
								activeViewer = viewer;
								// If the viewer is not ready, choice stays 0 and the normal intent
								// launch below runs.
								if(viewer.isReady())
									choice[0] = StorageUtils.CHOICE_DIRECT;
							}else
								choice[0] = StorageUtils.CHOICE_PROMPT;
						}else{
							activeViewer = viewer = new ArchiveReader(file, this, prog, false);
						}
					}

					// A nonzero choice hands the whole open to DeferredRestoreTask on the UI
					// thread, and nothing is launched here.
					if(choice[0] != 0){
						runOnUiThread(new DeferredRestoreTask(this, file, choice, fixedName, updateRecent, exactMatch, indexKind, useCopyPaste));
						return;
					}
				}
			}catch(ZipException e){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						ProgressDialogs.dismissAll();
						Toast.makeText(MainActivity.this, getString(R.string.ziperror), Toast.LENGTH_LONG).show();
					}
				});
				return;
			}catch(Exception e2){
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						ProgressDialogs.dismissAll();
						Toast.makeText(MainActivity.this, getString(R.string.nofile), Toast.LENGTH_LONG).show();
					}
				});
				return;
			}
		}
		ProgressDialogs.dismissAll();
		Intent intent;
		// The low byte of ani2 picks the viewer: 2 is horizontal, 1 or 255 is the recycler view,
		// and anything else is the page view. 255 also chose the split source above.
		if((ani2 & 0xff) == 2) intent = new Intent(MainActivity.this, ImageRecycleViewHorizontal.class);
		else if((ani2 & 0xff) == 1 || (ani2 & 0xff) == 255) intent = new Intent(MainActivity.this, ImageRecycleViewActivity.class);
		else intent = new Intent(MainActivity.this, ImageViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", file);
		intent.putExtra("start", fixedName);
		intent.putExtra("fromMain", true);
		// anchorView must be non-null and laid out, or the width sent is 0 or the call throws.
		intent.putExtra("width", anchorView.getWidth());
		if(updateRecent && indexKind == 1) intent.putExtra("force-last", true);
		intent.putExtra("dcim", isFileListed(file.getParentFile()));
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || AppUtils.isPortraitOrientation(this)) intent.putExtra("landscape", true);
		intent.putExtra("next", exactMatch);
		intent.putExtra("autonext", pendingAutoNext);
		if(useCopyPaste) intent.putExtra("match-exact", true);
		// pendingAutoNext is used by one launch only, then cleared.
		pendingAutoNext = 0;

		try{
			startActivityForResult(intent, 0);
		}catch(NullPointerException e){
			restartApp(intent);
			return;
		}
		// Recorded only after a successful launch, keyed by currentItem. fileBrowser must be
		// non-null here.
		MainActivity.openedRecords.put(currentItem, fileBrowser.getTitle());
		MainActivity.excludeChanged = true;
	}

	private void restoreLastOpened(){
		// Runs at most once per instance. The flag is set before parsing, so a malformed line is
		// not retried.
		if((fileOpt & 0x2000000) != 0 && lastFiles != null && !lastOpenChecked){
			lastOpenChecked = true;
			// first line: [v2:|v3:]path \t page...
			final String line = StringSplitter.takeUntil(lastFiles, '\n');
			String fn, page;
			if(line.startsWith("v2:") || line.startsWith("v3:")){
				String[] tokens = line.substring(3).split("\t");
				// A line without a tab-separated page field is ignored.
				if (tokens.length <= 1)
					return;
				fn = tokens[0];
				page = tokens[1].split("/")[0];
			}else{
				String[] tokens = line.split("\t");
				if (tokens.length <= 1)
					return;
				fn = tokens[0];
				page = tokens[1];
			}

			int pos;
			String[] ranges = page.split(":");
			// A non-numeric page silently skips the reopen question.
			try{
				pos = Integer.parseInt(ranges[0]);
			}catch(Exception e){
				return;
			}
			final File fn2 = new File(fn);
			// ~0xffff00 keeps only the sign bit and the low byte. The result is negative only when
			// showLast has its top bit set, for example 0x80000000, and then no next file is
			// offered.
			if(pos >= 0 && fn2.exists())
				startQuestion(fn2, null, getString(R.string.lastopen), false);
			else if((showLast & ~0xffff00) < 0)
				return;
			else if(StorageUtils.needsFetch(this, fn2.getAbsolutePath())) {
				ProgressDialogs.showReadingNext(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						File next = resolveFile(fn2, AppUtils.getExtension(fn2.getName()), null, true, true);
						ProgressDialogs.dismissAll();
						if (next != null)
							startQuestion(fn2, next, getString(R.string.nextopen2), false);
					}
				}, null);
			}else{
				File next = resolveFile(fn2, AppUtils.getExtension(fn2.getName()), null, true, false);
				if (next != null)
					startQuestion(fn2, next, getString(R.string.nextopen2), false);
			}
		}
	}

	private void openItem(final File file, CloudFile file2, final boolean exactMatch){
		// Items classified as modeThree open directly, with no remote choice.
		if(UsbVolumes.classify(file2) == ShareUtils.modeThree){
			openFile(file, null, false, exactMatch);
			return;
		}

		Runnable runnable;
		int indexKind;
		if(AppUtils.isImageFileName(file.getName())){
			Integer fixedIndex = ShareUtils.findBookmarkIndex(file.getAbsolutePath(), false);
			runnable = new Runnable(){
				@Override
				public void run(){
					openImageFile(file, null, false, exactMatch, 1, 1, false);
				}
			};

			// With bit 0x400 of fileOpt2 set, images go through the remote choice dialog instead.
			// An exact match preselects CHOICE_SAVE.
			if((fileOpt2 & 0x400) != 0){
				int[] result = new int[1];
				if(exactMatch) result[0] = StorageUtils.CHOICE_SAVE;
				StorageUtils.showRemoteChoice(this, file2, fixedIndex, file.getParentFile(), result, runnable);
				return;
			}
			indexKind = ShareUtils.pendingMode;
		}else{
			indexKind = ShareUtils.unsetCode;
			runnable = new Runnable(){
				@Override
				public void run(){
					openFile(file, null, false, exactMatch);
				}
			};
		}

		FilesystemFragmentV21.openEntry(this, file2, file, true, indexKind, exactMatch, runnable);
	}

	private void openTextFile(File file, String firstText, boolean isLocal, int indexKind, int selectedIndex){
		// Kind 4 opens an archive source and kind 16 a book reader. A book reader failure is
		// ignored, and the text activity still starts.
		if(indexKind == 4)
			archiveViewer = new ArchiveSource(file, this);
		else if(indexKind == 16){
			try{
				archiveViewer = new BookReader(file, this, -1);
			}catch(Exception e){
			}
		}
		ProgressDialogs.dismissAll();
		Intent intent;
		// Bit 0x100000 of paging2 selects the recycler-based text view.
		if((paging2 & 0x100000) != 0) intent = new Intent(MainActivity.this, TextRecycleViewActivity.class);
		else intent = new Intent(MainActivity.this, TextViewActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", file);
		intent.putExtra("start", firstText);
		intent.putExtra("fromMain", true);
		intent.putExtra("next", isLocal);
		intent.putExtra("autonext", pendingAutoNext);
		intent.putExtra("archive", indexKind == 4);
		intent.putExtra("edit", selectedIndex == 4);
		intent.putExtra("width", anchorView.getWidth());
		pendingAutoNext = 0;
		try{
			startActivityForResult(intent, 0);
		}catch(NullPointerException e){
			restartApp(intent);
			return;
		}
		MainActivity.openedRecords.put(currentItem, fileBrowser.getTitle());
		MainActivity.excludeChanged = true;
	}

	private void checkStorage(boolean afterWont){
		AppUtils.requestStorage(this, new ShowCopyDialogListener(this, afterWont));
	}

	private void positionFab(){
		int fabSize = getResources().getDimensionPixelSize(R.dimen.fab_size);
		int topBarHeight = getResources().getDimensionPixelSize(R.dimen.maru_tops_height);
		// The fab is centred on a line fileCount pixels below the top bar. A top bar of 56,
		// fileCount 200 and fab 48 give 232.
		ViewMover.moveTo(fabMenu, topBarHeight + fileCount - fabSize / 2);
	}

	/**
	 * Whether the fragment of the current page is not attached yet.
	 */
	static boolean isCurrentPageMissing(){
		// With no pager yet, the page counts as missing.
		if(viewPager == null) return true;
		int pageIndex = viewPager.getCurrentItem();
		// && binds tighter than ||, so each index is paired with its own fragment. Indices above 2
		// are never missing.
		return pageIndex == 0 && fileBrowser == null || pageIndex == 1 && recentFragment == null || pageIndex == 2 && searchFragment == null;
	}

	private void showRestoreError(File restFile){
		CharSequence message;
		if(restFile != null)
			message = AppUtils.styleParagraphs(getString(R.string.norestorfile) + "\n\n" + restFile.getAbsolutePath());
		else
			message = getString(R.string.norestorfile);
		new AdCheckDialog(this, getString(R.string.restore), message, getString(R.string.ook), getString(R.string.settings)){
			@Override
			public void onCancelled() {
				// Only the secondary button opens the file-option settings; the OK button just
				// closes.
				if(secondaryClicked){
					Intent intent = new Intent(MainActivity.this, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_fileopt");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(intent);
				}
			}
		}.resizeDialog();
	}

	private class MainPagerAdapter extends androidx.fragment.app.z_2 {
		// pages: file system, recent files, search
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int c() {
			// Fixed at three pages: file system, recent, search.
			return 3;
		}
		@Override
		public CharSequence e(int position) {
			// Position 0, and any index other than 1 or 2, gets the file system title.
			return position == 1 ? getString(R.string.recentopen) : position == 2 ? getString(R.string.search) : getString(R.string.filesystem);
		}
		@Override
		public Fragment n(int position){
			// A new fragment is created per request, and any position other than 1 or 2 gets the
			// file system fragment.
			if(position == 1) return new RecentFragment();
			else if(position == 2) return new SearchFragment();
			return new FilesystemFragmentV21();
		}
	}

	static class FileEntry{
		Uri uri;
		Object extra;
		File file;
		int kind;
		int action;
		FileEntry(File file, int kind, int action){
			this.file = file;
			this.kind = kind;
			this.action = action;
		}
	}

	static class FileSelection{
		List<CloudFile> items;
		int index;
		FileSelection(List<CloudFile> files, int index){
			items = files;
			this.index = index;
		}
	}
}
