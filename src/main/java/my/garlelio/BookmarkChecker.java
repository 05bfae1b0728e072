/*
 * Finds storage roots (folders under /storage, removable volumes by UUID, and USB mount points
 * from /proc/mounts when a USB device is attached), keeps persisted document-tree grants in
 * allowedUris, reacts to USB attach and detach broadcasts, and copies or moves CloudFile entries
 * behind a progress dialog. A transfer starts at checkTargetFolder. It rejects a target equal to
 * the source's folder, or else runs startTransfer in the background. startTransfer pairs each
 * source with its destination, checks for type clashes and free space, then goes to a prompt, a
 * single download or finishTransfer. DriveChooser.files, allowedUris and mountFsTypes are static
 * state shared across these paths. The instance methods use the constructor's Activity to delete
 * files and record each removed path.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.DocumentFile2;
import app.archive.EntryFilter;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;
import my.garlelio.StringSplitter;

import com.daimajia.numberprogressbar.NumberProgressBar;
import my.maru2.R;

@SuppressLint("NewApi")
public class BookmarkChecker {
    /**
     * Result codes returned by the copy tasks and held in their shared status[0] array. RESULT_OK
     * is the only positive value, and status[0] stays 0 until a task sets one of these.
     */
    public static int RESULT_OK = 1;
    public static int RESULT_CANCELLED = -1;
    public static int RESULT_NOT_FOUND = -5;
    public static int RESULT_UI_ERROR = -6;
    public static int RESULT_FAILED = -9;
    public static int RESULT_NO_PERMISSION = -10;
    public static int RESULT_SAME_EXISTS = -11;
    public static int RESULT_MOVE_FAILED = -12;
    public static int RESULT_DEFAULT = -13;

    /**
     * Used only by the instance delete helpers, for its content resolver and for
     * StorageUtils.getEntry.
     */
    Activity activity;

    public BookmarkChecker(Activity ac)
    {
        activity = ac;
    }

    /**
     * Builds the list in a fixed order: /storage subfolders first, then removable volumes by UUID,
     * then USB mount points. A null activity stops after the first step. Any exception ends the
     * scan where it was, so callers get the roots added up to that point and never null.
     */
    public static List<File> listStorageRoots(Activity ua) {
        List<File> result=new ArrayList<File>();
        try {
            addStorageDirs(result);
            if(ua==null)return result;
            addRemovableVolumes(ua,result);
            addUsbVolumes(ua,result);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Adds /storage/<uuid> for each non-primary volume that has a UUID. Paths already listed are
     * skipped, since File equality compares paths, and so are folders the app cannot read.
     * Example: a card with UUID 1A2B-3C4D becomes /storage/1A2B-3C4D.
     */
    static void addRemovableVolumes(Context ua, List<File> result) {
        List<StorageVolume> list = ua.getSystemService(StorageManager.class).getStorageVolumes();
        for (StorageVolume volume : list) {
            String uuid = volume.getUuid();
            if (uuid != null && !volume.isPrimary()) {
                File directory = new File("/storage", uuid);
                if (!result.contains(directory) && directory.canRead())
                    result.add(directory);
            }
        }
    }

    /**
     * Walks src depth-first, appending each child to tmp_src and its same-named destination to
     * tmp_dst at the same index, so the copy loop can pair them by position. Returns 0 when the
     * whole tree fits, 1 when a source folder meets an existing destination file, and -1 when a
     * source file meets an existing destination folder. The walk stops at the first clash and
     * leaves the lists partly filled. fileCount, when given, counts files only.
     */
    static int collectFiles(CloudFile src, final ArrayList<CloudFile> tmp_src, DocumentFile dst, final ArrayList<DocumentFile> tmp_dst, ArrayList<CloudFile> dstFiles, int[] fileCount) {
        List<CloudFile> children = src.listEntries(null);
        // An empty folder adds nothing here; the caller has already paired the folder itself.
        if(children.size()==0)return 0;
        for (CloudFile child : children) {
            CloudFile cf;
            // For TYPE_FILE sources the child is rebuilt by name through the parent's child method
            // rather than taken from the listed entry.
            if(src.type()==StorageConstants.TYPE_FILE) {
                cf = ((DocumentFile)src).child(child.name());
            } else {
                cf=child;
            }
            tmp_src.add(cf);
            DocumentFile dstChild = dst.child(child.name());
            tmp_dst.add(dstChild);
            if (child.isFolder()) {
                // Checked before recursing, so a folder-over-file clash is found without listing
                // the folder's contents.
                if (dstChild.exists() && dstChild.isFile()) return 1;
                int result = collectFiles(cf,tmp_src, dstChild,tmp_dst, dstFiles, fileCount);
                if (result != 0) return result;
            } else {
                if (fileCount != null) fileCount[0]++;
                if (dstChild.exists()) {
                    if (dstChild.isDirectory()) return -1;
                    // The source child is recorded here. Callers use only the count and the first
                    // entry's name, which is the same as its destination's name.
                    if (dstFiles != null) dstFiles.add(child);
                }
            }
        }
        return 0;
    }

    /**
     * Maps mount point to filesystem type. addUsbVolumes fills it, and findMountValue searches it.
     */
    static HashMap<String,String> mountFsTypes=new HashMap<String,String>();
    /**
     * Returns the filesystem type of the first key that contains storageId as a substring, so
     * HashMap order decides between several matches. Example: storageId 1A2B-3C4D matches the key
     * /mnt/media_rw/1A2B-3C4D. Null, or no match, gives null.
     */
    public static String findMountValue(String storageId) {
        if(storageId==null)return null;
        for(String key : mountFsTypes.keySet()) {
            if(key.indexOf(storageId)>=0) {
                return mountFsTypes.get(key);
            }
        }
        return null;
    }
    /**
     * Returns one label per root, at the same index. Each label starts as the nodetail string. USB
     * paths take their folder name, and other roots take the description of a non-primary volume
     * whose UUID equals the folder name. If the lookup throws, fillUsageLabels writes used/total
     * figures from df over the roots it can match, and labels set before the throw are kept for
     * the rest.
     */
    static String[] getVolumeLabels(Context context, List<File> roots)
    {
        String[] names=new String[roots.size()];
        for(int i=0;i<names.length;i++)
            names[i] = context.getString(R.string.nodetail);
        try {
            List<StorageVolume> list = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
            for (int i = 0; i < names.length; i++) {
                File volume = roots.get(i);
                if (UsbVolumes.isUsbPath(volume.getAbsolutePath())) {
                    names[i]=volume.getName();
                } else {
                    for (StorageVolume sv : list) {
                        if (!sv.isPrimary() && sv.getUuid().equals(volume.getName())) {
                            names[i] = sv.getDescription(context);
                            break;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            fillUsageLabels(names,roots,context);
        }
        return names;
    }
    
    /**
     * Cuts off the 53-character tree prefix and keeps the text up to the encoded colon, matched in
     * either case. Example: .../tree/1A2B-3C4D%3ADCIM gives 1A2B-3C4D. URIs from other authorities
     * give an empty string, not null.
     */
    static String getTreeVolumeId(Uri uri)
    {
        String path=uri.toString();
        if(path.startsWith("content://com.android.externalstorage.documents/tree/")) {
            path=path.substring(53);
            int p=path.toUpperCase().indexOf("%3A");
            if(p>0) path=path.substring(0,p);
            return path;
        }
        return "";
    }

    /**
     * Strips one trailing slash and returns the text after the last slash. Example:
     * /mnt/media_rw/ABCD/ gives ABCD, a name with no slash is returned whole, and null or names
     * shorter than two characters give an empty string.
     */
    public static String getLastSegment(String name) {
        if (name==null || name.length()<2) return "";
        if (name.endsWith("/")) name=name.substring(0,name.length()-1);
        int p=name.lastIndexOf('/');
        if(p==-1) return name;
        return name.substring(p+1);
    }

    /**
     * Maps encoded colons and slashes to '/' before URL-decoding, then puts /storage/ in front.
     * Example: tree/1A2B-3C4D%3ADCIM%2FCamera gives /storage/1A2B-3C4D/DCIM/Camera. The volume id
     * is kept as written, so tree/primary%3AMusic becomes /storage/primary/Music. Other URIs, or a
     * decoding failure, give null.
     */
    public static String uriToPath(Uri uri)
    {
        String path=uri.toString();
        if(path.startsWith("content://com.android.externalstorage.documents/tree/")) {
            path=path.substring(53);
            try {
                path=URLDecoder.decode(path.replace("%3A","/").replace("%2F","/"),"UTF-8");
                return "/storage/" + path;
            } catch(Exception ex){}
        }
        return null;
    }
    /**
     * Lists the real folder behind src and wraps each child through StorageUtils.getEntry. Only
     * entries with a type above FLAG_16 that the filter accepts are kept, and files also get their
     * length and modified time from the File. Repeated absolute paths are skipped. A null src, or
     * a folder that cannot be listed, gives an empty list.
     */
    public static ArrayList<CloudFile> listChildren(Activity view,CloudFile src, EntryFilter filter)
    {
        ArrayList<CloudFile> list=new ArrayList<CloudFile>();
        if(src==null)return list;
        List<String> paths=new ArrayList<String>();

        File[] children=src.resolveFile(view).listFiles();
        if(children != null) {
            for(File child:children) {
                String path=child.getAbsolutePath();
                if(paths.contains(path))continue;
                paths.add(path);
                if(child.isDirectory()) {
                    // Folders are passed to the filter with false as the third argument, and files
                    // with true.
                    CloudFile entry=StorageUtils.getEntry(view,path,true);
                    if(entry.type() > StorageConstants.FLAG_16 && (filter==null || filter.accept(entry.name(),true,false)))
                        list.add(entry);
                } else if(child.isFile()) {
                    CloudFile entry = StorageUtils.getEntry(view,path, false);
                    if(entry.type() > StorageConstants.FLAG_16 && (filter==null ||filter.accept(entry.name(),true,true))) {
                        entry.setLength(child.length());
                        entry.setModifiedTime(child.lastModified());
                        list.add(entry);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the tree URI of the first root in DriveChooser.files whose path is a plain string
     * prefix of the file's path, using the root's folder name as volume id. Example:
     * /storage/1A2B-3C4D/x maps to the tree for 1A2B-3C4D:. Returns null when no root matches.
     */
    public static Uri toTreeUri(File targetFile)
    {
        String path=targetFile.getAbsolutePath();
        for(File root : DriveChooser.files) {
            if(path.startsWith(root.getAbsolutePath()))
                return buildTreeUri(root.getName());
        }
        return null;
    }

    /**
     * Tries to persist read and write access to uri. Returns false only on SecurityException;
     * other runtime exceptions go to the caller.
     */
    public static boolean takeUriPermission(Context context,Uri uri)
    {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch(SecurityException ex) {
            return false;
        }
        return true;
    }

    /**
     * Tree URIs the app holds persisted grants for, used as a set whose values are always true.
     * checkWritePermission matches paths against it, saveAllowedUris writes it to the allowedpath
     * preference, and restoreUriPermissions refills it.
     */
    public static HashMap<Uri,Boolean> allowedUris=new HashMap<Uri,Boolean>();
    /**
     * Runs only when UsbManager reports at least one attached device. A /proc/mounts entry is
     * added when its device matches the pattern, its mount point is outside /asec, and the mount
     * point contains '-' or the device is a vold public block device. Example:
     * /dev/block/vold/public:8,1 matches, because ':8,1' is a colon, digit, non-digit, digit.
     */
    static void addUsbVolumes(Context context,List<File> result) throws IOException {
        boolean hasUsb=!((UsbManager)context.getSystemService(Context.USB_SERVICE)).getDeviceList().isEmpty();
        Pattern p=Pattern.compile(".*:[0-9][^0-9][0-9].*");
        if(hasUsb) {
            List<MountEntry> mounts =readMounts();
            // Cleared before the scan, so the map holds only the mounts found in this pass.
            mountFsTypes.clear();
            for(MountEntry me : mounts) {
                if(p.matcher(me.device).matches()) {
                    if (me.mountPoint.indexOf("/asec")<0 && (me.mountPoint.contains("-") || me.device.startsWith("/dev/block/vold/public"))) {
                        File file = new File(me.mountPoint);
                        // Duplicates are found by last path segment, so /mnt/media_rw/ABCD is
                        // skipped when /storage/ABCD is already listed.
                        if (!containsPathSuffix(result, getLastSegment(me.mountPoint))) {
                            result.add(file);
                            mountFsTypes.put(me.mountPoint,me.fsType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Installs one receiver for attach and detach broadcasts and keeps it in usbReceiver, so
     * unregisterUsbReceiver can remove it. On detach it rescans roots and handles each root that
     * has gone. On attach it polls in the background for a new USB root and asks for access to it.
     */
    static void registerUsbReceiver(final MainActivity activity) {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // The rescan runs 100 ms later through a Handler on the thread that received
                    // the broadcast.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            List<File> old=DriveChooser.files;
                            // DriveChooser.files is replaced before the comparison, and old still
                            // refers to the previous list, so removeAll edits only that old list.
                            // Example: old [A, B, U] and cur [A, B] leave [U], which goes to
                            // handleUsbRemoved.
                            List<File> cur=DriveChooser.files=listStorageRoots(activity);
                            if(old==null)return;
                            old.removeAll(cur);
                            if(old.size()==0)return;
                            for(File f : old) {
                                handleUsbRemoved(activity,f);
                            }
                            // The storage chooser is refreshed once, after every removed root has
                            // been handled.
                            activity.pickStorageFile(false);
                        }
                    },100);
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Polls up to six times, one second apart, against the list from before the
                    // attach. Each pass publishes a fresh DriveChooser.files.
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            List<File> old=DriveChooser.files;
                            if(old==null)return;
                            for(int i=0;i<6;i++)
                            {
                                try {
                                    Thread.sleep(1000);
                                } catch(Exception ex){}
                                List<File> cur=DriveChooser.files=listStorageRoots(activity);
                                // A pass acts only when the list has grown. A new non-USB root
                                // alone triggers nothing, and polling continues.
                                if(cur.size() > old.size()) {
                                    for(File f : cur) {
                                        if(old.contains(f)) continue;
                                        if(UsbVolumes.isUsbPath(f.getAbsolutePath())){
                                            // Returns without asking for access while the current
                                            // entry's type is FLAG_32.
                                            if(MainActivity.currentEntry.type() == StorageConstants.FLAG_32)return;
                                            if(grantFileAccess(f, activity)) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity, R.string.usbadded, Toast.LENGTH_SHORT).show();
                                                        activity.pickStorageFile(false);
                                                    }
                                                });
                                            }
                                            // Polling ends at the first new USB root. The toast
                                            // and the chooser refresh happen only when
                                            // grantFileAccess returned true.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    },activity);
                }
            }
        };

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API level 34 the receiver is registered with RECEIVER_NOT_EXPORTED, since that
        // level requires an explicit export flag for such receivers.
        if(Build.VERSION.SDK_INT > 33) {
            activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else activity.registerReceiver(usbReceiver,filter);
    }

    /**
     * Non-null from registerUsbReceiver until unregisterUsbReceiver.
     */
    static BroadcastReceiver usbReceiver;

    /**
     * Rebuilds the root list on every call, which includes a /storage listing and, with USB
     * attached, a /proc/mounts read. It then tests a plain prefix. With MainActivity.instance
     * null, only /storage subfolders count. A null path gives false.
     */
    public static boolean isExternalPath(String path) {
        if(path==null)return false;
        for(File f:listStorageRoots(MainActivity.instance))
            if(path.startsWith(f.getAbsolutePath())) return true;
        return false;
    }

    /**
     * True for a path on a listed storage root (DriveChooser.files): writes there go through a
     * tree grant, which the writer (addNewFile, checkWritePermission) asks for when none is stored.
     */
    public static boolean canWriteExternal(String path) {
        // Uses the cached DriveChooser.files rather than rescanning as isExternalPath does, and
        // needs the path to equal a root or sit below it after a '/'.
        return isPathInList(path, DriveChooser.files);
    }

    /**
     * A plain string suffix test on each root's path. Example: suffix ABCD matches /storage/ABCD.
     */
    private static boolean containsPathSuffix(List<File> roots,String suffix) {
        for(File f : roots) {
            if(f.getPath().endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * True when path equals a root or lies under it. The added '/' keeps /storage/AB from matching
     * /storage/ABC. A null path and a null or empty list give false.
     */
    public static boolean isPathInList(String path,List<File> list) {
        if(path==null || list==null || list.size()==0)return false;
        for(File f : list) {
            String fp=f.getAbsolutePath();
            if (path.equals(fp) || path.startsWith(fp+"/")) return true;
        }
        return false;
    }
    
    /**
     * When there is more than one destination, the caller's list is sorted in place with
     * AppUtils.compareNames. The first destination is then opened on the UI thread if it is
     * readable. Expects a non-empty list; startTransfer passes tmp_dst, which holds at least one
     * entry per selected item.
     */
    private static void navigateToFirst(final MainActivity activity, List<DocumentFile> destFiles) {
        if (destFiles.size() > 1) {
            destFiles.sort(new Comparator<DocumentFile>() {
                @Override
                public int compare(DocumentFile o1, DocumentFile o2) {
                    return AppUtils.compareNames(o1.getName(), o2.getName());
                }
            });
        }
        final File target = new File(destFiles.get(0).getAbsolutePath());
        if (target.canRead()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.openFile(target, null, false, false);
                }
            });
        }
    }

    /**
     * True only for a non-empty, readable file, and only while fileOpt2 has bit 0x10 set or
     * offlineMode is 1.
     */
    static boolean canUseFile(File file) {
        return (((MainActivity.fileOpt2&0x10)!=0 || MainActivity.offlineMode==1) && file!=null && file.length()>0 && file.canRead());
    }

    /**
     * Reads the tab-separated ids that saveAllowedUris stored, rebuilds each tree URI and takes
     * its grant again. Ids already in allowedUris are skipped. An id whose grant fails is left out
     * of the map without any message.
     */
    static void restoreUriPermissions(Context context, SharedPreferences pref) {
        String grantedPaths=pref.getString("allowedpath", null);
        if(grantedPaths==null) return;
        ContentResolver resolver=context.getContentResolver();
        for(String id : grantedPaths.split("\t")) {
            try {
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/" + id);
                if(!allowedUris.containsKey(uri)) {
                    resolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    allowedUris.put(uri,true);
                }
            } catch(Exception ex) {}
        }
    }

    /**
     * parts[3] is the first folder under the volume. Example: /storage/1A2B/DCIM splits into ['',
     * storage, 1A2B, DCIM]. True for /storage/X/Download/a, false for /storage/X/Download,
     * /storage/X/Android/... and /storage/X.
     */
    public static boolean isUserPath(String p) {
        String[] parts=p.split("/");
        return parts.length>3 && (parts.length<=3 || !parts[3].equals("Android")) && (parts.length!=4 || !parts[3].equals("Download"));
    }

    /**
     * Opens the fixed permission guide page through an ACTION_VIEW intent with CLEAR_TOP and
     * NO_ANIMATION set. startActivity throws ActivityNotFoundException when no app can handle it.
     */
    public static void openHelpPage(final Activity activity) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://help.example/permission-guide"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Callback for checkWritePermission. onUriResolved receives the granting tree URI and its
     * path, or two nulls for modes 0 and 1. onUriUnresolved receives the path that no grant
     * covered.
     */
    public interface PermissionCallback {
        void onUriResolved(Uri uri, String path);
        void onUriUnresolved(String path);
    }

    /**
     * Accepts both the plain 'dev path fs opts' form and the 'dev on path type fs (opts)' form.
     * Example: '/dev/block/vold/public:8,1 /mnt/media_rw/ABCD vfat rw,relatime 0 0' gives mount
     * point /mnt/media_rw/ABCD, type vfat, writable. Lines with fewer than five space-separated
     * fields give null.
     */
    public static MountEntry parseMountLine(String mt) {
        String[] st=mt.split(" ");
        if(st.length<5) return null;
        int index;
        String mdev=st[0];
        if (st[1].equals("on"))
            index=2;
        else index=1;
        String mpath=st[index++];
        if(st[index].equals("type")) index++;
        String fstype=st[index++];
        String opts=st[index];
        if(opts.charAt(0)=='(')opts=opts.substring(1);
        return new MountEntry(opts.startsWith("rw"),mdev,mpath,fstype);
    }

    /**
     * One parsed mount line; readOnly is always the opposite of writable. addUsbVolumes reads
     * device, mountPoint and fsType directly.
     */
    public static class MountEntry {
        private boolean writable=false;
        private String device=null;
        private String mountPoint=null;
        private String fsType=null;
        private boolean readOnly=false;

        public MountEntry(boolean writable,String device,String mountPoint, String fsType) {
            this.writable = writable;
            this.device = device;
            this.mountPoint = mountPoint;
            this.fsType = fsType;
            this.readOnly=!writable;
        }
    }

    /**
     * Acts only when the attached USB root id equals the removed folder's name plus ":". Screens
     * still on USB paths are closed, or moved back to homeDir. Exceptions there are
     * ignored, so the reload below always runs, with the toast after it.
     */
    static void handleUsbRemoved(final MainActivity activity, File f) {
        DocumentFile2 root=UsbVolumes.getRoot();
        if(root==null|| !root.getDocumentId().equals(f.getName()+":"))return;
        // The USB root is detached before any open screen is checked.
        UsbVolumes.detach();
        try {
            Activity sa=SelectDirActivity.instance;
            if(sa!=null && !sa.isDestroyed() && UsbVolumes.isUsbPath(SelectDirActivity.instance.currentDir.getAbsolutePath())) {
                SelectDirActivity.instance.pruneHistory();
                SelectDirActivity.instance.navigateTo(MainActivity.homeDir);
                SelectDirActivity.instance.updatePath();
            }
            Activity sta=StructureActivity.instance;
            if(sta!=null && !sta.isDestroyed() && UsbVolumes.isUsbPath(StructureActivity.instance.rootDir.getAbsolutePath())) {
                StructureActivity.instance.closeContent();
                StructureActivity.instance.finish();
            }
            // Only the viewer held in usbActivity is closed, and only when usbUri's path is a USB
            // path. The instanceof chain calls that viewer type's closeContent before finish.
            if(MainActivity.usbActivity!=null && !MainActivity.usbActivity.isDestroyed() && MainActivity.usbUri!=null && UsbVolumes.isUsbPath(MainActivity.usbUri.getPath())) {
                Activity ov=MainActivity.usbActivity;
                if(ov instanceof ImageViewActivity) ((ImageViewActivity)ov).closeContent();
                else if(ov instanceof TextViewActivity) ((TextViewActivity)ov).closeContent();
                else if(ov instanceof ImageRecycleViewActivity) ((ImageRecycleViewActivity)ov).closeContent();
                else if(ov instanceof ImageRecycleViewHorizontal) ((ImageRecycleViewHorizontal)ov).closeContent();
                else if(ov instanceof TextRecycleViewActivity) ((TextRecycleViewActivity)ov).closeContent();
                MainActivity.usbActivity.finish();
            }
        } catch(Exception ex){}
        AppUtils.runAsyncTask(new Runnable() {
            @Override
            public void run() {
                // This part runs off the UI thread. When the shown entry's type is FLAG_32, the
                // browser's deleteFile is called with homeDir before the roots are rescanned.
                if(MainActivity.currentEntry.type()==StorageConstants.FLAG_32) {
                    MainActivity.fileBrowser.deleteFile(MainActivity.homeDir);
                }
                DriveChooser.files = listStorageRoots(activity);
            }
        }, new Runnable(){
            @Override
            public void run() {
                MainActivity.searchFragment.refresh();
                Toast.makeText(activity, R.string.usbremove, Toast.LENGTH_SHORT).show();
            }
        }, activity);
    }

    /**
     * Returns one MountEntry for each line parseMountLine accepts, or null when /proc/mounts
     * cannot be opened. The reader is closed in finally even when reading a line throws.
     */
    static List<MountEntry> readMounts() throws IOException {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
        } catch(Exception ex) {return null;}
        List<MountEntry> mounts = new ArrayList<>();
        String mt;
        try {
            while ((mt = reader.readLine()) != null) {
                MountEntry me = parseMountLine(mt);
                if (me != null) mounts.add(me);
            }
        } finally {
            reader.close();
        }
        return mounts;
    }

    /**
     * lastFiles holds one entry per line. The list is rewritten in place and joined back with
     * '\n'. writePreferences gets the same editor that moveBookmark filled, so both sets of changes
     * are applied together.
     */
    public static void updateBookmarks(final SharedPreferences prefs, List<CloudFile> selectedFiles,boolean[] folders,String path) {
        if(MainActivity.lastFiles==null || MainActivity.lastFiles.length()==0) return;
        List<String> bms=StringSplitter.split(MainActivity.lastFiles, '\n', 100);
        SharedPreferences.Editor ed = prefs.edit();
        // Walks the selections from last to first, passing folders[i] so each entry is matched
        // either as one file or as a folder prefix. Example: moving /a/x.txt into /b gives the new
        // path /b/x.txt.
        for(int i=selectedFiles.size()-1;i>=0;i--){
            CloudFile file=selectedFiles.get(i);
            updateBookmarkPaths(file,folders[i],path+"/"+file.name(),bms,prefs,ed);
        }
        StringBuilder sb=new StringBuilder();
        for(String val : bms) sb.append('\n').append(val);
        // substring(1) drops the newline added in front of the first item.
        MainActivity.lastFiles =sb.substring(1);
        MainActivity.writePreferences(ed);
        ed.apply();
    }

    /**
     * Children are deleted before their folder, so the folder's own delete can succeed. Entries
     * that are neither file nor folder are left alone, and failed deletes are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if(files!=null) {
                for (File child : files)
                    deleteRecursive(child);
            }
        } else if(!fileOrDirectory.isFile())return;
        fileOrDirectory.delete();
    }

    /**
     * Each bookmark line holds a path followed by tab-separated fields, sometimes after a v2: or
     * v3: prefix that is kept. A file move rewrites only the first line whose path equals the old
     * path and then stops. A folder move rewrites every line under the folder by swapping the
     * folder prefix. Each rewritten path also moves its stored value through moveBookmark.
     */
    private static void updateBookmarkPaths(CloudFile file,boolean folder,String newPath,List<String> bms,SharedPreferences prefs,SharedPreferences.Editor ed)
    {
        String fp=file.getAbsolutePath();
        for(int i=0;i<bms.size();i++)
        {
            int index=0;
            String elm=bms.get(i);
            String[] parts=null;
            String prefix="";
            if(elm.startsWith("v2:") || elm.startsWith("v3:")) {
                prefix=elm.substring(0,3);
                parts=elm.substring(3).split("\t");
            }
            else parts=elm.split("\t");
            if(!folder && parts[index].equals(fp)) {
                StringBuilder sb=new StringBuilder();
                sb.append(prefix).append(newPath);
                moveBookmark(prefs, ed, parts[index], newPath);
                for(index++;index<parts.length;index++)
                    sb.append('\t').append(parts[index]);
                bms.set(i,sb.toString());
                break;
            }
            // Example: moving folder /a/f to /b gives newPath /b/f, and the bookmark /a/f/p/1.jpg
            // becomes /b/f/p/1.jpg. The added '/' keeps /a/foo from matching folder /a/f.
            if(parts[index].startsWith(fp+"/") & folder) {
                StringBuilder sb=new StringBuilder();
                sb.append(prefix);
                String newPath2 = newPath+parts[index].substring(fp.length());
                sb.append(newPath2);
                moveBookmark(prefs, ed, parts[index], newPath2);
                for(index++;index<parts.length;index++)
                    sb.append('\t').append(parts[index]);
                bms.set(i,sb.toString());
            }
        }
    }
    /**
     * Tries a plain delete first. For paths under a storage root, a failure falls back to the
     * MediaStore route, and any exception there counts as failure.
     */
    private boolean deleteFile(File f) {
        if(f.delete()) return true;
        if(isExternalPath(f.getAbsolutePath())) {
            try {
                return deleteMediaStoreEntry(f);
            } catch(Exception ex){
                return false;
            }
        }
        return false;
    }

    /**
     * Filled by removeAndRecord and removeFileRecorded. It is cleared at the start of each
     * removeAndRecord, which returns this same map, so a caller must read it before calling again.
     */
    HashMap<File,Boolean> deletedFiles=new HashMap<File,Boolean>();

    /**
     * Deletes through MediaStore by the DATA path. One matching row is deleted directly, while
     * several rows give false. If the file remains, a row for the path is inserted into the video
     * table, its media type is set to playlist, and rows for the path are deleted again. Success
     * means only that the file no longer exists; any exception gives false.
     */
    private boolean deleteMediaStoreEntry(File f) {
        // A missing file counts as already deleted.
        if(!f.exists())return true;
        String[] tk=new String[]{f.getAbsolutePath()};
        ContentResolver resolver=activity.getContentResolver();
        Uri media=MediaStore.Files.getContentUri("external");
        Uri table=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cr=resolver.query(media, new String[]{MediaStore.Files.FileColumns.DATA},MediaStore.Files.FileColumns.DATA+"=?",tk,null);
        try {
            if(cr!=null) {
                if (cr.getCount() == 1) {
                    resolver.delete(media, MediaStore.Files.FileColumns.DATA + "=?", tk);
                    if(!f.exists())return true;
                } else if(cr.getCount()>1) return false;
            }
            ContentValues vals=new ContentValues();
            vals.put(MediaStore.Files.FileColumns.DATA,f.getAbsolutePath());
            resolver.insert(table,vals);
            Cursor cursor=resolver.query(media, new String[]{MediaStore.Files.FileColumns.DATA},MediaStore.Files.FileColumns.DATA+"=?",tk,null);
            if(cursor!=null && cursor.getCount()==1) {
                vals.clear();
                vals.put(MediaStore.Files.FileColumns.MEDIA_TYPE,MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
                int updateCount=resolver.update(table,vals,MediaStore.Files.FileColumns.DATA+"=?",tk);
                if(updateCount==1) {
                    resolver.delete(media,MediaStore.Files.FileColumns.DATA + "=?",tk);
                }
            }
            if(cursor!=null) cursor.close();
            return !f.exists();
        } catch(Exception ex) {
            return false;
        } finally {
            // The first query's cursor is closed on every exit, including the early returns.
            if(cr!=null) cr.close();
        }
    }

    /**
     * True for type FLAG_256, or for any type with the FLAG_32768 or FLAG_4096 bit set.
     * startTransfer uses it to send large single entries to StorageUtils.startSingleDownload.
     */
    public static boolean isNonRegularType(int type) {
        return (type==StorageConstants.FLAG_256 || (type&StorageConstants.FLAG_32768)!=0 || (type&StorageConstants.FLAG_4096)!=0);
    }

    /**
     * Depth-first: children are removed before the folder, and each path actually deleted is put
     * in deletedFiles. A folder that keeps a child fails its own delete and is not recorded, but
     * its removed children stay recorded.
     */
    void removeFileRecorded(File f) {
        if(f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null)
                for (File child : children)
                    removeFileRecorded(child);
            if (!f.delete()) return;
            deletedFiles.put(f, true);
        } else if(f.isFile()) {
            if(!deleteFile(f)) return;
            deletedFiles.put(f, true);
        }
    }

    /**
     * Entries with a type above FLAG_16 are deleted through the CloudFile. On success f is
     * recorded as true and deleteRecursive then runs on f. On failure f is recorded as true only
     * for a zero-size entry whose kind is exactly BIT_2|BIT_31, and as false otherwise. Other
     * entries go through removeFileRecorded.
     */
    HashMap<File,Boolean> removeAndRecord(File f) {
        deletedFiles.clear();
        CloudFile file=StorageUtils.getEntry(activity, f.getAbsolutePath(), f.isDirectory());
        if(file.type()>StorageConstants.FLAG_16) {
            if(file.delete()) {
                deletedFiles.put(f,true);
                deleteRecursive(f);
            } else
                deletedFiles.put(f, file.size()==0 && file.getKind()==(StorageConstants.BIT_2|StorageConstants.BIT_31));
        } else {
            removeFileRecorded(f);
        }
        return deletedFiles;
    }

    /**
     * Moves a stored value from the old path key to the new one through the shared editor. bm-txt-
     * is checked first, so if both prefixes exist only the text entry moves. Nothing changes when
     * neither exists. prefs still shows the old keys, because the editor is not applied yet.
     */
    private static void moveBookmark(SharedPreferences prefs,SharedPreferences.Editor ed,String oldPath,String newPath) {
        String value;
        if((value=prefs.getString("bm-txt-"+oldPath,null))!=null) {
            ed.remove("bm-txt-"+oldPath);
            ed.putString("bm-txt-" + newPath, value);
        }
        else if((value=prefs.getString("bm-img-"+oldPath,null))!=null) {
            ed.remove("bm-img-"+oldPath);
            ed.putString("bm-img-" + newPath, value);
        }
    }

    /**
     * True when f is the tree's own folder or lies inside it, using the path that uriToPath
     * derives from uri.
     */
    static boolean isUnderUri(Activity activity,Uri uri,File f) {
        String path=f.getAbsolutePath();
        String valid=uriToPath(uri);
        if(path.equals(valid)) return true;
        if(path.startsWith(valid+"/")) return true;
        return false;
    }

    /**
     * Finds the document for path under the tree uri, whose folder is rootPath, by calling
     * findFile one segment at a time, and each call lists the current folder. Example: rootPath
     * /storage/ABCD/Music and path /storage/ABCD/Music/a/b.mp3 look up a, then b.mp3. rootPath
     * itself returns the tree document. Paths outside the volume folder or rootPath, or a missing
     * segment, give null.
     */
    public static androidx.documentfile.provider.DocumentFile findDocument(Context context, Uri uri, String rootPath, String path) {
        if (rootPath.endsWith("/")) rootPath = rootPath.substring(0, rootPath.length() - 1);
        if (path.equals(rootPath)) return androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
        String volumeRoot = "/storage/" + getTreeVolumeId(uri);
        if (path.startsWith(volumeRoot + "/") && path.startsWith(rootPath + "/")) {
            String[] names = path.substring(rootPath.length() + 1).split("/");
            androidx.documentfile.provider.DocumentFile document = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
            for (String name : names) {
                document = document.findFile(name);
                if (document == null) return null;
            }
            return document;
        }
        return null;
    }

    /**
     * Adds each traversable folder directly under /storage except emulated, enc_emulated, self and
     * names starting with sdcard, and skips any already listed. A /storage that cannot be listed
     * adds nothing.
     */
    static void addStorageDirs(List<File> result)
    {
        File[] files = new File("/storage").listFiles();
        if(files==null)return;
        for (File file : files) {
            if (file.isDirectory() && file.canExecute()) {
                String path = file.getName();
                if (!path.equals("emulated") && !path.equals("enc_emulated") && !path.equals("self") && !path.startsWith("sdcard"))
                    if(!result.contains(file)) result.add(file);
            }
        }
    }

    /**
     * A nonLocal move renames the items into place from last to first, then runs onSuccess on the
     * calling thread before the dialogs close. Otherwise runProgressDialog is chosen for several
     * items when the first is remote with fileOpt2 bit 0x200, or the total exceeds 1048576 bytes;
     * runCopyDialog handles the rest. Example: three local files totalling 2 MiB use
     * runProgressDialog; one 5 MiB file uses runCopyDialog. Both branches set lastDest first.
     */
    static void finishTransfer(final MainActivity activity, boolean nonLocal, String pendingPath, final MainActivity.TransferRequest tr, List<CloudFile> items, final long bytesTotal, final List<DocumentFile> toFiles, final Runnable onSuccess) {
        if(nonLocal) {
            // 이름 변경으로 바로 이동
            for(int i=items.size()-1;i>=0;i--)
                ((DocumentFile) items.get(i)).renameTo(toFiles.get(i));
            MainActivity.lastDest=pendingPath;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.cancelPageWork();
                }
            });
            onSuccess.run();
            ProgressDialogs.dismissAll();
        } else {
            MainActivity.lastDest=pendingPath;
            final List<CloudFile> fitems = items;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.cancelPageWork();
                    if(fitems.size()>1 && ((fitems.get(0).type()>StorageConstants.FLAG_16 && (MainActivity.fileOpt2&0x200)!=0) || bytesTotal>1048576)) {
                        runProgressDialog(activity, fitems, toFiles, tr.mode, true,bytesTotal,onSuccess);
                    } else {
                        runCopyDialog(activity, fitems, toFiles, tr.mode, true, bytesTotal, onSuccess);
                    }
                }
            });
        }
    }

    /**
     * Copies or moves each item to the toFiles entry at the same index, one at a time in an
     * AsyncTask, showing bytes done, total and speed. The cancel button only sets status[0] to
     * RESULT_CANCELLED, and the loop checks it between buffers and between items. Mode 3 deletes
     * each source file after its copy and then the emptied source folders. onFinish runs on a new
     * thread once the dialog closes, unless setting the result text throws.
     */
    static void runCopyDialog(final Activity activity, final List<CloudFile> items, final List<DocumentFile> toFiles, final int mode, final boolean overwrite, final long bytesTotal, final Runnable onFinish) {
        Dialog dialog = ProgressDialogs.showGetReady(activity);
        final int[] status = new int[1];
        final NumberProgressBar bar = (NumberProgressBar) dialog.findViewById(R.id.prog);
        final TextView title = (TextView) dialog.findViewById(R.id.txt);
        final TextView desc = (TextView) dialog.findViewById(R.id.desc);
        final Button cancel = (Button) dialog.findViewById(R.id.cnl);
        title.setText(R.string.getready);
        final boolean isRemote = items.get(0).type() > StorageConstants.FLAG_16;
        // Above Integer.MAX_VALUE bytes the bar counts KiB, so max and progress fit in an int.
        // Example: 3,000,000,000 bytes gives a max of 2,929,687.
        final boolean inKb = bytesTotal > 2147483647L;
        bar.setMax(inKb ? (int) (bytesTotal / 1024L) : (int) bytesTotal);
        desc.setText("...");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status[0] = RESULT_CANCELLED;
                cancel.setEnabled(false);
                cancel.setText(R.string.cnling);
            }
        });
        new AsyncTask<Dialog, Long, Integer>() {
            long[] startTime = new long[1];
            // copied[0] drives the bar: it counts one per folder, the sizes of skipped files and
            // the bytes read. copied[1] counts only bytes actually read and is used for the speed.
            final long[] copied = new long[2];

            @Override
            protected Integer doInBackground(Dialog... dialogs) {
                // One 128 KiB buffer is reused for every file.
                byte[] buffer = new byte[131072];
                long[] lastPublish = new long[1];
                ArrayList<String> skipped = new ArrayList<String>();
                ArrayList<CloudFile> folders = new ArrayList<CloudFile>();
                startTime[0] = SystemClock.uptimeMillis();
                // streams are shared across iterations
                OutputStream out = null;
                InputStream in = null;
                for (int i = 0; i < items.size(); i++) {
                    CloudFile src = items.get(i);
                    DocumentFile dst = toFiles.get(i);
                    if (src.isFolder()) {
                        // The folder is created, not walked; startTransfer has already listed its
                        // contents as separate items.
                        if (!DocumentFile.ensureDirectories(dst)) {
                            return status[0] = RESULT_NO_PERMISSION;
                        }
                        synchronized (copied) {
                            copied[0] += 1L;
                            // Progress is published at most about every 100 ms. lastPublish starts
                            // at 0, so the first update goes out at once.
                            if (SystemClock.uptimeMillis() - lastPublish[0] > 100L) {
                                publishProgress(new Long[]{copied[0]});
                                lastPublish[0] = SystemClock.uptimeMillis();
                            }
                        }
                        // In move mode the folder is kept so it can be deleted after all files
                        // have moved.
                        if (mode == 3) {
                            folders.add(src);
                        }
                        if (status[0] == RESULT_CANCELLED) {
                            return RESULT_CANCELLED;
                        }
                    } else {
                        // A file landing on an existing folder stops the whole batch.
                        if (dst.exists() && dst.isDirectory()) {
                            return status[0] = RESULT_SAME_EXISTS;
                        }
                        if (!DocumentFile.ensureDirectories((DocumentFile) dst.getParentEntry())) {
                            return status[0] = RESULT_NO_PERMISSION;
                        }
                        // With overwrite false an existing target is skipped, but its size still
                        // counts toward progress. With overwrite true the target is deleted first.
                        if (dst.exists()) {
                            if (!overwrite) {
                                synchronized (copied) {
                                    copied[0] += src.size();
                                    if (SystemClock.uptimeMillis() - lastPublish[0] > 100L) {
                                        publishProgress(new Long[]{copied[0]});
                                        lastPublish[0] = SystemClock.uptimeMillis();
                                    }
                                }
                                skipped.add(src.name());
                                if (status[0] == RESULT_CANCELLED) {
                                    return RESULT_CANCELLED;
                                }
                                continue;
                            }
                            dst.delete();
                        }
                        long size = src.size();
                        // A zero-size source skips streaming and only creates an empty target.
                        if (size != 0L) {
                            Integer result = null;
                            try {
                                in = src.openStream(0L, -1L);
                                // A null stream fails the batch. The code is RESULT_NO_PERMISSION
                                // when a leftover target cannot be deleted, RESULT_NOT_FOUND when
                                // the source kind has BIT_2, and RESULT_FAILED otherwise. A cancel
                                // already set is kept.
                                if (in == null) {
                                    if (out != null) {
                                        try {
                                            out.close();
                                        } catch (Exception ex) {}
                                    }
                                    if (dst.exists() && !dst.delete()) {
                                        result = status[0] = RESULT_NO_PERMISSION;
                                    } else {
                                        if (status[0] != RESULT_CANCELLED) {
                                            if ((src.getKind() & StorageConstants.BIT_2) != 0) {
                                                status[0] = RESULT_NOT_FOUND;
                                            } else {
                                                status[0] = RESULT_FAILED;
                                            }
                                        }
                                        result = status[0];
                                    }
                                } else {
                                    out = dst.openOutputStream2();
                                    if (out == null) {
                                        result = status[0] = RESULT_NO_PERMISSION;
                                    } else {
                                        int done = 0;
                                        // Reading stops on cancel, at the end of the stream, or
                                        // once done reaches the reported size.
                                        while (status[0] != RESULT_CANCELLED && done < size) {
                                            int read = in.read(buffer);
                                            if (read <= 0) {
                                                break;
                                            }
                                            done += read;
                                            synchronized (copied) {
                                                copied[0] += read;
                                                copied[1] += read;
                                                if (SystemClock.uptimeMillis() - lastPublish[0] > 100L) {
                                                    publishProgress(new Long[]{copied[0]});
                                                    lastPublish[0] = SystemClock.uptimeMillis();
                                                }
                                            }
                                            out.write(buffer, 0, read);
                                        }
                                        out.close();
                                    }
                                }
                            } catch (Exception ex) {
                                // Any read or write error closes the output, removes the partial
                                // target and fails the batch unless it was already cancelled.
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception ex2) {}
                                }
                                dst.delete();
                                if (status[0] != RESULT_CANCELLED) {
                                    status[0] = RESULT_FAILED;
                                }
                                result = status[0];
                            } finally {
                                // Runs only when the source stream was opened. A cancel found here
                                // deletes the target and returns from inside finally, overriding
                                // any result set above.
                                if (in != null) {
                                    try {
                                        in.close();
                                        src.close();
                                        if (status[0] == RESULT_CANCELLED) {
                                            dst.delete();
                                            return RESULT_CANCELLED;
                                        }
                                        // saveStream is checked only after the stream is closed.
                                        // A false result deletes the destination and fails the
                                        // batch unless it was already cancelled.
                                        if (!src.saveStream(in)) {
                                            dst.delete();
                                            if (status[0] != RESULT_CANCELLED) {
                                                status[0] = RESULT_FAILED;
                                            }
                                            result = status[0];
                                        }
                                    } catch (Exception ex) {}
                                }
                            }
                            // A non-null result ends the batch with that code, and the remaining
                            // items are not attempted.
                            if (result != null) {
                                return result;
                            }
                        } else {
                            try {
                                // Opening and closing the output stream creates the empty file.
                                out = dst.openOutputStream2();
                                if (out == null) {
                                    return status[0] = RESULT_NO_PERMISSION;
                                }
                                out.close();
                            } catch (Exception ex) {}
                        }
                        if (status[0] == RESULT_CANCELLED) {
                            dst.delete();
                            return RESULT_CANCELLED;
                        }
                        // In move mode each source file is deleted right after its copy. A failed
                        // delete stops the batch with RESULT_FAILED and leaves the copy in place.
                        if (mode == 3 && !src.delete()) {
                            if (status[0] != RESULT_CANCELLED) {
                                status[0] = RESULT_FAILED;
                            }
                            return status[0];
                        }
                    }
                }
                if (status[0] == RESULT_CANCELLED) {
                    return RESULT_CANCELLED;
                }
                // Folders are deleted only after every file has moved. A folder that still lists
                // entries, or fails to delete, gives RESULT_MOVE_FAILED.
                if (mode == 3 && folders.size() > 0) {
                    // deepest folders first
                    folders.sort(new Comparator<CloudFile>() {
                        @Override
                        public int compare(CloudFile o1, CloudFile o2) {
                            // Depth is the number of '/'-separated parts. Example: /a/b/c has 4
                            // parts and sorts before /a/b with 3.
                            return o2.getAbsolutePath().split("/").length - o1.getAbsolutePath().split("/").length;
                        }
                    });
                    for (CloudFile folder : folders) {
                        if (folder.listEntries(null).size() <= 0 && folder.delete()) {
                            continue;
                        }
                        return status[0] = RESULT_MOVE_FAILED;
                    }
                }
                return status[0] = RESULT_OK;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Once one UI update has failed, all later progress updates are skipped.
                if (status[0] != RESULT_UI_ERROR) {
                    try {
                        if (isRemote) {
                            title.setText(R.string.downloading);
                        } else if (mode == 3) {
                            title.setText(R.string.moving);
                        } else {
                            title.setText(R.string.copying);
                        }
                        synchronized (copied) {
                            // Speed is bytes read times 1000 divided by elapsed ms, with at least
                            // 1 ms. Example: 10,485,760 bytes in 2,000 ms shows 5,242,880 bytes
                            // per second, formatted.
                            desc.setText(AppUtils.formatFileSize(copied[0]) + "/" + AppUtils.formatFileSize(bytesTotal) + " ("
                                    + AppUtils.formatFileSize(copied[1] * 1000L / Math.max(1L, SystemClock.uptimeMillis() - startTime[0])) + "/s)");
                            bar.setProgress((int) (inKb ? copied[0] / 1024L : copied[0]));
                        }
                    } catch (Exception ex) {
                        status[0] = RESULT_UI_ERROR;
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A cancel closes the dialog at once and starts onFinish on a new thread.
                if (result.intValue() == RESULT_CANCELLED) {
                    ProgressDialogs.dismissAll();
                    if (onFinish != null) {
                        new Thread(onFinish).start();
                    }
                } else {
                    // Errors show their message in the warning color for one second before the
                    // dialog closes and onFinish runs.
                    if (result.intValue() != RESULT_OK) {
                        try {
                            if (result.intValue() == RESULT_NOT_FOUND) {
                                title.setText(R.string.notfound);
                            } else if (result.intValue() == RESULT_NO_PERMISSION) {
                                title.setText(R.string.noperm);
                            } else if (result.intValue() == RESULT_SAME_EXISTS) {
                                title.setText(R.string.sameexist4);
                            } else if (result.intValue() == RESULT_MOVE_FAILED) {
                                title.setText(R.string.movefail);
                            } else {
                                title.setText(R.string.err);
                            }
                            title.setTextColor(activity.getResources().getColor(R.color.warn_text));
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialogs.dismissAll();
                                    if (onFinish != null) {
                                        new Thread(onFinish).start();
                                    }
                                }
                            }, 1000L);
                            return;
                        } catch (Exception ex) {
                            status[0] = RESULT_UI_ERROR;
                        }
                    } else {
                        try {
                            if (isRemote) {
                                // On success the end text is set and the dialog is dismissed right
                                // after, in the same call.
                                title.setText(R.string.downloadend);
                            } else if (mode == 3) {
                                desc.setText(R.string.moveend);
                            } else {
                                desc.setText(R.string.copyend);
                            }
                            ProgressDialogs.dismissAll();
                            if (onFinish != null) {
                                new Thread(onFinish).start();
                            }
                            return;
                        } catch (Exception ex) {
                            status[0] = RESULT_UI_ERROR;
                        }
                    }
                    ProgressDialogs.dismissAll();
                }
            }
        }.execute(new Dialog[0]);
    }

    /**
     * Wraps the arguments in a PostToUiRunnable and runs it through AppUtils.runInBackground for
     * the activity.
     */
    static void copyInBackground(Activity activity, List<CloudFile> items, long bytesTotal, List<DocumentFile> toFiles, int mode, boolean overwrite, Runnable onFinish) {
        AppUtils.runInBackground(new PostToUiRunnable(activity, items, bytesTotal, toFiles, mode, overwrite, onFinish), activity);
    }

    /**
     * Sets up the same dialog and KiB scaling as runCopyDialog, but hands the work to CopyMoveTask
     * along with an executor sized from the item count. Cancel sets status[0], calls shutdownNow
     * on the executor and posts onFinish 200 ms later on the UI thread.
     */
    static void runProgressDialog(Activity activity, List<CloudFile> items, List<DocumentFile> toFiles, int mode, boolean overwrite, long bytesTotal, final Runnable onFinish) {
        Dialog dialog = ProgressDialogs.showGetReady(activity);
        final int[] status = new int[1];
        NumberProgressBar bar = (NumberProgressBar) dialog.findViewById(R.id.prog);
        TextView title = (TextView) dialog.findViewById(R.id.txt);
        TextView desc = (TextView) dialog.findViewById(R.id.desc);
        final Button cancel = (Button) dialog.findViewById(R.id.cnl);
        title.setText(R.string.getready);
        desc.setText("...");
        boolean isRemote = items.get(0).type() > StorageConstants.FLAG_16;
        boolean inKb = bytesTotal > 2147483647L;
        bar.setMax(inKb ? (int) (bytesTotal / 1024L) : (int) bytesTotal);
        final ThreadPoolExecutor executor = StorageUtils.createExecutor(5, items.size());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                status[0] = RESULT_CANCELLED;
                cancel.setEnabled(false);
                cancel.setText(R.string.cnling);
                executor.shutdownNow();
                if (onFinish != null) {
                    new Handler().postDelayed(onFinish, 200L);
                }
            }
        });
        new CopyMoveTask(items, toFiles, executor, status, mode, overwrite, isRemote, title, desc, bytesTotal, inKb, bar, onFinish, activity).execute(new Dialog[0]);
    }

    /**
     * Writes the part after the tree prefix of each external-storage tree URI, tab-joined, under
     * allowedpath; restoreUriPermissions reverses this. When there is no such URI the key is not
     * written, so a caller that wants it cleared removes it first.
     */
    static void saveAllowedUris(SharedPreferences.Editor ed)
    {
        StringBuilder sb=new StringBuilder();
        for(Uri uri : allowedUris.keySet())
        {
            String uriStr=uri.toString();
            if(uriStr.startsWith("content://com.android.externalstorage.documents/tree/"))
                sb.append('\t').append(uriStr.substring(53));
        }
        if(sb.length()>0) ed.putString("allowedpath", sb.substring(1));
    }

    /**
     * Runs in the background. Pairs each selected item with basePath/name in tmp_src and tmp_dst,
     * expanding folders through collectFiles, and counts files and targets that already exist. On
     * a clash it runs finishTask, shows a dialog and returns false; it also returns false when
     * checkFreeSpace fails. Otherwise it goes to an overwrite prompt, a copy prompt, a single
     * download or finishTransfer, and returns true.
     */
    private static boolean startTransfer(final MainActivity activity, final MainActivity.TransferRequest tr, final File newFile, final boolean confirmCopy, final boolean show_success, final Runnable finishTask) {
        final ArrayList<CloudFile> tmp_src=new ArrayList<CloudFile>();
        final ArrayList<DocumentFile> tmp_dst=new ArrayList<DocumentFile>();
        final ArrayList<CloudFile> dstFiles=new ArrayList<CloudFile>();
        final int[] fileCount=new int[1];
        final boolean[] folders=new boolean[tr.items.size()];

        final String path=newFile.getAbsolutePath();
        boolean nonLocal=false;
        DocumentFile basePath;
        // Targets under a storage root get a DocumentFile from DocumentFile.fromFile with the
        // activity; other targets use a path-based DocumentFile.
        if(isExternalPath(path)) {
            basePath=DocumentFile.fromFile(newFile,activity);
        } else {
            basePath=new DocumentFile(path);
            CloudFile selectedFile = tr.items.get(0);
            // nonLocal is set only for a move to a non-external target whose first item is
            // TYPE_FILE and whose isSaf() is false. finishTransfer then performs it by renaming.
            if (selectedFile.type() == StorageConstants.TYPE_FILE && !((DocumentFile)selectedFile).isSaf() && tr.mode == 3) {
                nonLocal=true;
            }
        }
        int index=0;
        for(CloudFile file : tr.items) {
            tmp_src.add(file);
            DocumentFile dstChild = basePath.child(file.name());
            tmp_dst.add(dstChild);
            if(!file.isFolder()) {
                folders[index]=false;
                fileCount[0]++;
                if(dstChild.exists()) {
                    if(!dstChild.isFile()) {
                        final String filename=file.name();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(finishTask!=null) finishTask.run();
                                ProgressDialogs.dismissAll();
                                MessageDialog dig = new MessageDialog(activity, activity.getString(R.string.warning), AppUtils.styleParagraphs(activity.getString(R.string.sameexist4)+"\n\n"+filename+" ("+activity.getString(R.string.file2folder)+")"), false, false);
                                dig.resizeDialog();
                            }
                        });

                        return false;
                    }
                    dstFiles.add(dstChild);
                }
            } else {
                folders[index]=true;
                // Example: moving /a/f into /a/f/sub matches the prefix test and is refused, while
                // a target of /a/foo does not match because of the added '/'.
                if(path.equals(file.getAbsolutePath()) ||
                        (path.startsWith(file.getAbsolutePath()+"/"))) { // 하위폴더로 이동시키는거 방지
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finishTask!=null) finishTask.run();
                            ProgressDialogs.dismissAll();
                            MessageDialog dig=new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.copyerror2), false, false);
                            dig.resizeDialog();
                        }
                    });
                    return false;
                }
                int result;
                // An existing file where the folder would go counts as a folder-over-file clash,
                // without walking the folder.
                if(dstChild.exists() && dstChild.isFile())
                    result=1;
                else
                    result = collectFiles(file,tmp_src, dstChild,tmp_dst, dstFiles, fileCount);
                // collectFiles returns 1 for a folder over a file and -1 for a file over a folder,
                // and each gets its own message.
                if(result > 0) {
                    final String filename=file.name();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finishTask!=null) finishTask.run();
                            ProgressDialogs.dismissAll();
                            MessageDialog dig=new MessageDialog(activity, activity.getString(R.string.warning), AppUtils.styleParagraphs(activity.getString(R.string.sameexist4)+"\n\n"+filename+" ("+activity.getString(R.string.folder2file)+")"), false, false);
                            dig.resizeDialog();
                        }
                    });
                    return false;
                }
                if(result < 0) {
                    final String filename=file.name();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(finishTask!=null) finishTask.run();
                            ProgressDialogs.dismissAll();
                            MessageDialog dig=new MessageDialog(activity, activity.getString(R.string.warning), AppUtils.styleParagraphs(activity.getString(R.string.sameexist4)+"\n\n"+filename+" ("+activity.getString(R.string.file2folder)+")"), false, false);
                            dig.resizeDialog();
                        }
                    });
                    return false;
                }
            }
            index++;
        }
        final DocumentFile dstPath=basePath;
        // Sizes are checked against the volume of the first destination. A -1 return means
        // checkFreeSpace has already queued its own message.
        long bytesTotal=checkFreeSpace(activity,tmp_src,finishTask,tmp_dst.get(0));
        if(bytesTotal<0) {
            ProgressDialogs.dismissAll();
            return false;
        }
        // True only for one remote entry (type above FLAG_16). Such a transfer may also open the
        // destination after success, depending on fileOpt2.
        final boolean isSingleFile=(tmp_src.size()==1) && tmp_src.get(0).type() > StorageConstants.FLAG_16;
        // Runs after the transfer. It marks the first source name for selection, rewrites
        // bookmarks and reloads the bookmark store for moves, and calls fileBrowser.deleteFile on
        // the destination folder. It opens the first destination when show_success is set, or in
        // the single-remote case when fileOpt2 has bit 0x40000.
        final Runnable onSuccess=new Runnable() {
            @Override
            public void run() {
                FilesystemFragmentV21.pendingSelectName =tmp_src.get(0).name();
                if(tr.mode==3) {
                    updateBookmarks(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), tr.items,folders, path);
                    BookmarkStore.reloadFromTokens(activity);
                }
                MainActivity.fileBrowser.deleteFile(dstPath);
                if (show_success || (isSingleFile && (MainActivity.fileOpt2 & 0x40000) != 0))
                    navigateToFirst(activity, tmp_dst);
            }
        };

        // Existing targets lead to the overwrite prompt. allSameFiles is true when every file to
        // copy already has a target. Example: 3 files with 3 existing targets gives true, and 3
        // files with 1 gives false.
        if(dstFiles.size()>0) {
            boolean allSameFiles=fileCount[0]==dstFiles.size();
            String lastFileName=dstFiles.get(0).name();
            activity.runOnUiThread(new OverwriteConfirmRunnable(allSameFiles, tr, activity, dstFiles, fileCount, lastFileName, path, isSingleFile, tmp_src, tmp_dst, onSuccess, bytesTotal));
        } else {
            // Without confirmCopy the transfer starts at once; otherwise the copy prompt comes
            // first with the same counts and paired lists.
            if(!confirmCopy) {
                if(tmp_src.size() == 1) {
                    final CloudFile file = tmp_src.get(0);
                    // This path applies to a single non-regular entry over 8 MiB (8388608 bytes)
                    // going outside the storage roots. It runs StorageUtils.startSingleDownload on the UI
                    // thread instead of finishTransfer.
                    if(isNonRegularType(file.type()) && file.size()>8*1048576 && !isExternalPath(tmp_dst.get(0).getAbsolutePath())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.lastDest = path;
                                activity.cancelPageWork();
                                int[] saved=new int[]{RESULT_DEFAULT};
                                StorageUtils.startSingleDownload(activity,file, tmp_dst.get(0), saved,onSuccess,false);
                            }
                        });
                        return true;
                    }
                }
                finishTransfer(activity, nonLocal, path,tr, tmp_src,bytesTotal,tmp_dst,onSuccess);
            } else {
                activity.runOnUiThread(new CopyConfirmRunnable(tr, activity, fileCount, bytesTotal, isSingleFile, tmp_src, tmp_dst, path, onSuccess, nonLocal));
            }
        }
        return true;
    }

    /**
     * When a persisted grant for the file's tree URI can be taken, it attaches the USB volume in
     * the background, passes the result to the file browser, shows the OTG dialog and returns
     * true. Otherwise it shows a guide dialog and returns false. The guide's confirm opens the
     * tree picker at that URI with request code 44, and its secondary button opens the help page.
     */
    public static boolean requestWritePermission(File file, final MainActivity activity) {
        final Uri uri=toTreeUri(file);
        if(takeUriPermission(activity,uri)) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    MainActivity.fileBrowser.applyFilter(UsbVolumes.attach(activity,uri),true,false,true);
                }
            },activity);
            UsbVolumes.showOtgDialog(activity);
            return true;
        }

        final Activity uactivity=activity;
        // The guide is kept in currentPageView until either of its callbacks clears it.
        MainActivity.currentPageView = new GuideDialog(activity,activity.getString(R.string.guide_needperm2).replace("{0}",file.getName()),R.drawable.perm_guide2, R.string.info) {
            @Override
            public void onCancelled() {
                MainActivity.currentPageView=null;
                if(secondaryClicked)
                    openHelpPage(uactivity);
            }

            @Override
            public void onConfirmed() {
                MainActivity.currentPageView=null;
                requestTreePicker(uactivity,uri,44);
            }
        };
        MainActivity.currentPageView.resizeDialog();
        return false;
    }

    /**
     * The picker starts at the tree's root document, built from initialUri's tree id, and the
     * intent also carries the SHOW_ADVANCED extra. The result comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void requestTreePicker(Activity activity, Uri initialUri, int requestCode)
    {
        Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED",true);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUriUsingTree(initialUri, DocumentsContract.getTreeDocumentId(initialUri)));
        activity.startActivityForResult(intent,requestCode);
    }

    /**
     * Appends ':' to the volume id before encoding. Example: ABCD gives .../tree/ABCD%3A, the root
     * of that volume's tree.
     */
    public static Uri buildTreeUri(String fullPath)
    {
        return Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(fullPath+":"));
    }

    /**
     * The parts after /storage/<id> become the document path after '<id>:'. Example:
     * /storage/ABCD/Music/Live gives tree/ABCD%3AMusic%2FLive, and /storage/ABCD gives
     * tree/ABCD%3A. Paths with fewer than three parts give null.
     */
    public static Uri buildTreeUriFromPath(String path)
    {
        String[] st=path.split("/");
        if(st.length<3)return null;
        StringBuilder sb=new StringBuilder();
        for(int i=3;i<st.length;i++)sb.append('/').append(st[i]);
        String str;
        if(sb.length()>0)
            str=Uri.encode(st[2]+":"+sb.substring(1));
        else
            str=Uri.encode(st[2]+":");
        return Uri.parse("content://com.android.externalstorage.documents/tree/" + str);
    }

    /**
     * Keeps one space from each run of spaces, so df columns can be split on a single space.
     * Example: 'a   b' becomes 'a b'. last starts as a non-space, so one leading space is kept.
     */
    private static String collapseSpaces(String argStr) {
        char last = 'a', ch;
        char[] argArray = argStr.toCharArray();
        StringBuffer sbuf = new StringBuffer();
        for (int start = 0; start < argArray.length; start++) {
            ch = argArray[start];
            if (last != ' ' || ch != ' ') {
                sbuf.append(ch);
                last = ch;
            }
        }
        return sbuf.toString();
    }

    /**
     * Runs df -k and, when no output is available right away, plain df instead. Header lines
     * starting with Filesystem are dropped and tabs become spaces. Any failure returns the lines
     * read so far.
     */
    private static List<String> readDfOutput() {
        ArrayList<String> result=new ArrayList<String>();
        try {
            Process p=Runtime.getRuntime().exec("df -k");
            InputStream in=p.getInputStream();
            if(in.available()==0) {
                in.close();
                p.destroy();
                in=Runtime.getRuntime().exec("df").getInputStream();
            }
            java.io.BufferedReader reader = new java.io.BufferedReader(new InputStreamReader(in));
            String str;
            while((str=reader.readLine())!=null){
                if(str.startsWith("Filesystem"))continue;
                result.add(collapseSpaces(str.replace('\t', ' ')));
            }
            reader.close();
        } catch(Exception ex){}
        return result;
    }

    /**
     * For each root, the first df line containing its folder name sets the label to used/total.
     * Columns 1 and 2 are read as total and used KiB with any decimal part cut off. Example: 'x
     * 1000 250 750' gives 256000 bytes used of 1024000. If a number fails to parse, the raw column
     * text is shown instead.
     */
    private static void fillUsageLabels(String[] labels, List<File> roots, Context context) {
        List<String> dfCords=readDfOutput();
        try {
            for (int i = 0; i < labels.length; i++) {
                File volume = roots.get(i);
                for (String line : dfCords) {
                    if (line.contains(volume.getName())) {
                        String[] parts = line.split(" ");
                        if (parts.length > 2) {
                            try {
                                int s;
                                if((s=parts[1].indexOf('.'))>0)
                                    parts[1]=parts[1].substring(0,s);
                                if((s=parts[2].indexOf('.'))>0)
                                    parts[2]=parts[2].substring(0,s);
                                labels[i] = context.getString(R.string.totalused)+": "+AppUtils.formatFileSize(Long.parseLong(parts[2])*1024)+"/"+AppUtils.formatFileSize(Long.parseLong(parts[1])*1024);
                            } catch (Exception ex) {
                                labels[i] = context.getString(R.string.totalused)+": "+parts[2]+"/"+parts[1];
                            }
                        }
                        break;
                    }
                }
            }
        } catch(Exception ex){}
    }

    /**
     * Sums file sizes and counts each folder as one byte. A total over 2199023254528 bytes runs
     * onError and shows the toobig message. Otherwise the total is compared with the StatFs
     * available bytes of the destination's volume. Returns the total, or -1 after queuing a
     * message.
     */
    static long checkFreeSpace(final Activity activity, List<CloudFile> tmp_src,final Runnable onError, DocumentFile dst) {
        final long[] bytesTotal = {0};
        for (CloudFile file : tmp_src) {
            if (!file.isFolder())
                bytesTotal[0]+=file.size();
            else
                bytesTotal[0]++;
        }
        if (bytesTotal[0] > 2199023254528L) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(onError!=null) onError.run();
                    MessageDialog dig=new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.toobig).replace("{0}", AppUtils.formatFileSize(bytesTotal[0])),false,false);
                    dig.resizeDialog();
                }
            });
            return -1;
        }
        // The root string is cut to its first two path parts. Example: /storage/ABCD/Music gives
        // /storage/ABCD. A null root falls back to the primary external storage directory.
        String root=dst.getRootUri();
        if(root==null) root=Environment.getExternalStorageDirectory().getAbsolutePath();
        else {
            String st[]=root.split("/");
            root="/"+st[1]+"/"+st[2];
        }
        final StatFs sf = new StatFs(root);
        final long availableFreeSpace=sf.getAvailableBytes();
        // Unlike the size-limit branch, this branch does not run onError.
        if (bytesTotal[0] > availableFreeSpace) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MessageDialog dig=new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.nospace).replace("{0}",AppUtils.formatFileSize(bytesTotal[0])).replace("{1}",AppUtils.formatFileSize(availableFreeSpace)),false,false);
                    dig.resizeDialog();
                }
            });
            return -1;
        }
        return bytesTotal[0];
    }

    /**
     * Asks the media scanner to index dst through the scan-file broadcast.
     */
    static void scanMediaFile(Context context,File dst)
    {
        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(dst));
        context.sendBroadcast(intent);
    }
    /**
     * Called from the attach poller's background thread. When the grant is taken, it waits 500 ms,
     * then attaches the USB volume and applies it to the file browser on this thread, and shows
     * the OTG dialog on the UI thread. Otherwise it queues PermissionGuideRunnable with the file
     * and URI, and returns false.
     */
    public static boolean grantFileAccess(File newUsb, final MainActivity activity) {
        final Uri uri=toTreeUri(newUsb);
        if(takeUriPermission(activity,uri)) {
            try {
                Thread.sleep(500);
            } catch(Exception ex){}
            MainActivity.fileBrowser.applyFilter(UsbVolumes.attach(activity,uri),true,false,true);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UsbVolumes.showOtgDialog(activity);
                }
            });
            return true;
        }
        activity.runOnUiThread(new PermissionGuideRunnable(activity, newUsb, uri));
        return false;
    }

    /**
     * Shows nothing when offlineMode is not 0. On confirm it sets offlineMode to 1 and runs task:
     * in the background when run is true, otherwise directly in the confirm callback.
     */
    public static void showOfflineDialog(final Activity activity, final Runnable task, final boolean run) {
        if(MainActivity.offlineMode==0) {
            new MessageDialog(activity, activity.getString(R.string.offline), activity.getString(R.string.offline_desc)) {
                @Override
                public void onConfirmed() {
                    MainActivity.offlineMode=1;
                    if(run) AppUtils.runInBackground(task,activity);
                    else task.run();
                }
            }.resizeDialog();
        }
    }

    /**
     * Mode 4 checks the file's own path, and every other mode checks its parent. Returns 4 after
     * showing the notrequestperm dialog, 2 after calling onUriResolved when a grant covers the
     * path, and 3 after calling onUriUnresolved when no grant could be taken.
     */
    public static int checkWritePermission(File tmp,final Activity activity,int fileOperationMode,PermissionCallback cb)
    {
        String path;
        if(fileOperationMode==4)
            path=tmp.getAbsolutePath();
        else {
            path = tmp.getParent();
        }
        MessageDialog dig;
        String[] parts=path.split("/");
        // Example with split('/'): /storage gives 2 parts, and /storage/ABCD/Android/data has
        // Android as parts[3]. Both are refused before the mode is looked at.
        if(parts.length<3 || (parts.length>3 && parts[3].equals("Android"))) {
            dig = new MessageDialog(activity, activity.getString(R.string.writeperm), activity.getString(R.string.notrequestperm),activity.getString(R.string.info)){
                @Override
                public void onConfirmed() {
                    openHelpPage(activity);
                }
            };
            dig.resizeDialog();
            return 4;
        }
        
        // Modes 0 and 1 succeed at once with a null URI and path, after only the check above.
        if(fileOperationMode==0 || fileOperationMode==1) {
            if (cb != null) cb.onUriResolved(null, null);
            return 2;
        }

        // The volume root itself, such as /storage/ABCD with 3 parts, and its top-level Download
        // folder are refused as well.
        if(parts.length==3 || (parts.length==4 && parts[3].equals("Download"))) {
            dig = new MessageDialog(activity, activity.getString(R.string.writeperm), activity.getString(R.string.notrequestperm),activity.getString(R.string.info)) {
                @Override
                public void onConfirmed() {
                    openHelpPage(activity);
                }
            };
            dig.resizeDialog();
            return 4;
        }

        // A stored grant covering the path or an ancestor wins before any new grant is tried. When
        // several cover it, HashMap iteration order decides.
        for(Uri uri : allowedUris.keySet()) {
            String root=uriToPath(uri);
            if(path.equals(root) || path.startsWith(root + "/")) {
                if (cb != null) cb.onUriResolved(uri, root);
                return 2;
            }
        }

        String uriPath=path;
        Uri uri;
        // Climbs toward the volume root, trying to take a grant at each level, and stores the
        // first success in allowedUris. Example: /storage/ABCD/Music/Live tries Music/Live, then
        // Music, then the volume root ABCD%3A. It stops there because /storage/ABCD splits into
        // fewer than four parts.
        while((uri=buildTreeUriFromPath(uriPath))!=null) {
            try {
                activity.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                allowedUris.put(uri,true);
                if (cb != null) cb.onUriResolved(uri, uriPath);
                return 2;
            } catch (SecurityException ex) {
                String[] uriComponents=uriPath.split("/");
                if(uriComponents.length<4) break;
                uriPath=new File(uriPath).getParent();
            }
        }
        if (cb != null) cb.onUriUnresolved(path);
        return 3;
    }

    /**
     * Only the first item's parent is compared with the target. When they match, a single
     * TYPE_FILE item in mode 2 gets a new-name dialog. Any other matching case shows copyerror1
     * for mode 3 or copyerror5 otherwise, then runs finishTask. A different target shows the
     * please-wait dialog and runs startTransfer in the background.
     */
    static void checkTargetFolder(final MainActivity activity, final MainActivity.TransferRequest tr, final File newFile, final boolean confirmCopy, final boolean show_success, final Runnable finishTask) {
        CloudFile file=tr.items.get(0);
        String newFilePath=newFile.getAbsolutePath();
        if(newFilePath.equals(file.getParentEntry().getAbsolutePath()))
        {
            if(tr.items.size()==1 && file.type()==StorageConstants.TYPE_FILE && tr.mode==2) {
                String filename=file.name();
                boolean folder=file.isFolder();
                String title=activity.getString(R.string.copyerror4);
                String extension="";
                if (!folder) {
                    // Splits at the last dot. Example: photo.tar.gz gives photo.tar and .gz, and a
                    // name without a dot keeps an empty extension.
                    int s = filename.lastIndexOf('.');
                    if (s >= 0) {
                        extension = filename.substring(s);
                        filename = filename.substring(0, s);
                    }
                    title+=activity.getString(R.string.extadding);
                }
                NewNameDialog newNameDialog=new FileOperationHandler(activity,activity.getString(R.string.movefile4),title,((DocumentFile) file).getParentFile(),filename, extension,folder,newFile,activity,file,folder,finishTask,tr);
                newNameDialog.hideCheckbox();
                newNameDialog.setYesText(activity.getString(R.string.execute));
                newNameDialog.resizeDialog();
            } else {
                MessageDialog err;
                if(tr.mode==3)
                    err=new MessageDialog(activity,activity.getString(R.string.warning), activity.getString(R.string.copyerror1), false, false);
                else
                    err=new MessageDialog(activity,activity.getString(R.string.warning), activity.getString(R.string.copyerror5), false, false);
                err.resizeDialog();
                if(finishTask!=null) finishTask.run();
            }
        } else {
            ProgressDialogs.showPlease(activity);
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    startTransfer(activity,tr,newFile,confirmCopy,show_success,finishTask);
                }
            },activity);
        }
    }

    /**
     * Does nothing when no receiver is held. An exception from unregisterReceiver is ignored, and
     * the field is cleared either way.
     */
    static void unregisterUsbReceiver(MainActivity activity) {
        if(usbReceiver!=null) {
            try {
                activity.unregisterReceiver(usbReceiver);
            } catch(Exception ex){}
            usbReceiver=null;
        }
    }

    /**
     * Allowing takes a persisted grant and adds uri to the map; disallowing only removes it from
     * the map. In both cases the addwritable toast shows and allowedpath is rewritten from the
     * whole map. A SecurityException from taking the grant shows notwritable instead and skips
     * saving.
     */
    static void setAllowedUri(Activity activity, Uri uri, boolean allow) {
        try {
            if(allow) {
                activity.getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                allowedUris.put(uri,true);
            } else {
                allowedUris.remove(uri);
            }
            Toast.makeText(activity,R.string.addwritable,Toast.LENGTH_SHORT).show();
            final SharedPreferences.Editor ed=activity.getSharedPreferences("guelga-pref",Context.MODE_PRIVATE).edit();
            // The key is removed first because saveAllowedUris writes nothing for an empty map.
            // Without this step the old value would stay after the last URI is removed.
            ed.remove("allowedpath");
            saveAllowedUris(ed);
            ed.apply();
        } catch(SecurityException ex) {
            Toast.makeText(activity,R.string.notwritable,Toast.LENGTH_SHORT).show();
        }
    }

}
