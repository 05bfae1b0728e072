package my.garlelio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.archive.CloudFile;
import vfs.DocumentDir;
import app.archive.DocumentFile2;
import vfs.FileEntry;
import app.archive.PathFile;
import app.archive.StorageConstants;
import my.dorvitra.ext.FloatingActionsMenu;
import my.onedrive.AddSftpActivity;
import my.onedrive.AddSmbActivity;
import my.onedrive.DropboxFile;
import my.onedrive.FtpFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteLauncher;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends FragmentActivity {
    static int sortOrder;
    static String favorites;
    static File homeDir;
    static int fileOpt;
    static FileEntry currentDir;
    public static int resolution;
    public static int backspace;
    static boolean excludeChanged;
    public static int resultCode;
    public static int columnCount;
    static boolean contentChanged;
    public static int fullscreen2;
    static int guide;
    static int marginFlags;
    public static int expand;
    static int expandInfo;
    public static int currentPage;
    static int viewFlags;
    static int listFlags;
    static int tabFlags;
    static boolean showPath;
    static boolean fullscreen;
    static boolean keepScreenOn;
    static long lastSyncTime;
    static long lastCheckTime;
    static boolean selectionMode;
    static FileBrowser fileBrowser;
    static RecentPage recentPage;
    static SearchPage searchPage;
    public static boolean darkTheme;
    static String speechInfo;
    static String lastQuery;
    public static int adCount2;
    static ViewPager viewPager;

    int fileCount;
    ListController listController;
    int selectedCount;
    AdBannerManager ad;
    ViewGroup garleLio;
    boolean initialized;
    private MainPagerAdapter pagerAdapter;
    private Object holder;
    boolean destroyed;
    private boolean pendingRefresh;
    int counter;
    SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    View emptyView;
    ViewGroup contentContainer;
    boolean stateSaved;
    boolean pendingReload;
    boolean visible;
    View anchorView;
    private Comparator<File> fileComparator;
    DriveChooser driveChooser;

    HashMap<String, Bitmap> thumbnailCache = new HashMap<>();

    private FileFilter fileFilter = new FileFilter() {
      @Override
      public boolean accept(File f) {
          // Accepts only regular files whose extension counts as text; directories are rejected.
          return f.isFile() && AppUtils.isTextExtension(AppUtils.getExtension(f.getName()));
      }
    };

    public void changeFolder(View v) {
        // Changing the search folder is refused while a search is running.
        if(searchPage.isSearching()) {
            Toast.makeText(this, my.maru2.R.string.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
        // With favorites, three choices: yes searches all folders, no offers shortcuts, and the
        // neutral button opens the folder picker.
        if(favorites != null) {
            new AdConfirmDialog(this, getString(my.maru2.R.string.changefolder3), getString(my.maru2.R.string.changefolder3_desc), getString(my.maru2.R.string.allfolder), getString(my.maru2.R.string.shortcut), getString(my.maru2.R.string.onefolder), false, true) {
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
                    // One slot longer than the shortcut list because the home folder takes index
                    // 0, so list index i > 0 maps to shortcuts[i - 1].
                    String[] entries = new String[shortcuts.length + 1];
                    entries[0] = MainActivity.this.getString(my.maru2.R.string.gohome) + "\t" + MainActivity.homeDir.getAbsolutePath();
                    int pos = 1;
                    String[] list = entries;
                    for(String shortcut: shortcuts) {
                        // Every favorites line must contain a tab, or parts[1] throws.
                        String[] parts = shortcut.split("\t");
                        // The resolved path is shown and used if found; otherwise the stored line
                        // is kept unchanged.
                        String tmp = StorageUtils.resolvePath(MainActivity.this, parts[1]);
                        if(tmp != null) {
                            list[pos] = parts[0] + "\t" + tmp;
                        }
                        else {
                            list[pos] = shortcut;
                        }
                        ++pos;
                    }

                    new ChoiceDialog(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.shortcut), list, 0, null, false, true) {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View itemView, int index, long id) {
                            if(index > 0) {
                                // The remote check reads the stored path from shortcuts, not the
                                // resolved one in list; index 0 (home) is never remote, so it is
                                // skipped.
                                String[] parts = shortcuts[index - 1].split("\t");
                                if(StorageUtils.toRemoteFile(MainActivity.this, parts[1], true).type() > StorageConstants.MAX_LOCAL) {
                                    Toast.makeText(MainActivity.this, my.maru2.R.string.unsupportremote, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            close();
                            // The folder passed on is the second tab field of the displayed entry,
                            // i.e. the resolved path when resolution succeeded.
                            MainActivity.this.setSearchFolder(list[index].split("\t")[1]);
                        }
                    }.open();
                }
            }.open();
            return;
        }
        // Without favorites, confirm searches all folders and the secondary button opens the
        // picker.
        AdCheckDialog dialog = new AdCheckDialog(this, getString(my.maru2.R.string.changefolder3), getString(my.maru2.R.string.changefolder3_desc), getString(my.maru2.R.string.allfolder), getString(my.maru2.R.string.onefolder)) {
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

    public void changeSearchOpt(View v) {
        if(searchPage.isSearching()) {
            Toast.makeText(this, my.maru2.R.string.pleasestopsearch, Toast.LENGTH_SHORT).show();
            return;
        }
        // Bits 0x40000 and 0x80000 are stored inverted (set means the option is off), while
        // 0x100000 and 0x800000 are set when the option is on.
        new CheckListDialog(this, getString(my.maru2.R.string.searchopt), this.getResources().getStringArray(my.maru2.R.array.searchopt), new boolean[]{(fileOpt & 0x40000) == 0, (fileOpt & 0x80000) == 0, (fileOpt & 0x100000) != 0, (fileOpt & 0x800000) != 0}) {
            @Override
            public void onChecked(boolean[] checked) {
                // Each mask is the complement of its bit, so only that one flag changes:
                // 0xFFFBFFFF == ~0x40000, 0xFFEFFFFF == ~0x100000.
                fileOpt = checked[0] ? fileOpt & 0xFFFBFFFF : fileOpt | 0x40000;
                fileOpt = checked[1] ? fileOpt & 0xFFF7FFFF : fileOpt | 0x80000;
                fileOpt = checked[2] ? fileOpt | 0x100000 : fileOpt & 0xFFEFFFFF;
                fileOpt = checked[3] ? fileOpt | 0x800000 : fileOpt & 0xFF7FFFFF;
                MainActivity.savePreferences(MainActivity.this);
            }
        }.open();
    }

    public void changeSort2(View v) {
        // sortOrder is the index into these six labels, so reordering them changes what saved
        // values mean.
        new ChoiceDialog(this, getString(my.maru2.R.string.selectsort2), new String[]{this.getString(my.maru2.R.string.sort_name_up2), this.getString(my.maru2.R.string.sort_name_dw2), this.getString(my.maru2.R.string.sort_path_up), this.getString(my.maru2.R.string.sort_path_dw), this.getString(my.maru2.R.string.sort_date_up), this.getString(my.maru2.R.string.sort_date_dw)}, sortOrder) {
            @Override
            public void onChoice() {
                sortOrder = this.selected;
                MainActivity.savePreferences(MainActivity.this);
                // Re-sorting only runs when there are results; the new order is saved either way.
                if(MainActivity.searchPage.getItems().size() > 0) {
                    AppUtils.showWaitingDialog(MainActivity.this, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The view is refreshed on the UI thread before the sort moves to the
                            // background.
                            MainActivity.searchPage.updateView();
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        MainActivity.searchPage.sortResults();
                                    }
                                    finally {
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils.dismissQuietly(dialogInterface);
                                                MainActivity.searchPage.setBusy(false);
                                                MainActivity.searchPage.apply();
                                            }
                                        });
                                    }
                                }
                            }, MainActivity.this);
                        }
                    });
                }
            }
        }.open();
    }

    public void changeStorageView(View v) {
        // The panel is shown unless expand is 1, in which case only the storage bar is shown; any
        // selection in progress is cancelled.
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
        new MainMenuAction(this, this, getString(my.maru2.R.string.viewsetup), new String[]{MainActivity.this.getString(my.maru2.R.string.selectsort2), MainActivity.this.getString(my.maru2.R.string.extfilter), MainActivity.this.getString(my.maru2.R.string.preview)}, -1).open();
    }

    public void checkAll(View v) {
        if(!selectionMode) {
            return;
        }
        // Page 0 is the file browser and page 1 the recent list; other pages ignore select-all.
        if(viewPager.getCurrentItem() == 0) {
            fileBrowser.selectAll();
            return;
        }
        if(viewPager.getCurrentItem() == 1) {
            recentPage.selectAll();
        }
    }

    public void copyAll(View v) {
        this.runOnSelected(2);
    }

    public void createFolder(View v) {
        // Only local folders can take a new folder; the cast below relies on that type check.
        if(currentDir.type() > StorageConstants.MAX_LOCAL) {
            new AdCheckDialog(this, getString(my.maru2.R.string.warning), getString(my.maru2.R.string.copyerror3), false, false).resizeDialog();
            return;
        }
        try {
            File dir = (File) currentDir;
            NewNameDialog newNameDialog = new NewNameDialog(this, getString(my.maru2.R.string.createfolder), getString(my.maru2.R.string.createfolder_desc), dir, null, "", true) {
                @Override
                public void onCreated(File file, boolean z) {
                    // Paths that need document access get a tree-backed DocumentDir; other paths
                    // use the plain directory.
                    DocumentDir parent = StorageHelper2.needsDocumentAccess(dir.getAbsolutePath()) ? DocumentDir.fromTree(dir, MainActivity.this) : new DocumentDir(dir);
                    File created = parent.createDir(file.getName());
                    if(created != null) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.foldercreated), Toast.LENGTH_SHORT).show();
                        MainActivity.fileBrowser.openFolder(created);
                        return;
                    }
                    new AdCheckDialog(MainActivity.this, MainActivity.this.getString(my.maru2.R.string.createfolder), MainActivity.this.getString(my.maru2.R.string.foldererror), false, false).resizeDialog();
                }
            };
            newNameDialog.hideCheckbox();
            newNameDialog.resizeDialog();
        }
        catch(Exception e) {
            MainActivity.fileBrowser.reload();
        }
    }

    public void cutAll(View v) {
        this.runOnSelected(3);
    }

    void openPath(String path) {
        RemoteLauncher.open(this, StorageUtils.fromPath(path), null, StorageConstants.TYPE_PATH);
    }

    public void deleteAll(View v) {
        // Bulk delete applies only to the file browser page (index 0) while in selection mode.
        if(!selectionMode || viewPager.getCurrentItem() != 0) {
            return;
        }

        List selected = MainActivity.fileBrowser.getSelectedFiles();
        if(selected.size() > 0) {
            FileEntry dir = currentDir;
            // In a remote folder every selection is converted to a remote file and sent to the
            // remote delete dialog instead.
            if(dir != null && dir.type() > StorageConstants.MAX_LOCAL) {
                List<CloudFile> remoteFiles = new ArrayList<>();
                for(File file: (List<File>) selected) {
                    remoteFiles.add(StorageUtils.toRemoteFile(this, file.getAbsolutePath(), file.isDirectory()));
                }

                FileActions.showDeleteListDialog(remoteFiles, this, null);
                return;
            }

            // Only the first selected file is checked. A result of 2 stops the delete here; the
            // callback later applies the granted tree URI and marks content as changed.
            if(StorageHelper2.isPathInList(((File) selected.get(0)).getAbsolutePath(), DriveChooser.files)
                    && StorageHelper2.checkWritePermission((File) selected.get(0), this, 0, new StorageHelper2.PermissionCallback() {
                @Override
                public void onUriResolved(Uri uri, String path) {
                    MainActivity.fileBrowser.applyTreeUri(uri, path);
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

    public void deleteFile(View v) {
        // Deleting from the recent list also marks the exclusions as changed.
        if(!selectionMode || viewPager.getCurrentItem() != 1) {
            return;
        }

        recentPage.deleteSelected();
        excludeChanged = true;
    }

    void startAddSftp(String name) {
        // Adding a server is refused in multi-window mode.
        if(this.isInMultiWindowMode()) {
            Toast.makeText(this, my.maru2.R.string.notsupportinmulti, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AddSftpActivity.class);
        // 0x4010000 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(0x4010000);
        intent.putExtra("name", name);
        this.startActivityForResult(intent, 25);
    }

    public void excludeAll(View v) {
        if(!selectionMode || viewPager.getCurrentItem() != 1) {
            return;
        }

        recentPage.excludeSelected();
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

    void showFileCacheOptions(boolean flag) {
        int v = 2;
        // If both bits were somehow set, 0x4000000 wins and the dialog shows choice 0.
        if((fileOpt & 0x4000000) != 0) {
            v = 0;
        }
        else if((fileOpt & 0x8000000) != 0) {
            v = 1;
        }
        new ChoiceDialog(this, getString(my.maru2.R.string.tempopt), this.getResources().getStringArray(my.maru2.R.array.filecache), v) {
            @Override
            public void onChoice() {
                // -67108865 == ~0x4000000 and -134217729 == ~0x8000000; both bits are cleared
                // first so that at most one is ever set, and choice 2 leaves both clear.
                fileOpt &= -67108865;
                fileOpt &= -134217729;
                switch(this.selected) {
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
                // flag reopens the storage panel after saving.
                if(flag) {
                    MainActivity.this.showStoragePanel();
                }
            }
        }.open();
    }

    void showAddOtherDialog() {
        Resources resources = this.getResources();
        new ChoiceDialog(this, getString(my.maru2.R.string.addotherapp), new String[]{this.getString(my.maru2.R.string.addftp), this.getString(my.maru2.R.string.addsftp), this.getString(my.maru2.R.string.addsmb), this.getString(my.maru2.R.string.adddav), this.getString(my.maru2.R.string.adddrop), this.getString(my.maru2.R.string.addgdr), this.getString(my.maru2.R.string.addoned), this.getString(my.maru2.R.string.addapp)}, new Bitmap[]{StorageUtils.getFtpIcon(resources), StorageUtils.getSftpIcon(resources), StorageUtils.getSmbIcon(resources), StorageUtils.getDavIcon(resources), StorageUtils.getDropboxIcon(resources), StorageUtils.getGDriveIcon(resources), StorageUtils.getOneDriveIcon(resources), StorageUtils.getAppIcon(resources)}) {
            @Override
            public void onChoice() {
                // Cases must follow the label order above; index 7 and anything beyond falls to
                // addOther.
                switch(this.selected) {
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
        }.open();
    }

    public void goDropbox(View v) {
        DriveChooser.confirmDropbox(this);
    }

    public void goGDrive(View v) {
        DriveChooser.confirmGoogleDrive(this);
    }

    public void goHome(View v) {
        // Shortcuts are offered only on the file browser page.
        if(viewPager.getCurrentItem() == 0) {
            if((guide & 0x10000) == 0) {
                // The explanation is marked as seen and saved before it opens, so it appears only
                // once; either button then shows the shortcuts.
                guide |= 0x10000;
                MainActivity.savePreferences(this);
                new AdCheckDialog(this, this.getString(my.maru2.R.string.gohome) + "/" + this.getString(my.maru2.R.string.shortcut), this.getString(my.maru2.R.string.shortcut_desc), false, false) {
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

    public void goParent(View v) {
        // Ignored off the browser page, during selection, or before any folder is open.
        if(viewPager.getCurrentItem() != 0 || selectionMode || currentDir == null) {
            return;
        }

        if(currentDir.type() == StorageConstants.TYPE_LOCAL) {
            File parent = ((File) currentDir).getParentFile();
            // getParentFile() returns null at a filesystem root, so nothing happens there.
            if(parent != null) {
                // Opening the parent runs in the background rather than on the UI thread.
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.fileBrowser.openFolder(MainActivity.this.resolveReadable(parent));
                    }
                }, this);
            }

            return;
        }

        if(currentDir.type() > StorageConstants.MAX_LOCAL) {
            CloudFile cloudFile = (CloudFile) currentDir;
            CloudFile parent = cloudFile.getParentEntry();
            // A remote root reports itself as its own parent, which stops upward navigation.
            if(!cloudFile.equals(parent)) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.fileBrowser.openRemote(parent, true, false, true);
                    }
                }, this);
            }
        }
    }

    public void goSDCard(View v) {
        // Storage roots are listed again on every call so newly mounted volumes appear.
        DriveChooser.files = StorageHelper2.listStorageRoots(this);
        DriveChooser.openLocalFile(this);
    }

    /**
     * On first run only the initial settings screen opens; help waits for a later call and shows
     * only while bit 0x2000000 is still clear.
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
     * Does nothing once the activity is destroyed. stateSaved is set only when the write succeeds;
     * any failure is reported instead of thrown.
     */
    void saveState() {
        if(this.destroyed) {
            return;
        }

        try {
            SharedPreferences.Editor editor = this.getSharedPreferences("guelga-pref", 0).edit();
            MainActivity.writePreferences(editor);
            if(currentDir != null) {
                // Order matters: FTP, SSH and REMOTE are matched by exact type, the rest by bit
                // tests, so a type carrying several bits takes the first match. Anything unmatched
                // is treated as a plain File.
                editor.putString("mydir", (currentDir.type() == StorageConstants.TYPE_FTP ? ((FtpFile) currentDir).getAbsolutePath() : (currentDir.type() == StorageConstants.TYPE_SSH ? ((SshFile) currentDir).getAbsolutePath() : (currentDir.type() == StorageConstants.TYPE_REMOTE ? ((RemoteFile) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_DROPBOX) != 0 ? ((DropboxFile) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_STORAGE) != 0 ? ((RemoteStorage) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_PATH) != 0 ? ((PathFile) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_ONEDRIVE) != 0 ? ((OneDriveFile) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_WEBDAV) != 0 ? ((WebDavFile) currentDir).getAbsolutePath() : ((currentDir.type() & StorageConstants.TYPE_DOCUMENT) != 0 ? ((DocumentFile2) currentDir).getAbsolutePath() : ((File) currentDir).getAbsolutePath()))))))))));
            }

            if(fileBrowser != null) {
                editor.putString("mydir-pos", MainActivity.fileBrowser.getPositionState());
            }

            // apply() writes asynchronously, so a read right after this may not see the new values
            // on disk.
            editor.apply();
            this.stateSaved = true;
        }
        catch(Exception exception) {
            AppUtils.sendErrorReport(this, AppUtils.getStackTraceString(exception), my.maru2.R.string.errormail_title);
        }
    }

    boolean showHelp() {
        // The seen bit is saved before the orientation check, so in landscape the help counts as
        // shown even though nothing opens and false is returned.
        guide |= 0x2000000;
        MainActivity.savePreferences(this);
        // 1 is Configuration.ORIENTATION_PORTRAIT.
        if(this.getResources().getConfiguration().orientation != 1) {
            return false;
        }

        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("w", this.anchorView.getWidth());
        intent.putExtra("h", this.anchorView.getHeight());
        // 0x40010000 is FLAG_ACTIVITY_NO_HISTORY | FLAG_ACTIVITY_NO_ANIMATION, so the help screen
        // is not kept in the back stack.
        intent.setFlags(0x40010000);
        intent.putExtra("src", my.maru2.R.drawable.help_main);
        intent.putExtra("width", this.anchorView.getWidth());
        this.startActivity(intent);
        return true;
    }

    void startInitSettings() {
        Intent intent = new Intent(this, InitSettings.class);
        // 0x44010000 is NO_HISTORY | CLEAR_TOP | NO_ANIMATION.
        intent.setFlags(0x44010000);
        this.startActivityForResult(intent, 30);
    }
}
