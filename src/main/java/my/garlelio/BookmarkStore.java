/*
 * Tracks which files, folders and archive entries have been read, and turns that into list-row
 * colors, backgrounds and icons. History tokens from MainActivity.lastFiles pass through markPath,
 * which fills statusByPath (path to status text) and readFiles (one recent path and its
 * ancestors). getReadState condenses both into the 0–3 state that the styling helpers take. Each
 * collection is locked on itself while edited, renames keep their keys in step, saveState
 * serializes both to disk and loadState restores them.
 */
package my.garlelio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.archive.UsbVolumes;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import my.maru2.R;

/**
 * Keeps per-path read status for the file list and picks row colors and icons from it. Read state
 * is an int: 1 recently read, 2 partly read, 3 fully read, anything else unread. showLast bits
 * 0xff00 equal to 256 select the night palette.
 */
public class BookmarkStore {
    /**
     * Day folder tints for setFolderIconStyle. MULTIPLY multiplies each icon channel by the filter
     * color, so white areas take the filter color and dark areas stay dark.
     */
    static final PorterDuffColorFilter greenFilter = new PorterDuffColorFilter(-7946362, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter blueFilter = new PorterDuffColorFilter(-4225402, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter blackFilter = new PorterDuffColorFilter(-4210753, PorterDuff.Mode.MULTIPLY);

    /**
     * Day tints for setImageByType. readAllFilter and readPartFilter use the same ints as the
     * state 3 and state 2 day text colors in applyTextColorTint, and recentFilter's int equals
     * ~0x4d4d, which that method uses for state 1.
     */
    static final PorterDuffColorFilter readAllFilter = new PorterDuffColorFilter(-5054721, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter readPartFilter = new PorterDuffColorFilter(-5046350, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter recentFilter = new PorterDuffColorFilter(-19790, PorterDuff.Mode.MULTIPLY);

    /**
     * Each night int matches the night text color that applyTextColorTint and setIconAndColorAlpha
     * give for the same state (1, 3, 2, other), so icon and label agree. readAllDarkFilter is the
     * day state 3 tint in setFolderIconStyle.
     */
    static final PorterDuffColorFilter readAllDarkFilter = new PorterDuffColorFilter(-5054721, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter readPartNightFilter = new PorterDuffColorFilter(-16757504, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter readAllNightFilter = new PorterDuffColorFilter(-16766131, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter recentNightFilter = new PorterDuffColorFilter(-11730944, PorterDuff.Mode.MULTIPLY);
    static final PorterDuffColorFilter otherNightFilter = new PorterDuffColorFilter(-11711155, PorterDuff.Mode.MULTIPLY);

    /**
     * Values are one of: progress text copied from a token (default "-"), "100" or "100%" for
     * complete, "+" for an ancestor present only because something below it is marked, or a
     * tab-separated list of image names whose ranges covered this sibling. loadState replaces the
     * whole instance with the deserialized one.
     */
    private static TreeMap<String, String> statusByPath = new TreeMap<String, String>();
    /**
     * A recently read path plus each ancestor up to but excluding the root; getReadState reports 1
     * for any member.
     */
    private static HashSet<String> readFiles = new HashSet<String>();
    /**
     * Used for the sibling listing in markPath's folder-completion check; the reload methods
     * create it, and it stays null until one of them runs.
     */
    private static FileFilter fileFilter;
    /**
     * Raised for the duration of saveState so that loadState skips reading while files are being
     * replaced.
     */
    private static boolean saving;
    /**
     * Same as applyTextColorTint with an all-ones tint, so the palette color is used unchanged.
     */
    static void applyTextColor(TextView label, int state) {
        applyTextColorTint(label, state, 0xffffffff);
    }

    /**
     * Picks a palette color by read state and ANDs it with tint, so the tint can only clear bits.
     * With an all-ones tint the color is kept; a tint of 0x80ffffff drops alpha to 0x80. For
     * example, day state 1 with a white tint gives 0xffffffff & ~0x4d4d = 0xffffb2b2.
     */
    static void applyTextColorTint(TextView label, int state, int tint) {
        int color;
        // For example, showLast 0x0135 masks to 0x0100 and selects night colors, while 0x0300 does
        // not.
        if ((MainActivity.showLast & 0xff00) == 256) {
            int nightColor = state == 1 ? -11730944
                : state == 3 ? -16766131
                : state == 2 ? -16757504
                : -11711155;
            color = nightColor & tint;
        } else {
            color = state == 1 ? tint & ~0x4d4d
                : state == 3 ? tint & -5054721
                : state == 2 ? tint & -5046350
                : tint & ~0;
        }
        label.setTextColor(color);
    }

    /**
     * Works like applyTextColorTint with a second palette. Its day ints are the same ones
     * setIconAndColorAlpha uses, and mask is ANDed in the same way.
     */
    static void applyTextColorMasked(TextView label, int state, int mask) {
        int color;
        if ((MainActivity.showLast & 0xff00) == 256) {
            int nightColor = state == 1 ? -10076867 : state == 3 ? -12757914 : state == 2 ? -12753347 : -10066330;
            color = nightColor & mask;
        } else {
            color = state == 1 ? -4225402 & mask : state == 3 ? -7952705 & mask : state == 2 ? -7946362 & mask : -4144960 & mask;
        }
        label.setTextColor(color);
    }

    /**
     * Counts every key, including "+" placeholders and entries that only carry image tags, not
     * only files that were opened.
     */
    static int size() {
        return statusByPath.size();
    }

    /**
     * Marks one newly read token. readFiles is emptied and refilled from this path, and earlier
     * tags of the same image name are removed before new ones are written.
     */
    static synchronized void markFile(String rowEntry, Context context) {
        markPath(rowEntry, null, true, context, true);
    }

    /**
     * Takes a history token of tab-separated fields, optionally prefixed "v3:": field 0 is the
     * path, field 1 holds slash-separated range data used for images, and field 3 is the status.
     * Image paths tag a range of sibling files through markNeighbors; other paths store their
     * status and may complete their folder. clearReadOnFirstPath resets the recent set. Without
     * it, the set is filled only while empty, so during a reload only the first token becomes
     * recent.
     */
    static void markPath(String token, HashMap<File, ArrayList<Object>> archiveCache, boolean updateSelectedFlag, Context context, boolean clearReadOnFirstPath) {
        String entry = token.startsWith("v3:") ? token.substring(3) : token;
        String[] parts = entry.split("\t");
        File archiveFile = new File(parts[0]);
        String info = "-";
        // Tokens with fewer than four fields get the status "-".
        if (parts.length > 3) {
            info = parts[3];
        }
        synchronized (readFiles) {
            if (clearReadOnFirstPath) {
                readFiles.clear();
            }

            if (readFiles.isEmpty()) {
                addWithParents(readFiles, parts[0]);
            }
        }
        synchronized (statusByPath) {
            File parentFile = archiveFile.getParentFile();
            // Image paths are not stored directly; markNeighbors tags a range of the folder's
            // listing, which may include the image itself.
            if (AppUtils.isImageFileName(parts[0])) {
                // A path with no parent has no siblings to tag, so statusByPath is left as it is,
                // although readFiles was already updated above.
                if (parentFile == null) {
                    return;
                }
                // Removing this image's earlier tags first means the new range replaces the old
                // one instead of adding to it. Reloads pass false because both collections were
                // just cleared.
                if (updateSelectedFlag) {
                    unmarkChildEntries(parentFile.getAbsolutePath(), archiveFile.getName(), true);
                }
                // Field 1 splits on "/": the second piece is the range start, the third the range
                // end, and the third ":"-separated piece of the first goes to markNeighbors as
                // pathStr. A token with fewer pieces throws here and the exception reaches the
                // caller.
                String[] infoParts = parts[1].split("/");
                ArrayList<Object> archiveNames = null;
                if (archiveCache != null) {
                    archiveNames = archiveCache.get(parentFile);
                }
                // A cached sibling list for this folder is reused when present, and the result is
                // stored back, so a reload lists each folder only once.
                ArrayList<Object> cached = markNeighbors(archiveFile, infoParts[1], infoParts[2], infoParts[0].split(":")[2], archiveNames, context);
                if (archiveCache != null) {
                    archiveCache.put(parentFile, cached);
                }
                // Adds "+" for the parent and its ancestors. If markNeighbors has already given
                // the parent an entry, addParentsAsPlus stops at once.
                addParentsAsPlus(statusByPath, archiveFile);
                return;
            }

            statusByPath.put(parts[0], info);
            addParentsAsPlus(statusByPath, archiveFile);

            // A finished non-image file may complete its folder. If every listed sibling is
            // finished or is an image, the parent becomes "100". Any other sibling returns early,
            // and the parent keeps its current entry. When listFiles returns null the parent is
            // set to "100" with no check.
            if (("100".equals(info) || "100%".equals(info))) {
                File[] children = parentFile.listFiles(fileFilter);
                if (children != null) {
                    for (File child : children) {
                        String childInfo = statusByPath.get(child.getAbsolutePath());
                        if (!"100".equals(childInfo) && !"100%".equals(childInfo) && !AppUtils.isImageFileName(child.getName())) {
                            return;
                        }
                    }
                }
                statusByPath.put(parentFile.getAbsolutePath(), "100");
            }

        }
    }

    /**
     * Removes imageName from the tags of every key whose immediate folder is parentPath. A key
     * tagged only with that name is dropped, and with clearAdjacent a complete folder is reset to
     * "+". Otherwise the name and one adjacent tab are cut out: "a.jpg\tb.jpg\tc.jpg" minus b.jpg
     * becomes "a.jpg\tc.jpg". During the loop only it.remove and puts on keys already present
     * occur, so the iterator stays valid.
     */
    private static void unmarkChildEntries(String parentPath, String imageName, boolean clearAdjacent) {
        Iterator<String> it = statusByPath.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            int pos = key.lastIndexOf('/');
            // Only the text before the last slash is compared, so keys in deeper subfolders are
            // left alone.
            if (pos > 0 && parentPath.equals(key.substring(0, pos))) {
                String info = statusByPath.get(key);
                if (info.equals(imageName)) {
                    it.remove();
                    String state = statusByPath.get(parentPath);
                    if (clearAdjacent && ("100".equals(state) || "100%".equals(state))) {
                        statusByPath.put(parentPath, "+");
                    }
                } else {
                    // An index of 0 strips the name and the tab after it. A later index strips the
                    // tab before it and the name. -1 leaves the value unchanged.
                    int idx = indexOfName(info, imageName);
                    if (idx == 0) {
                        statusByPath.put(key, info.substring(imageName.length() + 1));
                    } else if (idx > 0) {
                        statusByPath.put(key, info.substring(0, idx - 1) + info.substring(idx + imageName.length()));
                    }
                }
            }
        }
    }

    /**
     * Where name starts in info as a whole tab-separated name, or -1: "2.jpg" is not found
     * inside "12.jpg".
     */
    private static int indexOfName(String info, String name) {
        // The match starts at the tab before name, and the added leading tab shifts the index by
        // one, so the result is where name begins in info. For example, "a.jpg\tb.jpg" with
        // "b.jpg" gives 6.
        return ("\t" + info + "\t").indexOf("\t" + name + "\t");
    }

    /**
     * Looks up a resource color by state (1, 3, 2, then a fallback); colorTrans6 and colorReadList
     * use the same state mapping with other color sets.
     */
    static int colorTrans2(Resources res, int state) {
        return res.getColor(state == 1 ? R.color.color_red_trans2 : state == 3 ? R.color.color_blue_trans2 : (state == 2 ? R.color.color_green_trans2 : R.color.color_black_trans2));
    }

    static int colorTrans6(Resources res, int state) {
        return res.getColor(state == 1 ? R.color.color_red_trans6 : state == 3 ? R.color.color_blue_trans6 : (state == 2 ? R.color.color_green_trans6 : R.color.color_black_trans6));
    }

    static int colorReadList(Resources res, int state) {
        return res.getColor(state == 1 ? R.color.color_readrecent90 : state == 3 ? R.color.color_readall90 : (state == 2 ? R.color.color_readpart90 : R.color.color_list_press));
    }

    // 0: unread, 1: recently read, 2: partly read, 3: fully read
    static int getReadState(String pathName, boolean skipAdjacent) {
        // Bit 1 of fileOpt turns read marking on; with it clear, everything reports unread.
        if ((MainActivity.fileOpt & 1) == 0) {
            return 0;
        }

        synchronized (readFiles) {
            // Membership in the recent set outranks any status entry.
            if (readFiles.contains(pathName)) {
                return 1;
            }
        }

        synchronized (statusByPath) {
            // Checks only the exact key. Any entry counts as 3 when it is complete or when the
            // path is an image name, and as 2 otherwise. A missing key gives 0.
            if (skipAdjacent) {
                String info = statusByPath.get(pathName);
                if (info != null) {
                    return !info.equals("100") && !info.equals("100%") && !AppUtils.isImageFileName(pathName) ? 2 : 3;
                }
                return 0;
            }

            // Full lookup: a complete status gives 3, and any other entry, "+" included, gives 2.
            String info = statusByPath.get(pathName);
            if ("100".equals(info) || "100%".equals(info)) {
                return 3;
            }
            if (info != null) {
                return 2;
            }

            // A folder with no entry still counts as partly read if any key lies below it. This
            // scans every key, so the cost grows with the map. The trailing slash keeps /books
            // from matching /books2/a.zip.
            String parent = pathName + "/";
            for (String key : statusByPath.keySet()) {
                if (key.startsWith(parent)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Rebuilds both collections from MainActivity.lastFiles, one entry per line. fileFilter is
     * created here on first use because markPath's folder completion check needs it.
     */
    public static void reloadFromTokens(Context context) {
        if (fileFilter == null) {
            fileFilter = FilesystemFragmentV21.createFileFilter();
        }

        // Both collections are cleared under their own locks. Every line is then replayed with
        // clearReadOnFirstPath false, so only the first line's path ends up in readFiles.
        synchronized (statusByPath) {
            statusByPath.clear();
        }

        synchronized (readFiles) {
            readFiles.clear();
        }

        if (MainActivity.lastFiles != null) {
            // One cache per reload, so each folder's sibling list is built once even when many
            // images from it appear in the history.
            HashMap<File, ArrayList<Object>> archiveCache = new HashMap<File, ArrayList<Object>>();
            StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                markPath(str, archiveCache, false, context, false);
            }
        }
    }

    /**
     * Rebuilds exactly as reloadFromTokens does, and also posts "prefix N%" to label while the
     * lines are processed on the calling thread. After the first post, a new one is made only when
     * more than 20 ms have passed since the last, so a fast loop posts few messages.
     */
    public static void reloadWithProgress(Context context, final TextView label, final String prefix) {
        if (fileFilter == null) {
            fileFilter = FilesystemFragmentV21.createFileFilter();
        }

        synchronized (statusByPath) {
            statusByPath.clear();
        }

        synchronized (readFiles) {
            readFiles.clear();
        }

        HashMap<File, ArrayList<Object>> archiveCache = new HashMap<File, ArrayList<Object>>();
        if (MainActivity.lastFiles != null) {
            StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
            // Lines are counted first for the percentage. With 37 of 200 done, integer division
            // shows 18%. With no tokens, total is 0 and the division throws inside the runnable,
            // where the catch absorbs it.
            final int total = st.countTokens();
            // A one-element array lets the anonymous runnable read the count the loop increments;
            // it shows whatever value is current when it runs.
            final int[] counter = new int[1];
            final Runnable progressTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        label.setText(prefix + " " + (counter[0] * 100 / total) + "%");
                    } catch (Exception ignore) {}
                }
            };

            label.post(progressTask);
            long last = SystemClock.uptimeMillis();
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                markPath(str, archiveCache, false, context, false);
                counter[0]++;
                long current = SystemClock.uptimeMillis();
                if (current - last > 20) {
                    label.post(progressTask);
                    last = current;
                }
            }
        }
    }

    /**
     * Adds pathName, then each parent, stopping at the root, at null, or at a parent already in
     * the set. For example, /sdcard/books/a.zip adds itself, /sdcard/books and /sdcard.
     */
    private static void addWithParents(HashSet<String> target, String pathName) {
        target.add(pathName);
        String parent = new File(pathName).getParent();
        if (parent != null && !parent.equals(File.separator) && !target.contains(parent)) {
            addWithParents(target, parent);
        }
    }

    // Tags the entries from start to end around the file's position with its name;
    // the parent folder becomes "100" once every entry is tagged.
    private static ArrayList<Object> markNeighbors(File archiveFile, String startStr, String endStr, String pathStr, ArrayList<Object> archiveNames, Context context) {
        // Start and end are offsets relative to the file's own position in its sibling list.
        int ePos = Integer.parseInt(endStr);
        int startPos = Integer.parseInt(startStr);
        ArrayList<Object> result = new ArrayList<Object>();
        int offset = 0;

        // Without a cache, siblings are listed from a USB volume or through collectSiblings, whose
        // return value is the file's index in result. With a cache, the index is looked up, and a
        // file that is not found falls back to 0.
        if (archiveNames == null) {
            if (UsbVolumes.isUsbPath(archiveFile.getAbsolutePath())) {
                offset = ArchiveReader.collectUsbSiblings(archiveFile, result);
            } else {
                offset = ArchiveReader.collectSiblings(archiveFile, result, true, Integer.parseInt(pathStr), context);
            }
        } else {
            result.addAll(archiveNames);
            offset = result.indexOf(archiveFile);
            if (offset < 0) {
                offset = 0;
            }
        }

        // An end that is negative or past the list extends the range to the last sibling.
        if (ePos < 0 || ePos >= result.size()) {
            ePos = result.size() - 1;
        }

        // For example, 10 siblings with the file at offset 4, start -1 and end 2 give s 3 and e 6,
        // so entries 3 to 6 receive the name. Clamping keeps both bounds inside the list.
        int s = Math.max(0, startPos + offset);
        int e = Math.min(offset + ePos, result.size() - 1);
        String name = archiveFile.getName();
        for (int i = s; i <= e; i++) {
            String p = ((File) result.get(i)).getAbsolutePath();
            String info = statusByPath.get(p);
            // A name is appended to an entry only once, so replaying the same token does not grow
            // the tag list.
            if (info == null) {
                statusByPath.put(p, name);
            } else if (indexOfName(info, name) < 0) {
                statusByPath.put(p, info + "\t" + name);
            }
        }

        // A range covering the whole list completes the folder at once. Otherwise the folder is
        // complete only if every sibling before s and from e onward already has some entry from
        // earlier marks.
        if (s == 0 && e == result.size() - 1) {
            statusByPath.put(archiveFile.getParent(), "100");
        } else {
            boolean all = true;
            for (int i = 0; i < s; i++) {
                if (!statusByPath.containsKey(((File) result.get(i)).getAbsolutePath())) {
                    all = false;
                    break;
                }
            }

            for (int i = e; i < result.size(); i++) {
                if (!statusByPath.containsKey(((File) result.get(i)).getAbsolutePath())) {
                    return result;
                }
            }

            if (!all) {
                return result;
            }
            statusByPath.put(archiveFile.getParent(), "100");
        }
        addParentsAsPlus(statusByPath, archiveFile.getParentFile().getParentFile());
        return result;
    }

    /**
     * Puts "+" on each ancestor of file that has no entry, walking upward and stopping at the
     * first ancestor that has one, or at the root. Existing statuses such as "100" are never
     * overwritten, and ancestors above an existing entry are not visited.
     */
    private static void addParentsAsPlus(Map<String, String> target, File file) {
        String parent = file.getParent();
        if (parent == null || parent.equals(File.separator)) {
            return;
        }
        if (!target.containsKey(parent)) {
            if (!target.containsKey(parent)) {
                target.put(parent, "+");
            }
            addParentsAsPlus(target, new File(parent));
        }
    }

    /**
     * Restores both collections from serialized files, preferring the files directory and
     * switching to the cache directory when either file is missing there. Returns true at once,
     * without reading, while saveState runs. Otherwise it returns true only after both objects
     * were read and installed; any exception returns false.
     */
    static boolean loadState(Activity activity) {
        if (saving) {
            return true;
        }

        try {
            File dir = new File(activity.getFilesDir(), ".rowcolor");
            File bmFile = new File(dir, "fileRead");
            File prFile = new File(dir, "lastReads");
            if (!bmFile.exists() || !prFile.exists()) {
                dir = new File(activity.getCacheDir(), ".rowcolor");
                // mkdir makes sure the fallback directory exists. If its two files are absent,
                // nothing is loaded and false is returned.
                dir.mkdir();
                bmFile = new File(dir, "fileRead");
                prFile = new File(dir, "lastReads");
            }

            if (bmFile.exists() && prFile.exists()) {
                FileInputStream fis = new FileInputStream(bmFile);
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object tmpMap = ois.readObject();
                fis.close();
                fis = new FileInputStream(prFile);
                ois = new ObjectInputStream(fis);
                Object rFile = ois.readObject();
                fis.close();

                // Both objects must be non-null before either field is replaced.
                if (tmpMap != null && rFile != null) {
                    statusByPath = ( TreeMap<String, String>) tmpMap;
                    readFiles = ( HashSet<String>) rFile;

                    // The first history line is re-marked, so readFiles is rebuilt from it and its
                    // image tags are refreshed, replacing the saved recent set. nPos > 0 takes the
                    // text before the first newline, while a string that starts with a newline is
                    // passed whole.
                    String todoToken = MainActivity.lastFiles;
                    if (todoToken != null) {
                        int nPos = todoToken.indexOf('\n');
                        String pathStr = nPos > 0 ? MainActivity.lastFiles.substring(0, nPos) : MainActivity.lastFiles;
                        markFile(pathStr, activity);
                    }
                    return true;
                }
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * readFiles holds one path chain, so unmarking any member empties the whole set. Image paths
     * lose their name from sibling tags, and parentCheck also resets a complete folder to "+".
     * Other paths lose their own key. Folders left with nothing below them are then removed
     * upward.
     */
    static void unmarkPath(String pathName, boolean parentCheck) {
        synchronized (readFiles) {
            if (readFiles.contains(pathName)) {
                readFiles.clear();
            }
        }

        File file = new File(pathName);
        String parent = file.getParent();
        synchronized (statusByPath) {
            if (AppUtils.isImageFileName(pathName)) {
                unmarkChildEntries(parent, file.getName(), parentCheck);
            } else {
                statusByPath.remove(pathName);
            }
            removeEmptyParents(parent);
        }
    }

    /**
     * Deletes pathName's entry when no key lies below it, then repeats for its parent. It stops at
     * the first folder that still has descendants, or at "/". The entry goes whatever its value,
     * so a folder that becomes empty also loses a "100".
     */
    private static void removeEmptyParents(String pathName) {
        if (pathName == null || pathName.equals("/")) {
            return;
        }

        String parent = pathName + "/";
        for (String key : statusByPath.keySet()) {
            if (!key.equals(pathName) && key.startsWith(parent)) {
                return;
            }
        }

        statusByPath.remove(pathName);
        removeEmptyParents(new File(pathName).getParent());
    }

    /**
     * After a folder or file rename, every key equal to oldPath or starting with oldPath + "/"
     * gets newPath in place of oldPath, and values are kept. For example, /a/b/x.zip becomes
     * /a/c/x.zip when /a/b is renamed /a/c, while /a/bc does not match. The map is rebuilt through
     * a HashMap, and the sibling cache for oldPath is invalidated.
     */
    static synchronized void renamePath(String oldPath, String newPath) {
        HashSet<String> updatedReadFiles = new HashSet<String>();
        String prefix = oldPath + "/";
        for (String key : readFiles) {
            if (key.equals(oldPath) || key.startsWith(prefix)) {
                key = key.replace(oldPath, newPath);
            }
            updatedReadFiles.add(key);
        }
        readFiles.clear();
        readFiles.addAll(updatedReadFiles);

        HashMap<String, String> updatedStatus = new HashMap<String, String>();
        for (String key : statusByPath.keySet()) {
            if (!key.equals(oldPath) && !key.startsWith(prefix)) {
                updatedStatus.put(key, statusByPath.get(key));
            } else {
                updatedStatus.put(key.replace(oldPath, newPath), statusByPath.get(key));
            }
        }

        statusByPath.clear();
        statusByPath.putAll(updatedStatus);
        ArchiveReader.invalidateCache(oldPath);
    }

    /**
     * Renames one entry inside parentName. Its key moves to the new path in both collections, and
     * an image's own entry gets newName as its value. Any other key under parentPath whose value
     * is exactly oldName gets newName; otherwise every occurrence of oldName in the value is
     * replaced. For images, the folder's cached sibling list is invalidated.
     */
    static synchronized void renameFileName(String parentName, String oldName, String newName) {
        String parentPath = parentName + "/";
        String newPath = parentPath + newName;
        String oldPath = parentPath + oldName;
        boolean isImage = AppUtils.isImageFileName(oldName);
        if (readFiles.remove(oldPath)) {
            readFiles.add(newPath);
        }
        HashMap<String, String> updatedStatus = new HashMap<String, String>();
        for (String key : statusByPath.keySet()) {
            String value = statusByPath.get(key);
            if (key.equals(oldPath)) {
                if (isImage) {
                    updatedStatus.put(newPath, newName);
                } else {
                    updatedStatus.put(newPath, value);
                }
                // continue leaves the old key out, because the rebuilt map receives only what is
                // put into it.
                continue;
            }

            if (key.startsWith(parentPath)) {
                if (value.equals(oldName)) {
                     value = newName;
                    updatedStatus.put(key, value);
                    continue;
                } else if (value.indexOf(oldName) >= 0) {
                    value = value.replace(oldName, newName);
                }
            }
            updatedStatus.put(key, value);
        }

        statusByPath.clear();
        statusByPath.putAll(updatedStatus);
        if (isImage) {
            ArchiveReader.invalidateCache(parentName);
        }
    }

    /**
     * Writes both collections to files named with the current time, then renames them onto the
     * fixed names that loadState reads, so those names only receive fully written files. Each
     * collection is locked only while it is serialized. Every failure is ignored, and finally
     * clears saving. Only the files directory is written.
     */
    static synchronized void saveState(Activity activity) {
        saving = true;
        try {
            File dir = new File(activity.getFilesDir(), ".rowcolor");
            // If the directory can't be created nothing is saved; finally still clears saving.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }

            long now = System.currentTimeMillis();
            File bmFile = new File(dir, "fileRead-" + now);
            FileOutputStream fos = new FileOutputStream(bmFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            synchronized (statusByPath) {
                oos.writeObject(statusByPath);
            }
            fos.close();
            File prFile = new File(dir, "lastReads-" + now);
            fos = new FileOutputStream(prFile);
            oos = new ObjectOutputStream(fos);
            synchronized (readFiles) {
                oos.writeObject(readFiles);
            }
            fos.close();

            bmFile.renameTo(new File(dir, "fileRead"));
            prFile.renameTo(new File(dir, "lastReads"));
        } catch (Exception ignore) {} finally {
            saving = false;
        }
    }

    /**
     * saveState is synchronized on the class, so overlapping background saves run one after
     * another.
     */
    static void saveStateAsync(final Activity activity) {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                saveState(activity);
            }
        }, activity);
    }

    /**
     * Chooses the row background drawable. Night mode uses the _white variants, and type follows
     * the same 1, 3, 2, other mapping as the read states.
     */
    static void setBackgroundByType(View view, int type) {
        view.setBackgroundResource((MainActivity.showLast & 0xff00) == 256 ?
            (type == 1 ? R.drawable.list_selector_readrecent_withborder_white : (type == 3 ? R.drawable.list_selector_readall_withborder_white : (type == 2 ? R.drawable.list_selector_readpart_withborder_white : R.drawable.list_selector_withborder_white))) :
            (type == 1 ? R.drawable.list_selector_readrecent_withborder : (type == 3 ? R.drawable.list_selector_readall_withborder : (type == 2 ? R.drawable.list_selector_readpart_withborder : R.drawable.list_selector_withborder))));
    }

    /**
     * Sets the large item icon by iconType (1, 2, 4, 8, 16, with any other value giving the
     * fallback icon) and tints it by read token. The bitmap choice is identical in every branch;
     * only the color filter differs. Day mode clears the filter for other tokens, while night mode
     * always applies one.
     */
    @TargetApi(21)
    static void setImageByType(ImageView label, int iconType, int token, int alpha, Activity activity) {
        label.setImageAlpha(alpha);
        if ((MainActivity.showLast & 0xff00) == 256) {
            if (token == 1) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(recentNightFilter);
            } else if (token == 3) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(readAllNightFilter);
            } else if (token == 2) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(readPartNightFilter);
            } else {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(otherNightFilter);
            }
        } else {
            if (token == 1) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(recentFilter);
            } else if (token == 3) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(readAllFilter);
            } else if (token == 2) {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.setColorFilter(readPartFilter);
            } else {
                label.setImageBitmap(iconType == 1 ? IconBitmaps.getBigImageIconLoader(activity) : (iconType == 2 ? IconBitmaps.getBigTxtIconLoader(activity) : iconType == 4 ? IconBitmaps.getBigCompIconLoader(activity) : iconType == 8 ? IconBitmaps.getBigPdfIconLoader(activity) : (iconType == 16 ? IconBitmaps.getBigEpubIcon(activity) : IconBitmaps.getBigUknIcon(activity))));
                label.clearColorFilter();
            }
        }
    }

    /**
     * Full-opacity form of setIconAndColorAlpha.
     */
    static void setIconAndColor(Activity activity, ImageView icon, TextView text, int token) {
        setIconAndColorAlpha(activity, icon, text, token, 255);
    }

    /**
     * Picks a folder bitmap and text color by token and palette. mask keeps RGB and places alpha
     * in the top byte: alpha 128 gives 0x80ffffff. Every color here has a 0xff alpha byte, so the
     * text ends with alpha 0x80, matching the icon's image alpha.
     */
    static void setIconAndColorAlpha(Activity activity, ImageView icon, TextView text, int token, int alpha) {
        icon.setImageAlpha(alpha);
        int mask = alpha << 24 | 0xffffff;
        int color;
        if ((MainActivity.showLast & 0xff00) == 256) {
            if (token == 1) {
                icon.setImageBitmap(IconCache.getRedFolderIcon(activity));
                color = -11730944;
            } else if (token == 3) {
                icon.setImageBitmap(IconCache.getNavyFolderIcon(activity));
                color = -16766131;
            } else if (token == 2) {
                icon.setImageBitmap(IconCache.getGreenFolderIcon(activity));
                color = -16757504;
            } else {
                icon.setImageBitmap(IconCache.getGrayFolderIcon(activity));
                color = -11711155;
            }
        } else if (token == 1) {
            icon.setImageBitmap(IconBitmaps.getFolderIconTintA(activity));
            color = -4225402;
        } else if (token == 3) {
            icon.setImageBitmap(IconBitmaps.getFolderIconTintB(activity));
            color = -7952705;
        } else if (token == 2) {
            icon.setImageBitmap(IconBitmaps.getFolderIconTintC(activity));
            color = -7946362;
        } else {
            icon.setImageBitmap(IconBitmaps.getFolderIcon(activity));
            color = -4144960;
        }

        text.setTextColor(color & mask);
    }

    /**
     * Styles a large folder row. base always gets the same bitmap plus a token tint, overlay (if
     * present) gets the same tint, and title and detail get token colors ANDed with mask. title
     * and overlay may be null. A null detail returns right after the title is set. base takes
     * alpha through setImageAlpha; overlay's alpha is not changed here.
     */
    @TargetApi(21)
    static void setFolderIconStyle(ImageView base, ImageView overlay, TextView title, TextView detail, int token, int alpha, Activity activity) {
        int mask = alpha << 24 | 0xffffff;
        base.setImageAlpha(alpha);
        int detailColor;
        if ((MainActivity.showLast & 0xff00) == 256) {
            if (token == 1) {
                base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
                base.setColorFilter(recentNightFilter);
                if (overlay != null) {
                    overlay.setColorFilter(recentNightFilter);
                }
                if (title != null) {
                     title.setTextColor(~0xb2ffff & mask);
                }
                 if (detail == null) {
                    return;
                }
                detailColor = -10092544 & mask;
            } else if (token == 3) {
                base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
                base.setColorFilter(readAllNightFilter);
                if (overlay != null) {
                    overlay.setColorFilter(readAllNightFilter);
                }
                if (title != null) {
                    title.setTextColor(~0xffd4b2 & mask);
                }
                 if (detail == null) {
                    return;
                }
                detailColor = -16762266 & mask;
            } else if (token == 2) {
                base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
                base.setColorFilter(readPartNightFilter);
                if (overlay != null) {
                    overlay.setColorFilter(readPartNightFilter);
                }
                if (title != null) {
                    title.setTextColor(~0xffb2ff & mask);
                }
                 if (detail == null) {
                    return;
                }
                detailColor = -16751104 & mask;
            } else {
                base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
                base.setColorFilter(otherNightFilter);
                if (overlay != null) {
                    overlay.setColorFilter(otherNightFilter);
                }
                if (title != null) {
                    title.setTextColor(~0xb2b2b2 & mask);
                }
                 if (detail == null) {
                    return;
                }
                detailColor = -10066330 & mask;
            }
        } else if (token == 1) {
            base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
            base.setColorFilter(blueFilter);
            if (overlay != null) {
                overlay.setColorFilter(blueFilter);
            }
            if (title != null) {
                title.setTextColor(~0x407979 & mask);
            }
             if (detail == null) {
                return;
            }
            detailColor = -6722709 & mask;
        } else if (token == 3) {
            base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
            base.setColorFilter(readAllDarkFilter);
            if (overlay != null) {
                overlay.setColorFilter(readAllDarkFilter);
            }
            if (title != null) {
                title.setTextColor(~0x795940 & mask);
            }
             if (detail == null) {
                return;
            }
            detailColor = -9730663 & mask;
        } else if (token == 2) {
            base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
            base.setColorFilter(greenFilter);
            if (overlay != null) {
                overlay.setColorFilter(greenFilter);
            }
            if (title != null) {
                title.setTextColor(~0x794079 & mask);
            }
             if (detail == null) {
                return;
            }
            detailColor = -9725589 & mask;
        } else {
            base.setImageBitmap(IconBitmaps.getBigFolderIconLoader(activity));
            base.setColorFilter(blackFilter);
            if (overlay != null) {
                overlay.setColorFilter(blackFilter);
            }
            if (title != null) {
                title.setTextColor(~0x404040 & mask);
            }
             if (detail == null) {
                return;
            }
            detailColor = -6710887 & mask;
        }
         detail.setTextColor(detailColor);
    }

    /**
     * Full-opacity form of setFileIconAlpha.
     */
    static void setFileIcon(Activity activity, ImageView icon, String pathName, int token) {
        setFileIconAlpha(activity, icon, pathName, token, 255);
    }

    /**
     * Picks a file icon from the extension and the read token. The checks run in a fixed order:
     * archive first, then pdf, epub, text, image, and anything else, so an archive extension
     * always gets the archive icon. With bit 1 of fileOpt clear the token is ignored and neutral
     * icons are used, matching getReadState reporting 0 in that case.
     */
    static void setFileIconAlpha(Activity activity, ImageView icon, String pathName, int token, int alpha) {
        String ext = AppUtils.getExtension(pathName);
        icon.setImageAlpha(alpha);
        Bitmap bmp;
        if ((MainActivity.showLast & 0xff00) == 256) {
            if ((MainActivity.fileOpt & 1) == 0) {
                if (!AppUtils.isArchiveExtension(ext)) {
                    if ("pdf".equals(ext)) {
                        bmp = IconCache.getGrayPdfIcon(activity);
                    } else if ("epub".equals(ext)) {
                        bmp = IconCache.getGrayEpubIcon(activity);
                    } else if (AppUtils.isTextExtension(ext)) {
                        bmp = IconCache.getGrayTextIcon(activity);
                    } else if (AppUtils.isImageExtension(ext)) {
                        bmp = IconCache.getGrayImageIcon(activity);
                    } else {
                        bmp = IconCache.getGrayUnknownIcon(activity);
                    }
                } else {
                    bmp = IconCache.getGrayZipIcon(activity);
                }
            } else if (!AppUtils.isArchiveExtension(ext)) {
                // With read marking on, each type has one bitmap per token 1, 3 and 2, plus a
                // neutral one. Image icons share a single bitmap for tokens 3 and 2.
                if ("pdf".equals(ext)) {
                    if (token == 1) {
                        bmp = IconCache.getRedPdfIcon(activity);
                    } else if (token == 3) {
                        bmp = IconCache.getNavyPdfIcon(activity);
                    } else if (token == 2) {
                        bmp = IconCache.getGreenPdfIcon(activity);
                    } else {
                        bmp = IconCache.getGrayPdfIcon(activity);
                    }
                } else if ("epub".equals(ext)) {
                    if (token == 1) {
                        bmp = IconCache.getRedEpubIcon(activity);
                    } else if (token == 3) {
                        bmp = IconCache.getNavyEpubIcon(activity);
                    } else if (token == 2) {
                        bmp = IconCache.getGreenEpubIcon(activity);
                    } else {
                        bmp = IconCache.getGrayEpubIcon(activity);
                    }
                } else if (AppUtils.isTextExtension(ext)) {
                    if (token == 1) {
                        bmp = IconCache.getRedTextIcon(activity);
                    } else if (token == 3) {
                        bmp = IconCache.getNavyTextIcon1(activity);
                    } else if (token == 2) {
                        bmp = IconCache.getGreenTextIcon1(activity);
                    } else {
                        bmp = IconCache.getGrayTextIcon(activity);
                    }
                } else if (AppUtils.isImageExtension(ext)) {
                    if (token == 1) {
                        bmp = IconCache.getRedImageIcon(activity);
                    } else if (token == 3 || token == 2) {
                        bmp = IconCache.getNavyImageIcon(activity);
                    } else {
                        bmp = IconCache.getGrayImageIcon(activity);
                    }
                } else {
                    if (token == 1) {
                        bmp = IconCache.getRedUnknownIcon(activity);
                    } else if (token == 3) {
                        bmp = IconCache.getNavyTextIcon2(activity);
                    } else if (token == 2) {
                        bmp = IconCache.getGreenTextIcon2(activity);
                    } else {
                        bmp = IconCache.getGrayUnknownIcon(activity);
                    }
                }
            } else {
                if (token == 1) {
                    bmp = IconCache.getRedZipIcon(activity);
                } else if (token == 3) {
                    bmp = IconCache.getNavyZipIcon(activity);
                } else if (token == 2) {
                    bmp = IconCache.getGreenZipIcon(activity);
                } else {
                    bmp = IconCache.getGrayZipIcon(activity);
                }
            }
        } else if ((MainActivity.fileOpt & 1) == 0) {
            if (!AppUtils.isArchiveExtension(ext)) {
                if ("pdf".equals(ext)) {
                    bmp = IconBitmaps.getPdfIcon(activity);
                } else if ("epub".equals(ext)) {
                    bmp = IconBitmaps.getEpubIcon(activity);
                } else if (AppUtils.isTextExtension(ext)) {
                    bmp = IconBitmaps.getTextIcon(activity);
                } else if (AppUtils.isImageExtension(ext)) {
                    bmp = IconBitmaps.getImageIcon(activity);
                } else {
                    bmp = IconBitmaps.getUnknownIcon(activity);
                }
            } else {
                bmp = IconBitmaps.getZipIcon(activity);
            }
        } else if (!AppUtils.isArchiveExtension(ext)) {
            if ("pdf".equals(ext)) {
                if (token == 1) {
                    bmp = IconBitmaps.getPdfIconTintYellow(activity);
                } else if (token == 3) {
                    bmp = IconBitmaps.getPdfIconTintBlue(activity);
                } else if (token == 2) {
                    bmp = IconBitmaps.getPdfIconTintPurple(activity);
                } else {
                    bmp = IconBitmaps.getPdfIcon(activity);
                }
            } else if ("epub".equals(ext)) {
                if (token == 1) {
                    bmp = IconBitmaps.getEpubIconTintYellow(activity);
                } else if (token == 3) {
                    bmp = IconBitmaps.getEpubIconTintBlue(activity);
                } else if (token == 2) {
                    bmp = IconBitmaps.getEpubIconTintPurple(activity);
                } else {
                    bmp = IconBitmaps.getEpubIcon(activity);
                }
            } else if (AppUtils.isTextExtension(ext)) {
                if (token == 1) {
                    bmp = IconBitmaps.getTextIconTintYellowAlt(activity);
                } else if (token == 3) {
                    bmp = IconBitmaps.getTextIconTintBlueAlt(activity);
                } else if (token == 2) {
                    bmp = IconBitmaps.getTextIconTintPurple(activity);
                } else {
                    bmp = IconBitmaps.getTextIcon(activity);
                }
            } else if (AppUtils.isImageExtension(ext)) {
                if (token == 1) {
                    bmp = IconBitmaps.getImageIconR(activity);
                } else if (token == 3 || token == 2) {
                    bmp = IconBitmaps.getImageIconC(activity);
                } else {
                    bmp = IconBitmaps.getImageIcon(activity);
                }
            } else {
                if (token == 1) {
                    bmp = IconBitmaps.getUnknownIconTintYellow(activity);
                } else if (token == 3) {
                    bmp = IconBitmaps.getUnknownIconTintBlue(activity);
                } else if (token == 2) {
                    bmp = IconBitmaps.getUnknownIconTintPurple(activity);
                } else {
                    bmp = IconBitmaps.getUnknownIcon(activity);
                }
            }
        } else {
            if (token == 1) {
                bmp = IconBitmaps.getZipIconTintYellow(activity);
            } else if (token == 3) {
                bmp = IconBitmaps.getZipIconTintBlue(activity);
            } else if (token == 2) {
                bmp = IconBitmaps.getZipIconTintPurple(activity);
            } else {
                bmp = IconBitmaps.getZipIcon(activity);
            }
        }
        icon.setImageBitmap(bmp);
    }
}
