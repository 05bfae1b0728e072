package my.garlelio;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.z_2;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.util.List;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AccountHelper;
import app.archive.CloudFile;
import my.onedrive.DropboxFile;
import my.onedrive.FtpFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;
import my.maru2.R;
import storage.EntryTypes;
import storage.FileEntry;
import app.archive.GoogleDriveHelper;
import storage.StorageList;
import storage.TreeStorage;

public class MainActivity extends FragmentActivity {
	static int sortMode;
	static int viewMode;
	static int iconSize;
	static int fontSize;
	static SavedList savedList;
	static PendingAction pendingAction;
	static int nextOpenMode;
	static File currentDir;
	static StorageList storageList;
	static int optionFlags;
	public static int orientation;
	public static int screenWidth;
	static int lastTab;
	public static int screenHeight;
	static int listPosition;
	static boolean listNeedsRefresh;
	public static int themeColor;
	public static int textColor;
	static int guideFlags;
	public static int backgroundColor;
	static boolean tablet;
	static boolean darkTheme;
	static int toolbarHeight;
	static int statusBarHeight;
	static FileBrowser fileBrowser;
	static boolean showHidden;
	static boolean fullScreen;
	static SearchPanel searchPanel;
	public static boolean landscape;
	static String lastPath;
	public static int density;
	static String lastFile;
	public static int accentColor;
	static String searchFolder;
	static int recentSort;
	static int searchMode;
	static boolean needsReload;
	static int scrollOffset;
	static ViewPager viewPager;
	static int selectedIndex;
	private int pendingAutoNext;
	int tabWidth;
	int tabHeight;
	boolean started;
	boolean resultReceived;
	private MainPagerAdapter pagerAdapter;
	private Object lock;
	boolean paused;
	private boolean backPressed;
	int currentTab;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	ViewGroup rootLayout;
	boolean resumed;

	/**
	 * Three fixed tabs: 0 filesystem, 1 recent, 2 search. c(), n() and e() must agree on these
	 * positions. Any other position falls back to the filesystem tab.
	 */
	private class MainPagerAdapter extends z_2 {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int c() {
			return 3;
		}

		@Override
		public Fragment n(int position) {
			Fragment f;
			if (position == 1) {
				f = new RecentFragment();
			} else if (position == 2) {
				f = new SearchFragment();
			} else {
				f = new FilesystemFragmentV21();
			}
			return f;
		}
		
		@Override
		public CharSequence e(int position) {
			int res;
			if (position == 1) {
				res = R.string.recentopen;
			} else if (position == 2) {
				res = R.string.search;
			} else {
				res = R.string.filesystem;
			}
			return getString(res);
		}
	}

	/**
	 * Pairs a list of entries with a position in it.
	 */
	static class SavedList {
		List<FileEntry> entries;
		int position;

		SavedList(List<FileEntry> entries, int position) {
			this.entries = entries;
			this.position = position;
		}
	}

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
			// search tab (with searchPanel) is showing. Otherwise pendingAction keeps no uri.
			if ((viewPager.getCurrentItem() != 0 || fileBrowser == null) &&
				(viewPager.getCurrentItem() != 2 || searchPanel == null)) {
				break;
			}
			
			// Access is persisted before the check, so a tree that does not contain
			// pendingAction.file still keeps its grant. It just is not attached to the action.
			BookmarkChecker.persistUriAccess(this, uri, true);
			if (!BookmarkChecker.isUnderUri(this, uri, pendingAction.file)) {
				new MessageDialog(this, getString(R.string.writeperm), getString(R.string.invalidperm),
						false, false).show();
				break;
			}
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
			// opens on the filesystem tab.
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new FtpFile(url, true), !added, false, true);
				}
			}, this);
			onRemoteAdded();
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new CloudFile(url, true), !added, false, true);
				}
			}, this);
			onRemoteAdded();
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new DropboxFile(url, true), !added, false, true);
				}
			}, this);
			onRemoteAdded();
			break;
		}
		case 23: {
			// Runs regardless of resultCode. A failed sign-in is ignored.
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new RemoteStorage(url, true, MainActivity.this), !added, false, true);
				}
			}, this);
			onRemoteAdded();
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new SshFile(url, true), !added, false, true);
				}
			}, this);
			onRemoteAdded();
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new WebDavFile(url, true, MainActivity.this), !added, false, true);
				}
			}, this);
			onRemoteAdded();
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
			final boolean added = BackupHelper.replaceRemote(storageList, sub);
			viewPager.setCurrentItem(0);
			// The pending account name and info are cleared before use, so a later result cannot
			// apply them a second time.
			if (AccountHelper.pendingAccountInfo != null && AccountHelper.pendingName != null) {
				String info = AccountHelper.pendingAccountInfo;
				String name = AccountHelper.pendingName;
				AccountHelper.pendingName = null;
				AccountHelper.pendingAccountInfo = null;
				BackupHelper.replaceUrl(name, url);
				Bookmarks.updateBookmark(this, info, url, true);
			}
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					if (sub != null) removeFromList(sub);
					fileBrowser.openStorage(new OneDriveFile(url, true, MainActivity.this), !added, false, true);
				}
			}, this);
			onRemoteAdded();
			break;
		}
		case 30: {
			if (resultCode == RESULT_OK) {
				if (intent != null && intent.getBooleanExtra("changed", false)) {
					restartApp(null);
				} else if ((guideFlags & 0x2000000) != 0 || !showHelp()) {
					reloadList();
				}
			}
			break;
		}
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
			reloadList();
			break;
		}
		case 52: {
			if (intent != null) {
				String path = searchFolder;
				searchFolder = intent.getStringExtra("home");
				if (viewPager != null && viewPager.getCurrentItem() == 2) {
					searchPanel.reset();
					// Refreshes only when the home folder really changed: null to a path, a path
					// to null, or "a" to "b". reset() runs on the search tab either way.
					if ((path == null) ^ (searchFolder == null) ||
							path != null && !path.equals(searchFolder)) {
						searchPanel.refresh();
					}
				}
			}
			break;
		}
		case 11: {
			if (intent != null) {
				int action = intent.getIntExtra("action", 0);
				if (action == 9) openBlog();
				else if (action == 5) V14MenuActivity.showOrientationDialog(this, new Runnable() {
					@Override
					public void run() {
						// Orientation value 4 is requested as 10. Every other value passes through
						// unchanged.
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
			// Applied only while the filesystem tab is showing.
			if (viewPager != null && viewPager.getCurrentItem() == 0 && str != null) {
				fileBrowser.showFolder(resolveReadable(new File(str)));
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
			// The tree opens only if the permission was actually taken.
			if (BookmarkChecker.takeUriPermission(this, uri)) {
				fileBrowser.openStorage(TreeStorage.open(this, uri), true, false, true);
				TreeStorage.showHint(this);
			}
		
			break;
		}
		case 0: {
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
					openInViewer(file2, null, last, false, fileTypeOf(file2.getName()), 1, false);
					break;
				}
				if (textViewer) {
					listNeedsRefresh = false;
					openInViewer(file2, null, false, false, fileTypeOf(file2.getName()), 2, false);
					break;
				}
				// Cleared before the search so a mode from an earlier file is not carried to the
				// next one.
				pendingAutoNext = 0;
				if (closed) {
					BackupHelper.recordClosed(file2, MainActivity.this);
					// ~0xffff00 keeps bits 31-24 and 7-0, so the result is negative only when bit
					// 31 of optionFlags is set. For example, 0x80000001 & ~0xffff00 = 0x80000001 <
					// 0, but 0x7f000000 stays positive. With that bit set, the closed file is
					// recorded and the list is only marked for refresh; no next file is searched.
					if ((optionFlags & ~0xffff00) < 0) {
						listNeedsRefresh = true;
						break;
					}
					// The "lastfile" extra names a file in the same folder as "file". The
					// next-file search then starts from it.
					String lastName = intent.getStringExtra("lastfile");
					if (lastName != null) {
						file2 = new File(file2.getParentFile(), lastName);
					}
					final String viewerType = intent.getStringExtra("viewer");
					final int autoNext = intent.getIntExtra("autonext", 0);
					final boolean remote = BackupHelper.isRemotePath(this, file2.getAbsolutePath());
					if (remote) {
						LoadingDialog.show(this);
					}
					listNeedsRefresh = false;
					final File file3 = file2;
					AppUtils.runInBackground(new Runnable() {
						@Override
						public void run() {
							final File current = findNextFile(file3, extension, viewerType, false, remote);
							// The search runs off the UI thread, so the activity may be gone by
							// the time it finishes.
							if (isDestroyed()) return;
							if (current != null) {
								// A non-negative nextOpenMode asks the user before opening. A
								// negative one opens the next file directly and carries the
								// auto-next mode.
								if (nextOpenMode >= 0) {
									LoadingDialog.dismiss();
									try {
										askOpenNext(current, null, getString(R.string.nextopen), true);
									} catch (NullPointerException e) {
									}
									listNeedsRefresh = true;
									return;
								}
								String ext = AppUtils.getExtension(current.getName());
								boolean isText = AppUtils.isTextExtension(ext);
								// Modes 2 and 6 carry over only from a text file to a text or epub
								// file. Mode 4 carries over only when neither file is text.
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
										// A remote file that canUseFile rejects is opened through
										// its entry instead of as a plain file.
										if (remote && !BookmarkChecker.canUseFile(current)) {
											openEntry(current, BackupHelper.getEntry(MainActivity.this, current.getAbsolutePath(), false), true);
										} else {
											openFile(current, null, false, true);
										}
									}
								});
							} else {
								// With no next file, the filesystem tab shows the folder again.
								// Any other tab only marks the list for refresh.
								if (viewPager.getCurrentItem() == 0 && fileBrowser != null) {
									fileBrowser.showFolder(null);
								} else {
									listNeedsRefresh = true;
									LoadingDialog.dismiss();
								}
								// The "no next" toast and auto-next cancel happen only in
								// direct-open mode. In ask mode the user has no pending
								// auto-advance.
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
					FileEntry entry = BackupHelper.getEntry(this, file2.getAbsolutePath(), false);
					boolean image = AppUtils.isImageExtension(extension);
					// Non-local entries that canUseFile rejects go through openEntry. Everything
					// else opens as a file, with images flagged.
					if (entry.type() > EntryTypes.LOCAL && !BookmarkChecker.canUseFile(file2)) {
						listNeedsRefresh = false;
						openEntry(file2, entry, next);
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
			// Forced-viewer results and the bit-31 path break out earlier, so they leave these two
			// modes unchanged.
			ImageViewView.autoNextMode = 0;
			TextViewView.lastDisplayMode = 0;
			break;
		}
		}
		} catch (Throwable t) {
		}
		resultReceived = true;
	}
}
