package my.garlelio;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import storage.ArchiveManager;
import app.archive.CloudFile;
import app.archive.DropboxHelper;
import storage.FileEntry;
import app.archive.GoogleDriveHelper;
import app.archive.StorageConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import my.dorvitra.ext.AppInfo;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AccountHelper;
import my.onedrive.AddDropActivity;
import my.onedrive.AddFtpActivity;
import my.onedrive.AddGDriveActivity;
import my.onedrive.AddMSOnedriveActivity;
import my.onedrive.AddMSOnedriveGroup;
import my.onedrive.AddSmbActivity;
import my.onedrive.AddWebDavActivity;
import my.maru2.R;

public class MainActivity extends FragmentActivity {

	static int fontSize;
	static int lineSpacing;
	static int pageMargin;
	static int textColor;
	static int backgroundColor;
	static int brightness;
	static int orientation;
	static int sortOrder;
	static int viewMode;
	static int scrollMode;
	static int tapMode;
	static int guide;
	static int volumeKeyMode;
	static int screenTimeout;
	static int iconSize;
	static int columnCount;
	static int lastTab;
	static int themeIndex;
	static int optionFlags;
	static int extraFlags;
	static PendingDelete clipData;
	static String lastFiles;
	static File startDir;
	static File lastDir;
	static File homeDir;
	static FileEntry currentEntry;
	static OpenTask openTask;
	static OpenRequest openRequest;
	static boolean started;
	static boolean initialized;
	static boolean permissionChecked;
	static boolean storageReady;
	static boolean externalLaunch;
	static boolean deletePending;
	static String lastPath;
	// highest backup format version this build can restore
	static int minBackupVersion = 3;
	public static int displayMode;

	HashMap<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();
	boolean dirty;

	private Object lock;
	private boolean resumed;
	private boolean destroyedFlag;
	private Comparator<File> fileComparator;
	Handler handler = new Handler();
	boolean exiting;
	int counter;
	int defaultMode;
	private MainPagerAdapter pagerAdapter;
	static FileBrowser fileBrowser;
	static FileListAdapter recentFragment;
	ViewGroup contentContainer;
	static ViewPager viewPager;
	SlidingTabLayout tabLayout;
	boolean actionFlag;
	boolean finishedFlag;
	boolean searching;
	FloatingActionsMenu fabMenu;
	public static int adCount;
	View anchorView;

	/**
	 * finish() runs at once, and the relaunch is posted 300 ms later with CLEAR_TOP. It carries
	 * "force-launch" only when an intent was given; that intent stays in pendingIntent.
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

	void showFileDialog(File src, String path, int type) {
		ExportProgressListener l = new ExportProgressListener(this, src, type, path);
		AppUtils.showWaitingDialog(this, l);
	}

	/**
	 * Settings are loaded, then migrated, then the marker file and read state follow; the same
	 * preferences object is returned.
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
	 * Three pages: 0 file system, 1 recent files, 2 search. Titles and fragments use the same
	 * positions, and any other position falls back to the file system page.
	 */
	private class MainPagerAdapter extends androidx.fragment.app.z_2 {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int c() {
			return 3;
		}

		@Override
		public CharSequence e(int position) {
			int strId = position == 1 ? R.string.recentopen : position == 2 ? R.string.search : R.string.filesystem;
			return getString(strId);
		}

		@Override
		public Fragment n(int position) {
			if (position == 1) return new RecentFragment();
			if (position == 2) return new SearchFragment();
			return new FilesystemFragmentV21();
		}
	}

	/**
	 * Positions follow MainPagerAdapter; the search page (2) is left as is.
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
				return AppUtils.compareNames(a, b);
			}
		};
	}

	void openFile(final File file, final String entry, final boolean textFlag, final boolean commonFlag,
			final int sourceType, final int viewerType, final boolean lastFlag) {
		// Pending open state is cleared before every open, whichever branch follows.
		openTask = null;
		openRequest = null;
		// viewerType 1 opens the reader, 2 and 4 the viewer, any other value another app.
		// defaultMode records 1 or 2 and is left unchanged for another app.
		if (viewerType == 1) {
			defaultMode = 1;
			if (sourceType == 4) {
				// sourceType 4 opens off the UI thread; the dialog is passed so openInReader can
				// close it.
				final Dialog dialog = WaitDialog.show(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.openInReader(file, entry, textFlag, commonFlag, sourceType, lastFlag, dialog);
					}
				}, this);
			}
			else {
				openInReader(file, entry, textFlag, commonFlag, sourceType, lastFlag, null);
			}
		}
		else if (viewerType != 2 && viewerType != 4) {
			// hand the file to another app
			WaitDialog.dismiss();
			try {
				MimeTypeMap map = MimeTypeMap.getSingleton();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// getMimeTypeFromExtension returns null for an unknown extension, and the intent
				// then carries no type.
				String mime = map.getMimeTypeFromExtension(AppUtils.getExtension(file.getName()));
				intent.setDataAndType(Uri.fromFile(file), mime);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// Recorded only after startActivity returns; any throw, such as no app for the
				// type, ends in the toast instead.
				removedRecents.put(currentEntry, fileBrowser.getCurrentPath());
			} catch (Throwable e) {
				Toast.makeText(this, R.string.cannotexpress, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			defaultMode = 2;
			// For the viewer, sourceType 4 and 16 run in the background; others open on the
			// calling thread.
			if (sourceType != 4 && sourceType != 16) {
				openInViewer(file, entry, commonFlag, sourceType, viewerType);
			}
			else {
				WaitDialog.show(this);
				AppUtils.runInBackground(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.openInViewer(file, entry, commonFlag, sourceType, viewerType);
					}
				}, this);
			}
		}
	}

	File resolveReadable(File currentFile) {
		if (currentFile != null && currentFile.canRead()) return currentFile;
		String name = "?";
		if (currentFile != null) {
			name = currentFile.getAbsolutePath();
			// An unreadable directory is still accepted when the external storage path starts with
			// it, e.g. "/storage/emulated" for "/storage/emulated/0", so ancestors of that root
			// stay reachable.
			if (currentFile.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(name) == 0)
				return currentFile;
			else if (ArchiveManager.isUsbPath(name)) {
				if (ArchiveManager.findEntry(currentFile, false) != null)
					return currentFile;
				else return null;
			}
			else {
				name = currentFile.getName();
				File parent = currentFile.getParentFile();
				// Falls back one level only, and only while finishedFlag is false.
				if (parent != null && parent.canRead() && !finishedFlag) {
					final String sn = name;
					// Toasts are posted through runOnUiThread so this method can be called off the
					// UI thread.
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
		// Last resort: name is "?" for a null file, otherwise the file's bare name, and homeDir is
		// returned.
		final String sn = name;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, getString(R.string.moveinitial)
						.replace("{0}", sn), Toast.LENGTH_LONG).show();
			}
		});
		currentFile = homeDir;
		return currentFile;
	}

	static private List<File> recentFiles = new ArrayList<File>();
	void ensureStorage() {
		// && binds tighter than ||, so state loads when searching is false, or when lastFiles is
		// set but ReadStateCache is empty. searching then holds loadState's result, so a false
		// result makes the next call try again.
		if (!searching || lastFiles != null && ReadStateCache.size() == 0) {
			searching = ReadStateCache.loadState(this);
		}
	}

	/**
	 * Clears deletePending, then refreshes only the visible page; a page whose fragment is still
	 * null is skipped.
	 */
	void cancelPageWork() {
		deletePending = false;
		if (viewPager.getCurrentItem() == 0) {
			if (fileBrowser != null)
				fileBrowser.onStart();
		}
		else if (viewPager.getCurrentItem() == 1) {
			if (recentFragment != null)
				recentFragment.onRefresh();
		}
	}

	/**
	 * Compares absolute paths, so a relative File and its absolute form match. The scan locks
	 * recentFiles, and other users of the list must lock the same object. Null gives false.
	 */
	static boolean isFileListed(File selected) {
		boolean exists = false;
		if (selected != null) {
			String baseDir = selected.getAbsolutePath();
			if (baseDir != null) {
				synchronized (recentFiles) {
					for (File existing : recentFiles) {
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

	static HashMap<Object, String> removedRecents = new HashMap<Object, String>();
	public static int showLast;
	public static String remoteInfo;
	private void checkUpdateOnStart() {
		checkMustUpdate();
	}

	void checkMustUpdate() {
		// this build stops working after a fixed date and asks for an update
		if (System.currentTimeMillis() > 1780239600000L) {
			// Both buttons end the activity; confirming first opens the store page.
			new MessageDialog(this, getString(R.string.guide), getString(R.string.mustupdate)) {
				@Override
				public void onCancelled() {
					MainActivity.this.finish();
				}

				@Override
				public void onConfirmed() {
					AppUtils.openStorePage(MainActivity.this);
					MainActivity.this.finish();
				}
			}.resizeDialog();
		}
	}

	private static View dividerView;
	void refreshStorageShortcuts() {
		// Walks backwards so removing a child does not shift the indices still to visit;
		// dividerView is the one child kept.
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
			// Each line is "label\tvalue". Lines with fewer than two tab-separated fields are
			// skipped and counted neither as added nor failed. i and infos.length count every
			// line, skipped ones included.
			String[] infos = remoteInfo.split("\n");
            ArrayList<String> failString = new ArrayList<String>();
            ArrayList<String> infoList = new ArrayList<String>();
			for (int i = 0; i < infos.length; i++) {
                String[] ss = infos[i].split("\t");
                if (ss.length < 2) continue;
				if (!addShortcutIcon(StorageUtils.toFileEntry(ss[1], MainActivity.this), ss[0], r, w, h, t, i, infos.length)) {
                    failString.add(ss[0]);
                }
                else infoList.add(infos[i]);
			}
            // When any shortcut fails, remoteInfo is rebuilt from the added lines only and saved,
            // which also drops skipped lines. For example, "A\tx\nB\ty" with B failing leaves
            // "A\tx"; if all fail it becomes null.
            if (failString.size() > 0) {
                String s;
                StringBuilder b = new StringBuilder();
                if (infoList.size() > 0) {
                    for (String s1 : infoList) {
                        b.append('\n').append(s1);
                    }
                    // substring(1) drops the '\n' added before the first entry.
                    s = b.substring(1);
                } else s = null;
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
                        // Only the secondary button opens the shortcut guide; the primary one just
                        // closes.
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

	void startAddGDrive(String alias) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, AddGDriveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("name", alias);
        // Request codes: 24 here, 20 FTP, 21 SMB, 22 Dropbox, 27 OneDrive, 28 WebDAV, 23 Google
        // sign-in. Each result comes back under its own code.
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

	public void cancelDelete(View v) {
		clipData = null;
		cancelPageWork();
	}

	void confirmRestore(final String conf, final File file, String info, int[] vers, final int type) {
		final boolean isSettings = file.getName().equals(PrefsBackup.backupFileName);
		if (info == null) {
            MessageDialog dlg = new MessageDialog(this, isSettings ? getString(R.string.restore) : getString(R.string.remoterestore),
                    getString(R.string.restore_fail2), getString(R.string.ook), false, false);
			dlg.resizeDialog();
			return;
		}
		// A backup newer than this build supports is refused: version 4 against minBackupVersion 3
		// fails, equal versions pass. When info is set, vers needs at least two entries: [0] is
		// shown as the AOS value, [1] as the backup version.
		if (minBackupVersion < vers[1]) {
            MessageDialog dlg = new MessageDialog(this, isSettings ? getString(R.string.restore) : getString(R.string.remoterestore),
                    getString(R.string.restore_fail4)
                            .replace("{0}", String.valueOf(vers[1]))
                            .replace("{1}", String.valueOf(minBackupVersion)),
					getString(R.string.ook), false, false);
            dlg.resizeDialog();
			return;
		}
		// Types 0 to 4 have their own label; any other value is shown as a full restore.
		String typeString = getString(type == 0 ? R.string.restore_settings
				: type == 1 ? R.string.restore_history
				: type == 2 ? R.string.restore_history2
				: type == 3 ? R.string.restore_history3
				: type == 4 ? R.string.restore_history4 :R.string.restore_all);
		String message = AppUtils.styleParagraphs(getString(R.string.restorestart)
				+ "\n\n" + getString(R.string.backtype) + ": " + typeString
				+ "\n" + getString(R.string.backuver) + ": " + vers[1] + ".0"
				+ "\nAOS: " + vers[0] + "\n" + info);
		RestoreDialog dlg = new RestoreDialog(this, this, conf, message,
				getString(R.string.execute), false, false, true, null, false, file,
				type, isSettings, vers, conf, showLast & 0xff00);
		dlg.setShowAgain(getString(R.string.restoresdcard), false);
		dlg.resizeDialog();
	}

	public static int resolution;
	public static int textGuide;
	public static int exitFlags;
	public static boolean darkTheme;
	public static int pendingResult;
	static Intent pendingIntent;

	void showMoveGuide() {
		// Bit 0x800000 of guide marks this guide as done. It is set and saved only when
		// isChecked() is false, and the guide is not shown again after that.
		if ((guide & 0x800000) == 0) {
			new MessageDialog(this, getString(R.string.guide), getString(R.string.moveguide), null, false,
					false, true, null, false) {
				@Override
				public void onConfirmed() {
					if (!isChecked()) {
						guide |= 0x800000;
						savePreferences(MainActivity.this);
					}
				}
			}.resizeDialog();
		}
	}

	void addAppShortcut(final AppInfo item) {
		// The icon is loaded before the add is known to succeed, and cached under the package name
		// before the row is rebuilt.
		final Bitmap icon = StorageUtils.loadAppIcon(this, item.pkg, computeIconAreaHeight());
		String dat = "app://" + item.pkg;
		if (StorageUtils.addEntry(item.name, dat)) {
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

	public void addDrop(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		DropboxHelper.startAuth(this);
		darkTheme = true;
	}

	public void addFtp(View v) {
		startAddFtp(null);
	}

	public void addGDrive(View v) {
		GoogleDriveHelper.requestSignIn(this, 23);
	}

	public void addOneDrive(View v) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		MessageDialog dlg = new MessageDialog(this, getString(R.string.addoned), getString(R.string.selectaccounttype),
				getString(R.string.account_private), getString(R.string.account_group)) {
			@Override
			public void onCancelled() {
				// The secondary button starts group sign-in and the primary one personal sign-in;
				// any other cancel does nothing.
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

	File pickStorageFile(boolean rooted) {
		List<File> rs = DriveChooser.files;
		File top = null;
		// Roots are listed again when none are cached or when rooted is true; otherwise top stays
		// null.
		if (rs == null || rooted) {
			List<File> roots = DriveChooser.files = StorageHelper2.listStorageRoots(this);
			// on refresh, the first root that has gone away is returned
			if (rooted && rs != null) {
				rs.removeAll(roots);
				if (rs.size() > 0) top = rs.get(0);
			}
		}
		if (dividerView != null) {
			// The divider shows only while at least one storage root is listed.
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

	void startAddOneDrive(String name, CloudFile file) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent;
		final boolean isGroup = (file.type() & StorageConstants.T_GROUP) != 0
				|| (file.type() & StorageConstants.T_SITE) != 0;
		// Group and site entries share the group flow. If an account is already cached for the
		// path, re-authentication is shown instead of the add screen.
		if (isGroup && AccountHelper.hasCachedAccount(file.getAbsolutePath())) {
			AccountHelper.showReauthDialog(this, file.getAbsolutePath(), null, file.type());
			return;
		}
		intent = new Intent(this, isGroup ? AddMSOnedriveGroup.class : AddMSOnedriveActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("name", name);
		startActivityForResult(intent, 27);
	}

}
