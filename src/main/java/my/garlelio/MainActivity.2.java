package my.garlelio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.archive.CloudFile;
import archive.FileEntry;
import app.archive.GoogleDriveHelper;
import app.archive.StorageConstants;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.CacheCleaner;
import my.onedrive.WebDavUtil;
import my.maru2.R;

public class MainActivity extends FragmentActivity {

	static int leftRight3;
	static String latestAd;
	static int sortFlags;
	static int oneWayMode;
	static int oneWayMode3;
	static int showProgress;
	static int fsType;
	static int colorIdx;
	static int fontIdx;
	static int pendingCode;
	static int showDelete;
	static File cacheDir;
	static int moveInImage;
	static File homeDir;
	static File cacheDir2;
	static int fileOpt;
	static int division;
	static FileEntry currentItem;
	static int nextAlg;
	public static int fileCount;
	static int batteryType;
	public static int orientation;
	public static int resolution;
	public static int backspace;
	static int counter;
	public static int menuButton;
	static int slide;
	public static int fullscreenMode;
	static int showStartEnd;
	public static int activeFullscreenMode;
	static int guide;
	public static int recentFile2;
	static int arrowType;
	public static int textGuide;
	static int lastLang;
	public static int openPopup;
	static int arrangeImage;
	public static int expand;
	static int brightness;
	public static int adCount;
	static int keyboard;
	public static int currentPage;
	static int scrollFlags;
	static boolean estimated;
	static int borderColor;
	static boolean showArar;
	static int expandInfo;
	static boolean showBookmark;
	static int fileFilter;
	static boolean showPath;
	static int searchType;
	static boolean showDriveWarn;
	static int lockBright;
	static boolean warnCircle;
	static long lastActionTime;
	static boolean actionFlag;
	static boolean busyFlag;
	static GalleryActions fileBrowser;
	static boolean reloadFlag;
	static boolean initFlag;
	static String lockPass;
	static String cpuAbi;
	public static int showLast;
	static String speechInfo;
	public static int fileOpt2;
	static String brightSet;
	public static int keepRatio;
	static String searchFolder;
	public static int animation;
	static String currentVersion;
	public static int invert;
	static String lastDest;
	public static int garleLioSize;
	public static String remoteInfo;
	static int paging2;
	static int paging3;
	static int statusBar;
	public static String backupAccount;
	static int imageMin;
	static int bookmarkMode;
	static int magnifier;
	static int runCount;
	static ViewPager viewPager;
	static int leftRight;
	static String latestVer;
	boolean searching;
	private int pendingAutoNext;
	int selectedTab;
	MarginHeightAnimation bottomSheet;
	AdBannerManager ad;
	ViewGroup garleLio;
	boolean dirty;
	boolean resumed;
	private MainPagerAdapter pagerAdapter;
	private Object lock;
	private boolean initialized;
	int layoutMode;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	ViewGroup contentContainer;
	QuestionDialog storagePanel;
	boolean listChanged;
	boolean exitRequested;
	View anchorView;
	private Comparator<File> fileComparator;
	DriveChooser listFilter;
	HashMap<String, Bitmap> iconCache = new HashMap<>();

	static class ClipData {

		List<CloudFile> items;
		int index;

		ClipData(List<CloudFile> items, int index) {
			this.items = items;
			this.index = index;
		}
	}

	/**
	 * Fills the static settings from preferences. Anything reading them must run after this call.
	 */
	static void loadSettings(SharedPreferences preferences) {

		orientation = preferences.getInt("orientation", 1);

		cpuAbi = Build.CPU_ABI.replace('-', '_');
		if (cpuAbi.startsWith("armeabi_v7"))
			cpuAbi = "armeabi_v7";

		paging3 = preferences.getInt("paging3", 3);
		// The default depends on adCount, so adCount must be set before this runs. It only matters
		// when "paging2" was never stored: 17 below 7, otherwise 3.
		paging2 = adCount < 7 ? preferences.getInt("paging2", 17) : preferences.getInt("paging2", 3);
		leftRight = preferences.getInt("leftright", 1);
		leftRight3 = preferences.getInt("leftright3", 1);
		brightness = preferences.getInt("bright2", 256);

		scrollFlags = preferences.getInt("tscroll2", 0);
		// The old boolean "tscroll" forces the low byte to 1 and keeps the higher bits. For
		// example, 0x305 becomes 0x301.
		if (preferences.getBoolean("tscroll", false))
			scrollFlags = (scrollFlags & (~255)) | 1;
		
		showLast = preferences.getInt("showlast", 1);
		
		division = preferences.getInt("division", 1);
		backspace = preferences.getInt("backspace", 2);
		// older settings kept some options as booleans
		if (preferences.contains("bookmark")) {
			if (preferences.getBoolean("bookmark", true))
				bookmarkMode = 1;
			else
				bookmarkMode = 0;
		} else {
			// Without the old key, "longclickT" is used, and a stored 8 is treated as 0.
			bookmarkMode = preferences.getInt("longclickT", 32);
			if (bookmarkMode == 8)
				bookmarkMode = 0;
		}

		int TOOLBAR_ANI = 8;
		
		lockBright = preferences.getInt("lockbright2", -1);
		// When the old boolean key exists, it overrides "lockbright2": true gives -1, false gives
		// 0.
		if (preferences.contains("lockbright")) {
			if (preferences.getBoolean("lockbright", true))
				lockBright = -1;
			else
				lockBright = 0;
		}

		// statusBar takes "statusbar" unless that value is 8; only then does a non-8 "statusbar2"
		// win. For example, statusbar 8 and statusbar2 3 give 3, while statusbar 5 and statusbar2
		// 3 give 5.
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
		if (preferences.contains("magnifier")) {
			magnifier = preferences.getInt("magnifier", 1);
		} else {
			// As with bookmarkMode, a "longclickM" value of 8 maps to 0.
			magnifier = preferences.getInt("longclickM", 32);
			if (magnifier == 8)
				magnifier = 0;
		}
		imageMin = preferences.getInt("imagemin", 0);
		runCount = preferences.getInt("runcount", 0);
		estimated = preferences.getBoolean("estimated", false);

		resolution = preferences.getInt("resolution", 2);
		fullscreenMode = preferences.getInt("fullscreen2", 1);
		// The old "fullscreen" false forces mode 0 whatever "fullscreen2" holds. The active mode
		// starts as a copy of it.
		if (!preferences.getBoolean("fullscreen", true))
			fullscreenMode = 0;
		activeFullscreenMode = fullscreenMode;
		sortFlags = preferences.getInt("sort", 0x1000006);
		oneWayMode = preferences.getInt("oneway2", 0);
		oneWayMode3 = preferences.getInt("oneway3", 0);
		expand = preferences.getInt("expand2", 0);
		if (preferences.getBoolean("expand", false))
			expand = 1;
		
		recentFile2 = preferences.getInt("recentfile2", 131472);
		lastFiles = preferences.getString("lastfiles", null);
		showPath = preferences.getBoolean("showpath", false);
		showBookmark = preferences.getBoolean("showbookmark", false);

		showProgress = preferences.getInt("showprogress", 0);
		showDriveWarn = preferences.getBoolean("showdrivewarn", true);
		// The old boolean key, when present, takes precedence over "showdelete2".
		if (preferences.contains("showdelete")) {
			if (preferences.getBoolean("showdelete", true))
				showDelete = 1;
			else
				showDelete = 0;
		} else
			showDelete = preferences.getInt("showdelete2", 0);

		String s = preferences.getString("homedir", null);
		// With no stored home directory, external storage's root is used.
		if (s == null)
			homeDir = Environment.getExternalStorageDirectory();
		else
			homeDir = new File(s);

		menuButton = preferences.getInt("menubutton", 1);
		// A stored 0 is replaced by 1.
		if (menuButton == 0)
			menuButton = (menuButton & (~255)) | 1;

		fsType = preferences.getInt("fstype", 3);
		colorIdx = preferences.getInt("coloridx", 0);
		fontIdx = preferences.getInt("fontidx", 0);
		
		invert = preferences.getInt("invert2", 0);
		int v = preferences.getInt("invert", 0);
		// The old "invert" value replaces invert2 only when its low byte is nonzero. The values 5
		// and 2 are swapped, and any other value is copied unchanged.
		if ((v & 0xff) > 0) {
			if (v == 5)
				v = (v & (~255)) | 2;
			else if (v == 2)
				v = (v & (~255)) | 5;
			
			invert = v;
		}

		lockPass = preferences.getString("lockpass", null);
		latestVer = preferences.getString("latestver", null);
		latestAd = preferences.getString("latestad", null);

		warnCircle = preferences.getBoolean("warncircle", true);
		
		CropImageActivity.cropWidthRate = preferences.getInt("cropwrate", 0);
		CropImageActivity.cropHeightRate = preferences.getInt("crophrate", 0);
		CropImageActivity.cropRight = preferences.getInt("cropright", 0);
		CropImageActivity.cropBottom = preferences.getInt("cropbottom", 0);

		showArar = preferences.getBoolean("showarar", true);
		keepRatio = preferences.getInt("keepratio", 200);
		moveInImage = preferences.getInt("moveinimage", 3);
		fileOpt = preferences.getInt("fileopt", 465635077);
		// After this block bit 0x40 is always clear, and at least one of 0x400, 0x800 or 0x1000 is
		// always set. An old 0x40 bit is carried over as 0x400.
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
		// If bits 8 to 15 are zero, they are set to 0x1e. For example, 5 becomes 0x1e05.
		if (((slide >> 8) & 255) == 0) {
			slide |= 0x1e00;
		}

		showStartEnd = preferences.getInt("showstartend", 0x101);
		guide = preferences.getInt("guide", 256);
		arrowType = preferences.getInt("arrowtype", 0);
		speechInfo = preferences.getString("speechinfo", "2:0:0:1");

		fileFilter = preferences.getInt("filefilter", 47);
		// This reads fileOpt, so it must stay after the fileOpt normalisation above. fileOpt bit 8
		// adds 0x100010 to the filter, and bit 2 adds 0x200000.
		if ((fileOpt & 8) != 0)
			fileFilter |= 0x100010;
		if ((fileOpt & 2) != 0)
			fileFilter |= 0x200000;

		lastLang = preferences.getInt("lastlang", -1);

		arrangeImage = preferences.getInt("arrangeimage", 0);
		textGuide = preferences.getInt("textguide", 0);
		openPopup = preferences.getInt("openpopup", 292);
		// At least one of 0x20, 0x40 or 0x80 is always set afterwards. The default 292 (0x124)
		// already has 0x20.
		if ((openPopup & (0x20 | 0x40 | 0x80)) == 0)
			openPopup |= 0x20;

		brightSet = preferences.getString("brightset", null);
		keyboard = preferences.getInt("keyboard", 0);
		borderColor = preferences.getInt("bordercolor", 0xff000000);
		if (borderColor == -52)
			borderColor = -3375;
		expandInfo = preferences.getInt("expandinfo", 0);
		animation = preferences.getInt("ani2", 0);

		// This must run after imageMin is read. With animation low byte 1, imageMin 0 or 2 becomes
		// 3; with low byte 2, imageMin 1 becomes 0.
		if ((animation & 0xff) == 1) {
			if (imageMin == 0 || imageMin == 2)
				imageMin = 3;
		} else if ((animation & 0xff) == 2)
			if (imageMin == 1)
				imageMin = 0;

		searchType = preferences.getInt("searchtype", 0);
		searchFolder = preferences.getString("searchfolder", null);
		favorites = preferences.getString("favorites", null);
		currentVersion = preferences.getString("currver", null);
		remoteInfo = preferences.getString("remoteinfo", null);
		backupAccount = preferences.getString("backupacc", null);
		lastDest = preferences.getString("lastdest", null);
		fileOpt2 = preferences.getInt("fileopt2", 5408400);
	}

	/**
	 * Bit 0x8000000 of recentFile2 marks pending URL migration. The mask 0xf7ffffff clears exactly
	 * that bit before writePreferences is called.
	 */
	private void migrateSettings(SharedPreferences preferences) {
		if ((recentFile2 & 0x8000000) != 0) {
			recentFile2 &= 0xf7ffffff;
			WebDavUtil.upgradeStoredUrls();
			SharedPreferences.Editor writer = preferences.edit();
			writePreferences(writer);
		}

		StorageHelper2.restoreUriPermissions(this, preferences);

		migrateRecentList(preferences, false, this);
	}

	private void showGarleLio() {
		garleLio = (ViewGroup) findViewById(R.id.garlelio);
		garleLio.setVisibility(View.VISIBLE);
		garleLioSize = AdBannerManager.sizeContainer(garleLio, this);
	}

	/**
	 * The low byte of sortFlags holds the order, and the upper bits are kept. For example,
	 * 0x1000006 with order 2 becomes 0x1000002. An order above 255 would spill into those upper
	 * bits.
	 */
	final void setSortOrder(int order) {
		int val = sortFlags & 255;
		if (val == order)
			return;
		sortFlags = order | sortFlags & ~255;
		// Save first, then rebuild the comparator, then reload, so the reload sorts with the new
		// order. An unchanged order returns early and skips all three.
		savePreferences(this);
		initComparator();
		fileBrowser.reload(null);
	}

	final void showBackupDialog(String fmt, final boolean remote) {
		CharSequence summary;
		String neutral = null;
		final boolean changeAccount;
		
		if (remote && backupAccount != null) {
			changeAccount = true;
			// The first tab field is split by RECORD_SEPARATOR, and its third piece is shown as
			// the account. Fewer than three pieces would throw.
			String[] s = backupAccount.split("\t");
			s = s[0].split(StorageConstants.RECORD_SEPARATOR);
			summary = AppUtils.styleParagraphs(String.format("%s\n\n%s: %s\n \n%s", fmt, getString(R.string.backupacc), s[2],
					getString(R.string.remoteback_warn)));
			neutral = getString(R.string.changeacc);
		} else {
			summary = fmt;
			changeAccount = false;
		}

		AdCheckDialog diag = new AdCheckDialog(this, getString(remote ? R.string.remotebackup : R.string.backup), summary,
				getString(R.string.ook), neutral) {

			@Override
			public void onConfirmed() {
				MainActivity.this.doBackup(remote);
			}

			@Override
			public void onCancelled() {
				// The neutral "change account" button arrives here with secondaryClicked set.
				// Sign-in with request code 31 starts only when an account was shown.
				if (secondaryClicked && changeAccount)
					GoogleDriveHelper.requestSignIn(MainActivity.this, 31);
			}
		};
		diag.resizeDialog();
	}

	private void doBackup(final boolean remote) {
		try {
			savePreferences(this);
			final File dst = new File(Environment.getExternalStorageDirectory(), PrefsBackup.backupFileName);
			// Existence is checked before writing, so the media scan runs only when a local backup
			// file is newly created. Remote backups never scan.
			final boolean created = remote ? false : !dst.exists();
			if (PrefsBackup.writeBackup(this, true, remote)) {
				if (created)
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							StorageHelper2.scanMediaFile(MainActivity.this, dst);
						}
					}, this);
			} else
				Toast.makeText(this, R.string.backup_fail, Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
		}
	}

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
		ChoiceDialog picker = new ChoiceDialog(this,
				getString(R.string.backtype), items, -1) {

			@Override
			public void onChoiceMade() {
				// Index 6 is the last item and has its own dialog. The other indexes need a
				// readable local backup file and are passed on as the restore type.
				if (selectedIndex == 6) {
					MainActivity.this.showRestoreDialog2();
					return;
				}
				File backup = new File(Environment.getExternalStorageDirectory(), PrefsBackup.backupFileName);
				if (!backup.canRead()) {
					MainActivity.this.showRestoreError(backup);
					return;
				}
				MainActivity.this.showFileDialog(backup, MainActivity.this.getString(R.string.restore), selectedIndex);
			}
		};
		picker.setHelpUrl("https://help.example/restore-guide");
		picker.show();
	}

	private boolean addStorageButton(final FileEntry setting, final String label, Resources res, int width, int height, float textSize,
			final int rightMargin, final int menuFlags) {
		Bitmap icon;

		if (setting.type() == StorageConstants.TYPE_NAMED) {
			icon = iconCache.get(setting.name());
			if (icon == null) {
				icon = StorageUtils.getNamedIcon(this, setting.name(), computeIconAreaHeight());
				// Returning false means no button is added for this entry.
				if (icon == null)
					return false;
			}
		} else {
			Bitmap source;
			// Exact matches for 512, 8192 and 256 are tested first, then bit tests. A type
			// carrying several bits takes the first branch that matches.
			if (setting.type() == StorageConstants.FLAG_512) {
				source = StorageUtils.getFlag512Icon(res);
			} else if (setting.type() == StorageConstants.FLAG_8192) {
				source = StorageUtils.getFlag8192Icon(res);
			} else if (setting.type() == StorageConstants.FLAG_256) {
				source = StorageUtils.getFlag256Icon(res);
			} else if ((setting.type() & StorageConstants.FLAG_1024) != 0) {
				source = StorageUtils.getFlag1024Icon(res);
			} else if ((setting.type() & StorageConstants.FLAG_2048) != 0) {
				source = StorageUtils.getFlag2048Icon(res);
			} else if ((setting.type() & StorageConstants.FLAG_32768) != 0 || (setting.type() & StorageConstants.FLAG_16384) != 0) {
				source = StorageUtils.getDefaultIcon(res);
			} else if ((setting.type() & StorageConstants.FLAG_4096) != 0) {
				source = StorageUtils.getFlag4096Icon(res);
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
		// Bits 8 to 15 of showLast equal to 1 select grey text on the white selector; any other
		// value uses the black selector.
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

	private void showStoragePanel() {
		storagePanel = new QuestionDialog(this, anchorView.getWidth()) {

			@Override
			public void onConfirm() {
				ShareUtils.clearCacheWithDialog(MainActivity.this, getLogView(), this);
				CacheCleaner.clearMemoryCache();
			}

			@Override
			public void onShowSelected() {
				new AdCheckDialog(MainActivity.this, MainActivity.this.getString(R.string.showarar), MainActivity.this.getString(R.string.buyguide_desc),
						MainActivity.this.getString(R.string.buyguide), MainActivity.this.getString(R.string.buyguide2)) {

					@Override
					public void onCancelled() {
						if (secondaryClicked)
							AppUtils.openAppStorePage(MainActivity.this);
						ShareUtils.clearCacheWithDialog(MainActivity.this, null, null);
						CacheCleaner.clearMemoryCache();
						// Both buttons clear the caches and then close the activity.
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
				MainActivity.this.showFileCacheOptions(true);
			}
		};
		storagePanel.showDialog();
	}

	/**
	 * This is the same list as showRestoreDialog without the seventh entry. The choice is handled
	 * by RemoteRestoreAction.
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
		ChoiceDialog picker = new RemoteRestoreAction(this, this,
				getString(R.string.backtype), items, -1);
		picker.setHelpUrl("https://help.example/restore-guide");
		picker.show();
	}
}
