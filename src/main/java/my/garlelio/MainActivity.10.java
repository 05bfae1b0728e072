package my.garlelio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import my.dorvitra.ext.FloatingActionsMenu;
import my.maru2.R;
import storage.StorageEntry;
import storage.StorageInfo;
import storage.StorageType;

public class MainActivity extends FragmentActivity {

    static int savedIndex;
    // bits 8-15: file sort order, bits 16-23: bookmark sort order
    static int sortFlags;
    // 0x100: ask which viewer to use, 0x80: use the text viewer
    static int preferences;
    public static int displayMode;
    public static int colorMode;
    static int savedTab;
    static boolean initialized;
    static boolean nameSortUsed;
    static BookmarkList bookmarkList;
    static boolean refreshPending;
    public static int textSize;
    public static int lineHeight;
    public static int adType;
    static int scrollOffset;
    static ViewPager viewPager;
    static int lastPage;
    int defaultViewer;
    AdBanner adBanner;
    ViewGroup adContainer;
    boolean paused;
    private StorageAdapter2 tabAdapter;
    private Object lock;
    private boolean fallbackSet;
    int selection;
    SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    ViewGroup contentLayout;
    boolean resumed;
    View anchorView;
    private Comparator<File> fileComparator;
    ListController listController;
    HashMap<String, Bitmap> thumbnails = new HashMap<>();
    Handler handler = new Handler();

    public void showSort(View view) {
        // Does nothing unless page 1 of the pager is showing.
        if (viewPager.getCurrentItem() == 1) {
            ChoiceDialog dialog = new ChoiceDialog(this, getString(R.string.selectsort), getString(R.string.align_desc),
                    getString(R.string.filesort), getString(R.string.bmsort)) {
                @Override
                public void onClosed() {
                    if (secondChosen) {
                        String[] items = {getString(R.string.sort_add),
                                getString(R.string.bm_pos_up2),
                                getString(R.string.bm_name_up2)};
                        int current = sortFlags >> 16 & 0xff;
                        new ListDialog(MainActivity.this, getString(R.string.bmsort), items, current) {
                            @Override
                            public void onChosen() {
                                int chosen = selected;
                                // Picking the order already in use skips the refresh and the save.
                                if (chosen != current) {
                                    // Replaces only bits 16-23 and keeps the rest. For example,
                                    // 0x00010200 with chosen = 2 becomes 0x00020200. chosen must
                                    // fit in 8 bits, or it spills into higher bits.
                                    sortFlags = chosen << 16 | sortFlags & ~0xff0000;
                                    bookmarkList.refresh(null, null);
                                    savePreferences(MainActivity.this);
                                    // nameSortUsed is only ever set here, once, when index 2 is
                                    // picked.
                                    if (selected == 2 && !nameSortUsed) {
                                        nameSortUsed = true;
                                    }
                                }
                            }
                        }.showList();
                    }
                }

                @Override
                public void onFirstChosen() {
                    String[] items = {getString(R.string.sort_add),
                            getString(R.string.file_path_up2),
                            getString(R.string.file_path_dw2)};
                    int current = sortFlags >> 8 & 0xff;
                    new ListDialog(MainActivity.this, getString(R.string.filesort), items, current) {
                        @Override
                        public void onChosen() {
                            int chosen = selected;
                            if (chosen != current) {
                                // Replaces only bits 8-15. For example, 0x00010200 with chosen = 1
                                // becomes 0x00010100. chosen must fit in 8 bits, or it overwrites
                                // the bookmark order.
                                sortFlags = chosen << 8 | sortFlags & ~0xff00;
                                bookmarkList.refresh(null, null);
                                savePreferences(MainActivity.this);
                            }
                        }
                    }.showList();
                }
            };
            dialog.prepare();
            dialog.showChoices();
        }
    }

    public void startAd() {
        // The old banner is destroyed before its reference is replaced, so only one banner is
        // active at a time.
        AdBanner previous = adBanner;
        if (previous != null) {
            previous.destroy();
        }
        AdBanner banner = adBanner = AdBanner.create(adContainer, this, adType);
        // Only the first banner created gets the failure handler. fallbackSet stays true, so
        // banners from later calls have none.
        if (!fallbackSet) {
            fallbackSet = true;
            banner.setOnFailed(new Runnable() {
                @Override
                public void run() {
                    AdBanner.createFallback(MainActivity.this, null, true).load();
                }
            });
        }
        adBanner.load();
    }

    void showQuestion(File file, File secondFile, String message, boolean next) {
        // file must have a parent directory, or getParentFile() returns null and the next line
        // throws.
        File parentFile = file.getParentFile();
        StorageInfo info = StorageHelper.getStorage(this, parentFile.getAbsolutePath(), true);
        // For non-local storage, the question is dropped silently when the storage is unsupported
        // or no access is found for the parent path.
        if (info.type() > StorageType.LOCAL) {
            if (info.type() == StorageType.UNSUPPORTED) {
                return;
            }
            if (StorageHelper.findAccess(this, parentFile.getAbsolutePath()) == null) {
                return;
            }
        }
        Intent intent = new Intent(this, QuestionActivity.class);
        intent.setFlags(1140916224);
        intent.putExtra("file", file.getAbsolutePath());
        // "file2" is only put when a second file is given.
        if (secondFile != null) {
            intent.putExtra("file2", secondFile.getAbsolutePath());
        }
        intent.putExtra("msg", message);
        intent.putExtra("next", next);
        // anchorView must already be laid out, or its width is 0.
        intent.putExtra("width", anchorView.getWidth());
        startActivityForResult(intent, 0);
    }

    void openFile(File target, String path, boolean ask, boolean cachedAction) {
        int fileType = fileTypeOf(target.getName());

        // Types 2 and 16 always open in mode 2, and types 1 and 8 in mode 1, whatever the
        // preferences say. Other types follow the cached viewer, the entry kind, then the
        // preference bits.
        if (fileType == 2 || fileType == 16) {
            openFileAs(target, path, ask, cachedAction, fileType, 2, false);
        } else if (fileType == 1 || fileType == 8) {
            openFileAs(target, path, ask, cachedAction, fileType, 1, false);
        } else if (fileType == 0) {
            openFileAs(target, path, ask, cachedAction, 0, 0, false);
        } else if (cachedAction) {
            openFileAs(target, path, ask, cachedAction, fileType, defaultViewer, false);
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
                        if (!((DirectionDialog) this).shouldAskAgain()) {
                            // Turning off "ask again" clears both bits, so later files reach the
                            // final else and open in mode 1.
                            preferences &= ~0x0100;
                            preferences &= ~0x0080;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, R.string.selectviewer, 0).show();
                        }
                        openFileAs(target, path, ask, cachedAction, fileType, 1, false);
                    }

                    @Override
                    public void onNoDismissed() {
                        if (!((DirectionDialog) this).shouldAskAgain()) {
                            // Setting 0x80 while clearing 0x100 makes later files take the mode 2
                            // branch without asking.
                            preferences &= ~0x0100;
                            preferences |= 0x0080;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, R.string.selectviewer, 0).show();
                        }
                        openFileAs(target, path, ask, cachedAction, fileType, 2, false);
                    }

                    @Override
                    public void onDefaultDismiss() {
                        // Only the neutral button leads anywhere. It launches StructureActivity
                        // instead of opening the file.
                        if (((DirectionDialog) this).neutralClicked) {
                            Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                            intent.putExtra("file", target);
                            intent.setFlags(67174400);
                            intent.putExtra("width", anchorView.getWidth());
                            startActivity(intent);
                        }
                    }
                }.adjustDialogSize();
                // The dialog's callbacks open the file later. If the dialog is closed any other
                // way, nothing opens.
                return;
            } else if ((preferences & 0x0080) != 0) {
                mode = 2;
            } else {
                mode = 1;
            }
            openFileAs(target, path, ask, cachedAction, fileType, mode, false);
        }
    }

    private class StorageAdapter2 extends androidx.fragment.app.z_2 {
        public StorageAdapter2(FragmentManager fm) { super(fm); }
        /**
         * Three positions, matching the three cases that e() and n() handle.
         */
        @Override
        public int c() { return 3; }
        @Override
        public CharSequence e(int position) {
            if (position == 1) return getString(R.string.recentopen);
            else if (position == 2) return getString(R.string.search);
            return getString(R.string.filesystem);
        }
        /**
         * Any position other than 1 or 2 gets the filesystem fragment.
         */
        @Override
        public Fragment n(int position) {
            if (position == 1) {
                return new RecentFragment();
            } else if (position == 2) {
                return new SearchFragment();
            } else {
                return new FilesystemFragmentV21();
            }
        }
    }

    static class FileEntry {
        File file;
        int type, action;
        Object extra;
        Uri uri;
        FileEntry(File file, int type, int action) {
            this.file = file;
            this.type = type;
            this.action = action;
        }
    }

    static class ClipData {
        List<StorageEntry> items;
        int index;
        ClipData(List<StorageEntry> items, int index) {
            this.items = items;
            this.index = index;
        }
    }
}
