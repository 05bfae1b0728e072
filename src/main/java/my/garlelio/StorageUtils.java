package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;

import app.archive.CloudFile;
import app.archive.DocumentFile;
import app.archive.EntryFilter;
import app.archive.FileEntry;
import app.archive.PathFile;
import app.archive.StorageConstants;
import app.archive.UsbVolumes;
import my.dorvitra.ext.AppInfo;
import my.ixmetra.FtpCloudFile;
import my.maru2.R;
import my.onedrive.DropboxFile;
import my.onedrive.OneDriveFile;
import my.onedrive.RemoteFile;
import my.onedrive.RemoteStorage;
import my.onedrive.SshFile;
import my.onedrive.WebDavFile;

/**
 * The stored storages and their local mirrors, and the download hubs.
 * <p>
 * Storages are kept in MainActivity.remoteInfo as "name\trecord" lines; a record's fields are
 * joined by StorageConstants.RECORD_SEPARATOR (see my.onedrive.ParsedUrl), "app://package" for
 * another app. A storage is identified by field 0 and its account field (1 for ftp/ssh/smb/dav,
 * 2 for the cloud schemes), so entry paths, which carry "-" as the secret, find their record.
 * <p>
 * The local mirror of a storage is getStorageRoot() + remoteFolderName(record), with the entry's
 * path below it; cached listings of a mirror folder live under filesDir/maru_remote, named by the
 * folder's path below the root with '/' written as '$'.
 */
public class StorageUtils {
	// results written into the int[] the download hubs and tasks share
	public static final int STATE_IDLE = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_FAILED = 2;
	public static final int STATE_CANCELLED = 3;
	public static final int STATE_NOT_FOUND = 4;
	public static final int STATE_UI_ERROR = 5;
	public static final int STATE_SKIPPED = 6;
	// presets a caller puts into that int[] before a hub runs: download without asking (and, before
	// an image download, take the whole folder) ...
	public static final int CHOICE_ALWAYS = STATE_SKIPPED;
	// ... download this entry without asking ...
	public static final int CHOICE_ONCE = 7;
	// ... the entry can be read as it is ...
	public static final int CHOICE_DIRECT = 8;
	// ... ask first.
	public static final int CHOICE_PROMPT = 9;
	public static final int CHOICE_SAVE = 10;

	private static final String LIST_FILE = ".entries";

	// --- scheme layout ---

	private static String schemeOf(String record) {
		int i = record.indexOf("://");
		return i < 0 ? "" : record.substring(0, i);
	}

	private static boolean isCloudScheme(String s) {
		return s.equals("dbx") || s.equals("db2") || s.equals("db3") || s.equals("gdrv") || s.equals("gdr2")
				|| s.equals("gdr3") || s.equals("mso") || s.equals("ms2") || s.equals("ms3") || s.equals("ms5")
				|| s.equals("ms6") || s.equals("odrv");
	}

	// index of the path field: the fields before it name the storage
	private static int pathIndex(String scheme) {
		if (scheme.equals("ftp") || scheme.equals("ssh"))
			return 5;
		if (scheme.equals("dav"))
			return 6;
		return 3;
	}

	private static int secretIndex(String scheme) {
		return isCloudScheme(scheme) ? 1 : 2;
	}

	private static int accountIndex(String scheme) {
		return isCloudScheme(scheme) ? 2 : 1;
	}

	private static String identity(String record) {
		String[] f = record.split(StorageConstants.RECORD_SEPARATOR, -1);
		int a = accountIndex(schemeOf(record));
		return f.length > a ? f[0] + StorageConstants.RECORD_SEPARATOR + f[a] : f[0];
	}

	/** The record's first part before the path field. For example "ftp://h/" and its entry paths give the same prefix. */
	private static String[] baseFields(String record) {
		String s = schemeOf(record);
		String[] f = record.split(StorageConstants.RECORD_SEPARATOR, -1);
		int n = Math.min(f.length, pathIndex(s));
		String[] base = new String[n];
		System.arraycopy(f, 0, base, 0, n);
		if (n > secretIndex(s))
			base[secretIndex(s)] = "-";
		return base;
	}

	private static String join(String[] f, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				b.append(StorageConstants.RECORD_SEPARATOR);
			b.append(f[i]);
		}
		return b.toString();
	}

	/** Text after the scheme of field 0, such as the encoded share link of a db3:// record. */
	public static String extractPrefix(String field0) {
		int i = field0.indexOf("://");
		return i < 0 ? field0 : field0.substring(i + 3);
	}

	// --- the stored list ---

	private static List<String[]> readEntries() {
		List<String[]> list = new ArrayList<String[]>();
		String s = MainActivity.remoteInfo;
		if (s == null)
			return list;
		for (String line : s.split("\n")) {
			int t = line.indexOf('\t');
			if (t < 0)
				continue;
			list.add(new String[] { line.substring(0, t), line.substring(t + 1) });
		}
		return list;
	}

	private static void writeEntries(List<String[]> list) {
		StringBuilder b = new StringBuilder();
		for (String[] e : list)
			b.append('\n').append(e[0]).append('\t').append(e[1]);
		MainActivity.remoteInfo = b.length() == 0 ? null : b.substring(1);
		folderNames = null;
		if (MainActivity.instance != null)
			MainActivity.savePreferences(MainActivity.instance);
	}

	/** The record stored under name, or null. */
	public static synchronized String getStorageUrl(String name) {
		for (String[] e : readEntries())
			if (e[0].equals(name))
				return e[1];
		return null;
	}

	/** The name of the stored storage that record (or an entry path of it) belongs to, or null. */
	public static synchronized String findStorageName(String record) {
		if (record == null)
			return null;
		String id = identity(record);
		for (String[] e : readEntries())
			if (identity(e[1]).equals(id))
				return e[0];
		return null;
	}

	/**
	 * Stores record under name: an entry of that name takes the new record in place, otherwise a
	 * line is appended. False when that exact line is already stored.
	 */
	public static synchronized boolean addStorage(String name, String record) {
		List<String[]> list = readEntries();
		for (String[] e : list) {
			if (e[0].equals(name)) {
				if (e[1].equals(record))
					return false;
				e[1] = record;
				writeEntries(list);
				return true;
			}
		}
		for (String[] e : list)
			if (e[1].equals(record))
				return false;
		list.add(new String[] { name, record });
		writeEntries(list);
		return true;
	}

	/** Replaces the record of the entry stored under name; nothing happens when there is none. */
	public static synchronized void updateStorage(String name, String record) {
		List<String[]> list = readEntries();
		for (String[] e : list) {
			if (e[0].equals(name)) {
				e[1] = record;
				writeEntries(list);
				return;
			}
		}
	}

	/** Removes the entry stored under name and returns its record when it is a storage (not another app), else null. */
	public static synchronized String removeStorage(String name) {
		List<String[]> list = readEntries();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i)[0].equals(name)) {
				String record = list.remove(i)[1];
				writeEntries(list);
				return record.startsWith("app://") ? null : record;
			}
		}
		return null;
	}

	/** Swaps the entries at positions i and j. */
	public static synchronized void updateStorageOrder(int i, int j) {
		List<String[]> list = readEntries();
		if (i < 0 || j < 0 || i >= list.size() || j >= list.size())
			return;
		Collections.swap(list, i, j);
		writeEntries(list);
	}

	/** The entry path with the secret of the stored record of its storage put back, or null. */
	public static synchronized String withCredentials(String path) {
		String stored = getStorageUrl(findStorageName(path));
		if (stored == null)
			return null;
		String[] f = path.split(StorageConstants.RECORD_SEPARATOR, -1);
		String[] s = stored.split(StorageConstants.RECORD_SEPARATOR, -1);
		int k = secretIndex(schemeOf(path));
		if (f.length > k && s.length > k)
			f[k] = s[k];
		return join(f, f.length);
	}

	/** True when the entry path (of a remote entry of the given type) belongs to the storage of record. */
	public static boolean matchesByType(int type, String record, String path) {
		if (record == null || path == null)
			return false;
		String[] a = record.split(StorageConstants.RECORD_SEPARATOR, -1);
		String[] b = path.split(StorageConstants.RECORD_SEPARATOR, -1);
		int k = accountIndex(schemeOf(record));
		return a.length > k && b.length > k && a[0].equals(b[0]) && a[k].equals(b[k]);
	}

	// --- local mirrors ---

	/** The folder holding every mirror, ending in '/'. */
	public static String getStorageRoot(Context ctx) {
		return ctx.getCacheDir().getAbsolutePath() + "/maru_remote/";
	}

	/** A file-name-safe, reversible name for text. */
	public static String folderNameFromUrl(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The mirror folder name of the storage of record; the secret does not take part. */
	public static String remoteFolderName(String record) {
		return folderNameFromUrl(identity(record));
	}

	/** The mirror of an entry whose path is split into fields. */
	public static File getLocalFile(Context ctx, String[] fields) {
		String record = join(fields, fields.length);
		int p = pathIndex(schemeOf(record));
		File folder = new File(getStorageRoot(ctx), remoteFolderName(record));
		if (fields.length > p && fields[p].length() > 1)
			return new File(folder, fields[p].startsWith("/") ? fields[p].substring(1) : fields[p]);
		return folder;
	}

	/** The mirror folder of the storage of record. */
	public static File getLocalFolder(Context ctx, String record) {
		return new File(getStorageRoot(ctx), remoteFolderName(record));
	}

	/** True for a path below the mirror root, other than the USB volume. */
	public static boolean isRemotePath(Context ctx, String path) {
		return path != null && path.startsWith(getStorageRoot(ctx)) && !UsbVolumes.isUsbPath(path);
	}

	private static HashMap<String, String> folderNames;
	private static String folderNamesOf;

	/** Forgets the mirror-folder lookup built from the stored list. */
	public static synchronized void clearCache() {
		folderNames = null;
		folderNamesOf = null;
	}

	// mirror folder name -> stored record
	private static synchronized String recordOfFolder(String folder) {
		String info = MainActivity.remoteInfo;
		if (folderNames == null || folderNamesOf != info) {
			folderNames = new HashMap<String, String>();
			for (String[] e : readEntries())
				if (!e[1].startsWith("app://"))
					folderNames.put(remoteFolderName(e[1]), e[1]);
			folderNamesOf = info;
		}
		return folderNames.get(folder);
	}

	// {record, path below the mirror folder ("" for the folder)} of a mirror path, or null
	private static String[] splitMirrorPath(Context ctx, String path) {
		if (!isRemotePath(ctx, path))
			return null;
		String rel = path.substring(getStorageRoot(ctx).length());
		int slash = rel.indexOf('/');
		String folder = slash < 0 ? rel : rel.substring(0, slash);
		String record = recordOfFolder(folder);
		if (record == null)
			return null;
		return new String[] { record, slash < 0 ? "" : rel.substring(slash) };
	}

	/** True when path is the mirror of an entry of a stored storage. */
	public static boolean isReachable(Context ctx, String path) {
		return splitMirrorPath(ctx, path) != null;
	}

	/** "name:/path" for a mirror path, or null for any other path. */
	public static String resolveLabel(Context ctx, String path) {
		String[] m = splitMirrorPath(ctx, path);
		if (m == null)
			return null;
		String name = findStorageName(m[0]);
		if (name == null)
			return null;
		return name + ":" + (m[1].length() == 0 ? "/" : m[1]);
	}

	/** The folder of cached data (listings) for a mirror folder, or null outside the mirrors or when it is absent and create is false. */
	public static File getCacheFolder(Context ctx, String path, boolean create) {
		if (!isRemotePath(ctx, path))
			return null;
		String rel = path.substring(getStorageRoot(ctx).length());
		if (rel.endsWith("/"))
			rel = rel.substring(0, rel.length() - 1);
		if (rel.length() == 0)
			return null;
		File f = new File(ctx.getFilesDir(), "maru_remote/" + rel.replace('/', '$'));
		if (f.isDirectory())
			return f;
		if (create && f.mkdirs())
			return f;
		return null;
	}

	/** Deletes the mirror of a storage record and its cached listings. */
	public static void deleteCachedEntry(Context ctx, String record) {
		String name = remoteFolderName(record);
		AppUtils.deleteRecursively(new File(getStorageRoot(ctx), name));
		File[] cached = new File(ctx.getFilesDir(), "maru_remote").listFiles();
		if (cached != null)
			for (File f : cached)
				if (f.getName().equals(name) || f.getName().startsWith(name + "$"))
					AppUtils.deleteRecursively(f);
	}

	/**
	 * Renames every preference key that holds a path at or below oldPath to the same path below
	 * newPath, keeping its value.
	 */
	public static void renamePrefKeys(SharedPreferences prefs, String oldPath, String newPath) {
		SharedPreferences.Editor editor = prefs.edit();
		boolean changed = false;
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			String key = e.getKey();
			int i = key.indexOf(oldPath);
			if (i < 0)
				continue;
			int end = i + oldPath.length();
			if (end < key.length() && key.charAt(end) != '/')
				continue;
			String newKey = key.substring(0, i) + newPath + key.substring(end);
			Object v = e.getValue();
			if (v instanceof String)
				editor.putString(newKey, (String) v);
			else if (v instanceof Integer)
				editor.putInt(newKey, (Integer) v);
			else if (v instanceof Long)
				editor.putLong(newKey, (Long) v);
			else if (v instanceof Float)
				editor.putFloat(newKey, (Float) v);
			else if (v instanceof Boolean)
				editor.putBoolean(newKey, (Boolean) v);
			else
				continue;
			editor.remove(key);
			changed = true;
		}
		if (changed)
			editor.commit();
	}

	// --- path <-> entry ---

	/**
	 * The root entry of a stored record, or an app shortcut for "app://package". A scheme without a
	 * client here gives a plain local entry, which the storage bar refuses like any unknown type.
	 */
	public static FileEntry toFileEntry(String record, Activity activity) {
		if (record.startsWith("app://"))
			return new FileEntry.NamedEntry(record.substring(6));
		FileEntry entry = fromRecord(record, true, activity);
		return entry != null ? entry : new DocumentFile(new File(record));
	}

	private static CloudFile fromRecord(String path, boolean isDir, Context ctx) {
		String s = schemeOf(path);
		Activity act = ctx instanceof Activity ? (Activity) ctx : null;
		if (s.equals("ftp"))
			return new FtpCloudFile(path, isDir);
		if (s.equals("smb"))
			return new RemoteFile(path, isDir);
		if (s.equals("dav"))
			return new WebDavFile(path, isDir, ctx);
		if (s.equals("dbx") || s.equals("db2") || s.equals("db3"))
			return new DropboxFile(path, isDir);
		if (s.equals("mso") || s.equals("ms2") || s.equals("ms3") || s.equals("ms5") || s.equals("ms6"))
			return new OneDriveFile(path, isDir, act);
		if (s.equals("odrv"))
			return new PathFile(path, isDir, act);
		if (s.equals("ssh"))
			return new SshFile(path, isDir);
		if (s.equals("gdrv") || s.equals("gdr2") || s.equals("gdr3"))
			return new RemoteStorage(path, isDir, ctx);
		return null;
	}

	/**
	 * The entry behind a local path: the remote entry for a mirror path of a stored storage, the
	 * USB document for a USB path, else the local file (through its granted tree when it has one).
	 * Null only for a storage whose scheme has no client here.
	 */
	public static CloudFile getEntry(Context ctx, String path, boolean isDir) {
		if (UsbVolumes.isUsbPath(path)) {
			CloudFile usb = UsbVolumes.findEntry(new File(path), isDir);
			if (usb != null)
				return usb;
		}
		String[] m = splitMirrorPath(ctx, path);
		if (m != null) {
			String[] base = baseFields(m[0]);
			String entryPath = join(base, base.length);
			boolean pathField = !isCloudScheme(schemeOf(m[0])) && !schemeOf(m[0]).equals("smb");
			if (m[1].length() > 0)
				entryPath += StorageConstants.RECORD_SEPARATOR + m[1];
			else if (pathField)
				entryPath += StorageConstants.RECORD_SEPARATOR + "/";
			return fromRecord(entryPath, isDir, ctx);
		}
		File f = new File(path);
		if (ctx instanceof Activity) {
			DocumentFile doc = DocumentFile.fromFile(f, (Activity) ctx);
			if (doc != null)
				return doc;
		}
		return new DocumentFile(f);
	}

	// --- cached listings of mirror folders ---

	/** The listing last saved for the mirror folder dir; empty when there is none. */
	public static List<CloudFile> loadEntryList(File dir, Context ctx) {
		List<CloudFile> list = new ArrayList<CloudFile>();
		File folder = getCacheFolder(ctx, dir.getAbsolutePath(), false);
		if (folder == null)
			return list;
		File file = new File(folder, LIST_FILE);
		if (!file.canRead())
			return list;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// name \t d|f \t size \t modified
				String[] t = line.split("\t");
				if (t.length < 4)
					continue;
				CloudFile entry = getEntry(ctx, new File(dir, t[0]).getAbsolutePath(), "d".equals(t[1]));
				if (entry == null)
					continue;
				entry.setLength(Long.parseLong(t[2]));
				entry.setModifiedTime(Long.parseLong(t[3]));
				list.add(entry);
			}
		} catch (IOException | NumberFormatException e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return list;
	}

	/** Saves the listing of the mirror folder dir. */
	public static void saveEntryList(List<CloudFile> entries, File dir, Context ctx) {
		File folder = getCacheFolder(ctx, dir.getAbsolutePath(), true);
		if (folder == null)
			return;
		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, LIST_FILE)), "UTF-8"));
			for (CloudFile e : entries)
				out.print(e.name() + "\t" + (e.isFolder() ? "d" : "f") + "\t" + e.size() + "\t" + e.getModifiedTime() + "\n");
		} catch (IOException e) {
		} finally {
			if (out != null)
				out.close();
		}
	}

	/** The image entries of the saved listing of the mirror folder dir, in name order. */
	public static List<CloudFile> listSiblingFiles(File dir, Context ctx) {
		List<CloudFile> images = new ArrayList<CloudFile>();
		for (CloudFile e : loadEntryList(dir, ctx))
			if (!e.isFolder() && AppUtils.isImageFileName(e.name()))
				images.add(e);
		Collections.sort(images, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile a, CloudFile b) {
				return AppUtils.compareNames(a.name(), b.name());
			}
		});
		return images;
	}

	/** True when every listed file has its current copy (same size and time) in dir. */
	public static boolean hasParentEntry(List<CloudFile> entries, File dir) {
		for (CloudFile e : entries) {
			if (e.isFolder())
				continue;
			File f = new File(dir, e.name());
			if (!f.exists() || f.length() != e.size() || f.lastModified() != e.getModifiedTime())
				return false;
		}
		return true;
	}

	/** The files in the folder of file, file included. */
	public static List<File> listSiblings(File file) {
		List<File> list = new ArrayList<File>();
		File[] files = file.getParentFile() == null ? null : file.getParentFile().listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile())
					list.add(f);
		return list;
	}

	/** Lists the folder of file into out and returns the folder's status (getKind). */
	public static int listCloudEntries(CloudFile file, List<CloudFile> out) {
		CloudFile parent = file.getParentEntry();
		List<CloudFile> list = parent.listEntries(null);
		if (list != null)
			out.addAll(list);
		return parent.getKind();
	}

	private static boolean sameKind(String a, String b) {
		if (AppUtils.isImageExtension(a))
			return AppUtils.isImageExtension(b);
		if (AppUtils.isTextExtension(a))
			return AppUtils.isTextExtension(b);
		if (AppUtils.isArchiveExtension(a))
			return AppUtils.isArchiveExtension(b);
		return a.equals(b);
	}

	/** The entry after current, in name order, whose extension falls in the same group as extension. */
	public static CloudFile resolveCloudChild(List<CloudFile> siblings, CloudFile current, String extension) {
		List<CloudFile> files = new ArrayList<CloudFile>();
		for (CloudFile e : siblings)
			if (!e.isFolder() && (e.name().equals(current.name()) || sameKind(AppUtils.getExtension(e.name()), extension)))
				files.add(e);
		Collections.sort(files, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile a, CloudFile b) {
				return AppUtils.compareNames(a.name(), b.name());
			}
		});
		for (int i = 0; i < files.size() - 1; i++)
			if (files.get(i).name().equals(current.name()))
				return files.get(i + 1);
		return null;
	}

	/**
	 * The first image (or entry the filter takes) of the first folder after folder, in name order,
	 * that has one.
	 */
	public static CloudFile fromEntry(CloudFile folder, EntryFilter filter, Context ctx) {
		CloudFile parent = folder.getParentEntry();
		if (parent == null || parent == folder)
			return null;
		List<CloudFile> dirs = parent.listEntries(new EntryFilter() {
			@Override
			public boolean accept(String path, boolean isFolder, boolean isFile) {
				return isFolder;
			}
		});
		if (dirs == null)
			return null;
		Comparator<CloudFile> byName = new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile a, CloudFile b) {
				return AppUtils.compareNames(a.name(), b.name());
			}
		};
		Collections.sort(dirs, byName);
		final EntryFilter files = filter != null ? filter : new EntryFilter() {
			@Override
			public boolean accept(String path, boolean isFolder, boolean isFile) {
				return isFile && AppUtils.isImageFileName(path);
			}
		};
		for (CloudFile d : dirs) {
			if (AppUtils.compareNames(d.name(), folder.name()) <= 0)
				continue;
			List<CloudFile> list = d.listEntries(files);
			if (list != null && !list.isEmpty()) {
				Collections.sort(list, byName);
				return list.get(0);
			}
		}
		return null;
	}

	/** Deletes a remote entry, a folder after its contents. */
	public static boolean deleteRemote(CloudFile file) {
		if (file.isFolder()) {
			List<CloudFile> children = file.listEntries(null);
			if (children != null)
				for (CloudFile c : children)
					if (!deleteRemote(c))
						return false;
		}
		return file.delete();
	}

	// --- executors and media ---

	/** A pool of at most threads threads (never more than tasks) whose idle threads end. */
	public static ThreadPoolExecutor createExecutor(int threads, int tasks) {
		int n = Math.max(1, Math.min(threads, tasks));
		ThreadPoolExecutor executor = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/** Files grouped by their folder. */
	public static HashMap<File, List<File>> groupByParent(List<File> files) {
		HashMap<File, List<File>> map = new HashMap<File, List<File>>();
		for (File f : files) {
			List<File> list = map.get(f.getParentFile());
			if (list == null)
				map.put(f.getParentFile(), list = new ArrayList<File>());
			list.add(f);
		}
		return map;
	}

	/** Hands the files of folder to the media scanner, unless the folder has a .nomedia file. */
	public static void updateMediaIndex(List<File> files, File folder, Context ctx) {
		if (files == null || files.isEmpty() || new File(folder, ".nomedia").exists())
			return;
		String[] paths = new String[files.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = files.get(i).getAbsolutePath();
		MediaScannerConnection.scanFile(ctx.getApplicationContext(), paths, null, null);
	}

	// --- download hubs ---

	/**
	 * Downloads entry into target with a progress dialog; onDone runs after success or a shown
	 * failure, and state[0] holds the STATE_ result.
	 */
	public static void startSingleDownload(Activity activity, CloudFile entry, File target, int[] state,
			Runnable onDone, boolean updateMedia) {
		Dialog dialog = ProgressDialogs.showGetReady(activity);
		if (dialog == null) {
			state[0] = STATE_UI_ERROR;
			return;
		}
		state[0] = STATE_IDLE;
		TextView title = (TextView) dialog.findViewById(R.id.txt);
		TextView desc = (TextView) dialog.findViewById(R.id.desc);
		Button cancel = (Button) dialog.findViewById(R.id.cnl);
		File temp = new File(target.getParentFile(), target.getName() + "." + SystemClock.uptimeMillis());
		boolean archive = AppUtils.isArchiveExtension(AppUtils.getExtension(entry.name()));
		new FileDownloadTask(target, state, entry, activity, dialog.findViewById(R.id.prog), false, updateMedia, new long[1], temp, cancel,
				dialog, false, title, archive, false, false, desc, onDone)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
	}

	// one BatchDownloadTask over fileMap (entry -> folder)
	private static void startBatch(Activity activity, int[] state, long totalSize, Map<CloudFile, File> fileMap,
			Runnable onDone, boolean parallel, boolean folderText) {
		Dialog dialog = ProgressDialogs.showGetReady(activity);
		if (dialog == null) {
			state[0] = STATE_UI_ERROR;
			return;
		}
		state[0] = STATE_IDLE;
		NumberProgressBar bar = (NumberProgressBar) dialog.findViewById(R.id.prog);
		bar.setMax((int) (totalSize / (totalSize / Integer.MAX_VALUE + 1)));
		TextView title = (TextView) dialog.findViewById(R.id.txt);
		TextView desc = (TextView) dialog.findViewById(R.id.desc);
		Button cancel = (Button) dialog.findViewById(R.id.cnl);
		ThreadPoolExecutor executor = createExecutor(parallel ? 5 : 1, fileMap.size());
		new BatchDownloadTask(cancel, state, executor, fileMap, !folderText, activity, folderText, title, false,
				desc, totalSize, bar, onDone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
	}

	private static Map<CloudFile, File> toFolder(List entries, File dir) {
		Map<CloudFile, File> map = new LinkedHashMap<CloudFile, File>();
		for (Object e : entries)
			map.put((CloudFile) e, dir);
		return map;
	}

	/** Downloads entries into dir one at a time; mode 0 fetches a few pages around the current one, 1 and 2 a folder. */
	public static void startBatchDownload(Activity activity, int[] state, long totalSize, List entries, File dir,
			Runnable onDone, int mode) {
		startBatch(activity, state, totalSize, toFolder(entries, dir), onDone, false, mode != 0);
	}

	/** Downloads entries into dir on parallel connections. */
	public static void startSingleFolderDownload(Activity activity, int[] state, long totalSize, List entries,
			File dir, Runnable onDone, boolean fromCurrent) {
		startBatch(activity, state, totalSize, toFolder(entries, dir), onDone, true, true);
	}

	/** Downloads each entry into its folder on parallel connections. */
	public static void startMultiFileDownload(Activity activity, int[] state, long totalSize, HashMap fileMap,
			Runnable onDone, boolean fromCurrent) {
		startBatch(activity, state, totalSize, fileMap, onDone, true, true);
	}

	/** Downloads each entry into its folder one at a time. */
	public static void startMultiFileBatch(Activity activity, int[] state, long totalSize, HashMap fileMap,
			Runnable onDone, int mode) {
		startBatch(activity, state, totalSize, fileMap, onDone, false, true);
	}

	/** Downloads the files of a remote folder tree that filter takes into dir. */
	public static void syncFolder(Activity activity, CloudFile folder, File dir, int[] state, EntryFilter filter,
			Runnable onDone) {
		ProgressDialogs.showPlease(activity);
		AppUtils.runInBackground(new CollectFilesRunnable(folder, dir, filter, activity, state, onDone), activity);
	}

	/**
	 * Opens an image entry whose copy is dest after fetching it; with askAll (or CHOICE_ALWAYS in
	 * state) the images of its folder come along.
	 */
	public static void downloadAndOpen(Activity activity, CloudFile entry, File dest, int[] state, boolean askAll,
			Runnable onDone) {
		ProgressDialogs.showPlease(activity);
		AppUtils.runInBackground(new PrepareDownloadRunnable(entry, activity, onDone, dest, state, askAll), activity);
	}

	/**
	 * Opens an image entry after fetching it with its neighbours and, when bookmarkIndex is set,
	 * the bookmarked page and its neighbours.
	 */
	public static void openWithBookmark(Activity activity, CloudFile entry, Integer bookmarkIndex, File dir,
			int[] state, Runnable onDone) {
		ProgressDialogs.showPlease(activity);
		AppUtils.runInBackground(new PrepareNeighborDownloadRunnable(entry, activity, onDone, bookmarkIndex, dir, state),
				activity);
	}

	/**
	 * The copy dest of entry is missing or stale: CHOICE_DIRECT uses it as it is, CHOICE_ALWAYS and
	 * CHOICE_ONCE download it, anything else asks first. after runs with state[0] STATE_SUCCESS
	 * when dest can be opened.
	 */
	public static void showDownloadDialog(final Activity activity, final CloudFile entry, final File dest,
			final int[] state, final Runnable after, final boolean updateMedia) {
		if (state[0] == CHOICE_DIRECT) {
			state[0] = STATE_SUCCESS;
			after.run();
			return;
		}
		if (state[0] == CHOICE_ALWAYS || state[0] == CHOICE_ONCE) {
			startSingleDownload(activity, entry, dest, state, after, updateMedia);
			return;
		}
		ProgressDialogs.dismissAll();
		new MessageDialog(activity, activity.getString(R.string.download),
				entry.name() + " (" + AppUtils.formatFileSize(entry.size()) + ")") {
			@Override
			public void onConfirmed() {
				startSingleDownload(activity, entry, dest, state, after, updateMedia);
			}

			@Override
			public void onCancelled() {
				state[0] = STATE_CANCELLED;
				after.run();
			}
		}.resizeDialog();
	}

	/**
	 * Some listed files of the folder of dest have no current copy: downloads them (asking first
	 * unless state holds CHOICE_ALWAYS or CHOICE_ONCE), then runs after.
	 */
	public static void showConflictDialog(final Activity activity, List<CloudFile> entries, File dest,
			final int[] state, final Runnable after) {
		final File dir = dest.getParentFile();
		final List<CloudFile> missing = new ArrayList<CloudFile>();
		long size = 0;
		for (CloudFile e : entries) {
			if (e.isFolder())
				continue;
			File f = new File(dir, e.name());
			if (!f.exists() || f.length() != e.size() || f.lastModified() != e.getModifiedTime()) {
				missing.add(e);
				size += e.size();
			}
		}
		final long total = size;
		if (state[0] == CHOICE_ALWAYS || state[0] == CHOICE_ONCE) {
			startBatchDownload(activity, state, total, missing, dir, after, 1);
			return;
		}
		ProgressDialogs.dismissAll();
		new MessageDialog(activity, activity.getString(R.string.downloadall),
				activity.getString(R.string.downloadall_desc)) {
			@Override
			public void onConfirmed() {
				startBatchDownload(activity, state, total, missing, dir, after, 1);
			}

			@Override
			public void onCancelled() {
				state[0] = STATE_CANCELLED;
				after.run();
			}
		}.resizeDialog();
	}

	/** Tells that a file of this type has no local copy while offline. */
	public static void showOfflineHint(Activity activity, String extension) {
		Toast.makeText(activity, activity.getString(R.string.offline) + " (" + extension + ")", Toast.LENGTH_SHORT)
				.show();
	}

	/** True while the activity window does not have focus, such as under a dialog, so a key shortcut is ignored. */
	public static boolean isInputBlocked(Activity activity) {
		return activity.isFinishing() || !activity.hasWindowFocus();
	}

	// --- other apps and icons ---

	private static AppInfo toAppInfo(PackageManager pm, ApplicationInfo info) {
		AppInfo app = new AppInfo();
		app.pkg = info.packageName;
		app.name = String.valueOf(pm.getApplicationLabel(info));
		app.icon = pm.getApplicationIcon(info);
		return app;
	}

	/** The installed ones among packages. */
	public static List<AppInfo> findInstalledApps(Context ctx, String[] packages) {
		PackageManager pm = ctx.getPackageManager();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (String p : packages) {
			try {
				apps.add(toAppInfo(pm, pm.getApplicationInfo(p, 0)));
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return apps;
	}

	/** Launchable apps other than this one, system apps or downloaded ones, by label. */
	public static List<AppInfo> queryApps(Activity activity, boolean systemApps) {
		PackageManager pm = activity.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<AppInfo> apps = new ArrayList<AppInfo>();
		List<String> seen = new ArrayList<String>();
		for (ResolveInfo r : pm.queryIntentActivities(main, 0)) {
			ApplicationInfo info = r.activityInfo.applicationInfo;
			if (info.packageName.equals(activity.getPackageName()) || seen.contains(info.packageName))
				continue;
			if (((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) != systemApps)
				continue;
			seen.add(info.packageName);
			apps.add(toAppInfo(pm, info));
		}
		Collections.sort(apps, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo a, AppInfo b) {
				return AppUtils.compareNames(a.name, b.name);
			}
		});
		return apps;
	}

	/** Starts the app of package name. */
	public static void openNamedEntry(Activity activity, String name) {
		Intent i = activity.getPackageManager().getLaunchIntentForPackage(name);
		if (i == null) {
			Toast.makeText(activity, R.string.notfound, Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivity(i);
	}

	/** The icon of an installed app, size by size pixels, or null. */
	public static Bitmap loadAppIcon(Context ctx, String pkg, int size) {
		try {
			return ShareUtils.drawableToBitmap(ctx.getPackageManager().getApplicationIcon(pkg), size, size);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** icon scaled to height, keeping its shape. */
	public static Bitmap scaleIcon(Bitmap icon, int height) {
		if (icon == null || icon.getHeight() == height)
			return icon;
		int width = Math.max(1, icon.getWidth() * height / icon.getHeight());
		return Bitmap.createScaledBitmap(icon, width, height, true);
	}

	// a rounded badge with the protocol's name
	private static Bitmap labelIcon(Resources res, String label, int color) {
		int size = (int) (48 * res.getDisplayMetrics().density);
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		float r = size / 6f;
		c.drawRoundRect(new RectF(0, size / 8f, size, size * 7 / 8f), r, r, p);
		p.setColor(Color.WHITE);
		p.setFakeBoldText(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(size / (label.length() > 3 ? 3.6f : 3f));
		c.drawText(label, size / 2f, size / 2f - (p.descent() + p.ascent()) / 2, p);
		return b;
	}

	public static Bitmap getFtpIcon(Resources res) {
		return labelIcon(res, "FTP", 0xff3a7bd5);
	}

	public static Bitmap getSftpIcon(Resources res) {
		return labelIcon(res, "SFTP", 0xff2e8b57);
	}

	public static Bitmap getSmbIcon(Resources res) {
		return labelIcon(res, "SMB", 0xffd2691e);
	}

	public static Bitmap getDavIcon(Resources res) {
		return labelIcon(res, "DAV", 0xff8a2be2);
	}

	public static Bitmap getAppIcon(Resources res) {
		return labelIcon(res, "APP", 0xff607d8b);
	}

	public static Bitmap getDropboxIcon(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.drop_1);
	}

	public static Bitmap getGDriveIcon(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.gdrive_r);
	}

	public static Bitmap getOneDriveIcon(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.onedrive1);
	}

	/** The icon of the device storage button. */
	public static Bitmap loadStorageIcon(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.folder_orange_72);
	}
}
