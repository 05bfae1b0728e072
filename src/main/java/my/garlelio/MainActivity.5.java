package my.garlelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import archive.FileEntry;
import app.archive.PathFile;
import app.archive.UsbVolumes;

import my.dorvitra.ext.AppInfo;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.DropboxFile;
import my.onedrive.FtpFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;
import my.maru2.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class MainActivity extends FragmentActivity {

	static boolean cacheEnabled;
	static FileEntry currentItem;
	static File cacheDir;
	static File homeDir;
	boolean destroyedFlag;
	boolean dirty;
	int fileCount;
	static int pendingCode;
	static boolean actionFlag;
	private boolean finishedFlag;

	static String currentVersion;
	public static int columnCount;
	public static int recentFile2;
	static float density = 1.0F;

	public static int displayMode;
	public static int expand;
	private static View dividerView;
	private Comparator<File> fileComparator;
	static boolean contentChanged;
	static int paging2;
	static int showBookmark;
	static String currentData;
	static long lastPauseTime;
	public static int adCount;
	boolean searching;

	static File cacheDir2;

	static Typeface boldTypeface;
	static int runCount;

	static int marginFlags;

	static int keyboard;

	static boolean excludeChanged;
	static int paging3;

	static String lastDest;

	static boolean pageWorkPending;
	boolean forceLaunch;
	boolean silentStart;
	boolean busy;
	private Object lock;
	static HashMap<Object, String> openedRecords = new HashMap<Object, String>();

	HashMap<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();
	FloatingActionsMenu fabMenu;
	public static int showLast;
	public static int fileOpt2;
	static int guide;

	public static int savedOrientation;

	public static int invert2;

	static LayoutInflater layoutInflater;
	private MainPagerAdapter pagerAdapter;
	View decorView;

	ViewGroup contentContainer;
	MarginHeightAnimation bottomSheet;

	static class ClipData {
		ClipData(List<CloudFile> l, int i) {
			items = l;
			index = i;
		}

		List<CloudFile> items;

		int index;
	}

	static int baseFlags;

	SlidingTabLayout tabLayout;
	static ViewPager viewPager;
	static int arrangeText;
	static GalleryActions fileBrowser;
	static boolean showImage;
	static int keyboard2;
	static String lastFiles;
	View emptyView;
	public static String remoteInfo;
	static Typeface sansTypeface;
	private FileFilter fileFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			// Only regular files whose extension counts as text are accepted.
			return pathname.isFile() && AppUtils.isTextExtension(AppUtils.getExtension(pathname.getName()));
		}
	};
	Handler handler = new Handler();
	public static int resolution;
	public static int ani2;
	static int imageExif;
	static OperationCallback searchFragment;
	static int showUnknown;
	static FileTransferCallback recentFragment;
	static boolean showQR;
	public static int textGuide;
	public static int colorIdx;
	static long lastActionTime;

	private class MainPagerAdapter extends androidx.fragment.app.z_2 {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence e(int position) {
			return position == 1 ?
				getString(R.string.recentopen) :
				(position == 2 ? getString(R.string.search) :
				getString(R.string.filesystem));
		}

		@Override
		public int c() {
			return 3;
		}

		@Override
		public Fragment n(int position) {
			if (position == 1)
				return new RecentFragment();
			else if (position == 2)
				return new SearchFragment();
			else
				return new FilesystemFragmentV21();
		}
	}

	private void checkRestoreBackup() {
		// The bit is set before the dialog is shown and saved at once, so the restore prompt
		// appears at most once even if dismissed. After more than 10 runs with no backup, the
		// check is switched off the same way.
		if ((guide & 0x40000000) == 0) {
			final File backupFile = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
			if (backupFile.canRead()) {
				guide |= 0x40000000;
				savePreferences(this);
				new AdCheckDialog(this, getString(R.string.restore),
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
	 * Needs at least two fields. The second is replaced by the converted position and the rest are
	 * copied. For example, ["/a/b.zip", "5", "x"] gives "v3:/a/b.zip\t<converted>\tx".
	 */
	private static String buildV3Entry(String[] parts) {
		StringBuilder sb = new StringBuilder("v3:" + parts[0]
				+ "\t" + ArchiveReader.convertPosition(new File(parts[0]), parts[1]));
		for (int j = 2; j < parts.length; j++)
			sb.append('\t').append(parts[j]);
		return sb.toString();
	}

	/**
	 * Returns null, never an empty array, when neither package is installed. When both are
	 * present, armeabi comes first.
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
	 * Also writes the v3 prefix. For example, ["/a/b.txt", "120", "x"] gives
	 * "v3:/a/b.txt\t120/0/0/-\tx".
	 */
	private static String buildV2Entry(String[] parts) {
		StringBuilder sb = new StringBuilder("v3:" + parts[0]
				+ "\t" + parts[1] + "/0/0/-");
		for (int j = 2; j < parts.length; j++)
			sb.append('\t').append(parts[j]);
		return sb.toString();
	}

	/**
	 * Both paths hide the fab. Showing animates in mode 1, while hiding sets the height to 0 at
	 * once. expand is reset to -1 either way.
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
	 * Drains lastFiles, a newline-separated list of tab-separated entries, and writes back only
	 * entries whose files still exist. Nothing happens when lastFiles is null.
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
				long size = file.length();
				// The file is gone: drop its bookmarks and remember the entry for cleanup.
				if (size <= 0 && !StorageUtils.isReachable(ctx, tokens[0])) {
					editor.remove("bm-img-" + tokens[0]);
					editor.remove("bm-txt-" + tokens[0]);
					ReadStateCache.unmarkPath(tokens[0], true);
					missingFiles.add(new File(tokens[0]));
					String key = ShareUtils.findMissingStorageName(tokens[0]);
					if (key != null) {
						ArrayList<String> group = groups.get(key);
						if (group == null) {
							group = new ArrayList<String>();
							groups.put(key, group);
						}
						// Group entries are first brought to the v3 form, then tagged "(i)" for v3
						// or "(t)" otherwise. A fixed count of leading characters is cut: 21 for
						// v3, 18 otherwise.
						String escaped = isV2 ? (type == 1 ? buildV3Entry(tokens) : buildV2Entry(tokens)) : entry;
						group.add((escaped.startsWith("v3:") ? "(i)" : "(t)") + escaped.substring((escaped.startsWith("v3:") ? 21 : 18)));
					}
				} else {
					String toWrite = entry;
					if (isV2)
						toWrite = type == 1 ? buildV3Entry(tokens) : buildV2Entry(tokens);
					// i counts only kept files, so missing entries do not use up the limit.
					// Bookmarks are still migrated for kept files past the limit, even though
					// their entry is not written.
					int limit = maxEntries;
					if (i < limit) {
						kept.append('\n').append(toWrite);
					}
					// An image bookmark wins. The text bookmark is copied only when no
					// "bookmark4-" value exists.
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
				// The old per-filename keys are removed for every entry, missing or not, so the
				// migration runs once per entry.
				editor.remove("bookmark4-" + filename);
				editor.remove("bookmark-" + filename);
			}
			// Each kept entry is prefixed with '\n', so substring(1) drops only the first
			// separator. If nothing is kept, lastFiles becomes null rather than "".
			migrated = kept.length() > 0 ? kept.substring(1) : null;
			lastFiles = migrated;
			writePreferences(editor);
			editor.apply();

			// The background task is started only when something went missing. Missing paths with
			// no storage name still get their cache lookup.
			if (groups.size() > 0 || missingFiles.size() > 0) {
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						ShareUtils.storeMissingGroups(groups);
						for (File f : missingFiles)
							AppUtils.getExistingCacheFile(f, ctx);
					}
				}, null);
			}
		}
	}

	private void setupViews(SharedPreferences pref) {
		// Any failure shows a toast and skips the remaining steps, so fields set later, such as
		// fabMenu, can stay null.
		try {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Resources res = getResources();

			initDisplayMetrics(this);
			forceLaunch = getIntent().getBooleanExtra("force-launch", false);
			decorView = getWindow().getDecorView();
			// App icons and shortcuts are added only while currentVersion is still null; it is set
			// further down.
			if (currentVersion == null) {
				List<AppInfo> apps = StorageUtils.findInstalledApps(this,
						new String[]{"com.nhn.android.ndrive", "com.google.android.apps.docs", "com.dropbox.android",
						"com.microsoft.skydrive"});
				if (apps.size() > 0) {
					for (AppInfo info : apps) {
						thumbnailCache.put(info.pkg, StorageUtils.loadAppIcon(this, info.pkg, computeIconAreaHeight()));
						StorageUtils.addShortcut(info.name, "app://" + info.pkg);
					}
				}
			}
			AppUtils.initActivity(this, false);
			// An unreadable home directory falls back to external storage. The toast is suppressed
			// when silentStart is set.
			if (!homeDir.canRead()) {
				if (!silentStart) {
					Toast.makeText(this, getString(R.string.homeerror).replace("{0}", homeDir.getAbsolutePath()),
							Toast.LENGTH_SHORT).show();
				}
				homeDir = Environment.getExternalStorageDirectory();
			}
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
			// From API 34, receivers registered at runtime must state their export mode, so the
			// flagged overload is used there.
			if (Build.VERSION.SDK_INT > 33)
				registerReceiver(mediaReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(mediaReceiver, intentFilter);

			// View pager setup
			viewPager = (ViewPager) findViewById(R.id.pager);
			pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			// With three pages, a limit of 2 keeps every page alive while the user switches tabs.
			viewPager.setOffscreenPageLimit(2);

			// Tabs setup
			tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
			// True only when the second byte of showLast is 1, e.g. 0x01xx.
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

			viewPager.setOnPageChangeListener(new ViewPager.j_2() {
				@Override
				public void a(int position, float positionOffset,
						int positionOffsetPixels) {
				}

				@Override
				public void b(int value) {
					// Pending page work is cancelled from this callback before another page's work
					// can start.
					if (pageWorkPending)
						cancelPageWork();
				}

				@Override
				public void c(int page) {
					// Page work runs only while busy is set. Every other branch below depends on
					// that.
					if (!busy)
						return;
					final Runnable r;

					if (page == 0) {
						if (fileBrowser == null) {
							fileBrowser = (GalleryActions) pagerAdapter.n(0);
						}
						if (excludeChanged) {
							AppUtils.runInBackground(new Runnable() {
								public void run() {
									fileBrowser.deleteFile(null);
								}
							}, MainActivity.this);
							return;
						}

						final File recent2;
						// cacheDir2 is consumed, i.e. cleared before opening. A later return to
						// page 0 does not reopen the same file.
						if ((recent2 = cacheDir2) == null)
							return;
						cacheDir2 = null;

						final CloudFile recent3 =
								StorageUtils.openEntry(MainActivity.this,
								recent2.getAbsolutePath(), 0L, 0L);
						// If the entry cannot be opened, the file goes to deleteFile after the
						// same 200 ms delay used for normal page work.
						if (recent3 == null) {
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
								if (searchFragment == null) {
									searchFragment = (SearchFragment) pagerAdapter.n(2);
								}
								if (contentChanged) {
									// Cleared before the async work starts, so switching back to
									// this page does not queue a second rebuild.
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
							recentFragment = (RecentFragment) pagerAdapter.n(1);
						}
						r = new Runnable() {
							public void run() {
								recentFragment.moveFiles(null, null);
							}
						};
					}
					AppUtils.runDelayed(r, MainActivity.this, 200);
				}
			});

			if (columnCount > 0) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			savedOrientation = getRequestedOrientation();
			fileCount = (int) getResources().getDimension(R.dimen.maru_storage_height);
			bottomSheet = new MarginHeightAnimation(emptyView, 200, fileCount, 0, false) {
				@Override
				public void onFinished() {
					// The fab comes back only after a mode 0 run, when bit 8 of fileOpt2 is clear
					// and the window is not in multi-window mode.
					if (getMode() == 0) {
						if ((fileOpt2 & 8) == 0 && !MainActivity.this.isInMultiWindowMode())
							fabMenu.setVisibility(View.VISIBLE);
						else
							fabMenu.setVisibility(View.GONE);
					}
				}
			};

			// Set only on the first setup in the process.
			if (lastActionTime == 0)
				lastActionTime = System.currentTimeMillis();

			initComparator();

			// retrieve the last location from the preferences

			String myDir = pref.getString("mydir", null);
			if (myDir != null) {
				// Remote schemes are matched before the USB and local checks. Any other path is
				// opened as a local DocumentFile.
				if (myDir.startsWith("ftp://")) {
					currentItem = new FtpFile(myDir, true);
				} else if (myDir.startsWith("ssh://")) {
					currentItem = new SshFile(myDir, true);
				} else if (myDir.startsWith("smb://")) {
					currentItem = new RemoteFile(myDir, true);
				} else if (myDir.startsWith("dbx://") || myDir.startsWith("db2://") ||
						myDir.startsWith("db3://")) {
					currentItem = new DropboxFile(myDir, true);
				} else if (myDir.startsWith("gdrv://") || myDir.startsWith("gdr2://") ||
							myDir.startsWith("gdr3://")) {
					currentItem = new RemoteStorage(myDir, true, this);
				} else if (myDir.startsWith("odrv://")) {
					currentItem = new PathFile(myDir, true, this);
				} else if (myDir.startsWith("mso://") || myDir.startsWith("ms2://") ||
						myDir.startsWith("ms3://") || myDir.startsWith("ms5://") ||
						myDir.startsWith("ms6://")) {
					currentItem = new OneDriveFile(myDir, true, this);
				} else if (myDir.startsWith("dav://")) {
					currentItem = new WebDavFile(myDir, true, this);
				} else if (UsbVolumes.isUsbPath(myDir)) {
					currentItem = UsbVolumes.findEntry(new File(myDir), false);
				} else {
					currentItem = new DocumentFile(resolveReadable(new File(myDir)));
				}
			}

			// Covers a missing "mydir" as well as a lookup that returned null.
			if (currentItem == null) {
				currentItem = new DocumentFile(homeDir);
			}
			String topUrl = pref.getString("mydir-pos", null);
			if (topUrl != null) {
				// The saved position is keyed by the restored item object itself.
				openedRecords.put(currentItem, topUrl);
			}

			// The low two bits select the starting page, 0 to 3. The adapter defines pages 0 to 2.
			viewPager.setCurrentItem(recentFile2 & 0x3);

			showGarleLio();

			String thisVersion = AppUtils.getAppVersion(this);
			if (!thisVersion.equals(currentVersion)) {
				int updateFlag = guide & 0x20000;
			}
			currentVersion = thisVersion;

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

	static void initDisplayMetrics(Activity activity) {
		// Computed once per process, since adCount is static and nonzero afterwards. The result is
		// never below the sSize resource.
		if (adCount == 0) {
			int base = activity.getResources().getInteger(R.integer.sSize);
			adCount = Math.max(base, AppUtils.getScreenDiagonalInches(
					activity.getWindowManager().getDefaultDisplay()));
		}

		// Ratio of scaled to plain pixels, times 10, using integer division. For example, 13 * 10
		// / 10 = 13 gives a density of 1.3. With 35 and 30, 350 / 30 = 11, so density is left as
		// it was. It only changes when the ratio exceeds 1.1.
		int i = AppUtils.scaledDensityToPx(activity, 10.0F) * 10 / AppUtils.dpToPx(activity, 10.0F);
		if (i > 11) {
			density = (float) i / 10;
		}
	}

}
