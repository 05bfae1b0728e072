package my.garlelio;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.archive.CloudFile;
import archive.DocumentEntry;
import archive.DriveInfo;
import app.archive.StorageConstants;
import documents.DocumentAccess;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AppExit;
import my.maru2.R;

public class MainActivity extends FragmentActivity {

    public static MainActivity instance;
    static GalleryActions fileBrowser;
    static FileTransferCallback recentFragment;
    static OperationCallback searchFragment;

    static AdSimpleDialog currentPageView;
    QuestionDialog refreshView;
    DriveChooser listFilter;

    boolean finishedFlag;
    ViewGroup contentContainer;
    View emptyView;
    static boolean selectionMode;
    int counter;
    public static int adCount;
    int defaultMode;
    AdBannerManager ad;
    FloatingActionsMenu fabMenu;
    boolean dirty;

    public static int ani2;
    public static int backspace;
    public static int readerMode;
    public static int invert2;

    public static int orientation;
    public static int savedOrientation;
    static boolean showDriveWarn;

    static boolean darkTheme;
    public static boolean keyboardMode;
    private boolean resumed;
    private boolean destroyedFlag;
    static String brightSet;
    boolean destroyed;

    View anchorView;

    static int sortMode;
    static int paging2;
    static int arrangeImage;
    static int statusBar;

    static int bright2;
    static int borderColor;
    public static int currentPage;
    static int columnCount;
    public static int fileOpt2;

    static int exitFlags;
    static boolean cacheEnabled;
    static int textGuide;
    static int pendingResult;
    static int keyboard;
    static DriveInfo currentItem;
    static int fileFilter2;
    boolean exiting;
    static boolean pathVisible;
    boolean searching;
    static int guide;
    boolean finishedFlag2;
    boolean layoutChanged;
    private Object lock;
    public static int fontIdx;
    static int nextAlg;
    static int runCount;
    static int lastLang;
    static int showProgress;
    public static int colorIdx;
    static boolean bookmarkVisible;
    static boolean excludeChanged;
    static ClipData clipData;
    boolean busy;
    MarginHeightAnimation bottomSheet;
    SlidingTabLayout tabLayout;
    static ViewPager viewPager;
    static FileEntry pendingAction;
    static long lastActionTime;
    static long lastPauseTime;
    private MainPagerAdapter pagerAdapter;
    private Comparator<File> fileComparator;
    private FileFilter supportedFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Accepts only regular files with a supported extension.
            return file.isFile() && AppUtils.isSupportedFile(AppUtils.getExtension(file.getName()));
        }
    };

    public void rewindAll(View view) {

        // Acts only in selection mode on page 1.
        if (selectionMode && viewPager.getCurrentItem() == 1) {
            recentFragment.onDone();
            excludeChanged = true;
        }
    }


    static class FileEntry {
        File file;
        int action;
        int kind;
        Object extra;
        Uri uri;

        FileEntry(File file, int kind, int action) {
            this.file = file;
            this.kind = kind;
            this.action = action;
        }
    }


    static class ClipData {
        List<CloudFile> items;
        int index;

        ClipData(List<CloudFile> items, int index) {
            this.items = items;
            this.index = index;
        }
    }

    public void pasteAll(View view) {
        AdCheckDialog dialog;
        // Pasting needs a clipboard. Restricted storage and non-local targets only get a warning;
        // local targets are copied into currentItem as a folder.
        if (clipData != null) {
            if (((DriveInfo) currentItem).type() == StorageConstants.TYPE_RESTRICTED) {
                dialog = new AdCheckDialog(this, getString(R.string.warning), getString(R.string.notsupportbelow29), false, false);
            } else if (currentItem.type() <= StorageConstants.LAST_LOCAL_TYPE) {
                File file = (File) currentItem;
                // Folders in DriveChooser.files need write access resolved through StorageHelper2
                // before copying; other local folders are copied directly.
                if (StorageHelper2.isPathInList(file.getAbsolutePath(), DriveChooser.files)) {
                    StorageHelper2.checkWritePermission(file, this, 5, new StorageHelper2.PermissionCallback() {

                        @Override
                        public void onUriResolved(Uri uri, String path) {
                            try {
                                StorageHelper2.checkTargetFolder(MainActivity.this, clipData, file, true, false, null);
                            } finally {
                                // Clears the clipboard and refreshes even when the copy throws.
                                clipData = null;
                                fileBrowser.refreshList();
                            }
                        }

                        @Override
                        public void onUriUnresolved(final String path) {
                            currentPageView = new AdSimpleDialog(MainActivity.this, R.string.info) {
                                @Override
                                public void onCancelled() {
                                    currentPageView = null;
                                    if (secondaryClicked) {
                                        StorageHelper2.deleteFile(MainActivity.this);
                                    }
                                }

                                @Override
                                public void onConfirmed() {
                                    currentPageView = null;
                                    // Arguments are (file, kind, action), so this is kind 0 with
                                    // action 5. The clipboard travels in extra so the paste can
                                    // finish after the tree picker returns.
                                    pendingAction = new FileEntry(file, 0, 5);
                                    pendingAction.extra = clipData;
                                    StorageHelper2.requestTreePicker(MainActivity.this, StorageHelper2.buildTreeUriFromPath(path), 42);
                                }
                            };
                            currentPageView.resizeDialog();
                        }
                    });
                    // Returns here because no warning dialog was built on this path; resizeDialog
                    // below is reached only from the warning branches.
                    return;
                } else {
                    try {
                        StorageHelper2.checkTargetFolder(this, clipData, file, true, false, null);
                    } finally {
                        clipData = null;
                        fileBrowser.refreshList();
                    }
                    return;
                }
            }else {
                dialog = new AdCheckDialog(this, getString(R.string.warning), getString(R.string.copyerror3), false, false);
            }
            dialog.resizeDialog();
        }
    }

    public void refresh2(View view) {

        // Storage is picked on the calling thread; bookmarks reload and the page resets to 0 in
        // the background.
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
     * Cycles the low byte of showProgress 0 → 1 → 2 → 0 and keeps the upper bits, so 256 becomes
     * 257, then 258, then 256 again. Any low value other than 0 or 1 also goes back to 0.
     */
    public void showRate(View view) {
        if (viewPager.getCurrentItem() == 1) {
            Button button = (Button) view;
            int mode = showProgress;
            // The button label names the current state: showsize for 1, moddate for 2, showrate
            // for 0.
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

    public void showPath(View view) {
        // Path and bookmark toggles apply only on page 1; the list is redrawn and the choice saved
        // right away.
        if (viewPager.getCurrentItem() == 1) {
            if (pathVisible) {
                pathVisible = false;
            } else {
                pathVisible = true;
            }
            recentFragment.moveFiles(null, null);
            savePreferences(this);
        }
    }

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
            if (bookmarkVisible) {
                bookmarkVisible = false;
            } else {
                bookmarkVisible = true;
            }
            recentFragment.moveFiles(null, null);
            savePreferences(this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Each fragment is cached in a static by the first interface it matches, in this order.
        if (fragment instanceof GalleryActions) {
            fileBrowser = (GalleryActions) fragment;
        } else if (fragment instanceof FileTransferCallback) {
            recentFragment = (FileTransferCallback) fragment;
        } else if (fragment instanceof OperationCallback) {
            searchFragment = (OperationCallback) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // Any Throwable from the default back handling is swallowed so it cannot crash the
        // activity.
        try {
            super.onBackPressed();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        AppUtils.applyLocale(this);
        if (!busy) {
            // While the window is unfocused, multi-select is dropped only if orientation differs
            // from the one recorded at the last pause; counter resets so this happens once.
            if (counter > 0 && counter != getResources().getConfiguration().orientation) {
                counter = 0;
                if (fileBrowser != null) {
                    fileBrowser.setMultiSelect(false);
                }
            }
        } else {
            if (fileBrowser != null) fileBrowser.setMultiSelect(false);
            // Fab position and the ad wait for the next layout pass so they see the new size.
            AppUtils.runOnLayout(emptyView, new Runnable() {
                public void run() {
                    MainActivity.this.positionFab();
                    // Banner instances are released before restarting the ad while adCount is
                    // below 10.
                    if (MainActivity.adCount < 10) {
                        AdBannerManager.releaseInstances();
                    }
                    MainActivity.this.startAd();
                }
            });
        }
        // Open dialogs are rebuilt or dismissed so none keeps the old configuration's layout.
        if (listFilter != null && listFilter.isShowing()) {
            listFilter.dismiss();
            listFilter = new DriveChooser(this);
            listFilter.show2();
        }
        if (refreshView != null && refreshView.isShowing()) {
            AppUtils.dismissQuietly(refreshView);
            showStoragePanel();
        }
        if (currentPageView != null && currentPageView.dialog.isShowing()) {
            currentPageView.dismissDialog();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        initStorage(this);
        setupViews(loadPreferences());
        // The USB receiver and marker file are set up only with all-files access.
        if (Environment.isExternalStorageManager()) {
            StorageHelper2.registerUsbReceiver(this);
            createMarkerFile();
        }
        AppUtils.runInBackground(() -> initializeInBackground(), this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // saveState is skipped when exiting; bookmark state is saved only while destroyed is
        // false.
        if (!exiting) {
            saveState();
        }
        PrefsBackup.writeBackup(this, false, false);
        if (!destroyed) {
            BookmarkStore.saveStateAsync(this);
        }
        // Restoring orientation and unregistering the receiver may throw, for example when the
        // receiver was never registered, so failures are ignored and cleanup continues.
        try {
            setRequestedOrientation(savedOrientation);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(mediaReceiver);
        } catch (Exception ignored) {
        }
        StorageHelper2.unregisterUsbReceiver(this);
        lastActionTime = 0;
        AdBannerManager.releaseAllAds();
        PdfDocumentSource.closeAll();

        TextPageView.releaseAll();
        StorageUtils.clearCache();
        System.gc();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels selection or a pending paste. Next it follows the backspace setting:
        // 1 exits, 2 pops the last selected item, 3 goes to the parent folder. Anything unhandled
        // ends at the storage panel.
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
                    final Object remove = item.remove(item.size() - 1);
                    // When the popped entry was the only one and is already the current item,
                    // reopening it would change nothing, so the storage panel is shown.
                    if (item.size() == 0 && remove.equals(currentItem)) {
                        showStoragePanel();
                        return true;
                    }
                    AppUtils.runInBackground(new Runnable() {
                        public void run() {
                            if (remove instanceof File) {
                                fileBrowser.openFile((File) remove, false, 400);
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
                if (currentItem == null)return true;
                // Local entries never fall through; only TYPE_FILE navigates, other local types
                // just consume the key.
                if (currentItem.type() <= StorageConstants.LAST_LOCAL_TYPE) {
                    if (currentItem.type() == StorageConstants.TYPE_FILE) {
                        browseTo((File)currentItem);
                    }
                    return true;
                } else {
                    final CloudFile aThis = ((CloudFile)currentItem).getParentEntry();
                    // A cloud entry that is its own parent is at the root, so control falls
                    // through to the storage panel.
                    if (!aThis.equals(currentItem)) {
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

        // Runs after the back handling, so back never reaches the shared key handler.
        if (AppUtils.handleKeyEvent(this, event, R.string.keyboarddesc_main)) return true;

        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (viewPager.getCurrentItem() == 0) {
                fileBrowser.setSortMode(keyCode);
            }
            goParent(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            if (event.isCtrlPressed()) {
                showOpt(null);
                return true;
            }
            ViewGroup parent = (ViewGroup) getWindow().getDecorView();
            View find = FocusFinder.getInstance().findNextFocus(
                    parent, getCurrentFocus(),
                    event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
            // With no next focusable view, Tab falls through to the default handling.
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
        // Orientation values are positive, so counter 0 means no orientation was recorded at
        // pause.
        counter = getResources().getConfiguration().orientation;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intent intent = new Intent(this, V14MenuActivity.class);
        intent.putExtra("layout", R.layout.mainmenu_bottom);
        intent.putExtra("class", "MainActivity");
        intent.setFlags(1140916224);
        intent.putExtra("width", anchorView.getWidth());

        startActivityForResult(intent, 11);
        // Returning false keeps the system options menu hidden; V14MenuActivity is shown instead.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only starts the lock screen and sets cacheEnabled; the rest of the
        // setup runs on later resumes.
        if (!cacheEnabled) {
            cacheEnabled = true;
            AppUtils.startLockScreen(this);
        } else {
            selectionMode = false;
            exiting = false;
            anchorView = getWindow().getDecorView();
            if (Environment.isExternalStorageManager()) {
                if (finishedFlag) {
                    finishedFlag = false;
                    if (!Environment.isExternalStorageManager()) {
                        Toast.makeText(this, R.string.nopermission, 0).show();
                        return;
                    }
                    if (fileBrowser != null) fileBrowser.openFile(null, true, 400);
                    StorageHelper2.registerUsbReceiver(this);
                }
                try {
                    // A null pointer during startup is treated like a missing page: the views are
                    // rebuilt from the "guelga-pref" preferences and startup is tried once more.
                    if (isCurrentPageMissing()) {
                        setupViews(getSharedPreferences("guelga-pref", 0));
                    }
                    applyStartupState();
                } catch (NullPointerException e) {
                    setupViews(getSharedPreferences("guelga-pref", 0));
                    applyStartupState();
                }
                runCount++;
            } else {
                new AdCheckDialog(this, getString(R.string.guide), getString(R.string.permissionguide), getString(R.string.ook), null) {
                    @Override
                    public void onCancelled() {
                        Toast.makeText(MainActivity.this, R.string.nopermission, 0).show();
                    }

                    @Override
                    public void onConfirmed() {
                        // finishedFlag marks a trip to the all-files permission screen, so the
                        // next resume reopens the file list and registers the USB receiver.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending paste is dropped rather than saved with the instance state.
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
            int mode = fileOpt2;
            // Bit 65536 of fileOpt2 turns off the installed-plugin check; while it is clear, the
            // dialog comes back on each daily pass as long as plugins are found.
            if ((mode & 65536) == 0) {
                final String[] plugins = findInstalledPlugins(this);
                if (plugins != null) {
                    AdCheckDialog dialog = new AdCheckDialog(this, getString(R.string.info), AppUtils.highlightText(getString(R.string.del_plugin)), getString(R.string.deleteall), false, true) {

                        @Override
                        public void onConfirmed() {
                            // Opens the system app-details screen once for each plugin package, so
                            // the user can remove them one by one.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // busy mirrors window focus; onConfigurationChanged reads it to choose between an
        // immediate relayout and the orientation check against counter.
        busy = hasFocus;
        if (hasFocus) {
            if (cacheEnabled) {
                startAd();
                checkRestoreBackup();
                if (viewPager.getCurrentItem() == 0 && fileBrowser != null) {
                    // A pending action runs only once a uri has been set on it. It is cleared
                    // before use so a later focus change cannot replay it.
                    if (pendingAction != null && pendingAction.uri != null) {
                        FileEntry restoredShareTarget = pendingAction;
                        pendingAction = null;
                        String finalPath = StorageHelper2.uriToPath(restoredShareTarget.uri);
                        if (finalPath != null) {
                            // Action codes match the FileEntry built before the request: 6 opens
                            // the file, 5 finishes a paste, 4 shows the new-file dialog.
                            if (restoredShareTarget.action == 6) {
                                openFile(restoredShareTarget.file, null, false, false, 2, 4, false);
                            } else if (restoredShareTarget.action == 5) {
                                try {
                                    StorageHelper2.checkTargetFolder(MainActivity.this, (ClipData) restoredShareTarget.extra, restoredShareTarget.file, true, false, null);
                                } finally {
                                    clipData = null;
                                    fileBrowser.refreshList();
                                }
                            } else if (restoredShareTarget.action == 4) {
                                FilesystemFragmentV21.showNewFileDialog(this, fileBrowser, new DocumentEntry(restoredShareTarget.file.getAbsolutePath(), DocumentAccess.fromTreeUri(this, restoredShareTarget.uri), finalPath, this));
                            }
                        }
                    }
                    // Hands the focus target saved at focus loss back to the fragment of the
                    // visible page.
                    fileBrowser.onItemSelected(lock);
                } else if (viewPager.getCurrentItem() == 1 && recentFragment != null) {
                    recentFragment.onItemSelected(lock);
                } else if (viewPager.getCurrentItem() == 2 && searchFragment != null) {
                    searchFragment.onItemSelected(lock);
                }
                if (destroyedFlag) {
                    destroyedFlag = false;
                    final AdCheckDialog installAlert = new AdCheckDialog(this, getString(R.string.guide), AppUtils.highlightText(getString(R.string.updated)), null, false, true, true, getString(R.string.restore), false) {

                        @Override
                        public void onCancelled() {
                            // Unless isShowAgainUnchecked() reports true, bit 131072 of guide is
                            // set and saved; the same rule holds on confirm.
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
}
