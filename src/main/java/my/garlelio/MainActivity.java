/*
 * Runs the main screen: a three-tab pager of filesystem, recent and search pages, a bar of storage
 * shortcuts, and the launching of image, text and external viewers, with settings and shared state
 * held in static fields that other screens read and write directly. onCreate fills those fields
 * from the "guelga-pref" preferences through loadSettings and migrateSettings, then setupViews
 * builds the views, and every onResume calls applyStartupState to refresh storages and resume
 * pending work; writePreferences writes the settings back. Viewers, QuestionActivity and the
 * add-storage screens report through onActivityResult, where request 0 looks up and opens the next
 * file and requests 20, 21, 22, 24, 25, 27 and 28 open a newly added remote storage on the
 * filesystem tab. The page fragments register themselves in onAttachFragment, so fileBrowser,
 * recentFragment and searchFragment stay null until attached, and most code dereferences them only
 * after checking the current tab.
 */
package my.garlelio;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

import app.archive.CloudFile;
import app.archive.DocumentFile2;
import app.archive.DocumentFile;
import app.archive.DropboxHelper;
import app.archive.FileEntry;
import app.archive.GoogleDriveHelper;
import app.archive.PathFile;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import my.dorvitra.ext.AppInfo;
import my.ixmetra.FtpCloudFile;
import my.maru2.R;
import my.onedrive.AccountHelper;
import my.onedrive.AddDropActivity;
import my.onedrive.AddFtpActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.AddMSOnedriveGroup;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.AddWebDavActivity;
import my.onedrive.AppExit;
import my.onedrive.CacheCleaner;
import my.onedrive.DropboxFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteLauncher;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;
import my.onedrive.WebDavUtil;

/**
 * Only one instance is expected at a time: onCreate stores it in instance, and refreshStorages
 * works on that reference.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Read in loadSettings and then adjusted by the low byte of ani2, so the stored value and the
	 * value in use can differ.
	 */
	static int imageMin;
	static int slide;
	public static int guide;
	static int keyboard;
	public static int viewFlags;
	static int menuFlags;
	static String lastFiles;
	static int scrollFlags;
	static String lastFolder;
	/**
	 * Folder the browser starts from and falls back to; loadSettings defaults it to primary
	 * external storage, and setupViews resets it there when it cannot be read.
	 */
	static File homeDir;
	static int fileOpt;
	/**
	 * Folder or remote entry shown on the filesystem tab. saveState writes its path as "mydir" and
	 * setupViews rebuilds it from that string by URL scheme; its type() decides whether code casts
	 * it to File or CloudFile.
	 */
	static FileEntry currentEntry;
	public static int showLast;
	public static int recentFile2;
	static int pageFlags;
	public static int orientation;
	static int fontFlags;
	public static int openPopup;
	static int colorFlags;
	/**
	 * Process-wide flag set by the first applyStartupState, so the help, the pending relaunch and
	 * the last-file offer run only once per process even when the activity is recreated.
	 */
	static boolean started;
	public static int division;
	/**
	 * When true the filesystem page is reloaded on its next display; set after a viewer launch and
	 * after edits on the recent tab.
	 */
	static boolean excludeChanged;
	public static int arrangeImage;
	public static int resolution;
	static int keyFlags;
	public static int backspace;
	/**
	 * Page source built by openFileViewer for archives; it is left in this static field when the
	 * image viewer activity is started.
	 */
	static PageSource activeViewer;
	public static int paging3;
	/**
	 * Set by openTextFile for archive (kind 4) and book (kind 16) sources before the text viewer
	 * starts; a failed book open keeps the previous value.
	 */
	static DocumentSource archiveViewer;
	/**
	 * A launch that failed with a NullPointerException; restartApp stores it, and the restarted
	 * activity starts it from applyStartupState when the "force-launch" extra is set.
	 */
	static Intent pendingIntent;
	public static int textSize;
	static int syncFlags;
	static boolean warnCircle;
	static int noticeFlags;
	static int keepScreenOn;
	/**
	 * Callbacks of tabs 0, 1 and 2, set by onAttachFragment or by onPageSelected through the
	 * adapter, and null until then.
	 */
	static GalleryActions fileBrowser;
	static FileTransferCallback recentFragment;
	static OperationCallback searchFragment;
	/**
	 * Set in onCreate and not cleared, so refreshStorages uses the most recently created activity.
	 */
	public static MainActivity instance;
	public static int fileOpt2;
	public static int ani2;
	public static int brightness;
	static int paging2;
	static int sortOrder;
	static ViewPager viewPager;
	/**
	 * Maps the entry shown when a viewer or another app was launched to the browser title at that
	 * moment; setupViews seeds it from the stored "mydir-pos".
	 */
	static HashMap<Object, String> openedRecords = new HashMap<>();
	/**
	 * Font scale factor set by initDisplayMetrics only when the scaled-to-density ratio is above
	 * 11 tenths; otherwise it keeps its previous value.
	 */
	public static float density = 1.0F;
	/**
	 * When 1, resolveFile lists remote siblings through BookmarkChecker.listChildren instead of
	 * StorageUtils.listCloudEntries.
	 */
	public static int columnCount = 3;
	/**
	 * Holds the last BookmarkStore.loadState result; ensureStorage tries loading again while it is
	 * false.
	 */
	boolean searching;
	/**
	 * Auto-advance mode passed to the next viewer as "autonext"; each launch resets it to 0, so a
	 * value applies to one launch only.
	 */
	private int pendingAutoNext;
	/**
	 * Full height in pixels of the storage bar, from the maru_storage_height dimension;
	 * setPanelVisible, the bottomSheet animation and positionFab all use it.
	 */
	int fileCount;
	/**
	 * Screen orientation saved in onPause; onConfigurationChanged compares it with the new
	 * orientation to end multi-select after a rotation made while the window was unfocused.
	 */
	int counter;
	ViewGroup contentContainer;
	/**
	 * saveState does nothing while it is true, and onDestroy then skips the asynchronous bookmark
	 * save; applyStartupState clears it.
	 */
	boolean destroyed;
	/**
	 * Once true, restoreLastOpened does nothing, so the last-file offer appears at most once per
	 * activity; checkUpdateOnStart sets it when the must-update dialog shows.
	 */
	boolean lastOpenChecked;
	private MainPagerAdapter pagerAdapter;
	/**
	 * Tag of the view that had focus when the window lost it (or the view itself when untagged);
	 * handed back to the visible page fragment when focus returns.
	 */
	private Object lock;
	static boolean resumed;
	/**
	 * Viewer type of the last image or text launch, 1 for images and 2 for text; the four-argument
	 * openFile reuses it for archives when cachedAction is true.
	 */
	int defaultMode;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	View emptyView;
	ViewGroup garleLio;
	/**
	 * busy mirrors window focus: page selections are ignored and rotations handled differently
	 * while it is false. exiting is cleared on resume, and onDestroy skips saveState while it is
	 * true.
	 */
	boolean busy, exiting;
	/**
	 * Window decor view; its width goes to most started screens as the "width" extra, so it must
	 * be set before any launch.
	 */
	View anchorView;
	/**
	 * Ordering used by the next-file searches; built by initComparator, which setupViews calls
	 * before any search can run.
	 */
	private Comparator<File> fileComparator;
	/**
	 * Registered in setupViews for media mounted and unmounted broadcasts on the file scheme, and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, Intent intent){
			// On unmount the work waits 2000 ms and lists the storage roots again; then, if the
			// filesystem tab shows a file-type entry that can no longer be read, the browser is
			// sent to homeDir, and otherwise the recent tab is refreshed when it is showing. Every
			// other action is treated as a mount.
			if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
				handler.postDelayed(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(context, R.string.usbremove2, Toast.LENGTH_SHORT).show();
						pickStorageFile(true);
						if(viewPager.getCurrentItem() == 0 && currentEntry != null && currentEntry.type() == StorageConstants.TYPE_FILE && !((File)currentEntry).canRead() && fileBrowser != null && ((Fragment)fileBrowser).isAdded()){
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
	/**
	 * Created with the activity on the main thread, so posted runnables run there; used for
	 * delayed restarts, unmount handling and search work.
	 */
	Handler handler = new Handler();
	static int leftRight3;
	static String latestAd;
	static int sortFlags;
	static int oneWayMode;
	static int oneWayMode3;
	static int showProgress;
	static int fsType;
	public static int colorIdx;
	public static int fontIdx;
	static int showDelete;
	static int moveInImage;
	static File cacheDir2;
	static int nextAlg;
	static int batteryType;
	public static int menuButton;
	public static int fullscreenMode;
	static int showStartEnd;
	public static int activeFullscreenMode;
	static int arrowType;
	public static int textGuide;
	static int lastLang;
	public static int expand;
	public static int screenInches;
	public static int currentPage;
	static boolean estimated;
	static boolean showArar;
	static int expandInfo;
	static boolean showBookmark;
	static int fileFilter;
	static boolean showPath;
	static int searchType;
	static boolean showDriveWarn;
	static int lockBright;
	static long lastActionTime;
	static String lockPass;
	static String cpuAbi;
	static String speechInfo;
	static String brightSet;
	public static int keepRatio;
	static String searchFolder;
	static String currentVersion;
	public static int invert2;
	static String lastDest;
	public static int garleLioSize;
	public static String remoteInfo;
	static int statusBar;
	public static String backupAccount;
	static int longClickText;
	static int magnifier;
	static int runCount;
	static int leftRight;
	static String latestVer;
	MarginHeightAnimation bottomSheet;
	AdBannerManager ad;
	QuestionDialog storagePanel;
	DriveChooser listFilter;
	static Activity usbActivity;
	static Uri usbUri;
	static String favorites;
	static int pendingFlags;
	static boolean contentChanged;
	public static boolean pendingDropboxAdd;
	public static int displayMode;
	public static String usbRoot;
	public static String usbRootPrefix;
	static boolean resumeLast;
	/**
	 * Camera folders under DCIM on primary storage and on each root in DriveChooser.files, rebuilt
	 * by applyStartupState; every access locks the list object itself.
	 */
	static List<File> cameraDirs=new ArrayList<>();
	boolean forceLaunch;
    /**
     * Time of the last daily plugin check in onStart; static, so the once-a-day limit holds across
     * activity instances within one process.
     */
    static long lastPauseTime;
    /**
     * True while multi-select is active; the copy, cut, delete and exclude handlers act only while
     * it is true, and cancelPageWork and onResume clear it.
     */
    static boolean selectionMode;
    private boolean destroyedFlag;
    /**
     * Icons of app shortcuts keyed by package name; addStorageButton reads it before loading an
     * icon again, but does not add to it.
     */
    HashMap<String, Bitmap> thumbnailCache = new HashMap<>();
    /**
     * Accepts regular files whose names pass AppUtils.isImageFileName; the next-file searches use
     * it whenever the file looked for is not text.
     */
    private FileFilter hiddenFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile() && AppUtils.isImageFileName(file.getName());
        }
    };
    /**
     * Accepts regular files with a text extension; used when the next file must be text.
     */
    private FileFilter textFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile()
                    && AppUtils.isTextExtension(AppUtils.getExtension(file.getName()));
        }
    };
	/**
	 * False when ShareUtils.isFourDigitPin() reports true in setupViews; the next onResume then
	 * starts the lock screen and sets it back to true, so the rest of resume runs on the following
	 * resume.
	 */
	static boolean cacheEnabled;
	/**
	 * Set when the user is sent to the all-files-access settings; the next resume reloads the
	 * browser and registers the USB receiver, and resolveReadable does not fall back to a parent
	 * folder while it is set.
	 */
	private boolean finishedFlag;
	/**
	 * The built-in storage button (sdcard1); refreshStorageShortcuts keeps it while removing the
	 * other buttons, and pickStorageFile shows it only while storage roots exist.
	 */
	private static View dividerView;
	static Typeface boldTypeface;
	/**
	 * When true, a scroll-state change of the pager ends selection work through cancelPageWork.
	 */
	static boolean deletePending;
	/**
	 * Suppresses the toast about an unreadable home folder in setupViews.
	 */
	boolean silentStart;
	/**
	 * Requested orientation captured in setupViews and restored in onDestroy.
	 */
	public static int savedOrientation;
	static LayoutInflater layoutInflater;
	static Typeface sansTypeface;
	public static int backgroundColor;
	static int viewMode;
	static int volumeKeyMode;
	static int optionFlags;
	// file name trimming (FileOptActivity) in bits 0x800, 0x1000, 0x2000, 0x20000
	static int viewOptFlags;
	// text reader options (TextOptActivity)
	static int textOptions;
	// text page animation: curl in use 0x100, speed 0x200/0x400 (PrefActivity)
	static int textAnimationFlags;
	/**
	 * Items copied or cut and waiting to be pasted; pasteAll consumes it, and Back, cancelDelete
	 * and onSaveInstanceState discard it.
	 */
	static TransferRequest clipData;
	// 1 while a remote folder is listed from its local copy
	static int offlineMode;
	static boolean listing, listingAborted;
	// read by FileActions2 (the file currently open) and FileActions (sync option mask)
	static File currentFile;
	static int syncOptions;
	// set by TrimDialogController and RestoreWorker
	boolean fileOpenPending, restoreDone;
	// read and set by CropImageActivity (the page shown, and the quarter turns in bits 8-11); stored
	static int cropViewState;
	// Stored: the image viewers' page mode in the low byte (read as a byte, so 0xff is -1), and
	// the once-only guides the page viewer (dialogFlags) and the scroll viewers (helpFlags) showed.
	public static int pageOrderState, dialogFlags, helpFlags;
	// State other screens keep here; loadSettings and writePreferences do not store it.
	// read and set by FSImageActivity
	static int batteryLevel, seekControlType;
	// read and set by FSTextActivity
	static int seekMode;
	// read and set by FileOptActivity
	static boolean sortChanged;
	// read and set by ImageOptActivity
	static int arrangeMode, pageIndex, pdfState;
	static boolean listDirty;
	// read and set by ImageRecycleViewActivity
	static int batteryScale, batteryStatus;
	static boolean batteryChanged;
	// read and set by TextOptActivity
	static int viewOptions;
	// read and set by ImageViewActivity
	public static int archiveMode;
	// read and set by ListenerHolder
	static int autoNextBlock;
	// read and set by PrefActivity
	static int pageGravity;
	// read and set by SearchActivity
	static int layoutFlags;
	// read and set by SearchActivity2
	static int uiFlags;
	// read and set by TextOptActivity
	static boolean notificationPolicyGranted;
	// read by TextPageView: line style (byte 1: 2 justifies), status text options and scale,
	// display type, close prompt and background image modes, split page, reading start time
	static int LINE_STYLESHEET, options, textScale, displayType, closeFileMode, backgroundImageMode, splitPageIndex = -1;
	static long startTime;
	static boolean forceStatusRefresh;
	// highest backup format version this build can restore
	static int minBackupVersion = 3;
    public static int resultCode;
    /**
     * Set once saveState has applied its edits.
     */
    boolean stateSaved;
    boolean visible;
	/**
	 * Operation waiting for a folder permission: request 42 fills its uri, and
	 * onWindowFocusChanged then runs it by action code and clears it.
	 */
	static PendingRequest pendingAction;
	/**
	 * When 0 or more, a next file that was found is offered through QuestionActivity; when
	 * negative it opens at once, and a missing next file shows a toast and cancels auto-advance.
	 */
	static int nextOpenMode;
	/**
	 * Set when a viewer closes and this activity opens no next file for it.
	 */
	static boolean listNeedsRefresh;
	/**
	 * Set whenever a viewer (request 0) or request 100 returns RESULT_OK.
	 */
	static boolean needsReload;
	static int selectedIndex;
	boolean resultReceived;
    /**
     * Permission guide shown during a paste; its callbacks clear this field, and
     * onConfigurationChanged dismisses it if it is still showing.
     */
    static GuideDialog currentPageView;
    // 0x100: ask which viewer to use, 0x80: use the text viewer
    static int preferences;
    static boolean nameSortUsed;
    /**
     * Makes startAd attach its fallback resume action to the first banner only.
     */
    private boolean fallbackSet;


	/**
	 * Starts the image viewer for file. For archives (indexKind 4) it first builds the page source
	 * in activeViewer, which may block, so openFile runs it in the background with prog showing; a
	 * remote entry whose size differs from the local copy may instead hand off to
	 * DeferredRestoreTask on the UI thread without launching anything here.
	 */
	private void openFileViewer(File file, String fixedName, boolean updateRecent, boolean exactMatch, int indexKind, boolean useCopyPaste, final Dialog prog){
		if(indexKind == 4){
			try{
				// Low byte 255 of ani2 selects the split-page layout: the archive reader is
				// wrapped in SplitPageSource and the remote size check below is skipped.
				if((ani2 & 0xff) == 255) {
					PageSource viewer = new SplitPageSource(new ArchiveReader(file, this, prog, false));
					activeViewer = viewer;
				}
				else {
					PageSource viewer;
					int[] choice = new int[1];
					{
						// getEntry maps the local path back to its storage entry; for a remote
						// entry the local file is the copy compared below.
						CloudFile file2 = StorageUtils.getEntry(this, file.getAbsolutePath(), false);
						// A remote entry reporting size 0 takes the length and time of a usable
						// local copy, so the size test below then sees equal sizes and the plain
						// ArchiveReader is used. For example entry size 0 and local length 5000
						// becomes 5000 against 5000, and no choice is made.
						if(file2.type() > StorageConstants.LAST_LOCAL_TYPE && !file2.isFolder() && BookmarkChecker.canUseFile(file) && file2.size() == 0){
							file2.setLength(file.length());
							file2.setModifiedTime(file.lastModified());
						}
						// a remote entry whose size differs from the local copy
						if(file2.type() > StorageConstants.LAST_LOCAL_TYPE && (file.length() != file2.size()) ){
							// isZip2 is true only for a ".cbz" name whose stream, opened from the
							// entry, passes ShareUtils.hasFontHeader; such a file always gets
							// CHOICE_PROMPT.
							boolean isZip1 = "cbz".equals(AppUtils.getExtension(file2.name())), isZip2;
							if(isZip1 && ShareUtils.hasFontHeader(file2.openStream(-1, 0)))
								isZip2 = true;
							else
								isZip2 = false;
							if(!isZip2){
								// Other mismatched entries are read through ArchiveImageSource
								// with both the local file and the remote entry; when it is ready
								// at once the choice is CHOICE_DIRECT.
								viewer = new ArchiveImageSource(file, file2, this, 4, false);
								activeViewer = viewer;
								if(viewer.isReady())
									choice[0] = StorageUtils.CHOICE_DIRECT;
							}else
								choice[0] = StorageUtils.CHOICE_PROMPT;
						}else{
							activeViewer = viewer = new ArchiveReader(file, this, prog, false);
						}
					}

					// Any nonzero choice ends here: DeferredRestoreTask receives the same
					// arguments and decides on the UI thread, so no viewer is launched from this
					// call.
					if(choice[0] != 0){
						runOnUiThread(new DeferredRestoreTask(this, file, choice, fixedName, updateRecent, exactMatch, indexKind, useCopyPaste));
						return;
					}
				}
			}catch(ZipException e){
				// Errors toast on the UI thread, since this method may run in the background, and
				// close every progress dialog first; a ZIP failure and any other failure only
				// differ in the message.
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
		// All kinds reach this point once their source is ready; the progress dialog is closed
		// before the viewer starts.
		ProgressDialogs.dismissAll();
		Intent intent;
		// The low byte of ani2 picks the viewer: 2 the horizontal list, 1 or 255 the vertical
		// list, anything else the page viewer.
		if((ani2 & 0xff) == 2) intent = new Intent(MainActivity.this, ImageRecycleViewHorizontal.class);
		else if((ani2 & 0xff) == 1 || (ani2 & 0xff) == 255) intent = new Intent(MainActivity.this, ImageRecycleViewActivity.class);
		else intent = new Intent(MainActivity.this, ImageViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", file);
		intent.putExtra("start", fixedName);
		intent.putExtra("fromMain", true);
		intent.putExtra("width", anchorView.getWidth());
		// "force-last" is sent only for plain image folders (indexKind 1) opened with
		// updateRecent.
		if(updateRecent && indexKind == 1) intent.putExtra("force-last", true);
		// "dcim" tells the viewer whether the folder is one of the camera folders in cameraDirs.
		intent.putExtra("dcim", isFileListed(file.getParentFile()));
		// "landscape" is set for a stored landscape or reverse-landscape orientation, or when
		// AppUtils.isPortraitOrientation reports true for this activity.
		if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || AppUtils.isPortraitOrientation(this)) intent.putExtra("landscape", true);
		intent.putExtra("next", exactMatch);
		intent.putExtra("autonext", pendingAutoNext);
		if(useCopyPaste) intent.putExtra("match-exact", true);
		// Reset after it is copied into the intent, so it applies to this launch only.
		pendingAutoNext = 0;

		try{
			// A NullPointerException while starting restarts the whole app with this intent, which
			// the new activity replays; nothing is recorded in that case.
			startActivityForResult(intent, 0);
		}catch(NullPointerException e){
			restartApp(intent);
			return;
		}
		// Recorded only after a successful launch, keyed by currentEntry. fileBrowser must be
		// non-null here.
		MainActivity.openedRecords.put(currentEntry, fileBrowser.getTitle());
		MainActivity.excludeChanged = true;
	}


	/**
	 * Offers, once, to reopen the newest recent file or to open the file after it. It runs only
	 * with the resume setting (fileOpt bit 0x2000000) and a stored recent list.
	 */
	private void restoreLastOpened(){
		if((fileOpt & 0x2000000) != 0 && lastFiles != null && !lastOpenChecked){
			lastOpenChecked = true;
			// first line: [v2:|v3:]path \t page...
			final String line = StringSplitter.takeUntil(lastFiles, '\n');
			String fn, page;
			if(line.startsWith("v2:") || line.startsWith("v3:")){
				String[] tokens = line.substring(3).split("\t");
				if (tokens.length <= 1)
					return;
				fn = tokens[0];
				// For v2 and v3 entries the position field holds slash-separated parts and only
				// the part before the first slash is kept. For example "v3:/sd/a.zip\t12/0/0/-"
				// gives fn "/sd/a.zip" and page "12".
				page = tokens[1].split("/")[0];
			}else{
				String[] tokens = line.split("\t");
				if (tokens.length <= 1)
					return;
				fn = tokens[0];
				page = tokens[1];
			}

			int pos;
			// Only the text before the first ':' must parse as an integer; anything else ends the
			// offer silently.
			String[] ranges = page.split(":");
			try{
				pos = Integer.parseInt(ranges[0]);
			}catch(Exception e){
				return;
			}
			final File fn2 = new File(fn);
			// A nonnegative position on an existing file offers that file again. Otherwise the
			// next file is looked up, unless bit 31 of showLast is set; when
			// StorageUtils.isReachable accepts the path the lookup runs with remote=true in the
			// background behind a progress dialog, else the local search runs on this thread.
			if(pos >= 0 && fn2.exists())
				showQuestion(fn2, null, getString(R.string.lastopen), false);
			else if((showLast & ~0xffff00) < 0)
				return;
			else if(StorageUtils.isReachable(this, fn2.getAbsolutePath())) {
				ProgressDialogs.showReadingNext(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						File next = resolveFile(fn2, AppUtils.getExtension(fn2.getName()), null, true, true);
						ProgressDialogs.dismissAll();
						if (next != null)
							showQuestion(fn2, next, getString(R.string.nextopen2), false);
					}
				}, null);
			}else{
				File next = resolveFile(fn2, AppUtils.getExtension(fn2.getName()), null, true, false);
				if (next != null)
					showQuestion(fn2, next, getString(R.string.nextopen2), false);
			}
		}
	}


	/**
	 * Opens a file of a remote storage: entries that UsbVolumes classifies as ShareUtils.modeThree
	 * open directly, images may go through the bookmark flow, and everything else goes through
	 * FilesystemFragmentV21.openEntry, which receives a runnable that opens the file once it is
	 * available.
	 */
	private void openItem(final File file, CloudFile file2, final boolean exactMatch){
		if(UsbVolumes.classify(file2) == ShareUtils.modeThree){
			openFile(file, null, false, exactMatch);
			return;
		}

		Runnable runnable;
		int indexKind;
		if(AppUtils.isImageFileName(file.getName())){
			// Bookmark index stored for this image path, passed on when fileOpt2 bit 0x400 selects
			// the bookmark flow.
			Integer fixedIndex = ShareUtils.findBookmarkIndex(file.getAbsolutePath(), false);
			runnable = new Runnable(){
				@Override
				public void run(){
					// Images open in the image viewer (viewer type 1) as source kind 1.
					openFile(file, null, false, exactMatch, 1, 1, false);
				}
			};

			if((fileOpt2 & 0x400) != 0){
				int[] result = new int[1];
				// With exactMatch the result slot starts at CHOICE_SAVE before openWithBookmark
				// sees it; otherwise it starts at 0.
				if(exactMatch) result[0] = StorageUtils.CHOICE_SAVE;
				StorageUtils.openWithBookmark(this, file2, fixedIndex, file.getParentFile(), result, runnable);
				return;
			}
			// Without the bookmark flow images pass ShareUtils.pendingMode to openEntry, while
			// other files pass ShareUtils.unsetCode.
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


	/**
	 * Starts the text viewer. openFile runs it in the background for archive (4) and book (16)
	 * sources, since building the source may block. selectedIndex receives openFile's viewer type,
	 * so "edit" is true only for viewer type 4, which onWindowFocusChanged passes after a write
	 * permission is granted.
	 */
	private void openTextFile(File file, String firstText, boolean isLocal, int indexKind, int selectedIndex){
		if(indexKind == 4)
			archiveViewer = new ArchiveSource(file, this);
		else if(indexKind == 16){
			// A book that fails to open leaves archiveViewer at its previous value; the viewer
			// still starts.
			try{
				archiveViewer = new BookReader(file, this, -1);
			}catch(Exception e){
			}
		}
		ProgressDialogs.dismissAll();
		Intent intent;
		// paging2 bit 0x100000 selects the scrolling list viewer instead of the page viewer.
		if((paging2 & 0x100000) != 0) intent = new Intent(MainActivity.this, TextRecycleViewActivity.class);
		else intent = new Intent(MainActivity.this, TextViewActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", file);
		intent.putExtra("start", firstText);
		intent.putExtra("fromMain", true);
		// isLocal carries openFile's commonFlag and is sent as "next".
		intent.putExtra("next", isLocal);
		intent.putExtra("autonext", pendingAutoNext);
		intent.putExtra("archive", indexKind == 4);
		intent.putExtra("edit", selectedIndex == 4);
		intent.putExtra("width", anchorView.getWidth());
		pendingAutoNext = 0;
		try{
			startActivityForResult(intent, 0);
		}catch(NullPointerException e){
			// Same recovery as in openFileViewer: the app restarts and replays the intent, and
			// nothing is recorded.
			restartApp(intent);
			return;
		}
		MainActivity.openedRecords.put(currentEntry, fileBrowser.getTitle());
		MainActivity.excludeChanged = true;
	}


	/**
	 * Shows a waiting dialog whose listener, ShowCopyDialogListener, does the work once the dialog
	 * is visible; afterWont is true from addOther's yes button and false from its no button.
	 */
	private void checkStorage(boolean afterWont){
		AppUtils.showWaitingDialog(this, new ShowCopyDialogListener(this, afterWont));
	}


	/**
	 * Moves the floating menu to the top bar height plus the storage bar height minus half the
	 * button size, for example 48 + 120 - 56 / 2 = 140 pixels. Callers run it after emptyView has
	 * been laid out.
	 */
	private void positionFab(){
		int fabSize = getResources().getDimensionPixelSize(R.dimen.fab_size);
		int topBarHeight = getResources().getDimensionPixelSize(R.dimen.maru_tops_height);
		ViewMover.moveTo(fabMenu, topBarHeight + fileCount - fabSize / 2);
	}


	/**
	 * Whether the fragment of the current page is not attached yet.
	 */
	static boolean isCurrentPageMissing(){
		if(viewPager == null) return true;
		int pageIndex = viewPager.getCurrentItem();
		// With && binding tighter than ||, each index is paired with its own fragment field; an
		// index outside 0-2 gives false.
		return pageIndex == 0 && fileBrowser == null || pageIndex == 1 && recentFragment == null || pageIndex == 2 && searchFragment == null;
	}


	/**
	 * Shows a restore failure, with the missing backup's path when known; the second button opens
	 * the file-option settings in PrefActivity.
	 */
	private void showRestoreError(File restFile){
		CharSequence message;
		if(restFile != null)
			message = AppUtils.styleParagraphs(getString(R.string.norestorfile) + "\n\n" + restFile.getAbsolutePath());
		else
			message = getString(R.string.norestorfile);
		new MessageDialog(this, getString(R.string.restore), message, getString(R.string.ook), getString(R.string.settings)){
			@Override
			public void onCancelled() {
				if(secondaryClicked){
					Intent intent = new Intent(MainActivity.this, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_fileopt");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(intent);
				}
			}
		}.resizeDialog();
	}


	/**
	 * Operation paused while the user grants a folder through the tree picker. action tells
	 * onWindowFocusChanged what to resume: 6 opens file, 5 pastes extra (a TransferRequest) into
	 * file, 4 shows the new-file dialog for file; uri arrives through request 42.
	 */
	static class PendingRequest{
		Uri uri;
		Object extra;
		File file;
		int kind;
		int action;
		PendingRequest(File file, int kind, int action){
			this.file = file;
			this.kind = kind;
			this.action = action;
		}
	}


	/**
	 * Clipboard contents for a paste: the entries and the mode chosen in the copy or cut flow.
	 */
	static class TransferRequest {

		List<CloudFile> items;
		int mode;

		TransferRequest(List<CloudFile> items, int mode) {
			this.items = items;
			this.mode = mode;
		}
	}


	/**
	 * Fills the static settings from stored preferences, translating keys written by older builds.
	 * initDisplayMetrics must have run first, and ani2 must be read after imageMin.
	 */
	static void loadSettings(SharedPreferences preferences) {

		orientation = preferences.getInt("orientation", 1);

		// Build.CPU_ABI with dashes turned into underscores, and every armeabi_v7 variant reduced
		// to "armeabi_v7"; for example "armeabi-v7a" becomes "armeabi_v7".
		cpuAbi = Build.CPU_ABI.replace('-', '_');
		if (cpuAbi.startsWith("armeabi_v7"))
			cpuAbi = "armeabi_v7";

		paging3 = preferences.getInt("paging3", 3);
		// The default depends on screenInches, so screenInches must be set before this runs. It only matters
		// when "paging2" was never stored: 17 below 7, otherwise 3.
		paging2 = screenInches < 7 ? preferences.getInt("paging2", 17) : preferences.getInt("paging2", 3);
		leftRight = preferences.getInt("leftright", 1);
		leftRight3 = preferences.getInt("leftright3", 1);
		brightness = preferences.getInt("bright2", 256);

		// A stored legacy "tscroll" of true forces the low byte to 1 and keeps the upper bits from
		// "tscroll2"; writePreferences removes "tscroll", so this applies only before the first
		// save.
		scrollFlags = preferences.getInt("tscroll2", 0);
		if (preferences.getBoolean("tscroll", false))
			scrollFlags = (scrollFlags & (~255)) | 1;
		
		showLast = preferences.getInt("showlast", 1);
		
		division = preferences.getInt("division", 1);
		backspace = preferences.getInt("backspace", 2);
		// older settings kept some options as booleans
		if (preferences.contains("bookmark")) {
			if (preferences.getBoolean("bookmark", true))
				longClickText = 1;
			else
				longClickText = 0;
		} else {
			// Default 32; a stored 8 means off and becomes 0.
			longClickText = preferences.getInt("longclickT", 32);
			if (longClickText == 8)
				longClickText = 0;
		}

		// The value "statusbar2" defaults to, which the merge below treats as unset.
		int TOOLBAR_ANI = 8;
		
		// A legacy boolean "lockbright" overrides the stored value: true gives -1, false gives 0.
		lockBright = preferences.getInt("lockbright2", -1);
		if (preferences.contains("lockbright")) {
			if (preferences.getBoolean("lockbright", true))
				lockBright = -1;
			else
				lockBright = 0;
		}

		// "statusbar" wins unless it equals 8 while "statusbar2" differs. For example statusbar 8
		// and statusbar2 5 give 5, statusbar 264 and statusbar2 5 give 264, and both 8 give 8.
		int i = preferences.getInt("statusbar", 264);
		if (preferences.contains("statusbar2")) {
			int j = preferences.getInt("statusbar2", TOOLBAR_ANI);
			statusBar = TOOLBAR_ANI;
			if (i == j || i != TOOLBAR_ANI)
				statusBar = i;
			else if (j != TOOLBAR_ANI)
				statusBar = j;
		} else
			statusBar = i;
		// writePreferences removes "magnifier" and stores "longclickM", so after the first save
		// the else branch is the one used.
		if (preferences.contains("magnifier")) {
			magnifier = preferences.getInt("magnifier", 1);
		} else {
			// As with longClickText, a "longclickM" value of 8 maps to 0.
			magnifier = preferences.getInt("longclickM", 32);
			if (magnifier == 8)
				magnifier = 0;
		}
		imageMin = preferences.getInt("imagemin", 0);
		runCount = preferences.getInt("runcount", 0);
		estimated = preferences.getBoolean("estimated", false);

		resolution = preferences.getInt("resolution", 2);
		// A legacy "fullscreen" of false forces mode 0; activeFullscreenMode copies the result and
		// setupViews reads it.
		fullscreenMode = preferences.getInt("fullscreen2", 1);
		if (!preferences.getBoolean("fullscreen", true))
			fullscreenMode = 0;
		activeFullscreenMode = fullscreenMode;
		// Packed sort settings: the low byte is the filesystem order (setSortOrder), bits 8-15 the
		// recent file order and bits 16-23 the bookmark order (showSort), bits 24-27 the preview
		// level and the top nibble a mask (showPreviewFolderDialog).
		sortFlags = preferences.getInt("sort", 0x1000006);
		sortOrder = preferences.getInt("sortorder", 0);
		oneWayMode = preferences.getInt("oneway2", 0);
		oneWayMode3 = preferences.getInt("oneway3", 0);
		expand = preferences.getInt("expand2", 0);
		if (preferences.getBoolean("expand", false))
			expand = 1;
		
		// The low two bits hold the last tab index, written by writePreferences and restored by
		// setupViews; bit 0x8000000 asks migrateSettings for a one-time upgrade.
		recentFile2 = preferences.getInt("recentfile2", 131472);
		lastFiles = preferences.getString("lastfiles", null);
		showPath = preferences.getBoolean("showpath", false);
		showBookmark = preferences.getBoolean("showbookmark", false);

		showProgress = preferences.getInt("showprogress", 0);
		showDriveWarn = preferences.getBoolean("showdrivewarn", true);
		if (preferences.contains("showdelete")) {
			if (preferences.getBoolean("showdelete", true))
				showDelete = 1;
			else
				showDelete = 0;
		} else
			showDelete = preferences.getInt("showdelete2", 0);

		// Without a stored home the primary external storage is used.
		String s = preferences.getString("homedir", null);
		if (s == null)
			homeDir = Environment.getExternalStorageDirectory();
		else
			homeDir = new File(s);

		menuButton = preferences.getInt("menubutton", 1);
		// Only an exact 0 is replaced, and it becomes 1.
		if (menuButton == 0)
			menuButton = (menuButton & (~255)) | 1;

		fsType = preferences.getInt("fstype", 3);
		colorIdx = preferences.getInt("coloridx", 0);
		// flag words of the colour, option and settings screens
		viewFlags = preferences.getInt("viewflags", 0);
		colorFlags = preferences.getInt("colorflags", 0);
		optionFlags = preferences.getInt("optionflags", 0);
		viewOptFlags = preferences.getInt("viewopt", 0);
		textOptions = preferences.getInt("textopt", 0);
		textAnimationFlags = preferences.getInt("textani", 0);
		keyFlags = preferences.getInt("keyflags", 0);
		fontIdx = preferences.getInt("fontidx", 0);
		
		invert2 = preferences.getInt("invert2", 0);
		// When the legacy "invert" has a nonzero low byte it replaces invert2, with the values 5
		// and 2 swapped: stored 5 gives 2, stored 2 gives 5, stored 3 stays 3.
		int v = preferences.getInt("invert", 0);
		if ((v & 0xff) > 0) {
			if (v == 5)
				v = (v & (~255)) | 2;
			else if (v == 2)
				v = (v & (~255)) | 5;
			
			invert2 = v;
		}

		lockPass = preferences.getString("lockpass", null);
		latestVer = preferences.getString("latestver", null);
		latestAd = preferences.getString("latestad", null);

		warnCircle = preferences.getBoolean("warncircle", true);
		
		CropImageActivity.cropLeft = preferences.getInt("cropwrate", 0);
		CropImageActivity.cropTop = preferences.getInt("crophrate", 0);
		CropImageActivity.cropRight = preferences.getInt("cropright", 0);
		CropImageActivity.cropBottom = preferences.getInt("cropbottom", 0);

		showArar = preferences.getBoolean("showarar", true);
		keepRatio = preferences.getInt("keepratio", 200);
		moveInImage = preferences.getInt("moveinimage", 3);
		// Bit 0x40 is a legacy option moved to 0x400; without it, 0x400 is added when neither
		// 0x800 nor 0x1000 is set. For example 0x840 becomes 0xc00, while 0x800 stays 0x800.
		fileOpt = preferences.getInt("fileopt", 465635077);
		// the "reopen the last file" setting (FileOptActivity) lets the start offer the last file
		resumeLast = (fileOpt & 0x2000000) != 0;
		if ((fileOpt & 0x40) != 0) {
			fileOpt &= ~0x40;
			fileOpt |= 0x400;
		} else {
			if ((fileOpt & 0x800) == 0 && (fileOpt & 0x1000) == 0)
				fileOpt |= 0x400;
		}
		
		nextAlg = preferences.getInt("nextalg", 2);
		batteryType = preferences.getInt("batterstype", 1);
		slide = preferences.getInt("slide", 5);
		// A zero second byte is filled with 0x1e, so the default 5 becomes 0x1e05.
		if (((slide >> 8) & 255) == 0) {
			slide |= 0x1e00;
		}

		showStartEnd = preferences.getInt("showstartend", 0x101);
		guide = preferences.getInt("guide", 256);
		arrowType = preferences.getInt("arrowtype", 0);
		speechInfo = preferences.getString("speechinfo", "2:0:0:1");

		syncOptions = preferences.getInt("syncopt", 0x40002f);
		// fileOpt bits 8 and 2 are carried into fileFilter as 0x100010 and 0x200000;
		// writePreferences stores fileOpt without those two bits, so each carry happens once per
		// stored value.
		fileFilter = preferences.getInt("filefilter", 47);
		if ((fileOpt & 8) != 0)
			fileFilter |= 0x100010;
		if ((fileOpt & 2) != 0)
			fileFilter |= 0x200000;

		lastLang = preferences.getInt("lastlang", -1);

		arrangeImage = preferences.getInt("arrangeimage", 0);
		pageOrderState = preferences.getInt("pageorder", 0);
		dialogFlags = preferences.getInt("dialogflags", 0);
		helpFlags = preferences.getInt("helpflags", 0);
		cropViewState = preferences.getInt("cropview", 0);
		textGuide = preferences.getInt("textguide", 0);
		openPopup = preferences.getInt("openpopup", 292);
		// At least one of 0x20, 0x40 and 0x80 must be set; if none is, 0x20 is added. The default
		// 292 (0x124) already has 0x20.
		if ((openPopup & (0x20 | 0x40 | 0x80)) == 0)
			openPopup |= 0x20;

		brightSet = preferences.getString("brightset", null);
		keyboard = preferences.getInt("keyboard", 0);
		backgroundColor = preferences.getInt("bordercolor", 0xff000000);
		// A stored -52 is replaced by -3375; other values are kept.
		if (backgroundColor == -52)
			backgroundColor = -3375;
		expandInfo = preferences.getInt("expandinfo", 0);
		ani2 = preferences.getInt("ani2", 0);

		// This must run after imageMin is read. With ani2 low byte 1, imageMin 0 or 2 becomes
		// 3; with low byte 2, imageMin 1 becomes 0.
		if ((ani2 & 0xff) == 1) {
			if (imageMin == 0 || imageMin == 2)
				imageMin = 3;
		} else if ((ani2 & 0xff) == 2)
			if (imageMin == 1)
				imageMin = 0;

		searchType = preferences.getInt("searchtype", 0);
		searchFolder = preferences.getString("searchfolder", null);
		favorites = preferences.getString("favorites", null);
		currentVersion = preferences.getString("currver", null);
		remoteInfo = preferences.getString("remoteinfo", null);
		backupAccount = preferences.getString("backupacc", null);
		lastDest = preferences.getString("lastdest", null);
		// fileOpt2 bits read in this class: 0x400 sends images through the bookmark flow in
		// openItem, 8 hides the floating menu, and 0x10000 turns off the daily plugin check.
		fileOpt2 = preferences.getInt("fileopt2", 5408400);
	}


	/**
	 * One-time upgrade plus steps run on each onCreate: clearing bit 0x8000000 and writing it back
	 * at once makes the WebDAV URL upgrade run only once.
	 */
	private void migrateSettings(SharedPreferences preferences) {
		if ((recentFile2 & 0x8000000) != 0) {
			// 0xf7ffffff is every bit except 0x8000000.
			recentFile2 &= 0xf7ffffff;
			WebDavUtil.upgradeStoredUrls();
			SharedPreferences.Editor writer = preferences.edit();
			writePreferences(writer);
			writer.apply();
		}

		// This and the recent-list cleanup run whether or not the upgrade above ran.
		BookmarkChecker.restoreUriPermissions(this, preferences);

		// The recent list is checked for missing files and trimmed on each onCreate.
		migrateRecentList(preferences, false, this);
	}


	/**
	 * Shows the banner container and stores its size in garleLioSize, which startAd passes when it
	 * requests a banner.
	 */
	private void showGarleLio() {
		garleLio = (ViewGroup) findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		garleLioSize = AdBannerManager.sizeContainer(garleLio, this);
	}


	/**
	 * Replaces the low byte of sortFlags, saves, rebuilds the comparator and has fileBrowser
	 * reload; an unchanged order returns at once. For example sortFlags 0x1000006 with order 2
	 * becomes 0x1000002. fileBrowser must be non-null.
	 */
	final void setSortOrder(int order) {
		int val = sortFlags & 255;
		if (val == order)
			return;
		sortFlags = order | sortFlags & ~255;
		savePreferences(this);
		initComparator();
		fileBrowser.deleteFile(null);
	}


	/**
	 * Confirms a local or remote backup. With a remote backup account stored, the message shows
	 * the third RECORD_SEPARATOR field of its first tab field, and a neutral button signs in with
	 * another account through request 31.
	 */
	final void showBackupDialog(String fmt, final boolean remote) {
		CharSequence summary;
		String neutral = null;
		final boolean changeAccount;
		
		if (remote && backupAccount != null) {
			changeAccount = true;
			String[] s = backupAccount.split("\t");
			s = s[0].split(StorageConstants.RECORD_SEPARATOR);
			summary = AppUtils.styleParagraphs(String.format("%s\n\n%s: %s\n \n%s", fmt, getString(R.string.backupacc), s[2],
					getString(R.string.remoteback_warn)));
			neutral = getString(R.string.changeacc);
		} else {
			summary = fmt;
			changeAccount = false;
		}

		MessageDialog diag = new MessageDialog(this, getString(remote ? R.string.remotebackup : R.string.backup), summary,
				getString(R.string.ook), neutral) {

			@Override
			public void onConfirmed() {
				// Confirm runs doBackup; the neutral button matters only when an account is shown.
				MainActivity.this.doBackup(remote);
			}

			@Override
			public void onCancelled() {
				if (secondaryClicked && changeAccount)
					GoogleDriveHelper.requestSignIn(MainActivity.this, 31);
			}
		};
		diag.resizeDialog();
	}


	/**
	 * Writes the backup. Preferences are saved first so the backup holds current values. A newly
	 * created local backup file is handed to the media scanner in the background; remote backups
	 * and overwritten files are not.
	 */
	private void doBackup(final boolean remote) {
		try {
			savePreferences(this);
			final File dst = new File(Environment.getExternalStorageDirectory(), PrefsBackup.backupFileName);
			final boolean created = remote ? false : !dst.exists();
			if (PrefsBackup.writeBackup(this, true, remote)) {
				if (created)
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							BookmarkChecker.scanMediaFile(MainActivity.this, dst);
						}
					}, this);
			} else
				Toast.makeText(this, R.string.backup_fail, Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
			Toast.makeText(this, R.string.backup_fail, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Restore choices: indexes 0-5 restore from the backup file at the root of external storage,
	 * passing the index as the restore type to showFileDialog; index 6 lists the automatic backups
	 * instead.
	 */
	final void showRestoreDialog() {
		final String[] items = {
				getString(R.string.restore_settings),
				getString(R.string.restore_history),
				getString(R.string.restore_history2),
				getString(R.string.restore_history3),
				getString(R.string.restore_history4),
				getString(R.string.restore_all),
				getString(R.string.restore2),
		};
		ListDialog picker = new ListDialog(this,
				getString(R.string.backtype), items, -1) {

			@Override
			public void onChosen() {
				if (selectedIndex == 6) {
					MainActivity.this.showRestoreDialog2();
					return;
				}
				File backup = new File(Environment.getExternalStorageDirectory(), PrefsBackup.backupFileName);
				// An unreadable backup file shows the error with its path.
				if (!backup.canRead()) {
					MainActivity.this.showRestoreError(backup);
					return;
				}
				MainActivity.this.showFileDialog(backup, MainActivity.this.getString(R.string.restore), selectedIndex);
			}
		};
		picker.setHelpUrl("https://help.example/restore-guide");
		picker.showDialog();
	}


	/**
	 * Adds one storage shortcut button to the storage bar. Returns false when no icon can be
	 * produced, and refreshStorageShortcuts then drops that record. refreshStorageShortcuts passes
	 * the record index as rightMargin and the record count as menuFlags; both reach
	 * ItemMenuListener.
	 */
	private boolean addStorageButton(final FileEntry setting, final String label, Resources res, int width, int height, float textSize,
			final int rightMargin, final int menuFlags) {
		Bitmap icon;

		// Named entries (app shortcuts) use the cached icon or load the app's icon; an app whose
		// icon cannot be loaded fails the button.
		if (setting.type() == StorageConstants.TYPE_NAMED) {
			icon = thumbnailCache.get(setting.name());
			if (icon == null) {
				icon = StorageUtils.loadAppIcon(this, setting.name(), computeIconAreaHeight());
				if (icon == null)
					return false;
			}
		} else {
			Bitmap source;
			// FTP, SFTP and SMB are matched by equal type, the others by a single bit, tested in
			// this order so the first match wins; any other type fails.
			if (setting.type() == StorageConstants.FLAG_512) {
				source = StorageUtils.getFtpIcon(res);
			} else if (setting.type() == StorageConstants.FLAG_8192) {
				source = StorageUtils.getSftpIcon(res);
			} else if (setting.type() == StorageConstants.FLAG_256) {
				source = StorageUtils.getSmbIcon(res);
			} else if ((setting.type() & StorageConstants.FLAG_1024) != 0) {
				source = StorageUtils.getDropboxIcon(res);
			} else if ((setting.type() & StorageConstants.FLAG_2048) != 0) {
				source = StorageUtils.getGDriveIcon(res);
			} else if ((setting.type() & StorageConstants.FLAG_32768) != 0 || (setting.type() & StorageConstants.FLAG_16384) != 0) {
				source = StorageUtils.getOneDriveIcon(res);
			} else if ((setting.type() & StorageConstants.FLAG_4096) != 0) {
				source = StorageUtils.getDavIcon(res);
			} else
				return false;

			icon = StorageUtils.scaleIcon(source, computeIconAreaHeight());
		}

		Button button = new Button(this);
		button.setPadding(0, 0, 0, 0);
		button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(res, icon), null, null);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setSingleLine();
		button.setText(label);
		final int rawSelector;
		// Bits 8-15 of showLast equal to 1 select the grey text and white selector, any other
		// value the light grey text and black selector; setupViews makes the same choice for the
		// tab bar.
		if ((showLast & 0xff00) == 0x100) {
			button.setTextColor(getResources().getColor(R.color.mytextgrey));
			rawSelector = R.drawable.list_selector_white;
		} else {
			button.setTextColor(getResources().getColor(R.color.mylightgrey2));
			rawSelector = R.drawable.list_selector_black;
		}
		button.setBackgroundResource(rawSelector);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, height);
		param.leftMargin = res.getDimensionPixelSize(R.dimen.maru_storage_icon_space);
		param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		contentContainer.addView(button, param);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A named entry opens its app; a type above FLAG_16 switches to the filesystem tab
				// and opens the storage in the background. Other types do nothing on click.
				if (setting.type() == StorageConstants.TYPE_NAMED) {
					StorageUtils.openNamedEntry(MainActivity.this, setting.name());
				} else if (setting.type() > StorageConstants.FLAG_16) {
					MainActivity.viewPager.setCurrentItem(0);
					AppUtils.runInBackground(new Runnable() {

						@Override
						public void run() {
							MainActivity.currentPage = 0;
							MainActivity.fileBrowser.applyFilter((CloudFile) setting, true, false, true);
						}
					}, MainActivity.this);

				}
			}
		});
		
		button.setOnLongClickListener(new ItemMenuListener(this, setting, menuFlags, rightMargin, label));
		return true;
	}


	/**
	 * Shows the panel that Back and browseTo open: cache clearing, a purchase prompt whose two
	 * callbacks both finish the activity, the estimation dialog and cache options. The instance
	 * stays in storagePanel so onConfigurationChanged can rebuild it.
	 */
	private void showStoragePanel() {
		storagePanel = new QuestionDialog(this, anchorView.getWidth()) {

			@Override
			public void onConfirm() {
				ShareUtils.clearCacheWithDialog(MainActivity.this, getLogView(), this);
				CacheCleaner.clearMemoryCache();
			}

			@Override
			public void onShowSelected() {
				new MessageDialog(MainActivity.this, MainActivity.this.getString(R.string.showarar), MainActivity.this.getString(R.string.buyguide_desc),
						MainActivity.this.getString(R.string.buyguide), MainActivity.this.getString(R.string.buyguide2)) {

					@Override
					public void onCancelled() {
						if (secondaryClicked)
							AppUtils.openAppStorePage(MainActivity.this);
						// Only the second button opens the store page; caches are cleared and the
						// activity finishes either way.
						ShareUtils.clearCacheWithDialog(MainActivity.this, null, null);
						CacheCleaner.clearMemoryCache();
						MainActivity.this.finish();
					}

					@Override
					public void onConfirmed() {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/buy-guide"));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						MainActivity.this.startActivity(intent);
						ShareUtils.clearCacheWithDialog(MainActivity.this, null, null);
						CacheCleaner.clearMemoryCache();
						MainActivity.this.finish();
					}
				}.resizeDialog();
			}

			@Override
			public void onCloseSelected() {
				AppUtils.showEstDialog(MainActivity.this, true);
			}

			@Override
			public void onTempSelected() {
				// true makes showFileCacheOptions reopen this panel after a choice.
				MainActivity.this.showFileCacheOptions(true);
			}
		};
		storagePanel.showDialog();
	}


	/**
	 * Restore choices for a remote backup: the same six types as showRestoreDialog without the
	 * automatic-backup entry; RemoteRestoreAction handles the pick.
	 */
	final void showRestoreDialogSimple() {
		final String[] items = {
				getString(R.string.restore_settings),
				getString(R.string.restore_history),
				getString(R.string.restore_history2),
				getString(R.string.restore_history3),
				getString(R.string.restore_history4),
				getString(R.string.restore_all),
		};
		ListDialog picker = new RemoteRestoreAction(this, this,
				getString(R.string.backtype), items, -1);
		picker.setHelpUrl("https://help.example/restore-guide");
		picker.showDialog();
	}


	/**
	 * Saves the preview setting and tells the browser how far to refresh. level and levelMask are
	 * the values before the change: a different preview level (bits 24-27) calls
	 * setMultiSelect(true), otherwise a different top nibble calls setMultiSelect(false). For
	 * example confirming with levelMask 0 sets bit 0x10000000, which leaves the level unchanged
	 * but alters the nibble, so false is passed.
	 */
	final void showPreviewFolderDialog(final int level,final int levelMask){
		new MessageDialog(this,getString(my.maru2.R.string.preview),getString(my.maru2.R.string.previewfolder_desc),getString(my.maru2.R.string.previewfolder_yes),false,true,false,getString(my.maru2.R.string.noo),false){
			@Override
			public void onCancelled(){
				savePreferences(MainActivity.this);
				if(level!=((sortFlags>>24)&0xf))fileBrowser.setMultiSelect(true);
				else if(levelMask!=(sortFlags&0xf0000000))fileBrowser.setMultiSelect(false);
			}
			@Override
			public void onConfirmed(){
				// Confirm sets bit 0x10000000 before comparing; cancel compares the flags
				// unchanged.
				sortFlags|=0x10000000;
				savePreferences(MainActivity.this);
				if(level!=((sortFlags>>24)&0xf))fileBrowser.setMultiSelect(true);
				else if(levelMask!=(sortFlags&0xf0000000))fileBrowser.setMultiSelect(false);
			}
		}.resizeDialog();
	}


	/**
	 * Confirms a remote restore. backupAccount must be non-null, since its first tab field is
	 * split and its third field shown; the second button signs in again through request 32.
	 */
	final void showRemoteRestoreDialog(){
		new MessageDialog(this,getString(my.maru2.R.string.remoterestore),AppUtils.styleParagraphs(getString(my.maru2.R.string.will_restore)+"\n\n"+getString(my.maru2.R.string.backupacc)+": "+backupAccount.split("\t")[0].split(StorageConstants.SEPARATOR)[2]+"\n "+"\n"+getString(my.maru2.R.string.remoteback_warn)),getString(my.maru2.R.string.ook), getString(my.maru2.R.string.changeacc)){
			@Override
			public void onCancelled(){
				if(secondaryClicked){
					GoogleDriveHelper.requestSignIn(MainActivity.this,32);
				}
			}
			@Override
			public void onConfirmed(){
				MainActivity.this.showRestoreDialogSimple();
			}
		}.resizeDialog();
	}


	// favorites holds one "path\t..." entry per line
	static void removeShortcut(String path,Context ctx){
		if(favorites==null)return;
		StringBuilder bld=new StringBuilder();
		// The key compared is the text before the first tab, which showShortcutsDialog passes as
		// the shortcut's label; each line must contain a tab. Every matching line is dropped with
		// a toast, and with no line left favorites becomes null.
		for(String favor:favorites.split("\n")){
			// Kept lines get a leading newline, and bld.substring(1) drops the first one.
			if(!path.equals(favor.substring(0,favor.indexOf('\t'))))bld.append("\n" + favor);
			else	Toast.makeText(ctx,my.maru2.R.string.shortcut_deleted,Toast.LENGTH_SHORT).show();
		}
		favorites=bld.length()==0?null:bld.substring(1);
		savePreferences(ctx);
		if(fileBrowser!=null)fileBrowser.onDone();
	}

	/**
	 * Deletes recent entries for one file (equal path) or one folder (path prefix) together with
	 * their image and text bookmarks, then writes all settings into the same editor so the list
	 * and the removed keys commit together.
	 */
	static void removeLastFiles(SharedPreferences pref,String p,boolean isDir){
		if(lastFiles==null||lastFiles.length()<=0)return;
		StringBuilder builder=new StringBuilder();
		SharedPreferences.Editor editor=pref.edit();
		StringTokenizer st=new StringTokenizer(lastFiles,"\n");
		while(st.hasMoreTokens()){
			String token=st.nextToken();
			// Entries are "[v2:|v3:]path\t..." and the first field after the prefix is the path.
			String[] info=(token.startsWith("v2:")||token.startsWith("v3:"))?token.substring(3).split("\t"):token.split("\t");
			if((!isDir&&info[0].equals(p))||(isDir&&info[0].startsWith(p))){
				editor.remove("bm-img-"+info[0]);
				editor.remove("bm-txt-"+info[0]);
				BookmarkStore.unmarkPath(info[0],true);
			}else builder.append('\n').append(token);
		}
		lastFiles=builder.length()>0?builder.substring(1):null;
		writePreferences(editor);
		// For a file whose extension passes the image-name test, the archive cache of its parent
		// folder is cleared; for a folder, its own cache entry.
		if(!isDir){
			if(AppUtils.isImageFileName(AppUtils.getExtension(p))){
				p=new File(p).getParent();
				ArchiveReader.clearCacheEntry(p);
			}
		}
		else ArchiveReader.clearCacheEntry(p);
		editor.apply();
	}


	/**
	 * Runs on every resume: refreshes orientation, brightness, storage roots, camera folders,
	 * shortcuts and the storage bar, then either does the first-start work once or refreshes the
	 * visible tab.
	 */
	private void applyStartupState(){
		destroyed=false;
		// Stored orientation 4 is requested as 10; every other value is passed through.
		setRequestedOrientation((orientation == 4) ? 10 : orientation);
		AppUtils.setWindowBrightness(getWindow(), brightness);
		// A refresh returns the first root that disappeared; it goes to
		// BookmarkChecker.handleUsbRemoved and the roots are then listed again without comparison.
		File dir=pickStorageFile(true);
		if(dir!=null){
			BookmarkChecker.handleUsbRemoved(this,dir);
			pickStorageFile(false);
		}
		// Locked as in isFileListed, since the list is rebuilt here while other code may read it.
		synchronized(cameraDirs){
			cameraDirs.clear();
			cameraDirs.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"));
			if(DriveChooser.files.size()>0){
				for(File drive:DriveChooser.files)
					cameraDirs.add(new File(drive,Environment.DIRECTORY_DCIM+File.separator+"Camera"));
			}
		}
		refreshStorageShortcuts();
		// expand 1 or 0 opens the storage bar at once; any other value collapses it at once.
		if(expand==1||expand==0)setPanelVisible(false);else setStorageBarVisible(false);
		if(!started){
			started=true;
			// During the first runs the help screen takes precedence over a pending launch or
			// resume. forceLaunch is still cleared afterwards.
			if(runCount<3)showHelpOnce();
			else if(forceLaunch){
				forceLaunch=false;
				if(pendingIntent!=null){
					Intent intent=pendingIntent;
					pendingIntent=null;
					startActivityForResult(intent, 0);
				}
			}else if(resumeLast){
				// bit 0x1000000 of guide: initial settings already shown
				if((guide&0x1000000)==0){guide|=0x1000000;savePreferences(this);startInitSettings();}
				else {
					restoreLastOpened();
				}
			}
			forceLaunch=false;
		}else{
			// addDrop left pendingDropboxAdd set when it started Dropbox authentication; the first
			// resume after that starts the add screen.
			if(pendingDropboxAdd){pendingDropboxAdd=false;DropboxHelper.startAddDrop(this);}
			if(viewPager.getCurrentItem()==0&&fileBrowser!=null) {
				if(excludeChanged)fileBrowser.deleteFile(null);
			}
			else if(viewPager.getCurrentItem()==1&&recentFragment!=null)recentFragment.moveFiles(null, null);
			else if(viewPager.getCurrentItem()==2&&searchFragment!=null&&contentChanged){contentChanged=false;searchFragment.clearSelection();searchFragment.setBusy(false);searchFragment.apply();}
			// Also on later resumes, the initial settings screen is shown once, guarded by bit
			// 0x1000000 of guide.
			if((guide&0x1000000)==0){guide|=0x1000000;savePreferences(this);startInitSettings();}
		}
	}


	/**
	 * Removes from the browser's entry list (the one Back pops in onKeyDown) every entry on the
	 * storage p: USB entries when p is a USB path, and remote entries whose type and path match p.
	 * The iterator's own remove keeps the scan valid while deleting.
	 */
	public static void removeFromList(String p){
		if(fileBrowser==null)return;
		for(Iterator<Object>it=fileBrowser.getSelectedItems().iterator();it.hasNext();){
			Object item=it.next();
			if(item instanceof CloudFile)
			{CloudFile lastItem=(CloudFile) item;
				if(lastItem.type()==StorageConstants.TYPE_USB&&UsbVolumes.isUsbPath(p)
						||lastItem.type()>StorageConstants.TYPE_LAST_LOCAL&&StorageUtils.matchesByType(lastItem.type(),p,lastItem.getAbsolutePath()))
					it.remove();
			}
		}
	}


	/**
	 * Confirms removal of a storage shortcut. For remote storages the cleanup runs in the
	 * background: the storage's local root is resolved by URL scheme to clear its bookmarks, tied
	 * OneDrive accounts or WebDAV certificates are removed, and a browser showing that storage
	 * moves home. Shortcuts are refreshed at once without waiting for the cleanup.
	 */
	final void showDeleteDialog(final String p,final boolean otherApp){
		MessageDialog dialog=new MessageDialog(this,getString(otherApp?my.maru2.R.string.delotherapp:my.maru2.R.string.delstorage3),getString(otherApp?my.maru2.R.string.delotherapp_desc:my.maru2.R.string.delstorage3_desc).replace("{0}",p),null,false,true){
			@Override
			public void onConfirmed(){
				// removeStorage returns the stored URL of a remote record, or null.
				final String remoteUrl=StorageUtils.removeStorage(p);
				if(!otherApp&&remoteUrl!=null){
					AppUtils.runInBackground(new Runnable(){
						@Override
						public void run(){
							File remoteFile;
							if(remoteUrl.startsWith("smb://")){
								remoteFile=new RemoteFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("ftp://")){
								remoteFile=new FtpCloudFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("ssh://")){
								remoteFile=new SshFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("dbx://")||remoteUrl.startsWith("db2://")||remoteUrl.startsWith("db3://")){
								remoteFile=new DropboxFile(remoteUrl,true).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("gdrv://")||remoteUrl.startsWith("gdr2://")||remoteUrl.startsWith("gdr3://")){
								remoteFile=new RemoteStorage(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("odrv://")){
								remoteFile=new PathFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
							}else if(remoteUrl.startsWith("mso://")||remoteUrl.startsWith("ms2://")||remoteUrl.startsWith("ms3://")||remoteUrl.startsWith("ms5://")||remoteUrl.startsWith("ms6://")){
								remoteFile=new OneDriveFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
								// The third SEPARATOR field of a OneDrive URL is the prefix of the
								// accounts removed.
								AccountHelper.removeAccountsWithPrefix(MainActivity.this,remoteUrl.split(StorageConstants.SEPARATOR)[2]);
							}else if(remoteUrl.startsWith("dav://")){
								remoteFile=new WebDavFile(remoteUrl,true,MainActivity.this).resolveFile(MainActivity.this);
								// The sixth SEPARATOR field of a WebDAV URL keys its stored
								// certificate.
								WebDavUtil.removeCertificate(remoteUrl.split(StorageConstants.SEPARATOR)[5],MainActivity.this);
							}else return;
							// Reached only for a known scheme; an unknown one returned before any
							// bookmark is touched.
							ShareUtils.removeBookmark(MainActivity.this,remoteUrl);
							BookmarkStore.unmarkPath(remoteFile.getAbsolutePath(),true);
							if(recentFragment!=null)recentFragment.moveFiles(null, null);
							// A remote currentEntry is a CloudFile. If it belongs to the deleted
							// storage, browsing falls back to homeDir.
							if(currentEntry.type()>StorageConstants.TYPE_LAST_LOCAL&&StorageUtils.matchesByType(currentEntry.type(),remoteUrl,((CloudFile)currentEntry).getAbsolutePath())){
								currentEntry=new DocumentFile(homeDir);
								if(fileBrowser!=null)fileBrowser.deleteFile(null);
							}
						}
					},MainActivity.this);
				}
				MainActivity.this.refreshStorageShortcuts();
			}
		};
		dialog.resizeDialog();
	}


	/**
	 * Blocking call, since GoogleAuthUtil.getToken must not run on the main thread. Gets a Drive
	 * token for account, builds a gdrv URL from it and looks up the backup file; backupAccount
	 * becomes "url\t-\t-\tid" when found and null otherwise. Any failure clears it, and
	 * preferences are saved in every case.
	 */
	static void fetchDriveToken(Context context,String account){
		try{
			String token=GoogleAuthUtil.getToken(
					context.getApplicationContext(), new Account(account,"com.google"),"oauth2:profile email https://www.googleapis.com/auth/drive");
			String separator=StorageConstants.SEPARATOR;
			String driveUrl="gdrv:///"+separator+token+separator+account;
			String accId=new RemoteStorage(driveUrl,true,context).fetchMetadata(RemoteBackup.fileName,null);
			if(accId!=null)backupAccount=driveUrl+"\t-\t-\t"+accId;
			else backupAccount=null;
		}catch(Exception e){backupAccount=null;
		}finally{
			savePreferences(context);
		}
	}

	/**
	 * Writes all settings through apply(), which commits in memory at once and to disk
	 * asynchronously; the editor is filled by writePreferences.
	 */
	public static void savePreferences(Context context){
		SharedPreferences.Editor editor=context.getSharedPreferences("guelga-pref",
				Context.MODE_PRIVATE).edit();
		writePreferences(editor);
		editor.apply();
	}


	/**
	 * Writes every stored setting. Legacy keys are removed as their replacements are written, so
	 * loadSettings' fallback branches stop overriding values after the first save.
	 */
	public static void writePreferences(SharedPreferences.Editor editor){
		editor.putInt("orientation", orientation);
		editor.putInt("paging3",paging3);
		editor.putInt("paging2", paging2);
		editor.putInt("leftright", leftRight);
		editor.putInt("leftright3", leftRight3);
		editor.remove("bright");
		editor.putInt("bright2", brightness);
		editor.remove("bookmark");
		editor.remove("magnifier");
		editor.remove("lockbright");
		editor.putInt("lockbright2", lockBright);
		editor.remove("tscroll");
		editor.putInt("tscroll2", scrollFlags);
		editor.putInt("statusbar", statusBar);
		editor.remove("statusbar2");
		editor.putInt("imagemin", imageMin);
		editor.putInt("longclickT",longClickText);
		editor.putInt("longclickM",magnifier);
		editor.putInt("runcount",runCount);
		editor.putBoolean("estimated", estimated);
		editor.putInt("showlast", showLast);
		editor.putInt("division", division);
		editor.putInt("resolution",resolution);
		editor.remove("fullscreen");
		editor.putInt("fullscreen2",fullscreenMode);
		editor.putInt("sort", sortFlags);
		editor.putInt("sortorder", sortOrder);
		editor.putInt("oneway2",oneWayMode);
		editor.putInt("oneway3",oneWayMode3);
		editor.remove("expand");
		editor.putInt("expand2",expand);
		editor.putString("lastfiles",lastFiles);
		editor.remove("recentfile");
		// Stored only while the pager exists, with the low two bits replaced by the current tab so
		// setupViews reopens it; for example 131472 on tab 2 is stored as 131474.
		if(viewPager!=null)editor.putInt("recentfile2",(recentFile2&~3)|viewPager.getCurrentItem());
		editor.putBoolean("firststart2",false);
		editor.putBoolean("showpath", showPath);
		editor.putBoolean("showbookmark", showBookmark);
		editor.putInt("showprogress", showProgress);
		editor.putBoolean("showdrivewarn", showDriveWarn);
		editor.putInt("backspace", backspace);
		if(homeDir!=null)editor.putString("homedir", homeDir.getAbsolutePath());
		editor.putInt("menubutton", menuButton);
		editor.putInt("fstype",fsType);
		editor.remove("showdelete");
		editor.putInt("showdelete2", showDelete);
		editor.remove("showpageorder");
		editor.putInt("coloridx",colorIdx);
		editor.putInt("viewflags", viewFlags);
		editor.putInt("colorflags", colorFlags);
		editor.putInt("optionflags", optionFlags);
		editor.putInt("viewopt", viewOptFlags);
		editor.putInt("textopt", textOptions);
		editor.putInt("textani", textAnimationFlags);
		editor.putInt("keyflags", keyFlags);
		editor.putInt("fontidx", fontIdx);
		editor.remove("invert");
		editor.putInt("invert2",invert2);
		ShareUtils.isFourDigitPin();
		editor.putString("lockpass", lockPass);
		editor.putString("latestver", latestVer);
		editor.putString("latestad", latestAd);
		editor.remove("autosearch");
		editor.remove("autosearchd");
		editor.putBoolean("warncircle", warnCircle);
		editor.putInt("cropwrate", CropImageActivity.cropLeft);
		editor.putInt("crophrate", CropImageActivity.cropTop);
		editor.putInt("cropright", CropImageActivity.cropRight);
		editor.putInt("cropbottom", CropImageActivity.cropBottom);
		editor.putBoolean("showarar", showArar);
		editor.putInt("keepratio", keepRatio);
		editor.putInt("moveinimage", moveInImage);
		editor.remove("iconcolor");
		// bits 2 and 8 of fileOpt are not persisted
		editor.putInt("fileopt",fileOpt & ~8 & ~2 );
		editor.putInt("nextalg",nextAlg);
		editor.putInt("batterstype", batteryType);
		editor.putInt("slide", slide);
		editor.putInt("showstartend",showStartEnd);
		editor.putInt("guide",guide);
		editor.putInt("arrowtype",arrowType);
		editor.putString("speechinfo",speechInfo);
		editor.putInt("lastlang",lastLang);
		editor.putInt("arrangeimage",arrangeImage);
		editor.putInt("pageorder", pageOrderState);
		editor.putInt("dialogflags", dialogFlags);
		editor.putInt("helpflags", helpFlags);
		editor.putInt("cropview", cropViewState);
		editor.putInt("textguide", textGuide);
		editor.putInt("openpopup",openPopup);
		editor.putString("brightset",brightSet);
		editor.putInt("keyboard", keyboard);
		editor.putInt("bordercolor",backgroundColor);
		editor.putInt("expandinfo",expandInfo);
		editor.putInt("ani2",ani2);
		editor.putInt("filefilter",fileFilter);
		editor.putInt("syncopt", syncOptions);
		editor.putInt("searchtype", searchType);
		editor.putString("searchfolder",searchFolder);
		editor.putString("favorites",favorites);
		editor.putString("currver",currentVersion);
		editor.putString("remoteinfo",remoteInfo);
		editor.putString("backupacc",backupAccount);
		editor.putInt("fileopt2",fileOpt2);
		editor.putInt("showlast", showLast);
		editor.putString("lastdest",lastDest);
		// Bitmap width limits are stored only after a viewer has set them above 0.
		if(ImageViewView.maxBitmapWidth>0)editor.putInt("transient-bitmap-max",ImageViewView.maxBitmapWidth);
		if(ImageViewView.softMaxWidth>0)editor.putInt("transient-bitmap-soft",ImageViewView.softMaxWidth);
	}


	/**
	 * Changes the search folder and resets the search page; showError is called only when the
	 * folder actually changed: null to a path, a path to null, or between different paths.
	 */
	private void setSearchFolder(String folder) {
		String lastFolder=searchFolder;
		searchFolder=folder;
		searchFragment.reset();
		if((lastFolder==null)^(searchFolder==null)||(lastFolder!=null&&!lastFolder.equals(searchFolder)))
			searchFragment.showError();
	}


	/**
	 * Records the activity for USB work and derives the USB root as the storage root plus "usb";
	 * usbRootPrefix is the same with a trailing slash.
	 */
	static void initStorage(Activity activity) {
		usbActivity=activity;
		usbUri=null;
		usbRoot=StorageUtils.getStorageRoot(activity)+"usb";
		usbRootPrefix=usbRoot+"/";
	}


	/**
	 * Four choices; BackupChoiceDialog receives the labels twice, as its items and as a separate
	 * array.
	 */
	private void showManageBackupDialog() {
		String[] choices=new String[]{getString(my.maru2.R.string.backup),getString(my.maru2.R.string.restore),getString(my.maru2.R.string.remotebackup),getString(my.maru2.R.string.remoterestore)};
		new BackupChoiceDialog(this,this,getString(my.maru2.R.string.managebackup),choices,-1,choices).showDialog();
	}


    /**
     * Page order fixes the tab indexes used throughout: 0 filesystem, 1 recent, 2 search;
     * recentFile2's low two bits store one of them.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int i = 0;
            if (position == 1) {
                i = R.string.recentopen;
            } else if (position == 2) {
                i = R.string.search;
            } else {
                i = R.string.filesystem;
            }
            return getString(i);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a fresh fragment; onAttachFragment is where the static fields are
            // normally filled.
            Fragment fragment;
            if (position == 1) {
                fragment = new RecentFragment();
            } else if (position == 2) {
                fragment = new SearchFragment();
            } else {
                fragment = new FilesystemFragmentV21();
            }
            return fragment;
        }
    }


    /**
     * Offers to clear temporary files now, with a progress dialog whose description view
     * ShareUtils.clearCache updates, or to open the cache settings without reopening the storage
     * panel.
     */
    private void showTempOptDialog() {
        new MessageDialog(this, getString(R.string.tempopt2), getString(R.string.tempopt2_desc), getString(R.string.execute), getString(R.string.settings)) {
            public void onCancelled() {
                if (secondaryClicked)
                    showFileCacheOptions(false);
            }

            public void onConfirmed() {
                Dialog progress = ProgressDialogs.showMessage(MainActivity.this, R.string.please);
                TextView descriptionView = (TextView) progress.findViewById(R.id.desc);
                View spacer = progress.findViewById(R.id.spc);
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText("...");
                spacer.setVisibility(View.VISIBLE);
                ShareUtils.clearCache(MainActivity.this, descriptionView, progress, false);
            }
        }.resizeDialog();
    }


    /**
     * Lists automatic backups for restore, labelled by version and marking the one equal to
     * currentVersion; the chosen file restores everything (type 5). With eight backups the sublist
     * covers indexes 3 to 7.
     */
    private void showRestoreDialog2() {
        List<File> backups = ShareUtils.listAutoBackupFiles();
        if (backups == null)
            showRestoreError(null);
        else {
            int count = backups.size();
            // only the five newest backups are offered
            final List<File> recent = count > 5 ? backups.subList(count - 5, count) : backups;
            String[] labels = new String[recent.size()];
            for (int i = 0; i < recent.size(); i++) {
                // The 14-character prefix of each backup file name is dropped, and the rest is
                // treated as a version. A shorter name throws here.
                String name = ((File) recent.get(i)).getName().substring(14);
                if (name.equals(currentVersion))
                    labels[i] = name + " Version (" + getString(R.string.currentsettings) + ")";
                else
                    labels[i] = name + " Version";
            }
            new ListDialog(this, getString(R.string.restore2), labels, -1) {
                public void onChosen() {
                    // selectedIndex indexes the same list the labels were built from.
                    showFileDialog((File) recent.get(selectedIndex), MainActivity.this.getString(R.string.restore2), 5);
                }
            }.showDialog();
        }
    }


    /**
     * Starts copy (mode 2, from copyAll) or cut (mode 3, from cutAll) for the files selected on
     * the filesystem tab.
     */
    private void runOnSelected(int mode) {
        // This acts only in selection mode on the filesystem page. An empty selection or a null
        // currentEntry does nothing.
        if (selectionMode && viewPager.getCurrentItem() == 0) {
            HashMap<Integer, File> fileMap = fileBrowser.getFileMap();
            if (fileMap.size() <= 0 || currentEntry == null)
                return;
            List<Integer> indices;
            List<CloudFile> cloudFiles;
            // Cloud selections go to showCopyDialog with operation 2, and mode is not used on this path.
            if (currentEntry.type() > StorageConstants.LAST_LOCAL_TYPE) {
                indices = new ArrayList();
                cloudFiles = new ArrayList();
                // indices and cloudFiles are filled in one pass over the map, so position i of
                // both lists refers to the same selection.
                for (Map.Entry<Integer, File> entry : fileMap.entrySet()) {
                    File file = entry.getValue();
                    indices.add(entry.getKey());
                    cloudFiles.add(StorageUtils.getEntry(this, file.getAbsolutePath(), file.isDirectory()));
                }
                FileActions.showCopyDialog(indices, cloudFiles, this, 2, null);
            } else {
                indices = new ArrayList();
                cloudFiles = new ArrayList();
                // A path needing document access is wrapped in a tree-backed DocumentFile; other
                // local paths get a plain one.
                boolean usingExternal = BookmarkChecker.isExternalPath(((File) currentEntry).getAbsolutePath());
                for (Map.Entry<Integer, File> entry : fileMap.entrySet()) {
                    indices.add(entry.getKey());
                    if (usingExternal)
                        cloudFiles.add(DocumentFile.fromFile(entry.getValue(), this));
                    else
                        cloudFiles.add(new DocumentFile((File) entry.getValue()));
                }
                FileActions.showMoveDialog(indices, cloudFiles, mode, this);
            }
        }
    }


    /**
     * Prefixes every tab-separated field with a comma: "a\tb" gives ",a\t,b", and an empty string
     * gives ",".
     */
    private static String joinTabbed(String text) {
        String[] parts = text.split("\t");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append("\t,");
            sb.append(part);
        }
        return sb.substring(1);
    }


    /**
     * Lets the user pick the search folder; the result arrives as request 52 with the folder in
     * the "home" extra.
     */
    private void openSearchDirPicker() {
        Intent intent = new Intent(this, SelectDirActivity.class);
        intent.putExtra("title", getString(R.string.changefolder3));
        intent.putExtra("action", "search");
        intent.putExtra("width", anchorView.getWidth());
        intent.setFlags(0x4010000);
        startActivityForResult(intent, 52);
    }


    // The low bits of nextAlg pick how the next file is found: 0 by file kind,
    // 1 by same category, 2 by similar or numbered names.
    private File findNextFile(File file, String extension, String sibling) {
        // Finds the file after file for the next-file feature. Non-image files are looked for
        // among siblings first and then in the next folder; images go straight to the next folder
        // unless the algorithm is 0.
        File candidate = null;
        FileFilter dirFilter = null;
        File dir = null;
        if (!AppUtils.isImageExtension(extension)) {
            List<File> siblings = StorageUtils.listSiblings(file);
            Collections.sort(siblings, fileComparator);
            File found = findSiblingInList(file, siblings, extension);
            // The mask keeps bits 31-24 and 7-0, so any value other than 0 returns the sibling
            // result even when it is null; only algorithm 0 goes on to the next folder.
            if (found != null || (nextAlg & ~0xFFFF00) != 0)
                return found;
            // Without a viewer hint, a text file looks for text in the next folder and every other
            // kind looks for images.
            if (!"text".equals(sibling) && !"image".equals(sibling)) {
                int type = fileTypeOf(file.getName());
                dir = file.getParentFile();
                if (type != 2)
                    dirFilter = hiddenFileFilter;
                else
                    dirFilter = textFileFilter;
            } else {
                dir = file.getParentFile();
                if ("text".equals(sibling))
                    dirFilter = textFileFilter;
                else
                    dirFilter = hiddenFileFilter;
            }
            candidate = findNextInParent(dir, dirFilter);
            return candidate;
        }

        // For images only algorithm 0 tries siblings; 1 and 2 look only in the next folder.
        if ((nextAlg & ~0xFFFF00) == 0) {
            List<File> siblings = StorageUtils.listSiblings(file);
            Collections.sort(siblings, fileComparator);
            File found = findSiblingInList(file, siblings, extension);
            if (found != null)
                return found;
        }
        dirFilter = hiddenFileFilter;
        dir = file.getParentFile();
        candidate = findNextInParent(dir, dirFilter);
        return candidate;
    }


    /**
     * Classifies by extension as 1 image, 2 text, 4 archive, 8 pdf, 16 epub or 0 other; archives
     * are tested first, so an extension that is both archive and text gives 4. The four-argument
     * openFile picks the viewer from this value.
     */
    static int fileTypeOf(String name) {
        String ext = AppUtils.getExtension(name);
        if (AppUtils.isArchiveExtension(ext))
            return 4;
        if (AppUtils.isTextExtension(ext))
            return 2;
        if ("pdf".equals(ext))
            return 8;
        if ("epub".equals(ext))
            return 16;
        if (AppUtils.isImageExtension(ext))
            return 1;
        return 0;
    }


    /**
     * Returns the sibling after file among those the current algorithm accepts, sorted with
     * fileComparator, or null. Only names with a dot after the first character are handled.
     */
    private File findSiblingInList(File file, List<File> siblings, String extension) {
        String fileName = file.getName();
        int lastDot = fileName.lastIndexOf(46);
        if (lastDot > 0) {
            String baseName = fileName.substring(0, lastDot);
            if ((nextAlg & ~0xFFFF00) == 2 && baseName.length() < 2)
                return null;

            // For algorithm 2, prefix is the first half of the base name and numericValue is set
            // only for an all-digit base.
            String prefix = baseName.substring(0, baseName.length() / 2);
            Integer numericValue = null;
            try {
                numericValue = Integer.parseInt(baseName);
            } catch (Exception ignored) {
            }

            List<File> matches = new ArrayList();
            for (File sibling : siblings) {
                if (!sibling.isFile())
                    continue;

                String siblingName = sibling.getName();
                String siblingExt = AppUtils.getExtension(siblingName);

                // Algorithm 0 matches by group: image, pdf and archive together, or text, archive
                // and epub together; an archive is tested against the first group first.
                if ((nextAlg & ~0xFFFF00) == 0) {
                    if ((AppUtils.isImageExtension(extension)
                            || "pdf".equals(extension)
                            || AppUtils.isArchiveExtension(extension))
                            && (AppUtils.isImageExtension(siblingExt)
                            || "pdf".equals(siblingExt)
                            || AppUtils.isArchiveExtension(siblingExt))) {
                        matches.add(sibling);
                    } else if ((AppUtils.isTextExtension(extension)
                            || AppUtils.isArchiveExtension(extension)
                            || "epub".equals(extension))
                            && (AppUtils.isTextExtension(siblingExt)
                            || AppUtils.isArchiveExtension(siblingExt)
                            || "epub".equals(siblingExt))) {
                        matches.add(sibling);
                    }
                } else {
                    int siblingLastDot = siblingName.lastIndexOf(46);
                    if (siblingLastDot <= 0)
                        continue;

                    // Algorithm 2 needs the same extension, then a shared prefix with dot
                    // positions fewer than 3 apart, or failing that a numeric name greater than
                    // the current one. For example "ch01.txt" (prefix "ch") accepts "ch02.txt" and
                    // rejects "chapter10.txt"; "07.txt" (prefix "0", value 7) accepts "12.txt" by
                    // number.
                    if ((nextAlg & ~0xFFFF00) == 2 && extension.equals(siblingExt)) {
                        if (!siblingName.startsWith(prefix) || Math.abs(siblingLastDot - lastDot) >= 3) {
                            try {
                                if (numericValue != null) {
                                    int siblingNum = Integer.parseInt(siblingName.substring(0, siblingLastDot));
                                    if (siblingNum - numericValue > 0)
                                        matches.add(sibling);
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            matches.add(sibling);
                        }
                    } else if ((nextAlg & ~0xFFFF00) == 1 && AppUtils.isSameFileKind(extension, siblingExt)) {
                        matches.add(sibling);
                    }
                }
            }

            if (matches.size() > 0) {
                // The current file is added so indexOf finds it in the sorted list; the entry
                // after it is the answer, and there is none when it is last.
                if (!matches.contains(file))
                    matches.add(file);
                try {
                    Collections.sort(matches, fileComparator);
                } catch (Exception ignored) {
                }
                int index = matches.indexOf(file);
                index++;
                if (index < matches.size())
                    return (File) matches.get(index);
            }
        }
        return null;
    }


    /**
     * Height left for an icon on a storage button: icon height minus text size minus 4 dp. For
     * example 96 - 24 - 8 (4 dp at density 2) gives 64 pixels.
     */
    private int computeIconAreaHeight() {
        Resources res = getResources();
        int storageIconHeight = res.getDimensionPixelSize(R.dimen.maru_storage_icon_h);
        int iconTextSize = res.getDimensionPixelSize(R.dimen.maru_icon_text_size);
        return storageIconHeight - iconTextSize - AppUtils.dpToPixels(this, 4.0f);
    }


    /**
     * Shows home plus the favorites; without favorites the browser goes home directly. Lines are
     * "label\tpath", and the shown text uses StorageUtils.resolveLabel's result for the path when
     * it returns one.
     */
    private void showShortcutsDialog() {
        if (favorites == null) {
            fileBrowser.deleteFile(homeDir);
            return;
        }

        final String[] lines = favorites.split("\n");
        final String[] choices = new String[lines.length + 1];
        choices[0] = getString(R.string.gohome) + "\t" + homeDir.getAbsolutePath();

        int index = 1;
        for (String line : lines) {
            String[] parts = line.split("\t");
            String label = StorageUtils.resolveLabel(this, parts[1]);
            if (label != null)
                choices[index] = parts[0] + "\t" + label;
            else
                choices[index] = line;
            index++;
        }

        new ListDialog(this, getString(R.string.shortcut), choices, 0, null, false, true) {
            public void onChosen() {
                // A remote shortcut (type above LAST_LOCAL_TYPE) opens in the background; home and
                // local shortcuts go through resolveReadable, so a missing folder falls back.
                if (selectedIndex > 0) {
                    String[] parts = lines[selectedIndex - 1].split("\t");
                    CloudFile cloudFile = StorageUtils.getEntry(MainActivity.this, parts[1], true);
                    if (cloudFile.type() > StorageConstants.LAST_LOCAL_TYPE) {
                        AppUtils.runInBackground(new Runnable() {
                            public void run() {
                                MainActivity.fileBrowser.applyFilter(cloudFile, true, false, true);
                            }
                        }, MainActivity.this);
                        return;
                    }
                }
                String path = choices[selectedIndex].split("\t")[1];
                fileBrowser.deleteFile(MainActivity.this.resolveReadable(new File(path)));
            }

            public void onReady() {
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        AppUtils.vibrateShort(MainActivity.this);
                        // The home row (position 0) cannot be deleted; other rows confirm, then
                        // remove the shortcut by its label.
                        if (position == 0) {
                            Toast.makeText(MainActivity.this, R.string.shortcut_warn, 0).show();
                            return true;
                        }
                        dismissDialog();
                        final String label = choices[position].split("\t")[0];
                        new MessageDialog(MainActivity.this, MainActivity.this.getString(R.string.shortcut_del2),
                                MainActivity.this.getString(R.string.shortcut_del).replace("{0}", label)) {
                            public void onConfirmed() {
                                MainActivity.removeShortcut(label, MainActivity.this);
                            }
                        }.resizeDialog();
                        return true;
                    }
                });
            }
        }.showDialog();
    }


    /**
     * Finds the file to open after file. With remote, images go through StorageUtils.fromEntry on
     * the parent, other files by listing siblings and picking with resolveCloudChild, and the
     * found entry's local file is returned after the filesystem tab moves to its folder. Without
     * remote the local search runs.
     */
    private File resolveFile(File file, final String extension, String sibling, boolean random, boolean remote) {
        if (remote) {
            String path = file.getAbsolutePath();
            CloudFile cloudFile = StorageUtils.getEntry(this, path, false);
            if (cloudFile == null)
                return null;

            List<CloudFile> siblings = new ArrayList();
            CloudFile sibling2 = null;
            if (AppUtils.isImageExtension(extension)) {
                sibling2 = StorageUtils.fromEntry(cloudFile.getParentEntry(), null, this);
            } else {
                if (columnCount == 1) {
                    siblings = BookmarkChecker.listChildren(this, cloudFile.getParentEntry(), FilesystemFragmentV21.createNameFilter());
                } else if ((StorageUtils.listCloudEntries(cloudFile, siblings) & 0xFF) > 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.cannotconnect2, 0).show();
                        }
                    });
                    return null;
                }
                sibling2 = StorageUtils.resolveCloudChild(siblings, cloudFile, extension);
            }

            if (sibling2 != null) {
                // random is passed through as applyFilter's last argument.
                if (viewPager.getCurrentItem() == 0 && fileBrowser != null)
                    fileBrowser.applyFilter(sibling2.getParentEntry(), true, false, random);
                return sibling2.resolveFile(this);
            }
            return null;
        } else {
            return findNextFile(file, extension, sibling);
        }
    }


    /**
     * Opens PrefActivity on the screen named by target, passing the caller's window width.
     */
    static void startPrefActivity(Activity activity, String target) {
        Intent intent = new Intent(activity, PrefActivity.class);
        intent.putExtra("class", target);
        intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
        intent.setFlags(0x4010000);
        activity.startActivity(intent);
    }


    /**
     * Looks one folder ahead: lists dir's siblings in its parent, adds dir, sorts, and returns the
     * first child passing filter in the folder right after dir. If that folder has no match the
     * result is null, and later folders are not tried. The filesystem tab is moved to the folder
     * found.
     */
    private File findNextInParent(File dir, FileFilter filter) {
        if (dir == null)
            return null;

        File parent = dir.getParentFile();
        if (parent == null)
            return null;

        final File currentDir = dir;
        final String dirName = dir.getName();
        // Algorithm 2 needs at least two characters to take half of the name.
        if ((nextAlg & ~0xFFFF00) == 2 && dirName.length() < 2)
            return null;
        String prefix = dirName.substring(0, dirName.length() / 2);
        Integer numericValue = null;
        try {
            numericValue = Integer.parseInt(dirName);
        } catch (Exception ignored) {
        }

        final Integer finalNumeric = numericValue;
        final String finalPrefix = prefix;
        File[] candidates = parent.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // Algorithm 2 accepts folders named with fewer than 4 characters, or starting with
                // dir's first half and within 2 of its length, plus any entry named by a number
                // greater than dir's. For example dir "vol05" (prefix "vo") accepts "vol06" and
                // rejects "extras".
                if ((nextAlg & ~0xFFFF00) == 2) {
                    String name = file.getName();
                    if (file.isDirectory()
                            && (name.length() < 4
                            || (name.startsWith(finalPrefix)
                            && Math.abs(name.length() - dirName.length()) < 3))) {
                        return true;
                    }
                    if (finalNumeric != null) {
                        try {
                            if (Integer.parseInt(name) - finalNumeric > 0)
                                return true;
                        } catch (Exception ignored) {
                        }
                    }
                } else if (file.isDirectory()) {
                    // 0x200000: hidden folders are shown
                    return (fileFilter & 0x200000) != 0
                            || !file.getName().startsWith(".");
                }
                return false;
            }
        });

        if (candidates != null && candidates.length != 0) {
            List<File> list = new ArrayList();
            for (File candidate : candidates)
                list.add(candidate);

            if (list.size() > 0) {
                if (!list.contains(currentDir))
                    list.add(currentDir);
                try {
                    Collections.sort(list, fileComparator);
                } catch (Exception ignored) {
                }
                int index = list.indexOf(currentDir);
                index++;
                // The folder after dir is used only when dir is not last in the sorted list.
                if (index < list.size() && index != 0) {
                    File nextDir = (File) list.get(index);
                    File[] children = nextDir.listFiles(filter);
                    if (children != null && children.length > 0) {
                        List<File> childList = Arrays.asList(children);
                        try {
                            Collections.sort(childList, fileComparator);
                        } catch (Exception ignored) {
                        }
                        // The browser moves only while the filesystem tab is showing; the file is
                        // returned either way.
                        if (viewPager.getCurrentItem() == 0)
                            fileBrowser.deleteFile(nextDir);
                        return (File) childList.get(0);
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }


    /**
     * Opens the storage bar: true animates it through bottomSheet (mode 0), false sets the full
     * height at once and sets the floating menu visibility directly. expand becomes 1 either way.
     */
    private void setPanelVisible(boolean visible) {
        if (visible) {
            // Showing the panel is animated. Hiding it restores the full height at once.
            bottomSheet.setMode(0);
            emptyView.startAnimation(bottomSheet);
        } else {
            ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
            lp.height = fileCount;
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setLayoutParams(lp);
            if ((fileOpt2 & 8) != 0 || isInMultiWindowMode()) {
                fabMenu.setVisibility(View.GONE);
            } else {
                fabMenu.setVisibility(View.VISIBLE);
            }
        }
        expand = 1;
    }


    /**
     * Looks up path in the recent list: 1 for a v2 or v3 entry, 2 for an old-format entry, 0 when
     * absent; the first match wins. openFile reads 1 as the image viewer and 2 as the text viewer.
     */
    static int findEntryKind(String path) {
        int kind = 0;
        if (lastFiles == null)
            return kind;

        StringTokenizer tokenizer = new StringTokenizer(lastFiles, "\n");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // The prefix stays on the first field here, so v2 and v3 paths are compared after
            // cutting it.
            String entryPath = token.split("\t")[0];
            if ((entryPath.startsWith("v2:") || entryPath.startsWith("v3:"))
                    && path.equals(entryPath.substring(3)))
                return 1;
            if (path.equals(entryPath))
                return 2;
        }
        return 0;
    }


    /**
     * Back navigation for a local folder: inside a storage root the browser loads file's parent in
     * the background, and at a root itself the storage panel opens. The root is the first entry of
     * DriveChooser.files that file's path starts with, else primary storage.
     */
    private void browseTo(File file) {
        File externalDir = Environment.getExternalStorageDirectory();
        String root = externalDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();

        if (DriveChooser.files.size() > 0) {
            for (File drive : DriveChooser.files) {
                String drivePath = drive.getAbsolutePath();
                if (filePath.startsWith(drivePath)) {
                    root = drivePath;
                    break;
                }
            }
        }

        if (filePath.length() > root.length())
            AppUtils.runInBackground(new Runnable() {
                public void run() {
                    fileBrowser.loadDirectory(new File(filePath).getParentFile(), false, 400);
                }
            }, this);
        else
            showStoragePanel();
    }


    /**
     * Mirrors estimated with a ".maruest" marker at the root of external storage: when set, the
     * marker is written once with the current time; when clear, an existing marker sets it. A
     * marker left on storage therefore restores the flag even when the stored preference is false.
     */
    static void createMarkerFile() {
        File markerFile = new File(Environment.getExternalStorageDirectory(), ".maruest");
        if (estimated) {
            if (!markerFile.exists()) {
                try {
                    FileWriter writer = new FileWriter(markerFile);
                    writer.write(String.valueOf(System.currentTimeMillis()));
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        } else if (markerFile.exists()) {
            estimated = true;
        }
    }


    /**
     * Only success is handled; forBackup tells SignInSuccessListener whether the sign-in came from
     * the backup dialog (request 31) or the restore dialog (request 32). A failed sign-in does
     * nothing.
     */
    private void handleSignInResult(Intent data, final boolean forBackup) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new SignInSuccessListener(this, forBackup));
    }


    /**
     * Turns slot[1] into a full position string: for an image path (type 1) ArchiveReader converts
     * it, for other files "/0/0/-" is appended. For example {"a.txt", "120"} becomes {"a.txt",
     * "120/0/0/-"}.
     */
    static void fillSlotEntry(String[] slot) {
        int type = fileTypeOf(slot[0]);
        if (type == 1) {
            slot[1] = ArchiveReader.readArchiveEntry(new File(slot[0]), slot[1]);
        } else {
            slot[1] = slot[1] + "/0/0/-";
        }
    }


	/**
	 * Offers once to restore everything from "marubak.txt" at the root of external storage. Bit
	 * 0x40000000 of guide records the offer; after more than 10 runs without such a file it is set
	 * as well, ending the check.
	 */
	private void checkRestoreBackup() {
		if ((guide & 0x40000000) == 0) {
			final File backupFile = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
			if (backupFile.canRead()) {
				guide |= 0x40000000;
				savePreferences(this);
				new MessageDialog(this, getString(R.string.restore),
						getString(R.string.restore_maru), getString(R.string.execute)) {
					@Override
					public void onConfirmed() {
						showFileDialog(backupFile, MainActivity.this.getString(R.string.restore_all), 5);
					}
				}.resizeDialog();
			} else if (runCount > 10) {
				guide |= 0x40000000;
				savePreferences(this);
			}
		}
	}


	/**
	 * Rewrites an entry as v3 with its position converted by ArchiveReader; fields after the
	 * second are copied unchanged.
	 */
	private static String buildV3Entry(String[] parts) {
		StringBuilder sb = new StringBuilder("v3:" + parts[0]
				+ "\t" + ArchiveReader.convertPosition(new File(parts[0]), parts[1]));
		for (int j = 2; j < parts.length; j++)
			sb.append('\t').append(parts[j]);
		return sb.toString();
	}


	/**
	 * Returns the installed plugin packages, one or both, or null when neither is installed;
	 * onStart offers to uninstall them.
	 */
	static String[] findPluginPackages(Activity activity) {
		boolean hasA = false, hasB = false;
		try {
			hasA = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi", 0) != null;
		} catch (PackageManager.NameNotFoundException ignored) {}
		try {
			hasB = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi_v7", 0) != null;
		} catch (PackageManager.NameNotFoundException ignored) {}
		if (hasA && hasB)
			return new String[]{"plugin.dorvitra.armeabi", "plugin.dorvitra.armeabi_v7"};
		if (hasA)
			return new String[]{"plugin.dorvitra.armeabi"};
		if (hasB)
			return new String[]{"plugin.dorvitra.armeabi_v7"};
		return null;
	}


	/**
	 * Also produces a v3 entry, for files that are not images: the position gets "/0/0/-"
	 * appended. For example {"/t.txt", "300", "x"} gives "v3:/t.txt\t300/0/0/-\tx".
	 */
	private static String buildV2Entry(String[] parts) {
		StringBuilder sb = new StringBuilder("v3:" + parts[0]
				+ "\t" + parts[1] + "/0/0/-");
		for (int j = 2; j < parts.length; j++)
			sb.append('\t').append(parts[j]);
		return sb.toString();
	}


	/**
	 * Collapses the storage bar: true animates it (mode 1), false sets height 0 at once; the
	 * floating menu is hidden either way and expand becomes -1. changeStorageView toggles between
	 * this and setPanelVisible.
	 */
	private void setStorageBarVisible(boolean show) {
		if (show) {
			fabMenu.setVisibility(View.GONE);
			bottomSheet.setMode(1);
			emptyView.startAnimation(bottomSheet);
		} else {
			ViewGroup.LayoutParams lp = emptyView.getLayoutParams();
			lp.height = 0;
			emptyView.setLayoutParams(lp);
			fabMenu.setVisibility(View.GONE);
		}
		expand = -1;
	}


	/**
	 * Cleans the recent list on each onCreate: entries whose file is gone lose their bookmarks and
	 * are grouped for a background backup, v2 entries are rewritten as v3, the list is cut to
	 * ImageViewActivity.maxRecentEntries(), and old bookmarks keyed by file name move to keys by
	 * path. clean is not read here.
	 */
	static void migrateRecentList(final SharedPreferences pref, boolean clean, final Context ctx) {
		String migrated = lastFiles;
		if (migrated != null) {
			StringBuilder kept = new StringBuilder();
			SharedPreferences.Editor editor = pref.edit();
			int maxEntries = ImageViewActivity.maxRecentEntries();
			final HashMap<String, ArrayList<String>> groups =
					new HashMap<String, ArrayList<String>>();
			StringTokenizer st = new StringTokenizer(migrated, "\n");
			int i = 0;
			final ArrayList<File> missingFiles = new ArrayList<File>();
			while (st.hasMoreTokens()) {
				String entry = st.nextToken();
				boolean isV2 = entry.startsWith("v2:");
				String[] tokens = (isV2 || entry.startsWith("v3:"))
						? entry.substring(3).split("\t")
						: entry.split("\t");
				File file = new File(tokens[0]);
				String filename = file.getName();
				int type = fileTypeOf(filename);
				// A length of 0 or less together with StorageUtils.isReachable rejecting the path
				// counts as gone.
				long size = file.length();
				// The file is gone: drop its bookmarks and remember the entry for cleanup.
				if (size <= 0 && !StorageUtils.isReachable(ctx, tokens[0])) {
					editor.remove("bm-img-" + tokens[0]);
					editor.remove("bm-txt-" + tokens[0]);
					BookmarkStore.unmarkPath(tokens[0], true);
					missingFiles.add(new File(tokens[0]));
					// Only entries for which ShareUtils.findMissingStorageName finds a storage
					// name are grouped; the others are just dropped.
					String key = ShareUtils.findMissingStorageName(tokens[0]);
					if (key != null) {
						ArrayList<String> group = groups.get(key);
						if (group == null) {
							group = new ArrayList<String>();
							groups.put(key, group);
						}
						String escaped = isV2 ? (type == 1 ? buildV3Entry(tokens) : buildV2Entry(tokens)) : entry;
						// Each grouped entry is marked "(i)" when it starts with "v3:" and "(t)"
						// otherwise, and loses its first 21 or 18 characters respectively.
						group.add((escaped.startsWith("v3:") ? "(i)" : "(t)") + escaped.substring((escaped.startsWith("v3:") ? 21 : 18)));
					}
				} else {
					String toWrite = entry;
					if (isV2)
						toWrite = type == 1 ? buildV3Entry(tokens) : buildV2Entry(tokens);
					int limit = maxEntries;
					// i counts kept entries only, so missing files do not use up the limit;
					// entries past it are dropped but still have their bookmarks moved.
					if (i < limit) {
						kept.append('\n').append(toWrite);
					}
					// An image bookmark ("bookmark4-") wins over a text bookmark ("bookmark-") for
					// the same name; both old keys are removed below for every entry.
					String readState = pref.getString("bookmark4-" + filename, null);
					if (readState != null) {
						editor.putString("bm-img-" + tokens[0], joinTabbed(readState));
					} else {
						readState = pref.getString("bookmark-" + filename, null);
						if (readState != null) {
							editor.putString("bm-txt-" + tokens[0], joinTabbed(readState));
						}
					}
					i++;
				}
				editor.remove("bookmark4-" + filename);
				editor.remove("bookmark-" + filename);
			}
			migrated = kept.length() > 0 ? kept.substring(1) : null;
			lastFiles = migrated;
			// Everything goes into the same editor, so the shortened list and the moved bookmarks
			// commit together.
			writePreferences(editor);
			editor.apply();

			if (groups.size() > 0 || missingFiles.size() > 0) {
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						ShareUtils.writeSdcardBackups(groups);
						for (File f : missingFiles)
							AppUtils.getExistingCacheFile(f, ctx);
					}
				}, null);
			}
		}
	}


	/**
	 * Builds the screen and restores the browsing location. It can run more than once per
	 * activity, since onResume calls it again when a page fragment is missing; any failure shows a
	 * toast instead of propagating.
	 */
	private void setupViews(SharedPreferences pref) {
		try {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Resources res = getResources();

			initDisplayMetrics(this);
			// Set by restartApp's relaunch; applyStartupState then replays pendingIntent.
			forceLaunch = getIntent().getBooleanExtra("force-launch", false);
			anchorView = getWindow().getDecorView();
			// With no stored version, installed cloud apps get app shortcuts, their icons cached
			// in thumbnailCache.
			if (currentVersion == null) {
				List<AppInfo> apps = StorageUtils.findInstalledApps(this,
						new String[]{"com.nhn.android.ndrive", "com.google.android.apps.docs", "com.dropbox.android",
						"com.microsoft.skydrive"});
				if (apps.size() > 0) {
					for (AppInfo info : apps) {
						thumbnailCache.put(info.pkg, StorageUtils.loadAppIcon(this, info.pkg, computeIconAreaHeight()));
						StorageUtils.addStorage(info.name, "app://" + info.pkg);
					}
				}
			}
			AppUtils.applyTheme(this, false);
			if (!homeDir.canRead()) {
				if (!silentStart) {
					Toast.makeText(this, getString(R.string.homeerror).replace("{0}", homeDir.getAbsolutePath()),
							Toast.LENGTH_SHORT).show();
				}
				homeDir = Environment.getExternalStorageDirectory();
			}
			// When ShareUtils.isFourDigitPin() reports true, the next onResume starts the lock
			// screen before anything else.
			cacheEnabled = !ShareUtils.isFourDigitPin();

			setContentView(R.layout.mainlayout);

			sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
			TextPageView.prepare(this, null);

			emptyView = findViewById(R.id.storages);
			contentContainer = (ViewGroup) emptyView.findViewById(R.id.storages2);

			Button button = (Button) contentContainer.findViewById(R.id.sdcard1);
			button.setPadding(0, 0, 0, 0);

			button.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(res,
					StorageUtils.scaleIcon(
					StorageUtils.loadStorageIcon(res), computeIconAreaHeight())), null, null);

			dividerView = button;
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AppUtils.vibrateShort(MainActivity.this);
					Toast.makeText(MainActivity.this, R.string.notmove2, Toast.LENGTH_SHORT).show();
					return true;
				}
			});

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addDataScheme("file");
			// From API 34 a context-registered receiver must be given an export flag.
			if (Build.VERSION.SDK_INT > 33)
				registerReceiver(mediaReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(mediaReceiver, intentFilter);

			// View pager setup
			viewPager = (ViewPager) findViewById(R.id.pager);
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			// Limit 2 keeps all three pages alive, so the fragments stay attached and their static
			// fields stay set.
			viewPager.setOffscreenPageLimit(2);

			// Tabs setup
			tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
			// Same choice as addStorageButton: bits 8-15 of showLast equal to 1 (256) select the
			// second set of selectors and indicator color.
			if ((showLast & 0xff00) == 256) {
				findViewById(R.id.menubtn)
				.setBackgroundResource(R.drawable.list_selector_trans2);
				findViewById(R.id.storagebtn)
				.setBackgroundResource(R.drawable.list_selector_trans2);
				tabLayout.setTabViewAttributes(R.layout.tab_indicator, R.id.text1,
						R.drawable.list_selector3);
				tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.mycharcol));
			} else {
				findViewById(R.id.menubtn)
				.setBackgroundResource(R.drawable.list_selector_trans);
				findViewById(R.id.storagebtn)
				.setBackgroundResource(R.drawable.list_selector_trans);
				tabLayout.setTabViewAttributes(R.layout.tab_indicator, R.id.text1,
						R.drawable.list_selector2);
				tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.myyellow));
			}
			tabLayout.setViewPager(viewPager);

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int value) {
					// A scroll while deletePending is set ends the selection work.
					if (deletePending)
						cancelPageWork();
				}

				@Override
				public void onPageSelected(int page) {
					// Selections are ignored while the window lacks focus.
					if (!busy)
						return;
					final Runnable r;

					if (page == 0) {
						if (fileBrowser == null) {
							fileBrowser = (GalleryActions) pagerAdapter.getItem(0);
						}
						// A pending reload takes priority, and cacheDir2 is left for a later
						// selection.
						if (excludeChanged) {
							AppUtils.runInBackground(new Runnable() {
								public void run() {
									fileBrowser.deleteFile(null);
								}
							}, MainActivity.this);
							return;
						}

						final File recent2;
						// cacheDir2 is a folder queued for tab 0; it is read once and cleared.
						if ((recent2 = cacheDir2) == null)
							return;
						cacheDir2 = null;

						final CloudFile recent3 =
								StorageUtils.getEntry(MainActivity.this,
								recent2.getAbsolutePath(), true);
						// A local folder, or an entry that cannot be opened, goes to deleteFile
						// after the same 200 ms delay used for normal page work.
						if (recent3 == null || recent3.type() <= StorageConstants.TYPE_LOCAL_LIMIT) {
							r = new Runnable() {
								@Override
								public void run() {
									fileBrowser.deleteFile(recent2);
								}
							};
							AppUtils.runDelayed(r,
									MainActivity.this, 200);
							return;
						}
						r = new Runnable() {
							public void run() {
								fileBrowser.applyFilter(recent3, true, false, true);
							}
						};
					} else {
						if (page != 1) {
							if (page == 2) {
								// Search work runs as an async task only when the content changed;
								// otherwise apply runs after 100 ms.
								if (searchFragment == null) {
									searchFragment = (SearchFragment) pagerAdapter.getItem(2);
								}
								if (contentChanged) {
									contentChanged = false;
									AppUtils.runAsyncTask(new Runnable() {
										public void run() {
											searchFragment.clearSelection();
											searchFragment.setBusy(true);
										}
									}, new Runnable() {
										public void run() {
											searchFragment.apply();
										}
									}, MainActivity.this);
									return;
								}
								handler.postDelayed(new Runnable() {
									public void run() {
										searchFragment.apply();
									}
								}, 100);
							}
							return;
						}
						if (recentFragment == null) {
							recentFragment = (RecentFragment) pagerAdapter.getItem(1);
						}
						r = new Runnable() {
							public void run() {
								recentFragment.moveFiles(null, null);
							}
						};
					}
					// Filesystem and recent work is delayed 200 ms.
					AppUtils.runDelayed(r, MainActivity.this, 200);
				}
			});

			if (activeFullscreenMode > 0) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			savedOrientation = getRequestedOrientation();
			fileCount = (int) getResources().getDimension(R.dimen.maru_storage_height);
			// 200 ms height animation between fileCount and 0; when an opening run (mode 0)
			// finishes, the floating menu shows unless fileOpt2 bit 8 is set or the activity is in
			// multi-window mode.
			bottomSheet = new MarginHeightAnimation(emptyView, 200, fileCount, 0, false) {
				@Override
				public void onFinished() {
					if (getMode() == 0) {
						if ((fileOpt2 & 8) == 0 && !MainActivity.this.isInMultiWindowMode())
							fabMenu.setVisibility(View.VISIBLE);
						else
							fabMenu.setVisibility(View.GONE);
					}
				}
			};

			// Static, so it survives activity instances; set only when empty, and onDestroy clears
			// it.
			if (lastActionTime == 0)
				lastActionTime = System.currentTimeMillis();

			initComparator();

			// retrieve the last location from the preferences

			String myDir = pref.getString("mydir", null);
			// The scheme of "mydir" selects the entry class, the same set saveState writes and
			// showDeleteDialog matches. A USB path whose entry is not found leaves currentEntry
			// null, and homeDir is used below.
			if (myDir != null) {
				if (myDir.startsWith("ftp://")) {
					currentEntry = new FtpCloudFile(myDir, true);
				} else if (myDir.startsWith("ssh://")) {
					currentEntry = new SshFile(myDir, true);
				} else if (myDir.startsWith("smb://")) {
					currentEntry = new RemoteFile(myDir, true);
				} else if (myDir.startsWith("dbx://") || myDir.startsWith("db2://") ||
						myDir.startsWith("db3://")) {
					currentEntry = new DropboxFile(myDir, true);
				} else if (myDir.startsWith("gdrv://") || myDir.startsWith("gdr2://") ||
							myDir.startsWith("gdr3://")) {
					currentEntry = new RemoteStorage(myDir, true, this);
				} else if (myDir.startsWith("odrv://")) {
					currentEntry = new PathFile(myDir, true, this);
				} else if (myDir.startsWith("mso://") || myDir.startsWith("ms2://") ||
						myDir.startsWith("ms3://") || myDir.startsWith("ms5://") ||
						myDir.startsWith("ms6://")) {
					currentEntry = new OneDriveFile(myDir, true, this);
				} else if (myDir.startsWith("dav://")) {
					currentEntry = new WebDavFile(myDir, true, this);
				} else if (UsbVolumes.isUsbPath(myDir)) {
					currentEntry = UsbVolumes.findEntry(new File(myDir), false);
				} else {
					currentEntry = new DocumentFile(resolveReadable(new File(myDir)));
				}
			}

			if (currentEntry == null) {
				currentEntry = new DocumentFile(homeDir);
			}
			String topUrl = pref.getString("mydir-pos", null);
			if (topUrl != null) {
				openedRecords.put(currentEntry, topUrl);
			}

			// Reopens the tab stored in recentFile2's low two bits.
			viewPager.setCurrentItem(recentFile2 & 0x3);

			showGarleLio();

			String thisVersion = AppUtils.getAppVersion(this);
			// A version change flags the update notice for onWindowFocusChanged unless guide bit
			// 0x20000 is set; the notice sets that bit depending on its show-again box.
			if (!thisVersion.equals(currentVersion)) {
				destroyedFlag = (guide & 0x20000) == 0;
			}
			currentVersion = thisVersion;

			// Saved at once so the new currentVersion and the values changed above reach storage.
			savePreferences(this);

			fabMenu = (FloatingActionsMenu) findViewById(R.id.fab);
			fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
				@Override
				public void onMenuExpanded() {
					MainActivity.this.showAddOtherDialog();
				}

				@Override
				public void onMenuCollapsed() { }
			});
			// Positioned after layout, when the views have their sizes.
			AppUtils.runOnLayout(emptyView, new Runnable() {
				@Override
				public void run() {
					positionFab();
				}
			});
		} catch (Throwable e) {
			Toast.makeText(this, R.string.cannotload, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Sets the static screen measures. The density ratio is compared in tenths: 10 sp at 26 px and
	 * 10 dp at 20 px give 26 * 10 / 20 = 13, so density becomes 1.3; 11 or below leaves density
	 * unchanged.
	 */
	static void initDisplayMetrics(Activity activity) {
		// Computed once per process, since screenInches is static and nonzero afterwards. The result is
		// never below the sSize resource.
		if (screenInches == 0) {
			int base = activity.getResources().getInteger(R.integer.sSize);
			screenInches = Math.max(base, AppUtils.getScreenDiagonalInches(
					activity.getWindowManager().getDefaultDisplay()));
		}

		int i = AppUtils.toScaledPixels(activity, 10.0F) * 10 / AppUtils.dpToPixels(activity, 10.0F);
		if (i > 11) {
			density = (float) i / 10;
		}
	}


	/**
	 * Restarts the app: the optional intent is kept in pendingIntent, the launch intent is started
	 * after 300 ms with "force-launch" when an intent is pending, and this activity finishes now.
	 * Request 30 passes null, which only restarts.
	 */
	void restartApp(final Intent intent) {
		pendingIntent = intent;
		TextPageView.penTypeface = null;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage("my.maru2");
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (intent != null)
					i.putExtra("force-launch", true);
				MainActivity.this.startActivity(i);
			}
		}, 300l);
		finish();
	}


	/**
	 * A waiting dialog runs ExportProgressListener with the backup file, restore type and title
	 * once shown.
	 */
	void showFileDialog(File src, String path, int type) {
		ExportProgressListener l = new ExportProgressListener(this, src, type, path);
		AppUtils.showWaitingDialog(this, l);
	}


	/**
	 * Order matters: loadSettings fills the statics, migrateSettings upgrades them, the marker
	 * reconciles estimated, and ensureStorage loads bookmarks.
	 */
	private SharedPreferences loadPreferences() {
		SharedPreferences p = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		loadSettings(p);
		migrateSettings(p);
		createMarkerFile();
		ensureStorage();
		return p;
	}


	/**
	 * Refreshes the recent or the filesystem tab; the search tab is left alone. The visible tab's
	 * fragment must be attached.
	 */
	void refreshPage() {
		if (viewPager.getCurrentItem() == 1)
			recentFragment.moveFiles(null, null);
		else if (viewPager.getCurrentItem() == 0) {
			fileBrowser.deleteFile(null);
		}
	}


	private void initComparator() {
		// files are listed before directories, then by name
		fileComparator = new Comparator<File>() {
			@Override
			public int compare(File file, File file2) {
				boolean dir = file2.isDirectory();
				if (file.isDirectory()) {
					if (!dir) return 1;
				}
				else if (dir) return -1;
				String a = file.getName();
				String b = file2.getName();
				// Two files or two folders are ordered by AppUtils.compareNames.
				return AppUtils.compareNames(a, b);
			}
		};
	}


	/**
	 * Routes a file to a viewer: viewerType 1 is the image viewer, 2 or 4 the text viewer, and any
	 * other value hands the file to another app. Archive (4) image sources and archive or book
	 * (16) text sources open in the background behind a progress dialog.
	 */
	void openFile(final File file, final String entry, final boolean textFlag, final boolean commonFlag,
			final int sourceType, final int viewerType, final boolean lastFlag) {
		if (viewerType == 1) {
			// defaultMode remembers the viewer for the next archive opened with cachedAction.
			defaultMode = 1;
			if (sourceType == 4) {
				// sourceType 4 opens off the UI thread; the dialog is passed so openFileViewer can
				// close it.
				final Dialog dialog = ProgressDialogs.showPlease(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.openFileViewer(file, entry, textFlag, commonFlag, sourceType, lastFlag, dialog);
					}
				}, this);
			}
			else {
				openFileViewer(file, entry, textFlag, commonFlag, sourceType, lastFlag, null);
			}
		}
		else if (viewerType != 2 && viewerType != 4) {
			// hand the file to another app
			ProgressDialogs.dismissAll();
			try {
				MimeTypeMap map = MimeTypeMap.getSingleton();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String mime = map.getMimeTypeFromExtension(AppUtils.getExtension(file.getName()));
				// The file is shared by a FileProvider content URI with read permission; any
				// failure from the provider or from starting the activity shows cannotexpress.
				intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(this, "my.maru2.imageprovider", file), mime);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				openedRecords.put(currentEntry, fileBrowser.getTitle());
			} catch (Throwable e) {
				Toast.makeText(this, R.string.cannotexpress, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			defaultMode = 2;
			if (sourceType != 4 && sourceType != 16) {
				openTextFile(file, entry, commonFlag, sourceType, viewerType);
			}
			else {
				ProgressDialogs.showPlease(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.openTextFile(file, entry, commonFlag, sourceType, viewerType);
					}
				}, this);
			}
		}
	}


	/**
	 * Returns a readable folder near currentFile, posting toasts to the UI thread so it can run in
	 * the background. A readable file comes back as is; an unreadable folder whose path starts the
	 * primary storage path is kept; a USB path is kept when UsbVolumes finds it, else null;
	 * otherwise the readable parent (unless finishedFlag is set) or homeDir.
	 */
	File resolveReadable(File currentFile) {
		if (currentFile != null && currentFile.canRead()) return currentFile;
		String name = "?";
		if (currentFile != null) {
			name = currentFile.getAbsolutePath();
			// indexOf(name) == 0 holds when the storage path starts with name, for example
			// "/storage" against "/storage/emulated/0".
			if (currentFile.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(name) == 0)
				return currentFile;
			else if (UsbVolumes.isUsbPath(name)) {
				if (UsbVolumes.findEntry(currentFile, false) != null)
					return currentFile;
				else return null;
			}
			else {
				name = currentFile.getName();
				File parent = currentFile.getParentFile();
				// Only one level up is tried.
				if (parent != null && parent.canRead() && !finishedFlag) {
					final String sn = name;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, getString(R.string.notexist)
									.replace("{0}", sn), Toast.LENGTH_LONG).show();
						}
					});
					return parent;
				}
			}
		}
		final String sn = name;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, getString(R.string.moveinitial)
						.replace("{0}", sn), Toast.LENGTH_LONG).show();
			}
		});
		// Only the parameter is reassigned; the caller receives homeDir.
		currentFile = homeDir;
		return currentFile;
	}

	void ensureStorage() {
		// && binds tighter than ||, so state loads when searching is false, or when lastFiles is
		// set but BookmarkStore is empty. searching then holds loadState's result, so a false
		// result makes the next call try again.
		if (!searching || lastFiles != null && BookmarkStore.size() == 0) {
			searching = BookmarkStore.loadState(this);
		}
	}


	/**
	 * Ends selection mode and clears deletePending, then refreshes only the visible page; a page
	 * whose fragment is still null is skipped.
	 */
	void cancelPageWork() {
		selectionMode = false;
		deletePending = false;
		if (viewPager.getCurrentItem() == 0) {
			if (fileBrowser != null)
				fileBrowser.resetActionBar();
		}
		else if (viewPager.getCurrentItem() == 1) {
			if (recentFragment != null)
				recentFragment.onRefresh();
		}
	}


	/**
	 * Compares absolute paths, so a relative File and its absolute form match. The scan locks
	 * cameraDirs, and other users of the list must lock the same object. Null gives false.
	 */
	static boolean isFileListed(File selected) {
		// Used for the viewer's "dcim" extra with the opened file's folder.
		boolean exists = false;
		if (selected != null) {
			String baseDir = selected.getAbsolutePath();
			if (baseDir != null) {
				synchronized (cameraDirs) {
					for (File existing : cameraDirs) {
						if (baseDir.equals(existing.getAbsolutePath())) {
							exists = true;
							break;
						}
					}
				}
			}
		}
		return exists;
	}

	private void checkUpdateOnStart() {
		// over the must-update dialog the last file is not reopened
		lastOpenChecked = checkMustUpdate(this);
	}


	/** Also shown by the viewer launchers before they open anything; true when it showed. */
	static boolean checkMustUpdate(final Activity act) {
		// this build stops working after a fixed date and asks for an update
		if (System.currentTimeMillis() > 1780239600000L) {
			new MessageDialog(act, act.getString(R.string.guide), act.getString(R.string.mustupdate)) {
				@Override
				public void onCancelled() {
					act.finish();
				}

				@Override
				public void onConfirmed() {
					AppUtils.openAppStorePage(act);
					act.finish();
				}
			}.resizeDialog();
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the storage shortcuts of the running main screen after another screen changed the
	 * stored storage list.
	 */
	public static void refreshStorages(Activity activity) {
		// Works on the static instance, not on activity; instance must have been set by onCreate.
		final MainActivity main = instance;
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.refreshStorageShortcuts();
			}
		});
	}

	/**
	 * Rebuilds the storage bar from remoteInfo, one "label\tspec" line per shortcut. Buttons are
	 * removed from the end so child indexes stay valid, keeping dividerView. Records whose button
	 * could not be made are removed from remoteInfo, saved and listed in a warning.
	 */
	void refreshStorageShortcuts() {
		for (int i = contentContainer.getChildCount() - 1; i >= 0; i--) {
			View c = contentContainer.getChildAt(i);
			if (c != dividerView)
				contentContainer.removeView(c);
		}
		if (remoteInfo != null) {
			Resources r = getResources();
            int w = r.getDimensionPixelSize(R.dimen.maru_storage_icon_w);
            int h = r.getDimensionPixelSize(R.dimen.maru_storage_icon_h);
			float t = r.getDimensionPixelSize(R.dimen.maru_icon_text_size);
			String[] infos = remoteInfo.split("\n");
            ArrayList<String> failString = new ArrayList<String>();
            ArrayList<String> infoList = new ArrayList<String>();
			for (int i = 0; i < infos.length; i++) {
                String[] ss = infos[i].split("\t");
                // A line with fewer than two fields gets no button, and when any record fails it
                // is also left out of the rewritten remoteInfo.
                if (ss.length < 2) continue;
				if (!addStorageButton(StorageUtils.toFileEntry(ss[1], MainActivity.this), ss[0], r, w, h, t, i, infos.length)) {
                    failString.add(ss[0]);
                }
                else infoList.add(infos[i]);
			}
            if (failString.size() > 0) {
                String s;
                StringBuilder b = new StringBuilder();
                if (infoList.size() > 0) {
                    for (String s1 : infoList) {
                        b.append('\n').append(s1);
                    }
                    s = b.substring(1);
                } else s = null;
                // With no record left, remoteInfo becomes null.
                remoteInfo = s;
                savePreferences(this);
                b.setLength(0);
                for (String s1 : failString) {
                    b.append('\n').append(s1);
                }
                MessageDialog dlg = new MessageDialog(this, getString(R.string.warning),
                        AppUtils.styleParagraphs(getString(R.string.shortcutnotadd) + "\n\n" + b.substring(1)),
                        getString(R.string.ook), getString(R.string.info)) {
                    @Override
                    public void onCancelled() {
                        if (secondaryClicked) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/shortcuts"));
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            MainActivity.this.startActivity(i);
                        }
                    }
                };
                dlg.resizeDialog();
            }
		}
	}


	/**
	 * The add-storage launchers share one pattern: multi-window mode is refused with a toast, and
	 * the result returns under a fixed request code that onActivityResult turns into an opened
	 * storage: 20 FTP, 21 SMB, 22 Dropbox, 24 Google Drive, 25 SFTP, 27 OneDrive, 28 WebDAV. alias
	 * is sent as "name".
	 */
	void startAddGDrive(String alias) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddGDriveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", alias);
        startActivityForResult(intent, 24);
	}


	void startAddFtp(final String alias) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddFtpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("name", alias);
		startActivityForResult(intent, 20);
	}


	/**
	 * Button handler: drops the clipboard and ends selection.
	 */
	public void cancelDelete(View v) {
		clipData = null;
		cancelPageWork();
	}


	/**
	 * Checks a backup before restoring: null info means it could not be read, and a backup version
	 * vers[1] above minBackupVersion is refused with both numbers, for example vers {33, 4}
	 * against 3 shows restore_fail4 with 4 and 3. Otherwise RestoreDialog confirms, showing type,
	 * version and vers[0].
	 */
	void confirmRestore(final String conf, final File file, String info, int[] vers, final int type) {
		final boolean isSettings = file.getName().equals(PrefsBackup.backupFileName);
		if (info == null) {
            MessageDialog dlg = new MessageDialog(this, isSettings ? getString(R.string.restore) : getString(R.string.remoterestore),
                    getString(R.string.restore_fail2), getString(R.string.ook), false, false);
			dlg.resizeDialog();
			return;
		}
		if (minBackupVersion < vers[1]) {
            MessageDialog dlg = new MessageDialog(this, isSettings ? getString(R.string.restore) : getString(R.string.remoterestore),
                    getString(R.string.restore_fail4)
                            .replace("{0}", String.valueOf(vers[1]))
                            .replace("{1}", String.valueOf(minBackupVersion)),
					getString(R.string.ook), false, false);
            dlg.resizeDialog();
			return;
		}
		// Types 0-4 name one part; any other value, such as 5 from the automatic list, restores
		// everything.
		String typeString = getString(type == 0 ? R.string.restore_settings
				: type == 1 ? R.string.restore_history
				: type == 2 ? R.string.restore_history2
				: type == 3 ? R.string.restore_history3
				: type == 4 ? R.string.restore_history4 :R.string.restore_all);
		CharSequence message = AppUtils.styleParagraphs(getString(R.string.restorestart)
				+ "\n\n" + getString(R.string.backtype) + ": " + typeString
				+ "\n" + getString(R.string.backuver) + ": " + vers[1] + ".0"
				+ "\nAOS: " + vers[0] + "\n" + info);
		RestoreDialog dlg = new RestoreDialog(this, this, conf, message,
				getString(R.string.execute), false, false, true, null, false, file,
				type, isSettings, vers, conf, showLast & 0xff00);
		dlg.setShowAgain(getString(R.string.restoresdcard), false);
		dlg.resizeDialog();
	}


	void showMoveGuide() {
		// Bit 0x800000 of guide marks this guide as done. It is set and saved only when
		// isShowAgainUnchecked() is true, and the guide is not shown again after that.
		if ((guide & 0x800000) == 0) {
			new MessageDialog(this, getString(R.string.guide), getString(R.string.moveguide), null, false,
					false, true, null, false) {
				@Override
				public void onConfirmed() {
					if (isShowAgainUnchecked()) {
						guide |= 0x800000;
						savePreferences(MainActivity.this);
					}
				}
			}.resizeDialog();
		}
	}


	/**
	 * Adds an app shortcut: addStorage returns false when the record already exists, and a warning
	 * names the app. On success the icon is cached before the bar is rebuilt, since
	 * addStorageButton reads the cache.
	 */
	void addAppShortcut(final AppInfo item) {
		final Bitmap icon = StorageUtils.loadAppIcon(this, item.pkg, computeIconAreaHeight());
		String dat = "app://" + item.pkg;
		if (StorageUtils.addStorage(item.name, dat)) {
			thumbnailCache.put(item.pkg, icon);
			refreshStorageShortcuts();
			Toast.makeText(this, getString(R.string.addotherapp2)
					.replace("{0}", item.name), Toast.LENGTH_SHORT).show();
			showMoveGuide();
		}
		else {
			// 이미 추가됨
            MessageDialog dlg = new MessageDialog(this, getString(R.string.warning),
                    getString(R.string.alreadyadded).replace("{0}", item.name), false, false);
			dlg.resizeDialog();
		}
	}


	public void addDav(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddWebDavActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 28);
	}


	/**
	 * Starts Dropbox authentication and sets pendingDropboxAdd, which applyStartupState consumes
	 * on the next resume to open the add screen.
	 */
	public void addDrop(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		DropboxHelper.startAuth(this);
		pendingDropboxAdd = true;
	}


	public void addFtp(View v) {
		startAddFtp(null);
	}


	/**
	 * The sign-in result returns as request 23 and goes to GoogleDriveHelper.onSignedIn; there is
	 * no multi-window check here.
	 */
	public void addGDrive(View v) {
		GoogleDriveHelper.requestSignIn(this, 23);
	}


	/**
	 * The first button starts a private account sign-in, the second a group one.
	 */
	public void addOneDrive(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		MessageDialog dlg = new MessageDialog(this, getString(R.string.addoned), getString(R.string.selectaccounttype),
				getString(R.string.account_private), getString(R.string.account_group)) {
			@Override
			public void onCancelled() {
				if (secondaryClicked)
					AccountHelper.startAuthentication(MainActivity.this, true);
			}
			@Override
			public void onConfirmed() {
				AccountHelper.startAuthentication(MainActivity.this, false);
			}
		};
		dlg.onShown();
		dlg.resizeDialog();
	}


	/**
	 * Both main buttons go to checkStorage, the no button with false and the yes button with true;
	 * the neutral button opens the help page.
	 */
	public void addOther(View v) {
		DirectionDialog dlg = new DirectionDialog(this, getString(R.string.addapp),
				getString(R.string.addotherapp_desc), getString(R.string.systemapp), getString(R.string.downloadapp),
				getString(R.string.info), false, true) {
			@Override
			public void onNoDismissed() {
				MainActivity.this.checkStorage(false);
			}
			@Override
			public void onYesDismissed() {
				MainActivity.this.checkStorage(true);
			}

			@Override
			public void onDefaultDismiss() {
				if (neutralClicked) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://guide.example/shortcuts"));
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(i);
				}
			}
		};
		dlg.expandNeutralButton();
		dlg.adjustDialogSize();
	}


	/**
	 * Updates DriveChooser.files and the visibility of dividerView. With rooted the roots are
	 * always listed again and the first old root missing from the new list is returned; the first
	 * listing returns null. For example old [A, B] and new [A] returns B.
	 */
	File pickStorageFile(boolean rooted) {
		List<File> rs = DriveChooser.files;
		File top = null;
		if (rs == null || rooted) {
			List<File> roots = DriveChooser.files = BookmarkChecker.listStorageRoots(this);
			// on refresh, the first root that has gone away is returned
			if (rooted && rs != null) {
				// removeAll works on the old list object; DriveChooser.files already refers to the
				// new one.
				rs.removeAll(roots);
				if (rs.size() > 0) top = rs.get(0);
			}
		}
		if (dividerView != null) {
			if (DriveChooser.files.size() > 0) dividerView.setVisibility(View.VISIBLE);
			else dividerView.setVisibility(View.GONE);
		}
		return top;
	}


	public void addSftp(View v) {
		startAddSftp(null);
	}


	public void addSmb(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddSmbActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 21);
	}


	void startAddWebDav(String name) {
		Intent intent = new Intent(this, AddWebDavActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("name", name);
		startActivityForResult(intent, 28);
	}


	void startAddDrop(String name) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddDropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("name", name);
		startActivityForResult(intent, 22);
	}


	/**
	 * A path-type OneDrive storage is changed by signing in again; the result comes back under
	 * request 27, which replaces the stored record.
	 */
	void startReauthOneDrive(String name) {
		AccountHelper.showReauthDialog(this, StorageUtils.getStorageUrl(name), null, StorageConstants.FLAG_16384);
	}


	/**
	 * Group and site accounts already stored are re-authenticated through AccountHelper instead of
	 * opening a new add screen.
	 */
	void startAddOneDrive(String name, CloudFile file) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent;
		final boolean isGroup = (file.type() & StorageConstants.T_GROUP) != 0
				|| (file.type() & StorageConstants.T_SITE) != 0;
		if (isGroup && AccountHelper.matchesStoredAccount(file.getAbsolutePath())) {
			AccountHelper.showReauthDialog(this, file.getAbsolutePath(), null, file.type());
			return;
		}
		intent = new Intent(this, isGroup ? AddMSOnedriveGroup.class : AddMSOnedriveActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("name", name);
		startActivityForResult(intent, 27);
	}


    /**
     * Chooses the search folder, refused while the search page has changes. With favorites the
     * user picks all folders, a shortcut or one folder; without, all folders or one folder.
     */
    public void changeFolder(View v) {
        if(searchFragment.hasChanges()) {
            Toast.makeText(this, my.maru2.R.string.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
        if(favorites != null) {
            new DirectionDialog(this, getString(my.maru2.R.string.changefolder3), getString(my.maru2.R.string.changefolder3_desc), getString(my.maru2.R.string.allfolder), getString(my.maru2.R.string.shortcut), getString(my.maru2.R.string.onefolder), false, true) {
                @Override
                public void onDefaultDismiss() {
                    if(this.neutralClicked) {
                        MainActivity.this.openSearchDirPicker();
                    }
                }

                @Override
                public void onYesDismissed() {
                    MainActivity.this.setSearchFolder(null);
                }

                @Override
                public void onNoDismissed() {
                    // favorites holds one "name\tpath" entry per line; the home folder is listed first
                    String[] shortcuts = MainActivity.favorites.split("\n");
                    String[] entries = new String[shortcuts.length + 1];
                    entries[0] = MainActivity.this.getString(my.maru2.R.string.gohome) + "\t" + MainActivity.homeDir.getAbsolutePath();
                    int pos = 1;
                    String[] list = entries;
                    for(String shortcut: shortcuts) {
                        String[] parts = shortcut.split("\t");
                        String tmp = StorageUtils.resolveLabel(MainActivity.this, parts[1]);
                        if(tmp != null) {
                            list[pos] = parts[0] + "\t" + tmp;
                        }
                        else {
                            list[pos] = shortcut;
                        }
                        ++pos;
                    }

                    new ListDialog(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.shortcut), list, 0, null, false, true) {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View itemView, int index, long id) {
                            if(index > 0) {
                                String[] parts = shortcuts[index - 1].split("\t");
                                // Types above MAX_LOCAL are remote, and only local folders can be
                                // searched.
                                if(StorageUtils.getEntry(MainActivity.this, parts[1], true).type() > StorageConstants.MAX_LOCAL) {
                                    Toast.makeText(MainActivity.this, my.maru2.R.string.unsupportremote, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            dismissDialog();
                            MainActivity.this.setSearchFolder(list[index].split("\t")[1]);
                        }
                    }.showDialog();
                }
            }.adjustDialogSize();
            return;
        }
        MessageDialog dialog = new MessageDialog(this, getString(my.maru2.R.string.changefolder3), getString(my.maru2.R.string.changefolder3_desc), getString(my.maru2.R.string.allfolder), getString(my.maru2.R.string.onefolder)) {
            @Override
            public void onCancelled() {
                if(this.secondaryClicked) {
                    MainActivity.this.openSearchDirPicker();
                }
            }

            @Override
            public void onConfirmed() {
                MainActivity.this.setSearchFolder(null);
            }
        };
        dialog.onShown();
        dialog.resizeDialog();
    }


    /**
     * Four search options map to fileOpt bits: the first two are on when 0x40000 and 0x80000 are
     * clear, the last two when 0x100000 and 0x800000 are set. Each mask such as 0xFFFBFFFF is the
     * complement of its bit.
     */
    public void changeSearchOpt(View v) {
        if(searchFragment.hasChanges()) {
            Toast.makeText(this, my.maru2.R.string.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
        new CheckListDialog(this, getString(my.maru2.R.string.searchopt), this.getResources().getStringArray(my.maru2.R.array.searchopt), new boolean[]{(fileOpt & 0x40000) == 0, (fileOpt & 0x80000) == 0, (fileOpt & 0x100000) != 0, (fileOpt & 0x800000) != 0}) {
            @Override
            public void onChecked(boolean[] checked) {
                fileOpt = checked[0] ? fileOpt & 0xFFFBFFFF : fileOpt | 0x40000;
                fileOpt = checked[1] ? fileOpt & 0xFFF7FFFF : fileOpt | 0x80000;
                fileOpt = checked[2] ? fileOpt | 0x100000 : fileOpt & 0xFFEFFFFF;
                fileOpt = checked[3] ? fileOpt | 0x800000 : fileOpt & 0xFF7FFFFF;
                MainActivity.savePreferences(MainActivity.this);
            }
        }.showDialog();
    }


    /**
     * Stores the search order (0-5) and re-sorts existing results: the view updates,
     * clearSelection runs in the background, and the UI thread then closes the waiting dialog and
     * applies, even if clearSelection throws.
     */
    public void changeSort2(View v) {
        new ListDialog(this, getString(my.maru2.R.string.selectsort2), new String[]{this.getString(my.maru2.R.string.sort_name_up2), this.getString(my.maru2.R.string.sort_name_dw2), this.getString(my.maru2.R.string.sort_path_up), this.getString(my.maru2.R.string.sort_path_dw), this.getString(my.maru2.R.string.sort_date_up), this.getString(my.maru2.R.string.sort_date_dw)}, sortOrder) {
            @Override
            public void onChosen() {
                sortOrder = this.selectedIndex;
                MainActivity.savePreferences(MainActivity.this);
                if(MainActivity.searchFragment.getItems().size() > 0) {
                    AppUtils.showWaitingDialog(MainActivity.this, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            MainActivity.searchFragment.updateView();
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MainActivity.searchFragment.clearSelection();
                                    }
                                    finally {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils.dismissQuietly(dialogInterface);
                                                MainActivity.searchFragment.setBusy(false);
                                                MainActivity.searchFragment.apply();
                                            }
                                        });
                                    }
                                }
                            }, MainActivity.this);
                        }
                    });
                }
            }
        }.showDialog();
    }


    /**
     * Lists the roots again, then toggles the storage bar and ends selection mode.
     */
    public void changeStorageView(View v) {
        this.pickStorageFile(false);
        if(expand != 1) {
            setPanelVisible(true);
        }
        else {
            setStorageBarVisible(true);
        }

        if(selectionMode) {
            this.cancelPageWork();
        }
    }


    public void changeView(View v) {
        new MainMenuAction(this, this, getString(my.maru2.R.string.viewsetup), new String[]{MainActivity.this.getString(my.maru2.R.string.selectsort2), MainActivity.this.getString(my.maru2.R.string.extfilter), MainActivity.this.getString(my.maru2.R.string.preview)}, -1).showDialog();
    }


    /**
     * On the filesystem tab this calls fileBrowser.refresh, on the recent tab toggleSelectAll;
     * nothing happens outside selection mode or on the search tab.
     */
    public void checkAll(View v) {
        if(!selectionMode) {
            return;
        }
        if(viewPager.getCurrentItem() == 0) {
            fileBrowser.refresh();
            return;
        }
        if(viewPager.getCurrentItem() == 1) {
            recentFragment.toggleSelectAll();
        }
    }


    public void copyAll(View v) {
        this.runOnSelected(2);
    }


    /**
     * Creates a folder in the current local folder; remote entries get a warning. A tree-backed
     * parent is used when the path needs document access, and any failure while building the
     * dialog reloads the browser.
     */
    public void createFolder(View v) {
        if(currentEntry.type() > StorageConstants.MAX_LOCAL) {
            new MessageDialog(this, getString(my.maru2.R.string.warning), getString(my.maru2.R.string.copyerror3), false, false).resizeDialog();
            return;
        }
        try {
            File dir = (File) currentEntry;
            NewNameDialog newNameDialog = new NewNameDialog(this, getString(my.maru2.R.string.createfolder), getString(my.maru2.R.string.createfolder_desc), dir, null, "", true) {
                @Override
                public void onCreated(File file, boolean z) {
                    // Paths that need document access get a tree-backed DocumentFile; other paths
                    // use the plain directory.
                    DocumentFile parent = BookmarkChecker.isExternalPath(dir.getAbsolutePath()) ? DocumentFile.fromFile(dir, MainActivity.this) : new DocumentFile(dir);
                    File created = parent.mkdirIn(file.getName());
                    if(created != null) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.foldercreated), Toast.LENGTH_SHORT).show();
                        // Success moves the browser to the new folder.
                        MainActivity.fileBrowser.deleteFile(created);
                        return;
                    }
                    new MessageDialog(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.createfolder), MainActivity.this.getString(my.maru2.R.string.foldererror), false, false).resizeDialog();
                }
            };
            newNameDialog.hideCheckbox();
            newNameDialog.resizeDialog();
        }
        catch(Exception e) {
            MainActivity.fileBrowser.deleteFile(null);
        }
    }


    public void cutAll(View v) {
        this.runOnSelected(3);
    }


    /**
     * Opens path as a path-type entry through RemoteLauncher.
     */
    void openPath(String path) {
        RemoteLauncher.open(this, StorageUtils.getEntry(this, path, false), null, StorageConstants.TYPE_PATH);
    }


    /**
     * Deletes the selection on the filesystem tab. Remote selections become storage entries; local
     * ones on a root in DriveChooser.files first need write access, and result 2 means the
     * permission flow took over, whose callback finishes the work. Only the first selected file
     * decides.
     */
    public void deleteAll(View v) {
        if(!selectionMode || viewPager.getCurrentItem() != 0) {
            return;
        }

        List selected = MainActivity.fileBrowser.getSelectedFiles();
        if(selected.size() > 0) {
            FileEntry dir = currentEntry;
            if(dir != null && dir.type() > StorageConstants.MAX_LOCAL) {
                List<CloudFile> remoteFiles = new ArrayList<>();
                for(File file: (List<File>) selected) {
                    remoteFiles.add(StorageUtils.getEntry(this, file.getAbsolutePath(), file.isDirectory()));
                }

                FileActions.showDeleteListDialog(remoteFiles, this, null);
                return;
            }

            if(BookmarkChecker.isPathInList(((File) selected.get(0)).getAbsolutePath(), DriveChooser.files)
                    && BookmarkChecker.checkWritePermission((File) selected.get(0), this, 0, new BookmarkChecker.PermissionCallback() {
                @Override
                public void onUriResolved(Uri uri, String path) {
                    MainActivity.fileBrowser.shareFile(uri, path);
                    MainActivity.contentChanged = true;
                }

                @Override
                public void onUriUnresolved(String path) {
                }
            }) == 2) {
                return;
            }

            FileActions.showDeleteDialog(selected, this, false, null);
        }
    }


    /**
     * On the recent tab: calls onCancel and marks the filesystem list for reload.
     */
    public void deleteFile(View v) {
        if(!selectionMode || viewPager.getCurrentItem() != 1) {
            return;
        }

        recentFragment.onCancel();
        excludeChanged = true;
    }


    void startAddSftp(String name) {
        if(this.isInMultiWindowMode()) {
            Toast.makeText(this, my.maru2.R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddSftpActivity.class);
        intent.setFlags(0x4010000);
        intent.putExtra("name", name);
        this.startActivityForResult(intent, 25);
    }


    /**
     * Same as deleteFile, but calls restoreState.
     */
    public void excludeAll(View v) {
        if(!selectionMode || viewPager.getCurrentItem() != 1) {
            return;
        }

        recentFragment.restoreState();
        excludeChanged = true;
    }


    void startAddSmb(String name) {
        if(this.isInMultiWindowMode()) {
            Toast.makeText(this, my.maru2.R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddSmbActivity.class);
        intent.setFlags(0x4010000);
        intent.putExtra("name", name);
        this.startActivityForResult(intent, 21);
    }


    /**
     * Cache option: index 0 sets fileOpt 0x4000000, index 1 sets 0x8000000, index 2 sets neither;
     * the preselected choice is derived the same way. -67108865 and -134217729 are the complements
     * of these two bits.
     */
    void showFileCacheOptions(boolean flag) {
        int v = 2;
        if((fileOpt & 0x4000000) != 0) {
            v = 0;
        }
        else if((fileOpt & 0x8000000) != 0) {
            v = 1;
        }
        new ListDialog(this, getString(my.maru2.R.string.tempopt), this.getResources().getStringArray(my.maru2.R.array.filecache), v) {
            @Override
            public void onChosen() {
                fileOpt &= -67108865;
                fileOpt &= -134217729;
                switch(this.selectedIndex) {
                    case 0: {
                        fileOpt |= 0x4000000;
                        break;
                    }
                    case 1: {
                        fileOpt |= 0x8000000;
                        break;
                    }
                }

                MainActivity.savePreferences(MainActivity.this);
                if(flag) {
                    MainActivity.this.showStoragePanel();
                }
            }
        }.showDialog();
    }


    /**
     * The order of items and icons must match the switch: FTP, SFTP, SMB, WebDAV, Dropbox, Google
     * Drive, OneDrive, app.
     */
    void showAddOtherDialog() {
        Resources resources = this.getResources();
        new ListDialog(this, getString(my.maru2.R.string.addotherapp), new String[]{this.getString(my.maru2.R.string.addftp), this.getString(my.maru2.R.string.addsftp), this.getString(my.maru2.R.string.addsmb), this.getString(my.maru2.R.string.adddav), this.getString(my.maru2.R.string.adddrop), this.getString(my.maru2.R.string.addgdr), this.getString(my.maru2.R.string.addoned), this.getString(my.maru2.R.string.addapp)}, new Bitmap[]{StorageUtils.getFtpIcon(resources), StorageUtils.getSftpIcon(resources), StorageUtils.getSmbIcon(resources), StorageUtils.getDavIcon(resources), StorageUtils.getDropboxIcon(resources), StorageUtils.getGDriveIcon(resources), StorageUtils.getOneDriveIcon(resources), StorageUtils.getAppIcon(resources)}) {
            @Override
            public void onChosen() {
                switch(this.selectedIndex) {
                    case 0: {
                        MainActivity.this.addFtp(null);
                        return;
                    }
                    case 1: {
                        MainActivity.this.addSftp(null);
                        return;
                    }
                    case 2: {
                        MainActivity.this.addSmb(null);
                        return;
                    }
                    case 3: {
                        MainActivity.this.addDav(null);
                        return;
                    }
                    case 4: {
                        MainActivity.this.addDrop(null);
                        return;
                    }
                    case 5: {
                        MainActivity.this.addGDrive(null);
                        return;
                    }
                    case 6: {
                        MainActivity.this.addOneDrive(null);
                        return;
                    }
                    default: {
                        MainActivity.this.addOther(null);
                    }
                }
            }
        }.showDialog();
    }


    public void goDropbox(View v) {
        DriveChooser.confirmDropbox(this);
    }


    public void goGDrive(View v) {
        DriveChooser.confirmGoogleDrive(this);
    }


    /**
     * Only on the filesystem tab; the first use (guide bit 0x10000) explains shortcuts, and the
     * list opens whichever button closes that dialog.
     */
    public void goHome(View v) {
        if(viewPager.getCurrentItem() == 0) {
            if((guide & 0x10000) == 0) {
                guide |= 0x10000;
                MainActivity.savePreferences(this);
                new MessageDialog(this, this.getString(my.maru2.R.string.gohome) + "/" + this.getString(my.maru2.R.string.shortcut), this.getString(my.maru2.R.string.shortcut_desc), false, false) {
                    @Override
                    public void onCancelled() {
                        MainActivity.this.showShortcutsDialog();
                    }

                    @Override
                    public void onConfirmed() {
                        MainActivity.this.showShortcutsDialog();
                    }
                }.resizeDialog();
                return;
            }

            this.showShortcutsDialog();
        }
    }


    public void goNDrive(View v) {
        DriveChooser.confirmNdrive(this);
    }


    public void goOneDrive(View v) {
        DriveChooser.confirmOneDrive(this);
    }


    /**
     * Goes up one level on the filesystem tab outside selection mode: local folders through
     * resolveReadable in the background; remote entries stop at a root, where getParentEntry
     * equals the entry.
     */
    public void goParent(View v) {
        if(viewPager.getCurrentItem() != 0 || selectionMode || currentEntry == null) {
            return;
        }

        if(currentEntry.type() == StorageConstants.TYPE_LOCAL) {
            File parent = ((File) currentEntry).getParentFile();
            if(parent != null) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.fileBrowser.deleteFile(MainActivity.this.resolveReadable(parent));
                    }
                }, this);
            }

            return;
        }

        if(currentEntry.type() > StorageConstants.MAX_LOCAL) {
            CloudFile cloudFile = (CloudFile) currentEntry;
            CloudFile parent = cloudFile.getParentEntry();
            if(!cloudFile.equals(parent)) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.fileBrowser.applyFilter(parent, true, false, true);
                    }
                }, this);
            }
        }
    }


    /**
     * Lists the storage roots again before DriveChooser opens them.
     */
    public void goSDCard(View v) {
        DriveChooser.files = BookmarkChecker.listStorageRoots(this);
        DriveChooser.openLocalFile(this);
    }


    /**
     * The initial settings come first, once (guide bit 0x1000000); after that the main help, once
     * (bit 0x2000000).
     */
    void showHelpOnce() {
        if((guide & 0x1000000) == 0) {
            guide |= 0x1000000;
            MainActivity.savePreferences(this);
            this.startInitSettings();
            return;
        }

        if((guide & 0x2000000) == 0) {
            this.showHelp();
        }
    }


    void openBlog() {
        Intent intent;
        switch(viewPager.getCurrentItem()) {
            case 1: {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("http://blog.example/guide/221059251943"));
                break;
            }
            case 2: {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("http://blog.example/guide/221059259664"));
                break;
            }
            default: {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("http://blog.example/guide/221807464748"));
            }
        }

        intent.setFlags(0x4010000);
        this.startActivity(intent);
    }


    /**
     * Saves settings plus the location: "mydir" is the current entry's path and "mydir-pos" the
     * browser title. The type tests run in order, equal types first and then bits, and anything
     * unmatched is cast to File. Errors go to AppUtils.sendErrorReport instead of being thrown.
     */
    void saveState() {
        if(this.destroyed) {
            return;
        }

        try {
            SharedPreferences.Editor editor = this.getSharedPreferences("guelga-pref", 0).edit();
            MainActivity.writePreferences(editor);
            if(currentEntry != null) {
                editor.putString("mydir", (currentEntry.type() == StorageConstants.TYPE_FTP ? ((FtpCloudFile) currentEntry).getAbsolutePath() : (currentEntry.type() == StorageConstants.TYPE_SSH ? ((SshFile) currentEntry).getAbsolutePath() : (currentEntry.type() == StorageConstants.TYPE_REMOTE ? ((RemoteFile) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_DROPBOX) != 0 ? ((DropboxFile) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_STORAGE) != 0 ? ((RemoteStorage) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_PATH) != 0 ? ((PathFile) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_ONEDRIVE) != 0 ? ((OneDriveFile) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_WEBDAV) != 0 ? ((WebDavFile) currentEntry).getAbsolutePath() : ((currentEntry.type() & StorageConstants.TYPE_DOCUMENT) != 0 ? ((DocumentFile2) currentEntry).getAbsolutePath() : ((File) currentEntry).getAbsolutePath()))))))))));
            }

            if(fileBrowser != null) {
                editor.putString("mydir-pos", MainActivity.fileBrowser.getTitle());
            }

            editor.apply();
            this.stateSaved = true;
        }
        catch(Exception exception) {
            AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(exception), my.maru2.R.string.errormail_title);
        }
    }


    /**
     * Marks the help as shown even when it is not: only portrait (configuration orientation 1)
     * opens HelpActivity, and false lets request 30 refresh the page instead.
     */
    boolean showHelp() {
        guide |= 0x2000000;
        MainActivity.savePreferences(this);
        if(this.getResources().getConfiguration().orientation != 1) {
            return false;
        }

        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("w", this.anchorView.getWidth());
        intent.putExtra("h", this.anchorView.getHeight());
        intent.setFlags(0x40010000);
        intent.putExtra("src", my.maru2.R.drawable.help_main);
        intent.putExtra("width", this.anchorView.getWidth());
        this.startActivity(intent);
        return true;
    }


    /**
     * The result returns as request 30, where "changed" restarts the app.
     */
    void startInitSettings() {
        Intent intent = new Intent(this, InitSettings.class);
        intent.setFlags(0x44010000);
        this.startActivityForResult(intent, 30);
    }


	/**
	 * Whether the entry on show belongs to the stored storage record (a null record gives false).
	 */
	private static boolean showsStorage(String record) {
		if (record == null || !(currentEntry instanceof CloudFile) || currentEntry.type() <= StorageConstants.TYPE_LAST_LOCAL)
			return false;
		return StorageUtils.matchesByType(currentEntry.type(), record, ((CloudFile) currentEntry).getAbsolutePath());
	}


	/**
	 * With "delete temporary files on close" (fileOpt bit 0x4000000) the temporary files go when a
	 * viewer closes its file, keeping the newest recent entry.
	 */
	private void clearTempFilesOnClose() {
		if ((fileOpt & 0x4000000) != 0)
			ShareUtils.clearCache(this, null, null, false);
	}


	/**
	 * Dispatches results by request code: 0 viewers and QuestionActivity, 2 a folder, 11 menu
	 * actions, 20-28 new storages, 23, 31 and 32 Google sign-in, 30 initial settings, 42 and 44
	 * granted tree URIs, 52 the search folder, 100 a reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		// any failure is swallowed; the result still counts as received
		try {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 42: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			final Uri uri = intent.getData();
			if (uri == null || pendingAction == null) {
				break;
			}
			
			// A picked tree URI is used only while the filesystem tab (with fileBrowser) or the
			// search tab (with searchFragment) is showing. Otherwise pendingAction keeps no uri.
			if ((viewPager.getCurrentItem() != 0 || fileBrowser == null) &&
				(viewPager.getCurrentItem() != 2 || searchFragment == null)) {
				break;
			}
			
			BookmarkChecker.setAllowedUri(this, uri, true);
			if (!BookmarkChecker.isUnderUri(this, uri, pendingAction.file)) {
				new MessageDialog(this, getString(R.string.writeperm), getString(R.string.invalidperm),
						false, false).resizeDialog();
				break;
			}
			// pendingAction's file must lie under the picked tree; onWindowFocusChanged then runs
			// the saved action.
			pendingAction.uri = uri;
			break;
		}
		case 20: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			// Same flow as 21, 22, 24, 25, 27 and 28, differing only in storage type. The replaced
			// entry, if any, is dropped from the list in the background before the new storage
			// opens on the filesystem tab; a listing of the replaced storage is not kept in history.
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new FtpCloudFile(url, true), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 21: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new RemoteFile(url, true), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 22: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new DropboxFile(url, true), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		// The sign-in result is read whatever resultCode is; a failure is ignored.
		case 23: {
			GoogleSignIn.getSignedInAccountFromIntent(intent)
			.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
				@Override
				public void onSuccess(GoogleSignInAccount account) {
					GoogleDriveHelper.onSignedIn(MainActivity.this, account);
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
				}
			});
			break;
		}
		case 24: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new RemoteStorage(url, true, MainActivity.this), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 25: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new SshFile(url, true), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 28: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new WebDavFile(url, true, MainActivity.this), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 27: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String url = intent.getStringExtra("url");
			if (url == null) {
				break;
			}
			String sub = intent.getStringExtra("replaced");
			final boolean replacesShown = showsStorage(sub);
			viewPager.setCurrentItem(0);
			// After re-authentication the pending name and account are cleared before the record's
			// URL is updated and its bookmarks renamed, so they apply once.
			if (AccountHelper.pendingAccountInfo != null && AccountHelper.pendingName != null) {
				String info = AccountHelper.pendingAccountInfo;
				String name = AccountHelper.pendingName;
				AccountHelper.pendingName = null;
				AccountHelper.pendingAccountInfo = null;
				StorageUtils.updateStorage(name, url);
				ShareUtils.renameOrDeleteBookmark(this, info, url, true);
			}
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.applyFilter(new OneDriveFile(url, true, MainActivity.this), !replacesShown, false, true);
				}
			}, this);
			showMoveGuide();
			break;
		}
		case 30: {
			// Without changes the help is shown once; if it was already shown or the screen is not
			// portrait, the current tab refreshes instead.
			if (resultCode == RESULT_OK) {
				if (intent != null && intent.getBooleanExtra("changed", false)) {
					restartApp(null);
				} else if ((guide & 0x2000000) != 0 || !showHelp()) {
					refreshPage();
				}
			}
			break;
		}
		// Request 31 comes from the backup dialog, 32 from the restore dialog.
		case 31: {
			handleSignInResult(intent, true);
			break;
		}
		case 32: {
			handleSignInResult(intent, false);
			break;
		}
		case 100: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			needsReload = true;
			refreshPage();
			break;
		}
		case 52: {
			if (intent != null) {
				// Like setSearchFolder, but the search page resets only while it is the visible
				// tab, and refreshes only when the folder changed.
				String path = searchFolder;
				searchFolder = intent.getStringExtra("home");
				if (viewPager != null && viewPager.getCurrentItem() == 2) {
					searchFragment.reset();
					if ((path == null) ^ (searchFolder == null) ||
							path != null && !path.equals(searchFolder)) {
						searchFragment.refresh();
					}
				}
			}
			break;
		}
		case 11: {
			if (intent != null) {
				// Menu actions: 9 opens the guide page, 5 the orientation dialog that applies the
				// orientation again, 6 backup management, 7 initial settings, 14 temporary-file
				// options; other codes are ignored.
				int action = intent.getIntExtra("action", 0);
				if (action == 9) openBlog();
				else if (action == 5) V14MenuActivity.showOrientationDialog(this, new Runnable() {
					@Override
					public void run() {
						setRequestedOrientation(orientation == 4 ? 10 : orientation);
					}
				});
				else if (action == 6) showManageBackupDialog();
				else if (action == 7) startInitSettings();
				else if (action == 14) showTempOptDialog();
			}
			break;
		}
		case 2: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			String str = intent.getStringExtra("dir");
			if (viewPager != null && viewPager.getCurrentItem() == 0 && str != null) {
				// Moves the browser to the returned folder on the filesystem tab, through
				// resolveReadable.
				fileBrowser.deleteFile(resolveReadable(new File(str)));
			}
			break;
		}
		case 44: {
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			Uri uri = intent.getData();
			if (uri == null) {
				break;
			}
			// The tree URI is attached as a USB volume only after its permission is taken.
			if (BookmarkChecker.takeUriPermission(this, uri)) {
				fileBrowser.applyFilter(UsbVolumes.attach(this, uri), true, false, true);
				UsbVolumes.showOtgDialog(this);
			}
		
			break;
		}
		case 0: {
			// "file" with "force-imageviewer" or "force-textviewer" reopens it in that viewer;
			// with "closed" the next file is looked for; otherwise the named file is opened.
			if (intent == null || resultCode != RESULT_OK) {
				break;
			}
			needsReload = true;
			String file = intent.getStringExtra("file");
			boolean next = intent.getBooleanExtra("next", false);
			boolean closed = intent.getBooleanExtra("closed", false);
			if (file != null) {
				File file2 = new File(file);
				final String extension = AppUtils.getExtension(file2.getName());
				boolean imageViewer = intent.getBooleanExtra("force-imageviewer", false);
				boolean textViewer = intent.getBooleanExtra("force-textviewer", false);
				boolean last = intent.getBooleanExtra("force-last", false);
				if (imageViewer) {
					listNeedsRefresh = false;
					openFile(file2, null, last, false, fileTypeOf(file2.getName()), 1, false);
					break;
				}
				if (textViewer) {
					listNeedsRefresh = false;
					openFile(file2, null, false, false, fileTypeOf(file2.getName()), 2, false);
					break;
				}
				pendingAutoNext = 0;
				if (closed) {
					clearTempFilesOnClose();
					// ~0xffff00 keeps bits 31-24 and 7-0, so the result is negative only when bit
					// 31 of showLast is set. For example, 0x80000001 & ~0xffff00 = 0x80000001 <
					// 0, but 0x7f000000 stays positive. With that bit set, the list is only
					// marked for refresh; no next file is searched.
					if ((showLast & ~0xffff00) < 0) {
						listNeedsRefresh = true;
						break;
					}
					String lastName = intent.getStringExtra("lastfile");
					if (lastName != null) {
						file2 = new File(file2.getParentFile(), lastName);
					}
					final String viewerType = intent.getStringExtra("viewer");
					final int autoNext = intent.getIntExtra("autonext", 0);
					// For a remote path a progress dialog shows; the paths below close it through
					// ProgressDialogs.dismissAll.
					final boolean remote = StorageUtils.isRemotePath(this, file2.getAbsolutePath());
					if (remote) {
						ProgressDialogs.showReadingNext(this);
					}
					listNeedsRefresh = false;
					final File file3 = file2;
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							// isDestroyed() is checked after the possibly long lookup, so nothing
							// opens on a finished activity.
							final File current = resolveFile(file3, extension, viewerType, false, remote);
							if (isDestroyed()) return;
							if (current != null) {
								if (nextOpenMode >= 0) {
									ProgressDialogs.dismissAll();
									try {
										showQuestion(current, null, getString(R.string.nextopen), true);
									} catch (NullPointerException e) {
									}
									listNeedsRefresh = true;
									return;
								}
								String ext = AppUtils.getExtension(current.getName());
								boolean isText = AppUtils.isTextExtension(ext);
								// Auto-advance carries over only between like files: 2 and 6 when
								// the closed file was text (or the viewer was "text") and the next
								// is text or epub, 4 when neither is text. For example closing
								// "a.txt" with 2 and finding "b.epub" keeps 2, while finding
								// "c.jpg" drops it.
								if (autoNext == 2) {
									if (("text".equals(viewerType) || AppUtils.isTextExtension(extension)) && (isText || "epub".equals(ext))) {
										pendingAutoNext = 2;
									}
								} else if (autoNext == 6) {
									if (("text".equals(viewerType) || AppUtils.isTextExtension(extension)) && (isText || "epub".equals(ext))) {
										pendingAutoNext = 6;
									}
								} else if (autoNext == 4) {
									if (!AppUtils.isTextExtension(extension) && !isText) {
										pendingAutoNext = 4;
									}
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A remote file without a usable local copy goes through
										// openItem; others open directly with commonFlag true.
										if (remote && !BookmarkChecker.canUseFile(current)) {
											openItem(current, StorageUtils.getEntry(MainActivity.this, current.getAbsolutePath(), false), true);
										} else {
											openFile(current, null, false, true);
										}
									}
								});
							} else {
								// No next file: the browser reloads on the filesystem tab;
								// otherwise the list is marked for refresh and the progress
								// closes.
								if (viewPager.getCurrentItem() == 0 && fileBrowser != null) {
									fileBrowser.deleteFile(null);
								} else {
									listNeedsRefresh = true;
									ProgressDialogs.dismissAll();
								}
								if (nextOpenMode < 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(MainActivity.this, R.string.nonext, Toast.LENGTH_SHORT).show();
										}
									});
									ReaderView.cancelAutoNext();
								}
							}
						}
					}, this);
				} else {
					FileEntry entry = StorageUtils.getEntry(this, file2.getAbsolutePath(), false);
					boolean image = AppUtils.isImageExtension(extension);
					// Non-local entries that canUseFile rejects go through openItem. Everything
					// else opens as a file, with images flagged.
					if (entry.type() > StorageConstants.LAST_LOCAL_TYPE && !BookmarkChecker.canUseFile(file2)) {
						listNeedsRefresh = false;
						openItem(file2, (CloudFile) entry, next);
					} else {
						listNeedsRefresh = false;
						if (image) {
							openFile(file2, null, true, next);
						} else {
							openFile(file2, null, false, next);
						}
					}
				}
			} else if (closed) {
				listNeedsRefresh = true;
			}
			// Reset once this result is handled, whether or not the background lookup above has
			// finished.
			ImageViewView.autoNextMode = 0;
			TextViewView.lastDisplayMode = 0;
			break;
		}
		}
		} catch (Throwable t) {
		}
		// Set even when the handling threw.
		resultReceived = true;
	}


    /**
     * On the recent tab: calls onDone and marks the filesystem list for reload.
     */
    public void rewindAll(View view) {

        if (selectionMode && viewPager.getCurrentItem() == 1) {
            recentFragment.onDone();
            excludeChanged = true;
        }
    }


    public void pasteAll(View view) {
        MessageDialog dialog;
        // Pasting needs a clipboard. Restricted storage and non-local targets only get a warning;
        // local targets are copied into currentEntry as a folder.
        if (clipData != null) {
            if (((FileEntry) currentEntry).type() == StorageConstants.TYPE_RESTRICTED) {
                dialog = new MessageDialog(this, getString(R.string.warning), getString(R.string.notsupportbelow29), false, false);
            } else if (currentEntry.type() <= StorageConstants.LAST_LOCAL_TYPE) {
                File file = (File) currentEntry;
                // Folders in DriveChooser.files need write access resolved through BookmarkChecker
                // before copying; other local folders are copied directly.
                if (BookmarkChecker.isPathInList(file.getAbsolutePath(), DriveChooser.files)) {
                    BookmarkChecker.checkWritePermission(file, this, 5, new BookmarkChecker.PermissionCallback() {

                        @Override
                        public void onUriResolved(Uri uri, String path) {
                            try {
                                // The clipboard is cleared and the browser reloaded even if the
                                // copy throws.
                                BookmarkChecker.checkTargetFolder(MainActivity.this, clipData, file, true, false, null);
                            } finally {
                                clipData = null;
                                fileBrowser.deleteFile(null);
                            }
                        }

                        @Override
                        public void onUriUnresolved(final String path) {
                            // The guide's confirm stores a paste request (action 5) with the
                            // clipboard and opens the tree picker as request 42; regaining focus
                            // finishes the paste.
                            currentPageView = new GuideDialog(MainActivity.this, R.string.info) {
                                @Override
                                public void onCancelled() {
                                    currentPageView = null;
                                    if (secondaryClicked) {
                                        BookmarkChecker.openHelpPage(MainActivity.this);
                                    }
                                }

                                @Override
                                public void onConfirmed() {
                                    currentPageView = null;
                                    pendingAction = new PendingRequest(file, 0, 5);
                                    pendingAction.extra = clipData;
                                    BookmarkChecker.requestTreePicker(MainActivity.this, BookmarkChecker.buildTreeUriFromPath(path), 42);
                                }
                            };
                            currentPageView.resizeDialog();
                        }
                    });
                    return;
                } else {
                    try {
                        BookmarkChecker.checkTargetFolder(this, clipData, file, true, false, null);
                    } finally {
                        clipData = null;
                        fileBrowser.deleteFile(null);
                    }
                    return;
                }
            }else {
                dialog = new MessageDialog(this, getString(R.string.warning), getString(R.string.copyerror3), false, false);
            }
            dialog.resizeDialog();
        }
    }


    /**
     * Refresh button: lists the roots again, then in the background reloads bookmarks and
     * refreshes the visible tab.
     */
    public void refresh2(View view) {

        pickStorageFile(true);
        AppUtils.runInBackground(new Runnable() {
            public void run() {
                MainActivity.currentPage = 0;
                BookmarkStore.reloadFromTokens(MainActivity.this);
                refreshPage();
            }
        }, this);
    }


    public void searchFile(View view) {
        searchFragment.setEnabled(true);
    }


    /**
     * Cycles the low byte of showProgress on the recent tab: 0 becomes 1, 1 becomes 2, anything
     * else 0, keeping the upper bits; the button text changes with it.
     */
    public void showRate(View view) {
        if (viewPager.getCurrentItem() == 1) {
            Button button = (Button) view;
            int mode = showProgress;
            if ((mode & 255) == 0) {
                showProgress = (mode & ~255) | 1;
                button.setText(R.string.showsize);
            } else {
                showProgress = mode & ~255;
                if ((mode & 255) == 1) {
                    showProgress |= 2;
                    button.setText(R.string.moddate);
                } else {
                    button.setText(R.string.showrate);
                }
            }
            recentFragment.moveFiles(null, null);
            savePreferences(this);
        }
    }


    /**
     * Toggles path display on the recent tab, then refreshes and saves.
     */
    public void showPath(View view) {
        if (viewPager.getCurrentItem() == 1) {
            if (showPath) {
                showPath = false;
            } else {
                showPath = true;
            }
            recentFragment.moveFiles(null, null);
            savePreferences(this);
        }
    }


    /**
     * Options menu screen; choices come back as request 11.
     */
    public void showOpt(View view) {
        Intent intent2 = new Intent(this, V14MenuActivity.class);
        intent2.putExtra("layout", R.layout.mainmenu);
        intent2.putExtra("class", "MainActivity");
        intent2.putExtra("width", anchorView.getWidth());
        intent2.setFlags(1140916224);
        startActivityForResult(intent2, 11);
    }


    public void showBookmark(View view) {
        if (viewPager.getCurrentItem() == 1) {
            if (showBookmark) {
                showBookmark = false;
            } else {
                showBookmark = true;
            }
            recentFragment.moveFiles(null, null);
            savePreferences(this);
        }
    }


    /**
     * A fragment matching several interfaces is stored only under the first test that matches.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof GalleryActions) {
            fileBrowser = (GalleryActions) fragment;
        } else if (fragment instanceof FileTransferCallback) {
            recentFragment = (FileTransferCallback) fragment;
        } else if (fragment instanceof OperationCallback) {
            searchFragment = (OperationCallback) fragment;
        }
    }


    /**
     * Exceptions from the default Back handling are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable t) {
        }
    }


    /**
     * Applies the locale again. When unfocused, multi-select ends only if the orientation differs
     * from the one saved in onPause; when focused it always ends, and the floating menu and banner
     * are redone after layout. Open storage choosers and panels are closed and shown again, and
     * the paste permission guide is dismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        AppUtils.applyLocale(this);
        if (!busy) {
            if (counter > 0 && counter != getResources().getConfiguration().orientation) {
                counter = 0;
                if (fileBrowser != null) {
                    fileBrowser.setMultiSelect(false);
                }
            }
        } else {
            if (fileBrowser != null) fileBrowser.setMultiSelect(false);
            AppUtils.runOnLayout(emptyView, new Runnable() {
                public void run() {
                    MainActivity.this.positionFab();
                    // Banner instances are released before restarting the ad while screenInches is
                    // below 10.
                    if (MainActivity.screenInches < 10) {
                        AdBannerManager.releaseInstances();
                    }
                    MainActivity.this.startAd();
                }
            });
        }
        if (listFilter != null && listFilter.isShowing()) {
            listFilter.dismiss();
            listFilter = new DriveChooser(this);
            listFilter.show2();
        }
        if (storagePanel != null && storagePanel.isShowing()) {
            AppUtils.dismissQuietly(storagePanel);
            showStoragePanel();
        }
        if (currentPageView != null && currentPageView.dialog.isShowing()) {
            currentPageView.dismissDialog();
        }

    }


    /**
     * Order matters: instance and USB roots first, screen measures before loadSettings reads
     * screenInches, views before the update check. The USB receiver and marker need all-files
     * access from API 30.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        initStorage(this);
        initDisplayMetrics(this);
        setupViews(loadPreferences());
        checkUpdateOnStart();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            BookmarkChecker.registerUsbReceiver(this);
            createMarkerFile();
        }
        // Ad SDK start-up runs in the background.
        AppUtils.runInBackground(() -> initializeInBackground(), this);

    }


    /**
     * Start-up work that needs no UI: the ad SDK is initialised off the main thread, as the
     * viewer launchers do on their own start.
     */
    private void initializeInBackground() {
        AdBannerManager.initSdk(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }



    /**
     * Saves location and backup, then releases receivers, ads, PDF documents and text resources;
     * the location save is skipped while exiting is true and the bookmark save while destroyed is
     * true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!exiting) {
            saveState();
        }
        PrefsBackup.writeBackup(this, false, false);
        if (!destroyed) {
            BookmarkStore.saveStateAsync(this);
        }
        try {
            setRequestedOrientation(savedOrientation);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(mediaReceiver);
        } catch (Exception ignored) {
        }
        BookmarkChecker.unregisterUsbReceiver(this);
        lastActionTime = 0;
        AdBannerManager.releaseAllAds();
        PdfDocumentSource.closeAll();

        TextPageView.releaseAll();
        StorageUtils.clearCache();
        System.gc();
    }



    /**
     * Back cancels a selection or clipboard first. Then backspace picks the behaviour: 1 exits, 2
     * steps back through the browser's entry list, 3 goes to the parent folder; whatever is not
     * handled opens the storage panel.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (selectionMode || clipData != null) {
                clipData = null;
                cancelPageWork();
                return true;
            }
            if (backspace == 1) {
                ShareUtils.clearCacheWithDialog(this, null, null);
                AppExit.onExit();
                finish();
                return true;
            } else if (backspace == 2 && viewPager.getCurrentItem() == 0) {
                ArrayList<Object> item = fileBrowser.getSelectedItems();
                if (item.size() != 0) {
                    // The last entry is removed and loaded; if that empties the list and the entry
                    // is the folder on show, the storage panel opens instead.
                    final Object remove = item.remove(item.size() - 1);
                    if (item.size() == 0 && remove.equals(currentEntry)) {
                        showStoragePanel();
                        return true;
                    }
                    AppUtils.runInBackground(new Runnable() {
                        public void run() {
                            if (remove instanceof File) {
                                fileBrowser.loadDirectory((File) remove, false, 400);
                            } else if (remove instanceof CloudFile) {
                                CloudFile each_main2 = (CloudFile) remove;
                                if (each_main2.type() > StorageConstants.LAST_LOCAL_TYPE) {
                                    fileBrowser.applyFilter(each_main2, false, false, true);
                                }
                            }
                        }
                    }, this);
                    return true;
                }
            } else if (backspace == 3 && viewPager.getCurrentItem() == 0) {
                if (currentEntry == null)return true;
                // Among local entries only TYPE_FILE navigates, through browseTo; other local
                // types consume Back.
                if (currentEntry.type() <= StorageConstants.LAST_LOCAL_TYPE) {
                    if (currentEntry.type() == StorageConstants.TYPE_FILE) {
                        browseTo((File)currentEntry);
                    }
                    return true;
                } else {
                    final CloudFile aThis = ((CloudFile)currentEntry).getParentEntry();
                    // At a remote root getParentEntry returns the entry itself, so Back falls
                    // through to the storage panel.
                    if (!aThis.equals(currentEntry)) {
                        AppUtils.runInBackground(new Runnable() {
                            public void run() {
                                fileBrowser.applyFilter(aThis, false, false, true);
                            }
                        }, this);
                        return true;
                    }
                }
            }
            showStoragePanel();
            return true;
        }

        if (AppUtils.handleKeyEvent(this, event, R.string.keyboarddesc_main)) return true;

        // The Delete key goes to the filesystem page through setSortMode, then goes up a folder.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (viewPager.getCurrentItem() == 0) {
                fileBrowser.setSortMode(keyCode);
            }
            goParent(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            // Ctrl+Tab opens the options menu; Tab and Shift+Tab move focus forward and back.
            if (event.isCtrlPressed()) {
                showOpt(null);
                return true;
            }
            ViewGroup parent = (ViewGroup) getWindow().getDecorView();
            View find = FocusFinder.getInstance().findNextFocus(
                    parent, getCurrentFocus(),
                    event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
            if (find != null) {
                find.requestFocus();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (selectionMode) {
            cancelPageWork();
        }
        saveState();
        // Orientation kept for onConfigurationChanged's comparison.
        counter = getResources().getConfiguration().orientation;
    }


    /**
     * The menu key opens the bottom menu screen instead; returning false shows no system menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent intent = new Intent(this, V14MenuActivity.class);
        intent.putExtra("layout", R.layout.mainmenu_bottom);
        intent.putExtra("class", "MainActivity");
        intent.setFlags(1140916224);
        intent.putExtra("width", anchorView.getWidth());

        startActivityForResult(intent, 11);
        return false;
    }


    /**
     * A lock screen comes first when cacheEnabled is false. Otherwise the screen is rebuilt when
     * needed and applyStartupState runs, but only with storage access; from API 30 the user is
     * otherwise asked for all-files access, and finishedFlag makes the following resume reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!cacheEnabled) {
            cacheEnabled = true;
            AppUtils.startLockScreen(this);
        } else {
            selectionMode = false;
            exiting = false;
            anchorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                if (finishedFlag) {
                    finishedFlag = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                        Toast.makeText(this, R.string.nopermission, 0).show();
                        return;
                    }
                    if (fileBrowser != null) fileBrowser.loadDirectory(null, true, 400);
                    BookmarkChecker.registerUsbReceiver(this);
                }
                try {
                    if (isCurrentPageMissing()) {
                        // A missing page fragment means the views were lost, so setupViews
                        // rebuilds them; a NullPointerException in applyStartupState causes one
                        // rebuild and retry.
                        setupViews(getSharedPreferences("guelga-pref", 0));
                    }
                    applyStartupState();
                } catch (NullPointerException e) {
                    setupViews(getSharedPreferences("guelga-pref", 0));
                    applyStartupState();
                }
                // Counts resumes, not launches; applyStartupState shows help while it is below 3.
                runCount++;
            } else {
                new MessageDialog(this, getString(R.string.guide), getString(R.string.permissionguide), getString(R.string.ook), null) {
                    @Override
                    public void onCancelled() {
                        Toast.makeText(MainActivity.this, R.string.nopermission, 0).show();
                    }

                    @Override
                    public void onConfirmed() {
                        finishedFlag = true;
                        try {
                            MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName())));
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, R.string.nopermission, 0).show();
                        }
                    }
                }.resizeDialog();
            }
        }
    }


    /**
     * The clipboard is dropped, and the backup and bookmarks are saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (clipData != null) {
            clipData = null;
            cancelPageWork();
        }
        PrefsBackup.writeBackup(this, false, false);
        BookmarkStore.saveStateAsync(this);
    }



    @Override
    public void onStart() {
        super.onStart();

        // at most once a day
        if (lastPauseTime == 0 || System.currentTimeMillis() - lastPauseTime > 24 * 60 * 60 * 1000) {
            lastPauseTime = System.currentTimeMillis();
            // Reached at most once a day, 24 * 60 * 60 * 1000 = 86 400 000 ms after the last
            // check. With fileOpt2 bit 0x10000 clear, installed plugin packages are offered for
            // uninstalling through their settings pages; with it set nothing is shown.
            int mode = fileOpt2;
            if ((mode & 65536) == 0) {
                final String[] plugins = findPluginPackages(this);
                if (plugins != null) {
                    MessageDialog dialog = new MessageDialog(this, getString(R.string.info), AppUtils.highlightText(getString(R.string.del_plugin)), getString(R.string.deleteall), false, true) {

                        @Override
                        public void onConfirmed() {
                            for (String plugin : plugins) {
                                Intent deleteIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                deleteIntent.setData(Uri.fromParts("package", plugin, null));
                                MainActivity.this.startActivity(deleteIntent);
                            }

                        }
                    };
                    dialog.resizeDialog();
                }
            } else {
                fileOpt2 |= 65536;
                savePreferences(this);
            }
        }
    }


    /**
     * Gaining focus starts the banner, offers a restore, completes a pending permission action,
     * hands the page its focus target back and shows the update notice. Losing focus remembers the
     * focused view's tag (or the view) and cancels pending banner work.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        busy = hasFocus;
        if (hasFocus) {
            if (cacheEnabled) {
                startAd();
                checkRestoreBackup();
                if (viewPager.getCurrentItem() == 0 && fileBrowser != null) {
                    // Runs only on the filesystem tab and only once request 42 has filled uri;
                    // pendingAction is cleared first so the action runs once.
                    if (pendingAction != null && pendingAction.uri != null) {
                        PendingRequest restoredShareTarget = pendingAction;
                        pendingAction = null;
                        String finalPath = BookmarkChecker.uriToPath(restoredShareTarget.uri);
                        if (finalPath != null) {
                            // Action codes match the PendingRequest built before the request: 6 opens
                            // the file, 5 finishes a paste, 4 shows the new-file dialog.
                            if (restoredShareTarget.action == 6) {
                                openFile(restoredShareTarget.file, null, false, false, 2, 4, false);
                            } else if (restoredShareTarget.action == 5) {
                                try {
                                    BookmarkChecker.checkTargetFolder(MainActivity.this, (TransferRequest) restoredShareTarget.extra, restoredShareTarget.file, true, false, null);
                                } finally {
                                    clipData = null;
                                    fileBrowser.deleteFile(null);
                                }
                            } else if (restoredShareTarget.action == 4) {
                                FilesystemFragmentV21.showNewFileDialog(this, fileBrowser, new DocumentFile(restoredShareTarget.file.getAbsolutePath(), androidx.documentfile.provider.DocumentFile.fromTreeUri(this, restoredShareTarget.uri), finalPath, this));
                            }
                        }
                    }
                    fileBrowser.onItemSelected(lock);
                } else if (viewPager.getCurrentItem() == 1 && recentFragment != null) {
                    recentFragment.onResult(lock);
                } else if (viewPager.getCurrentItem() == 2 && searchFragment != null) {
                    searchFragment.setItem(lock);
                }
                if (destroyedFlag) {
                    destroyedFlag = false;
                    final MessageDialog installAlert = new MessageDialog(this, getString(R.string.guide), AppUtils.highlightText(getString(R.string.updated)), null, false, true, true, getString(R.string.restore), false) {

                        @Override
                        public void onCancelled() {
                            if (!isShowAgainUnchecked()) {
                                guide |= 131072;
                                savePreferences(MainActivity.this);
                            }
                            if (secondaryClicked) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/notes/1"));
                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                MainActivity.this.startActivity(browserIntent);
                            }
                        }

                        @Override
                        public void onConfirmed() {
                            if (!isShowAgainUnchecked()) {
                                guide |= 131072;
                                savePreferences(MainActivity.this);
                            }
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/notes/2"));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            MainActivity.this.startActivity(browserIntent);
                        }
                    };
                    installAlert.onShown();
                    installAlert.resizeDialog();
                }
                fabMenu.collapse();
            }
        } else {
            // remember what had focus so it can be restored later
            View focussedView = getCurrentFocus();
            if (focussedView != null) {
                Object tgr = focussedView.getTag();
                if (tgr != null) {
                    lock = tgr;
                } else {
                    lock = focussedView;
                }
            } else {
                lock = null;
            }
            if (ad != null) ad.cancelPending();
        }
    }


    /**
     * Recent-tab sorting: the first button sets the file order in bits 8-15 of sortFlags, the
     * second the bookmark order in bits 16-23. For example sortFlags 0x1000006 with bookmark
     * choice 2 becomes 0x1020006.
     */
    public void showSort(View view) {
        if (viewPager.getCurrentItem() == 1) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.selectsort), getString(R.string.align_desc),
                    getString(R.string.filesort), getString(R.string.bmsort)) {
                @Override
                public void onCancelled() {
                    if (secondaryClicked) {
                        String[] items = {getString(R.string.sort_add),
                                getString(R.string.bm_pos_up2),
                                getString(R.string.bm_name_up2)};
                        int current = sortFlags >> 16 & 0xff;
                        new ListDialog(MainActivity.this, getString(R.string.bmsort), items, current) {
                            @Override
                            public void onChosen() {
                                int chosen = selectedIndex;
                                if (chosen != current) {
                                    sortFlags = chosen << 16 | sortFlags & ~0xff0000;
                                    recentFragment.moveFiles(null, null);
                                    savePreferences(MainActivity.this);
                                    if (selectedIndex == 2 && !nameSortUsed) {
                                        nameSortUsed = true;
                                    }
                                }
                            }
                        }.showDialog();
                    }
                }

                @Override
                public void onConfirmed() {
                    String[] items = {getString(R.string.sort_add),
                            getString(R.string.file_path_up2),
                            getString(R.string.file_path_dw2)};
                    int current = sortFlags >> 8 & 0xff;
                    new ListDialog(MainActivity.this, getString(R.string.filesort), items, current) {
                        @Override
                        public void onChosen() {
                            int chosen = selectedIndex;
                            if (chosen != current) {
                                sortFlags = chosen << 8 | sortFlags & ~0xff00;
                                recentFragment.moveFiles(null, null);
                                savePreferences(MainActivity.this);
                            }
                        }
                    }.showDialog();
                }
            };
            dialog.onShown();
            dialog.resizeDialog();
        }
    }


    public void startAd() {
        // The old banner's pending work is cancelled before its reference is replaced, so only one banner is
        // active at a time.
        AdBannerManager previous = ad;
        if (previous != null) {
            previous.cancelPending();
        }
        AdBannerManager banner = ad = AdBannerManager.getBannerForGroupWithPadding(garleLio, this, garleLioSize);
        // The fallback resume action is attached to the first banner only.
        if (!fallbackSet) {
            fallbackSet = true;
            banner.setPendingAction(new Runnable() {
                @Override
                public void run() {
                    AdBannerManager.getInstance(MainActivity.this, null, true).resume();
                }
            });
        }
        ad.resume();
    }


    /**
     * Asks through QuestionActivity whether to open file (or secondFile); the answer returns as
     * request 0. Remote folders that are restricted or have no shortcut label get no question.
     */
    void showQuestion(File file, File secondFile, String message, boolean next) {
        File parentFile = file.getParentFile();
        FileEntry info = StorageUtils.getEntry(this, parentFile.getAbsolutePath(), true);
        if (info.type() > StorageConstants.LAST_LOCAL_TYPE) {
            if (info.type() == StorageConstants.TYPE_RESTRICTED) {
                return;
            }
            if (StorageUtils.resolveLabel(this, parentFile.getAbsolutePath()) == null) {
                return;
            }
        }
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.setFlags(1140916224);
        intent.putExtra("file", file.getAbsolutePath());
        if (secondFile != null) {
            intent.putExtra("file2", secondFile.getAbsolutePath());
        }
        intent.putExtra("msg", message);
        intent.putExtra("next", next);
        intent.putExtra("width", anchorView.getWidth());
        startActivityForResult(intent, 0);
    }


    /**
     * Chooses the viewer from the file type: text and epub as text, images and pdf as images,
     * unknown types in another app. Archives reuse defaultMode when cachedAction is true;
     * otherwise the recent list's entry format decides, then preferences: 0x100 asks, 0x80 picks
     * text, else images.
     */
    void openFile(File target, String path, boolean ask, boolean cachedAction) {
        int fileType = fileTypeOf(target.getName());

        if (fileType == 2 || fileType == 16) {
            openFile(target, path, ask, cachedAction, fileType, 2, false);
        } else if (fileType == 1 || fileType == 8) {
            openFile(target, path, ask, cachedAction, fileType, 1, false);
        } else if (fileType == 0) {
            openFile(target, path, ask, cachedAction, 0, 0, false);
        } else if (cachedAction) {
            openFile(target, path, ask, cachedAction, fileType, defaultMode, false);
        } else {
            int viewerType = findEntryKind(target.getAbsolutePath());
            int mode;
            if (viewerType == 2) {
                mode = 2;
            } else if (viewerType == 1) {
                mode = 1;
            } else if ((preferences & 0x0100) != 0) {
                ProgressDialogs.dismissAll();
                new DirectionDialog(this,
                        getString(R.string.askviewer),
                        getString(R.string.askviewer_desc),
                        getString(R.string.imageviewer),
                        getString(R.string.textviewer),
                        getString(R.string.extract), true, true) {
                    @Override
                    public void onYesDismissed() {
                        // Declining to be asked again stores the choice: 0x100 is cleared, and
                        // 0x80 cleared for images or set for text.
                        if (!((DirectionDialog) this).shouldAskAgain()) {
                            preferences &= ~0x0100;
                            preferences &= ~0x0080;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, R.string.selectviewer, 0).show();
                        }
                        openFile(target, path, ask, cachedAction, fileType, 1, false);
                    }

                    @Override
                    public void onNoDismissed() {
                        if (!((DirectionDialog) this).shouldAskAgain()) {
                            preferences &= ~0x0100;
                            preferences |= 0x0080;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, R.string.selectviewer, 0).show();
                        }
                        openFile(target, path, ask, cachedAction, fileType, 2, false);
                    }

                    @Override
                    public void onDefaultDismiss() {
                        if (((DirectionDialog) this).neutralClicked) {
                            Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                            intent.putExtra("file", target);
                            intent.setFlags(67174400);
                            intent.putExtra("width", anchorView.getWidth());
                            startActivity(intent);
                        }
                    }
                }.adjustDialogSize();
                return;
            } else if ((preferences & 0x0080) != 0) {
                mode = 2;
            } else {
                mode = 1;
            }
            openFile(target, path, ask, cachedAction, fileType, mode, false);
        }
    }
}
