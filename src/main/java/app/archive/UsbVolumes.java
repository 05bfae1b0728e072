/*
 * Keeps the single attached USB volume as static state. attach sets a root DocumentFile2 and the
 * application context and detach clears them, and attach also sets a flag from the mount lookup
 * that DocumentFile2 checks before delete and rename. The class maps local File paths under
 * MainActivity.usbRoot to documents under the root tree, formats "usb:" URIs, and decides how
 * entries are opened or treated as archives. When no root is attached, getRoot and findEntry
 * return null and DocumentFile2 listings report the volume as unmounted.
 */
package app.archive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

import my.garlelio.MessageDialog;
import my.garlelio.AppUtils;
import my.garlelio.MainActivity;
import my.garlelio.ShareUtils;
import my.garlelio.BookmarkChecker;
import my.maru2.R;

@TargetApi(30)
public class UsbVolumes {
    private static DocumentFile2 root;
    private static Context appContext;
    private static boolean isFat;

    public static String getRootPath() {
        if (root != null && root.documentId != null) {
            String id = root.documentId;
            // Drops the trailing ':' of the root id, so "vol:" gives "vol".
            return id.substring(0, id.length() - 1);
        }
        return null;
    }

    public static String toUsbUri(File file) {
        String path = null;
        CloudFile f2 = findEntry(file, false);
        if (f2 != null) path = f2.getAbsolutePath();

        // Falls back to the File's own path when no entry can be made; formatUsbUri expects that
        // path to start with usbRoot.
        return formatUsbUri(path == null ? file.getAbsolutePath() : path);
    }

    public static String formatUsbUri(String path) {
        String rootPath = MainActivity.usbRoot;
        path = path.substring(rootPath.length());
        if (path.length() == 0) return "usb://";
        return "usb:/" + path;
    }

    public static DocumentFile2 getRoot() {
        return root;
    }

    public static DocumentFile2 attach(Context context, Uri rootUri) {
        appContext = context;
        root = new DocumentFile2(context, rootUri);
        try {
            String rootValue = getRootPath();
            String mountValue = BookmarkChecker.findMountValue(rootValue);
            // isFat is true when no mount value is found or when it is anything other than vfat;
            // if an exception occurs, the value from an earlier attach is kept.
            isFat = mountValue == null || !"vfat".equalsIgnoreCase(mountValue);
        }
        catch (Exception e) { }
        return root;
    }

    public static boolean isFatVolume() {
        return isFat;
    }

    public static boolean isUsbPath(String path) {
        if (path == null) return false;
        if (path.startsWith(MainActivity.usbRootPrefix)) return true;
        return path.equals(MainActivity.usbRoot);
    }

    /**
     * Document entries (FLAG_32) always give modeThree. Higher types with fileOpt2 bit 0x400000 (stream zips) and
     * a zip/cbz extension give modeThree, or unsetCode when the low byte of ani2 is all
     * ones. Everything else gives modeFour.
     */
    public static int classify(CloudFile entry) {
        if (entry.type() == StorageConstants.FLAG_32) return ShareUtils.modeThree;
        if (entry.type() > StorageConstants.FLAG_32 && (MainActivity.fileOpt2 & 0x400000) != 0) {
            String ext = AppUtils.getExtension(entry.name());
            if ("zip".equals(ext) || "cbz".equals(ext)) {
                if ((MainActivity.ani2 & 0xff) != 0xff)
                    return ShareUtils.modeThree;
                else return ShareUtils.unsetCode;
            }
        }
        return ShareUtils.modeFour;
    }

    public static boolean isArchive(CloudFile entry) {
        // Document entries always count as archives; higher types count by a zip or cbz extension,
        // with no preference check, unlike classify.
        if (entry.type() == StorageConstants.FLAG_32) return true;
        if (entry.type() > StorageConstants.FLAG_32) {
            String ext = AppUtils.getExtension(entry.name());
            if ("zip".equals(ext) || "cbz".equals(ext)) return true;
        }
        return false;
    }

    public synchronized static DocumentFile2 findEntry(File entry, boolean isDir) {
        if (root == null || appContext == null) return null;

        String path = entry.getAbsolutePath();
        String relpath = path.startsWith(MainActivity.usbRoot) ? path.substring(MainActivity.usbRoot.length()) : path;
        // When isDir is false, the root is returned for an empty or "/" relative path, or when the
        // file name plus ':' equals the root id.
        if (!isDir && (relpath.equals("/") || relpath.length() == 0)) return root;
        if (!isDir && root.documentId.equals(entry.getName() + ":")) return root;

        // Example: root id "vol:" and relpath "/a/b" give the id "vol:a/b".
        String documentId = root.documentId + (relpath.startsWith("/") ? relpath.substring(1) : relpath);
        // When isDir is false, the entry is built without a query, so it may name a missing
        // document, and it is marked as a folder with size 0. When isDir is true, the provider is
        // queried, and null means the document was not found.
        if (!isDir)
            return new DocumentFile2(appContext, DocumentsContract.buildDocumentUriUsingTree(root.uri, documentId), documentId, relpath, 0, 0, true);
        else
            return DocumentFile2.queryDocument(appContext, root.uri, documentId, relpath);
    }

    public static void showOtgDialog(Activity activity) {
        // The dialog is shown only when isFatVolume() is true and guide bit 0x40000 is clear.
        if (!isFatVolume() || (MainActivity.guide & 0x40000) != 0) return;
        
        String rootPath = getRootPath();
        String mountValue = BookmarkChecker.findMountValue(rootPath);
        if (mountValue == null) mountValue = "?";
        
        MessageDialog dlg = new MessageDialog(activity, "USB OTG", AppUtils.styleParagraphs(activity.getString(R.string.otgadd_desc).replace("{0}", rootPath).replace("{1}", mountValue.toUpperCase())), null, false, false, true, null, false) {
            @Override
            public void onConfirmed() {
                // Sets bit 0x40000 and saves it unless isShowAgainUnchecked() returns true, in
                // which case the dialog can show again next time.
                if (!isShowAgainUnchecked()) {
                    MainActivity.guide |= 0x40000;
                    MainActivity.savePreferences(activity);
                }
            }
        };
        dlg.resizeDialog();
    }

    public static void detach() {
        root = null;
        appContext = null;
    }
}
