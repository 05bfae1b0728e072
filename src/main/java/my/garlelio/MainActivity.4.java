package my.garlelio;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.FileEntry;
import app.archive.StorageConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import my.dorvitra.ext.FloatingActionsMenu;
import my.maru2.R;

public class MainActivity extends FragmentActivity {
    static int imageMin;
    static String lastFiles;
    static String favorites;
    static File homeDir;
    static FileEntry currentItem;
    static int nextAlg;
    public static int resolution;
    public static int sortMode;
    static int bgColor;
    public static int keepRatio;
    public static int showLast;
    public static int expand;
    public static int columnCount;
    static boolean estimated;
    static int fileFilter2;
    static int slide;
    static long lastActionTime;
    static boolean actionFlag;
    static long lastPauseTime;
    static boolean selectionMode;
    static GalleryActions fileBrowser;
    static boolean darkTheme;
    static boolean searchPending;
    public static boolean launched;
    static String brightSet;
    public static MainActivity instance;
    static String searchFolder;
    public static int currentPage;
    public static int fileOpt2;
    static String cpuAbi;
    public static int recentFile2;
    static String lockPass;
    static String currentVersion;
    static int fabEdge;
    static int currentFileType;
    static ViewPager viewPager;
    private int pendingAutoNext;
    int panelHeight;
    MarginHeightAnimation bottomSheet;
    int errorCounter;
    AdBannerManager ad;
    boolean dirty;
    private MainPagerAdapter pagerAdapter;
    private Object lock;
    boolean searching;
    private boolean resumed;
    private boolean destroyedFlag;
    int defaultMode;
    SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    View anchorView;
    ViewGroup contentContainer;
    boolean exiting;
    boolean destroyed;
    View mainView;
    private Comparator<File> fileComparator;
    HashMap<String, Bitmap> thumbnailCache = new HashMap<>();

    /**
     * Accepts plain files whose names pass the image check.
     */
    private FileFilter hiddenFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile() && AppUtils.isImageFileName(file.getName());
        }
    };
    /**
     * Accepts plain files with a text extension.
     */
    private FileFilter fileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile()
                    && AppUtils.isTextExtension(AppUtils.getExtension(file.getName()));
        }
    };

    /**
     * Page order 0 filesystem, 1 recent, 2 search must agree between getPageTitle and getItem.
     * Checks of getCurrentItem() == 0 elsewhere assume the filesystem is page 0.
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
     * Holds a list of cloud files with an index into it.
     */
    static class ClipData {
        List<CloudFile> items;
        int index;

        ClipData(List<CloudFile> items, int index) {
            this.items = items;
            this.index = index;
        }
    }

    private void showTempOptDialog() {
        // The secondary button opens the cache options instead of clearing.
        new AdCheckDialog(this, getString(R.string.tempopt2), getString(R.string.tempopt2_desc), getString(R.string.execute), getString(R.string.settings)) {
            public void onCancelled() {
                if (secondaryClicked)
                    showFileCacheOptions(false);
            }

            public void onConfirmed() {
                Dialog progress = ProgressDialogs.showMessage(MainActivity.this, R.string.please);
                TextView descriptionView = (TextView) progress.findViewById(R.id.desc);
                View spacer = progress.findViewById(R.id.spc);
                descriptionView.setVisibility(View.VISIBLE);
                // The placeholder text shows until clearCache updates this view.
                descriptionView.setText("...");
                spacer.setVisibility(View.VISIBLE);
                ShareUtils.clearCache(MainActivity.this, descriptionView, progress, false);
            }
        }.resizeDialog();
    }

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
                // The first 13 characters of each backup file name are dropped, and the rest is
                // treated as a version. A shorter name throws here.
                String name = ((File) recent.get(i)).getName().substring(13);
                if (name.equals(currentVersion))
                    labels[i] = name + " Version (" + getString(R.string.currentsettings) + ")";
                else
                    labels[i] = name + " Version";
            }
            new ChoiceDialog(this, getString(R.string.restore2), labels, -1) {
                public void onSelected() {
                    // selected indexes the same list the labels were built from.
                    showFileDialog((File) recent.get(selected), MainActivity.this.getString(R.string.restore2), 5);
                }
            }.show();
        }
    }

    private void runOnSelected(int mode) {
        // This acts only in selection mode on the filesystem page. An empty selection or a null
        // currentItem does nothing.
        if (selectionMode && viewPager.getCurrentItem() == 0) {
            HashMap<Integer, File> fileMap = fileBrowser.getFileMap();
            if (fileMap.size() <= 0 || currentItem == null)
                return;
            List<Integer> indices;
            List<CloudFile> cloudFiles;
            // Cloud selections go to runBatch with operation 2, and mode is not used on this path.
            if (currentItem.type() > StorageConstants.LAST_LOCAL_TYPE) {
                indices = new ArrayList();
                cloudFiles = new ArrayList();
                // HashMap order is unspecified, but indices and cloudFiles are filled in the same
                // loop, so their positions stay paired.
                for (Map.Entry<Integer, File> entry : fileMap.entrySet()) {
                    File file = entry.getValue();
                    indices.add(entry.getKey());
                    cloudFiles.add(StorageUtils.toCloudFile(this, file.getAbsolutePath(), file.isDirectory()));
                }
                FileActions.runBatch(indices, cloudFiles, this, 2, null);
            } else {
                indices = new ArrayList();
                cloudFiles = new ArrayList();
                // Paths on external storage are wrapped via DocumentFile.fromFile. Other paths use
                // the plain constructor.
                boolean usingExternal = StorageHelper2.isExternalPath(((File) currentItem).getAbsolutePath());
                for (Map.Entry<Integer, File> entry : fileMap.entrySet()) {
                    indices.add(entry.getKey());
                    if (usingExternal)
                        cloudFiles.add(DocumentFile.fromFile(entry.getValue(), this));
                    else
                        cloudFiles.add(new DocumentFile((File) entry.getValue()));
                }
                FileActions.runBatchMode(indices, cloudFiles, mode, this);
            }
        }
    }

    /**
     * "a\tb" becomes "\t,a\t,b" and then ",a\t,b" once the first character is dropped. An empty
     * string yields ",".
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

    private void openSearchDirPicker() {
        Intent intent = new Intent(this, SelectDirActivity.class);
        intent.putExtra("title", getString(R.string.changefolder3));
        intent.putExtra("action", "search");
        intent.putExtra("width", mainView.getWidth());
        // 0x4010000 is FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(0x4010000);
        // The chosen folder comes back under request code 52.
        startActivityForResult(intent, 52);
    }

    // The low bits of nextAlg pick how the next file is found: 0 by file kind,
    // 1 by same category, 2 by similar or numbered names.
    private File findNextFile(File file, String extension, String sibling) {
        File candidate = null;
        FileFilter dirFilter = null;
        File dir = null;
        if (!AppUtils.isImageExtension(extension)) {
            List<File> siblings = StorageUtils.listSiblings(file);
            Collections.sort(siblings, fileComparator);
            // Masking with ~0xFFFF00 keeps bits 0-7 and 24-31, so nextAlg = 0x000102 gives mode 2
            // and 0x000100 gives mode 0.
            File found = findSiblingInList(file, siblings, extension);
            // Only mode 0 falls back to the next folder. In modes 1 and 2 the list result is
            // returned even when it is null.
            if (found != null || (nextAlg & ~0xFFFF00) != 0)
                return found;
            if (!"text".equals(sibling) && !"image".equals(sibling)) {
                int type = fileTypeOf(file.getName());
                dir = file.getParentFile();
                // Every type except text (2) looks for images in the next folder, so archives, pdf
                // and epub files continue with images.
                if (type != 2)
                    dirFilter = hiddenFileFilter;
                else
                    dirFilter = fileFilter;
            } else {
                dir = file.getParentFile();
                if ("text".equals(sibling))
                    dirFilter = fileFilter;
                else
                    dirFilter = hiddenFileFilter;
            }
            candidate = findNextInParent(dir, dirFilter);
            return candidate;
        }

        // Image files search the sibling list only in mode 0. Otherwise they go straight to the
        // next folder, always with the image filter.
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

    static int fileTypeOf(String name) {
        String ext = AppUtils.getExtension(name);
        // The results are bit values 1, 2, 4, 8 and 16, with 0 for unknown. Archives are tested
        // before text, so an extension passing both checks counts as 4.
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

    private File findSiblingInList(File file, List<File> siblings, String extension) {
        String fileName = file.getName();
        int lastDot = fileName.lastIndexOf(46);
        // A name with no dot, or whose only dot is first (".hidden"), never gets a next file.
        if (lastDot > 0) {
            String baseName = fileName.substring(0, lastDot);
            if ((nextAlg & ~0xFFFF00) == 2 && baseName.length() < 2)
                return null;

            // The prefix is the first half of the base name. For "chapter01" it is "chap".
            // numericValue is set only when the whole base name parses as an int, e.g. "007" gives
            // 7.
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

                if ((nextAlg & ~0xFFFF00) == 0) {
                    // Mode 0 has two groups: image/pdf/archive and text/archive/epub. An archive
                    // matches both groups. This branch does not require a dot in the sibling name.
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

                    // Mode 2 needs the same extension plus either a shared prefix with the dot
                    // within 2 positions, or a larger numeric name. For "12.jpg", "13.jpg" and
                    // "100.jpg" match by prefix, and "9.jpg" does not.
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
                    } else if ((nextAlg & ~0xFFFF00) == 1 && AppUtils.isSameFileCategory(extension, siblingExt)) {
                        matches.add(sibling);
                    }
                }
            }

            if (matches.size() > 0) {
                // The current file is added so indexOf finds its slot after sorting. The file
                // after it is returned, and null when it is last.
                if (!matches.contains(file))
                    matches.add(file);
                // If the comparator throws, the unsorted order is used as is.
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

    private int computeIconAreaHeight() {
        Resources res = getResources();
        int storageIconHeight = res.getDimensionPixelSize(R.dimen.maru_storage_icon_h);
        int iconTextSize = res.getDimensionPixelSize(R.dimen.maru_icon_text_size);
        // Example: a 48 px icon, 12 px text and 4 dp at density 2 (8 px) leave 28 px.
        return storageIconHeight - iconTextSize - AppUtils.dpToPx(this, 4.0f);
    }

    private void showShortcutsDialog() {
        if (favorites == null) {
            fileBrowser.showDirectory(homeDir);
            return;
        }

        // Each favorites line is "label\tpath". A line without a tab makes parts[1] throw.
        final String[] lines = favorites.split("\n");
        // Slot 0 is home, so choices[i] corresponds to lines[i - 1].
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

        new ChoiceDialog(this, getString(R.string.shortcut), choices, 0, null, false, true) {
            public void onSelected() {
                if (selected > 0) {
                    String[] parts = lines[selected - 1].split("\t");
                    CloudFile cloudFile = StorageUtils.toCloudFile(MainActivity.this, parts[1], true);
                    // Cloud shortcuts are applied on a background thread and end here. Local ones
                    // and home fall through to showDirectory.
                    if (cloudFile.type() > StorageConstants.LAST_LOCAL_TYPE) {
                        AppUtils.runInBackground(new Runnable() {
                            public void run() {
                                MainActivity.fileBrowser.applyFilter(cloudFile, true, false, true);
                            }
                        }, MainActivity.this);
                        return;
                    }
                }
                String path = choices[selected].split("\t")[1];
                fileBrowser.showDirectory(MainActivity.this.resolveReadable(new File(path)));
            }

            public void onReady() {
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                        AppUtils.vibrateShort(MainActivity.this);
                        // The home entry cannot be removed, so a long press only shows a warning.
                        if (position == 0) {
                            // A duration of 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(MainActivity.this, R.string.shortcut_warn, 0).show();
                            return true;
                        }
                        dismiss();
                        // The shortcut is removed by its label, not by its path.
                        final String label = choices[position].split("\t")[0];
                        new AdCheckDialog(MainActivity.this, MainActivity.this.getString(R.string.shortcut_del2),
                                MainActivity.this.getString(R.string.shortcut_del).replace("{0}", label)) {
                            public void onConfirmed() {
                                MainActivity.removeShortcut(label, MainActivity.this);
                            }
                        }.resizeDialog();
                        return true;
                    }
                });
            }
        }.show();
    }

    private File resolveFile(File file, final String extension, String sibling, boolean random, boolean remote) {
        if (remote) {
            String path = file.getAbsolutePath();
            CloudFile cloudFile = StorageUtils.toCloudFile(this, path, false);
            if (cloudFile == null)
                return null;

            List<CloudFile> siblings = new ArrayList();
            CloudFile sibling2 = null;
            if (AppUtils.isImageExtension(extension)) {
                sibling2 = StorageUtils.fromEntry(cloudFile.getParentEntry(), null, this);
            } else {
                // In single-column mode the parent's children are listed with the browser's name
                // filter.
                if (columnCount == 1) {
                    siblings = StorageHelper2.listChildren(this, cloudFile.getParentEntry(), FilesystemFragmentV21.createNameFilter());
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
                // The filter is applied in the browser only when it is visible on page 0.
                if (viewPager.getCurrentItem() == 0 && fileBrowser != null)
                    fileBrowser.applyFilter(sibling2.getParentEntry(), true, false, random);
                return sibling2.resolveFile(this);
            }
            return null;
        } else {
            return findNextFile(file, extension, sibling);
        }
    }

    static void startPrefActivity(Activity activity, String target) {
        Intent intent = new Intent(activity, PrefActivity.class);
        intent.putExtra("class", target);
        intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
        intent.setFlags(0x4010000);
        activity.startActivity(intent);
    }

    private File findNextInParent(File dir, FileFilter filter) {
        if (dir == null)
            return null;

        File parent = dir.getParentFile();
        if (parent == null)
            return null;

        final File currentDir = dir;
        final String dirName = dir.getName();
        // Folder names, like file names, need at least 2 characters in mode 2 so the half-length
        // prefix is not empty.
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
                // Mode 2 accepts folders whose names are shorter than 4, or that share the prefix
                // with a length within 2. It also accepts any entry whose name is a larger number,
                // and that test does not check isDirectory.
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
                    return (fileFilter2 & 0x200000) != 0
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
                // index is 0 only when currentDir was not found (indexOf gave -1). Only the
                // immediately following folder is tried, so if it has no matching child the result
                // is null.
                if (index < list.size() && index != 0) {
                    File nextDir = (File) list.get(index);
                    File[] children = nextDir.listFiles(filter);
                    if (children != null && children.length > 0) {
                        List<File> childList = Arrays.asList(children);
                        try {
                            Collections.sort(childList, fileComparator);
                        } catch (Exception ignored) {
                        }
                        // The browser jumps to the new folder only on the filesystem page (page
                        // 0).
                        if (viewPager.getCurrentItem() == 0)
                            fileBrowser.showDirectory(nextDir);
                        // The first child in comparator order is where the next folder starts.
                        return (File) childList.get(0);
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private void setPanelVisible(boolean visible) {
        if (visible) {
            // Showing the panel is animated. Hiding it restores panelHeight at once.
            bottomSheet.setMode(0);
            anchorView.startAnimation(bottomSheet);
        } else {
            ViewGroup.LayoutParams lp = anchorView.getLayoutParams();
            lp.height = panelHeight;
            anchorView.setVisibility(View.VISIBLE);
            anchorView.setLayoutParams(lp);
            // Bit 8 of fileOpt2, or multi-window mode, hides the floating menu.
            if ((fileOpt2 & 8) != 0 || isInMultiWindowMode()) {
                fabMenu.setVisibility(View.GONE);
            } else {
                fabMenu.setVisibility(View.VISIBLE);
            }
        }
        // expand is set to 1 in both branches.
        expand = 1;
    }

    static int findEntryKind(String path) {
        int kind = 0;
        if (lastFiles == null)
            return kind;

        StringTokenizer tokenizer = new StringTokenizer(lastFiles, "\n");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Only the first tab field of each line is the path. A "v2:" or "v3:" prefixed match
            // gives 1, a plain match gives 2, and no match gives 0. The first matching line wins.
            String entryPath = token.split("\t")[0];
            if ((entryPath.startsWith("v2:") || entryPath.startsWith("v3:"))
                    && path.equals(entryPath.substring(3)))
                return 1;
            if (path.equals(entryPath))
                return 2;
        }
        return 0;
    }

    private void browseTo(File file) {
        File externalDir = Environment.getExternalStorageDirectory();
        String root = externalDir.getAbsolutePath();
        String filePath = file.getAbsolutePath();

        // The root becomes the first drive whose path is a string prefix of the file path, and
        // external storage otherwise.
        if (DriveChooser.files.size() > 0) {
            for (File drive : DriveChooser.files) {
                String drivePath = drive.getAbsolutePath();
                if (filePath.startsWith(drivePath)) {
                    root = drivePath;
                    break;
                }
            }
        }

        // A path at or above the root opens the storage panel instead of browsing its parent.
        if (filePath.length() > root.length())
            AppUtils.runInBackground(new Runnable() {
                public void run() {
                    fileBrowser.openFile(new File(filePath).getParentFile(), false, 400);
                }
            }, this);
        else
            showStoragePanel();
    }

    static void createMarkerFile() {
        File markerFile = new File(Environment.getExternalStorageDirectory(), ".maruest");
        // The flag and the marker file are kept in step both ways. The file is written once with
        // the current time and is never deleted here.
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

    private void handleSignInResult(Intent data, final boolean forBackup) {
        // Only success is handled. A failed sign-in produces no callback here.
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new SignInSuccessListener(this, forBackup));
    }

    /**
     * slot[0] is a path. For images slot[1] is replaced from the archive reader, and for
     * everything else "/0/0/-" is appended.
     */
    static void fillSlotEntry(String[] slot) {
        int type = fileTypeOf(slot[0]);
        if (type == 1) {
            slot[1] = ArchiveReader.readArchiveEntry(new File(slot[0]), slot[1]);
        } else {
            slot[1] = slot[1] + "/0/0/-";
        }
    }
}
