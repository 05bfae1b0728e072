package my.garlelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.TextView;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import app.archive.CloudFile;
import app.archive.DocumentFile2;
import app.archive.EntryFilter;
import app.archive.UsbVolumes;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;
import my.maru2.R;
import zip.ZipArchive;
import zip.ZipEntry;

/**
 * The local page source: the images of a folder (opened from the folder or from one of its
 * images), or the images inside a zip/cbz, rar/cbr or 7z/cb7 archive, in name order. Archive pages
 * are unpacked into the archive's cache folder when first decoded. Also holds the image decoding,
 * thumbnail and bitmap-pool statics the viewers share.
 */
public class ArchiveReader implements PageSource {

	/**
	 * Type 1: get() gives a byte array of size() bytes; type 3: a File; any other type: a new
	 * InputStream on each call.
	 */
	public interface ImageSource {
		Object get();
		int size();
		String getName();
		int getType();
	}

	/** Set by a failing decode: 2 the data could not be read, 5 out of memory. */
	static int decodeStatus;
	/** Buffers handed back by DocumentReader for reuse. */
	static List<SoftReference> softStreams = Collections.synchronizedList(new ArrayList<SoftReference>());
	/** Sorted image lists of folders, keyed by folder path. */
	private static final Map<String, List<File>> folderCache = Collections.synchronizedMap(new HashMap<String, List<File>>());

	private static final int KIND_FOLDER = 0, KIND_ZIP = 1, KIND_RAR = 2, KIND_7Z = 3;

	private final File file;
	private final Activity activity;
	private Dialog progress;
	private final boolean cameraFolder;
	private int kind;
	private List<File> files;
	private final List<Object> entries = new ArrayList<>();
	private ZipArchive zipArchive;
	private Archive rarArchive;
	private Zip7Archive archive7z;
	private boolean extracted7z;
	private int currentIndex;
	private int minOffset, maxOffset;
	private int status;
	private int selectFlags;
	private boolean coverFound, hasText;
	private int viewWidth, viewHeight;
	/** The document of an archive on a USB volume, read through its descriptor. */
	private DocumentFile2 usbEntry;

	public ArchiveReader(File file, Activity activity) throws IOException {
		this(file, activity, null, false);
	}

	public ArchiveReader(File file, Activity activity, Dialog progress, boolean cameraFolder) throws IOException {
		this.file = file;
		this.activity = activity;
		this.progress = progress;
		this.cameraFolder = cameraFolder;
		if (UsbVolumes.isUsbPath(file.getAbsolutePath())) usbEntry = UsbVolumes.findEntry(file, false);
		if (file.isDirectory()) {
			kind = KIND_FOLDER;
			files = listImages(file);
		} else {
			kind = archiveKind(file, usbEntry);
			if (kind == KIND_FOLDER) {
				files = new ArrayList<>(listImages(file.getParentFile()));
				currentIndex = files.indexOf(file);
				if (currentIndex < 0 && file.getParentFile() != null) {
					// the cached list may predate the file
					clearCacheEntry(file.getParent());
					files = new ArrayList<>(listImages(file.getParentFile()));
					currentIndex = files.indexOf(file);
				}
				// an image known only by its content, not by its name; a missing local file fails
				if (currentIndex < 0) {
					if (usbEntry == null && !file.exists()) throw new IOException(file + " does not exist");
					files.clear();
					files.add(file);
					currentIndex = 0;
				}
			} else {
				openArchive();
			}
		}
	}

	/** Archive kind from the extension, else from the first bytes; KIND_FOLDER for an image. */
	private static int archiveKind(File file, DocumentFile2 usb) throws IOException {
		String ext = AppUtils.getExtension(file.getName());
		if (!AppUtils.isArchiveExtension(ext) && !AppUtils.isImageExtension(ext)) {
			byte[] b = new byte[16];
			int read;
			try (InputStream in = usb != null ? usb.openStream(-1, 0) : new FileInputStream(file)) {
				read = in.read(b);
			}
			String type = ImageViewActivity.detectFileType(b, read);
			if (type != null) ext = type;
		}
		if ("zip".equals(ext) || "cbz".equals(ext)) return KIND_ZIP;
		if ("rar".equals(ext) || "cbr".equals(ext)) return KIND_RAR;
		if ("7z".equals(ext) || "cb7".equals(ext)) return KIND_7Z;
		return KIND_FOLDER;
	}

	private void openArchive() throws IOException {
		reportProgress(activity.getString(R.string.please));
		if (kind == KIND_ZIP) {
			zipArchive = new ZipArchive(usbEntry != null ? new ChannelSource(usbEntry.openDescriptor())
					: new RandomAccessFileSource(file), file.getAbsolutePath(), AppUtils.getCharsetForLocale());
			Enumeration<ZipEntry> en = zipArchive.entries();
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if (!e.isDirectory()) addEntry(e, e.getName());
			}
		} else if (kind == KIND_RAR) {
			try {
				rarArchive = usbEntry != null ? new Archive(usbEntry.openStream(-1, 0)) : new Archive(file);
			} catch (RarException e) {
				throw new IOException(e);
			}
			for (FileHeader h : rarArchive.getFileHeaders()) {
				if (!h.isDirectory()) addEntry(h, h.getFileName());
			}
		} else {
			archive7z = new Zip7Archive(file, usbEntry);
			for (Zip7Entry e : archive7z.getList()) addEntry(e, e.getName());
		}
		Collections.sort(entries, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				return AppUtils.compareNames(entryName(a), entryName(b));
			}
		});
	}

	private void addEntry(Object entry, String name) {
		String ext = AppUtils.getExtension(name);
		if (AppUtils.isImageExtension(ext)) entries.add(entry);
		else if (AppUtils.isArchiveExtension(ext)) coverFound = true;
		else if (AppUtils.isTextExtension(ext)) hasText = true;
	}

	private static String entryName(Object entry) {
		if (entry instanceof ZipEntry) return ((ZipEntry) entry).getName();
		if (entry instanceof FileHeader) return ((FileHeader) entry).getFileName();
		return ((Zip7Entry) entry).getName();
	}

	private static long entrySize(Object entry) {
		if (entry instanceof ZipEntry) return ((ZipEntry) entry).getSize();
		if (entry instanceof FileHeader) return ((FileHeader) entry).getFullUnpackSize();
		return ((Zip7Entry) entry).getSize();
	}

	/**
	 * The page's file: the image itself, or the archive entry unpacked into the cache (a cached
	 * copy of the entry's size is reused). Null when the entry cannot be unpacked.
	 */
	private File pageFile(int index) {
		if (index < 0 || index >= size()) return null;
		if (kind == KIND_FOLDER) return files.get(index);
		Object entry = entries.get(index);
		String name = entryName(entry);
		if (!isRelativeEntryName(name)) return null;
		File dst = AppUtils.getCacheSubFile(file.getAbsolutePath(), name, activity);
		if (dst.isFile() && dst.length() == entrySize(entry)) return dst;
		try {
			if (kind == KIND_7Z) {
				synchronized (this) {
					// 7z blocks are unpacked in one pass, so the whole archive is unpacked once
					if (!extracted7z) {
						List<Zip7Entry> all = new ArrayList<>();
						for (Object e : entries) all.add((Zip7Entry) e);
						archive7z.extractAll(activity, all, null);
						extracted7z = true;
					}
				}
				return archive7z.getFile((Zip7Entry) entry, activity);
			}
			// a name of its own, so two threads unpacking one page do not write into one file
			File tmp = new File(dst.getAbsolutePath() + "." + System.nanoTime());
			try (OutputStream out = new FileOutputStream(tmp)) {
				if (kind == KIND_ZIP) {
					synchronized (zipArchive) {
						try (InputStream in = zipArchive.openEntry((ZipEntry) entry, 32 * 1024)) {
							IOUtils.copy(in, out, 32 * 1024);
						}
					}
				} else {
					synchronized (rarArchive) {
						rarArchive.extractFile((FileHeader) entry, out);
					}
				}
			}
			if (!tmp.renameTo(dst)) {
				tmp.delete();
				return null;
			}
			return dst;
		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null && message.indexOf("ENAMETOOLONG") > 0) status = 8;
			Log.e("P2", "unpack " + name, e);
			return null;
		}
	}

	/** Rejects absolute names and names with a ".." segment. */
	private static boolean isRelativeEntryName(String name) {
		if (name == null || name.startsWith("/") || name.startsWith("\\")) return false;
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) return false;
		}
		return true;
	}

	private static ImageSource fileSource(final File f, final String name) {
		return new ImageSource() {
			@Override
			public Object get() {
				return f;
			}

			@Override
			public int size() {
				return Math.max(0, (int) f.length());
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getType() {
				return 3;
			}
		};
	}

	public void reportProgress(final String text) {
		final Dialog d = progress;
		if (d == null || activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView t = (TextView) d.findViewById(R.id.txt);
				if (t != null) t.setText(text);
			}
		});
	}

	/**
	 * Copies the page's file into targetDir. On input a nonzero outError[0] allows overwriting;
	 * on output -1 means the folder could not be made, -2 that the file exists, -3 a failure.
	 */
	public File exportPage(BookmarkPosition position, File targetDir, int[] outError) {
		try {
			File origin = pageFile(position.page);
			if (origin == null) {
				outError[0] = -3;
				return null;
			}
			if (!targetDir.exists() && !targetDir.mkdirs()) {
				outError[0] = -1;
				return null;
			}
			File destination = new File(targetDir, AppUtils.sanitizeFileName(
					new File(getPagePath(position)).getName()));
			if (destination.exists() && outError[0] == 0) {
				outError[0] = -2;
				return null;
			}
			try (FileInputStream in = new FileInputStream(origin);
				 FileOutputStream out = new FileOutputStream(destination)) {
				IOUtils.copy(in, out, 32 * 1024);
			}
			return destination;
		} catch (Throwable ex) {
			Log.e("P2", "error", ex);
			outError[0] = -3;
		}
		return null;
	}

	@Override
	public int getPageCount2() {
		return status;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public BookmarkPosition getPage(int pageNum) {
		BookmarkPosition bp = new BookmarkPosition();
		bp.page = pageNum;
		bp.segment = size();
		return bp;
	}

	@Override
	public void close() {
		try {
			if (zipArchive != null) zipArchive.close();
			if (rarArchive != null) rarArchive.close();
			if (archive7z != null) archive7z.close();
		} catch (IOException ignored) {
		}
		progress = null;
	}

	@Override
	public String getPath() {
		return minOffset + "/" + maxOffset;
	}

	@Override
	public int getPageNumber(BookmarkPosition pos) {
		return pos == null ? 0 : pos.page;
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String getPagePath(BookmarkPosition pos) {
		if (pos == null || pos.page < 0 || pos.page >= size()) return null;
		return kind == KIND_FOLDER ? files.get(pos.page).getName() : entryName(entries.get(pos.page));
	}

	@Override
	public boolean isReady() {
		// true when the archive holds another archive
		return coverFound;
	}

	@Override
	public boolean isDecoding() {
		// an archive with text files but no image can be offered to the text viewer
		return hasText && size() == 0;
	}

	@Override
	public void selectPage(int flags) {
		selectFlags |= flags;
	}

	@Override
	public PageSource.DecodedPage decodePage(BookmarkPosition pos, int width, int height, int type) {
		status = 0;
		viewWidth = width;
		viewHeight = height;
		return placeholderPage(pos, type);
	}

	@Override
	public PageSource.DecodedPage placeholderPage(BookmarkPosition pos, int type) {
		if (pos == null) return new PageSource.DecodedPage();
		File f = pageFile(pos.page);
		if (f == null) return new PageSource.DecodedPage();
		if (kind == KIND_FOLDER) {
			// how far the decoded pages lie from the opened image, reported by getPath
			minOffset = Math.min(minOffset, pos.page - currentIndex);
			maxOffset = Math.max(maxOffset, pos.page - currentIndex);
		}
		try {
			PageSource.DecodedPage page = decode(fileSource(f, getPagePath(pos)), viewWidth, viewHeight,
					MainActivity.viewMode, false, type);
			transform(page, type, (selectFlags & 0x400) == 0);
			return page;
		} catch (OutOfMemoryError e) {
			PageSource.DecodedPage page = new PageSource.DecodedPage();
			page.rotation = 5;
			status = 5;
			return page;
		} catch (IOException e) {
			return new PageSource.DecodedPage();
		}
	}

	@Override
	public PageSource getSource() {
		return null;
	}

	@Override
	public PageSource.DecodedPage getPageSize(BookmarkPosition pos) {
		if (pos == null) return new PageSource.DecodedPage();
		File f = pageFile(pos.page);
		if (f == null) return new PageSource.DecodedPage();
		try {
			return decode(fileSource(f, getPagePath(pos)), 0, 0, 0, true, 0);
		} catch (IOException e) {
			return new PageSource.DecodedPage();
		}
	}

	@Override
	public int getLevelCount() {
		// 0 for an archive, 1 for loose images
		return kind == KIND_FOLDER ? 1 : 0;
	}

	@Override
	public BookmarkPosition getPageAt(int idx) {
		return null;
	}

	@Override
	public int size() {
		return kind == KIND_FOLDER ? files.size() : entries.size();
	}

	@Override
	public int getSplitCount() {
		return currentIndex;
	}

	@Override
	public void setTileSize(int min, int max) {
		minOffset = min;
		maxOffset = max;
	}

	@Override
	public int getContentType() {
		return 0;
	}

	@Override
	public void prefetch(PageSlot slot, int viewW, int viewH, int mode) {
		int orientation = MainActivity.viewMode;
		// modes 0 and 3 show two pages side by side
		if (orientation == 0 || orientation == 3) {
			viewWidth = viewW / 2;
		} else {
			viewWidth = viewW;
			viewH *= 2;
		}
		viewHeight = viewH;
		try {
			if (slot.pageNumber == ImageViewView.refreshCode) {
				if (!slot.ready) {
					slot.setPage(placeholderPage(slot.sourceRegion, 0), slot.fullRegion, slot.sourceRegion, slot.forced);
				} else {
					fillSplit(this, slot, placeholderPage(slot.sourceRegion, 0), placeholderPage(slot.cropRegion, 0),
							slot.fullRegion, slot.sourceRegion, slot.cropRegion);
				}
			} else if (mode == -1) fillRegion(this, slot, true);
			else if (mode == -3) fillRegionScaled(this, slot, true);
			else if (mode == -2) fillRegion(this, slot, false);
			else if (mode == -4) fillRegionScaled(this, slot, false);
		} catch (OutOfMemoryError e) {
			if (slot.bitmap == null) slot.bitmap = new PageSource.DecodedPage();
			slot.bitmap.rotation = 5;
			status = 5;
		}
	}

	// ---- decoding ----

	/**
	 * Decodes the image. With maxWidth and maxHeight above 0 the image is subsampled by powers of
	 * two while it still covers that size; width and height always give the full image size and
	 * flags the EXIF orientation (JPEG, when option bit 0x40 is on). sizeOnly reads the size alone.
	 * TIFF has no decoder here and gives its size only. Throws IOException when get() gives
	 * nothing.
	 */
	public static PageSource.DecodedPage decode(ImageSource source, int maxWidth, int maxHeight, int options,
			boolean sizeOnly, int type) throws IOException {
		String name = source.getName();
		String ext = AppUtils.getExtension(name);
		Object data = source.get();
		if (data == null) {
			decodeStatus = 2;
			throw new IOException("no data: " + name);
		}
		if ("tif".equals(ext) || "tiff".equals(ext)) {
			InputStream in = openStream(source, data);
			try {
				PageSource.DecodedPage page = ShareUtils.readTiffDimensions(in);
				page.label = name;
				return page;
			} finally {
				in.close();
			}
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decodeData(source, data, opts);
		int w = opts.outWidth, h = opts.outHeight;
		PageSource.DecodedPage page = new PageSource.DecodedPage(w, h, name);
		if (ImageUtils.isJpeg(ext)) page.flags = ImageUtils.readOrientation(source);
		if (sizeOnly || w <= 0 || h <= 0) return page;
		int sample = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			// a half page needs only half the width (or height when turned)
			int cw = (type == 1 || type == 2) ? w / 2 : w;
			while (cw / (sample * 2) >= maxWidth && h / (sample * 2) >= maxHeight) sample *= 2;
		}
		// no bitmap over 16 megapixels
		while ((long) (w / sample) * (h / sample) > 16L * 1024 * 1024) sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		opts.inMutable = true;
		try {
			page.bitmap = decodeData(source, source.getType() == 1 || source.getType() == 3 ? data : source.get(), opts);
		} catch (OutOfMemoryError e) {
			decodeStatus = 5;
			page.rotation = 5;
			return page;
		}
		if (page.bitmap == null) {
			decodeStatus = 2;
			return page;
		}
		page.status = 0;
		if ("gif".equals(ext) && (MainActivity.viewFlags & 0x100) != 0) {
			// an animated GIF also gets a drawable that plays it
			page.status = 30;
			if (Build.VERSION.SDK_INT >= 28 && !(data instanceof InputStream)) {
				try {
					Drawable d = ImageDecoder.decodeDrawable(data instanceof File ? ImageDecoder.createSource((File) data)
							: ImageDecoder.createSource(ByteBuffer.wrap((byte[]) data, 0, source.size())));
					if (d instanceof Animatable) page.drawable = d;
				} catch (Exception ignored) {
				}
			}
		}
		return page;
	}

	/** BookReader's form: the image fitted to width x height, no half page. */
	public static PageSource.DecodedPage decode(ImageSource source, int width, int height) {
		try {
			return decode(source, width, height, 0, false, 0);
		} catch (IOException e) {
			return new PageSource.DecodedPage();
		}
	}

	/**
	 * Decodes like decode, then applies the EXIF rotation, the half page (type 1 or 2) and the crop
	 * margins.
	 */
	public static PageSource.DecodedPage decodeImage(ImageSource source, int maxWidth, int maxHeight,
			int orientationHint, boolean sizeOnly, int type) throws IOException {
		PageSource.DecodedPage page = decode(source, maxWidth, maxHeight, orientationHint, sizeOnly, type);
		if (!sizeOnly) transform(page, type, true);
		return page;
	}

	private static InputStream openStream(ImageSource source, Object data) throws IOException {
		if (data instanceof File) return new FileInputStream((File) data);
		if (data instanceof byte[]) return new ByteArrayInputStream((byte[]) data, 0, source.size());
		return (InputStream) data;
	}

	private static Bitmap decodeData(ImageSource source, Object data, BitmapFactory.Options opts) throws IOException {
		if (data instanceof byte[]) return BitmapFactory.decodeByteArray((byte[]) data, 0, source.size(), opts);
		if (data instanceof File) return BitmapFactory.decodeFile(((File) data).getAbsolutePath(), opts);
		if (data == null) throw new IOException("no data");
		InputStream in = (InputStream) data;
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/** Whether crop margins apply (display flag 0x20 off and a margin set). */
	private static boolean cropSet() {
		return (MainActivity.viewFlags & 0x20) == 0 && (CropImageActivity.cropLeft > 0 || CropImageActivity.cropTop > 0
				|| CropImageActivity.cropRight > 0 || CropImageActivity.cropBottom > 0 || CropImageActivity.cropCenter > 0);
	}

	/** Applies the EXIF rotation, the half page and the crop margins to page in place. */
	private static void transform(PageSource.DecodedPage page, int type, boolean crop) {
		if (page.bitmap == null) return;
		int degrees = ImageUtils.orientationToDegrees(page.flags);
		boolean half = type == 1 || type == 2;
		if (degrees == 0 && !half && !(crop && cropSet())) return;
		ImageUtils.applyTransform(page, degrees, ImageUtils.computeCropRect(page.bitmap.getWidth(),
				page.bitmap.getHeight(), half ? type : 0, degrees));
	}

	/**
	 * The page as shown for type (whole page, or half 1 or 2), with its EXIF rotation and crop
	 * applied to a copy, so image itself stays as it is.
	 */
	static PageSource.DecodedPage placeholder(PageSource.DecodedPage image, int status, int type) {
		if (image == null) return new PageSource.DecodedPage();
		if (image.bitmap == null || image.bitmap.isRecycled()) return image;
		boolean half = type == 1 || type == 2;
		if (ImageUtils.orientationToDegrees(image.flags) == 0 && !half && !cropSet()) return image;
		Bitmap.Config config = image.bitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : image.bitmap.getConfig();
		PageSource.DecodedPage page;
		try {
			page = new PageSource.DecodedPage(image.bitmap.copy(config, true), status, image.width, image.height, image.label);
		} catch (OutOfMemoryError e) {
			return image;
		}
		if (page.bitmap == null) return image;
		page.flags = image.flags;
		page.drawable = image.drawable;
		transform(page, type, true);
		return page;
	}

	// ---- display slots ----

	/** Puts a two-page spread into the slot. */
	static void fillSplit(PageSource source, PageSlot slot, PageSource.DecodedPage first, PageSource.DecodedPage second,
			BookmarkPosition full, BookmarkPosition firstPos, BookmarkPosition secondPos) {
		slot.setPages(first, second, full, firstPos, secondPos);
	}

	/** Decodes the slot's page into the slot: the first page alone, a later one as a spread (fillRegionScaled). */
	static void fillRegion(PageSource source, PageSlot slot, boolean leftToRight) {
		if (slot.pageInfo == null) return;
		if (source.getPageNumber(slot.pageInfo) > 0) fillRegionScaled(source, slot, leftToRight);
		else slot.setPage(source.placeholderPage(slot.pageInfo, 0), slot.pageInfo, slot.pageInfo, false);
	}

	/**
	 * Decodes the slot's page and the page after it into the slot as a spread; right to left puts
	 * the later page first. The last page stays single.
	 */
	static void fillRegionScaled(PageSource source, PageSlot slot, boolean leftToRight) {
		if (slot.pageInfo == null) return;
		int next = source.getPageNumber(slot.pageInfo) + 1;
		if (next >= source.size()) {
			slot.setPage(source.placeholderPage(slot.pageInfo, 0), slot.pageInfo, slot.pageInfo, false);
			return;
		}
		BookmarkPosition a = slot.pageInfo, b = source.getPage(next);
		if (!leftToRight) {
			BookmarkPosition t = a;
			a = b;
			b = t;
		}
		fillSplit(source, slot, source.placeholderPage(a, 0), source.placeholderPage(b, 0), slot.pageInfo, a, b);
	}

	// ---- bitmap pool (BitmapPool2's soft references) ----

	public static void recycleBitmap(Bitmap b) {
		BitmapPool2.recycle(b);
	}

	public static void release(Bitmap b) {
		recycleBitmap(b);
	}

	public static void releaseBitmap(Bitmap b) {
		recycleBitmap(b);
	}

	/**
	 * A pooled bitmap big enough for width x height in config, reconfigured to that size, or null
	 * when none fits.
	 */
	public static Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
		if (width <= 0 || height <= 0) return null;
		int bytes = width * height * (config == Bitmap.Config.RGB_565 ? 2 : config == Bitmap.Config.ALPHA_8 ? 1 : 4);
		synchronized (BitmapPool2.pool) {
			Iterator<SoftReference<Bitmap>> it = BitmapPool2.pool.iterator();
			while (it.hasNext()) {
				Bitmap item = it.next().get();
				if (item == null || item.isRecycled()) {
					it.remove();
				} else if (bytes <= item.getAllocationByteCount()) {
					it.remove();
					try {
						item.reconfigure(width, height, config);
						return item;
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	public static Bitmap obtainRgb565(int width, int height, int type) {
		return obtainBitmap(width, height, Bitmap.Config.RGB_565);
	}

	/** Type 2 is RGB_565, any other type ARGB_8888. */
	public static Bitmap obtainBitmapByType(int width, int height, int type) {
		return obtainBitmap(width, height, type == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
	}

	public static Bitmap getInBitmap(int width, int height) {
		return obtainBitmap(width, height, Bitmap.Config.RGB_565);
	}

	public static Bitmap getInBitmapArgb(int width, int height, boolean argb) {
		return obtainBitmap(width, height, argb ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	}

	// ---- thumbnails ----

	/**
	 * Thumbnail of an image (or of an archive's first image), fitted into width x height; in
	 * picture mode it is first cut to that shape. width and height give the image's size.
	 */
	public static PageSource.DecodedPage decodeThumbnail(File file, int width, int height, boolean pictureMode) {
		PageSource.DecodedPage page = loadThumbnail(file, width, height, false);
		if (pictureMode && page.bitmap != null && width > 0 && height > 0) {
			Bitmap old = page.bitmap;
			ImageUtils.cropToAspect(page, width, height);
			if (page.bitmap == null) page.bitmap = old;
			ImageUtils.fitThumbnail(page, width, height);
		}
		return page;
	}

	public static PageSource.DecodedPage loadThumbnail(File file, int width, int height, boolean cameraFolder) {
		try {
			ImageSource source;
			if (file.isDirectory()) {
				List<File> images = listImages(file);
				if (images.isEmpty()) return new PageSource.DecodedPage();
				source = fileSource(images.get(0), images.get(0).getName());
			} else if (archiveKind(file, null) == KIND_FOLDER) {
				source = fileSource(file, file.getName());
			} else {
				final String[] name = new String[1];
				final byte[] data = firstArchiveImage(file, name);
				if (data == null) return new PageSource.DecodedPage();
				source = new ImageSource() {
					@Override
					public Object get() {
						return data;
					}

					@Override
					public int size() {
						return data.length;
					}

					@Override
					public String getName() {
						return name[0];
					}

					@Override
					public int getType() {
						return 1;
					}
				};
			}
			PageSource.DecodedPage page = decode(source, width, height, 0, false, 0);
			transform(page, 0, false);
			if (page.bitmap != null) ImageUtils.fitThumbnail(page, width, height);
			return page;
		} catch (Throwable e) {
			return new PageSource.DecodedPage();
		}
	}

	/** The bytes of the first image of an archive in name order, or null. */
	private static byte[] firstArchiveImage(File file, String[] nameOut) throws IOException {
		int kind = archiveKind(file, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (kind == KIND_ZIP) {
			ZipArchive zip = new ZipArchive(new RandomAccessFileSource(file), file.getAbsolutePath(),
					AppUtils.getCharsetForLocale());
			try {
				ZipEntry first = null;
				for (Enumeration<ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
					ZipEntry e = en.nextElement();
					if (!e.isDirectory() && AppUtils.isImageFileName(e.getName())
							&& (first == null || AppUtils.compareNames(e.getName(), first.getName()) < 0)) first = e;
				}
				if (first == null) return null;
				nameOut[0] = first.getName();
				try (InputStream in = zip.openEntry(first, 32 * 1024)) {
					IOUtils.copy(in, out, 32 * 1024);
				}
			} finally {
				zip.close();
			}
		} else if (kind == KIND_RAR) {
			try (Archive rar = new Archive(file)) {
				FileHeader first = null;
				for (FileHeader h : rar.getFileHeaders()) {
					if (!h.isDirectory() && AppUtils.isImageFileName(h.getFileName())
							&& (first == null || AppUtils.compareNames(h.getFileName(), first.getFileName()) < 0)) first = h;
				}
				if (first == null) return null;
				nameOut[0] = first.getFileName();
				rar.extractFile(first, out);
			} catch (RarException e) {
				throw new IOException(e);
			}
		} else {
			org.apache.commons.compress.archivers.sevenz.SevenZFile z7 =
					org.apache.commons.compress.archivers.sevenz.SevenZFile.builder().setFile(file).get();
			try {
				String firstName = null;
				for (org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry e : z7.getEntries()) {
					if (!e.isDirectory() && AppUtils.isImageFileName(e.getName())
							&& (firstName == null || AppUtils.compareNames(e.getName(), firstName) < 0)) firstName = e.getName();
				}
				if (firstName == null) return null;
				nameOut[0] = firstName;
				org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry e;
				while ((e = z7.getNextEntry()) != null) {
					if (firstName.equals(e.getName())) {
						try (InputStream in = z7.getInputStream(e)) {
							IOUtils.copy(in, out, 32 * 1024);
						}
						break;
					}
				}
			} finally {
				z7.close();
			}
		}
		return out.toByteArray();
	}

	// ---- folders and recent records ----

	/** The image files of a folder in name order, cached per folder. */
	private static List<File> listImages(File folder) {
		if (folder == null) return new ArrayList<>();
		String key = folder.getAbsolutePath();
		List<File> list = folderCache.get(key);
		if (list != null) return list;
		list = new ArrayList<>();
		File[] all = folder.listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isFile() && AppUtils.isImageFileName(f.getName())) list.add(f);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return AppUtils.compareNames(a.getName(), b.getName());
			}
		});
		list = Collections.unmodifiableList(list);
		folderCache.put(key, list);
		return list;
	}

	/** Drops the cached image list of a folder. */
	static void clearCacheEntry(String folder) {
		if (folder != null) folderCache.remove(new File(folder).getAbsolutePath());
	}

	static void invalidateCache(String folder) {
		clearCacheEntry(folder);
	}

	/**
	 * Adds the images of file's folder to result and returns file's index among them (0 when it is
	 * not one of them). A cached list whose size differs from expectedCount is read again.
	 */
	static int collectSiblings(File file, List result, boolean refresh, int expectedCount, Context context) {
		File folder = file.getParentFile();
		List<File> list = listImages(folder);
		if (refresh && list.size() != expectedCount && folder != null) {
			clearCacheEntry(folder.getAbsolutePath());
			list = listImages(folder);
		}
		result.addAll(list);
		return Math.max(0, list.indexOf(file));
	}

	/** The same for a file on a USB volume, listed through its document tree. */
	static int collectUsbSiblings(File file, List result) {
		File folder = file.getParentFile();
		DocumentFile2 dir = UsbVolumes.findEntry(folder, false);
		if (dir == null) return 0;
		List<CloudFile> found = dir.listEntries(new EntryFilter() {
			@Override
			public boolean accept(String path, boolean isDir, boolean isFile) {
				return isFile && AppUtils.isImageFileName(path);
			}
		});
		List<File> list = new ArrayList<>();
		if (found != null) {
			for (CloudFile c : found) list.add(new File(folder, c.name()));
		}
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return AppUtils.compareNames(a.getName(), b.getName());
			}
		});
		result.addAll(list);
		return Math.max(0, list.indexOf(file));
	}

	/**
	 * The images from start to end, counted from file's index among its folder's images, clipped
	 * to the folder.
	 */
	static List<File> findPageFiles(Activity activity, File file, int start, int end) {
		List<File> siblings = new ArrayList<>();
		int offset = collectSiblings(file, siblings, false, 0, activity);
		int from = Math.max(0, offset + start), to = Math.min(siblings.size() - 1, offset + end);
		List<File> result = new ArrayList<>();
		for (int i = from; i <= to; i++) result.add(siblings.get(i));
		return result;
	}

	/** Position key and progress label of the first image of file's folder. */
	static String[] firstPosition(File file, Activity activity) {
		List<File> siblings = new ArrayList<>();
		collectSiblings(file, siblings, false, 0, activity);
		return new String[]{"0:0:" + siblings.size(), "0%"};
	}

	/**
	 * Turns a v2 image position ("page[:offset...]") into the v3 pages field
	 * "page:offset:count/0/0/-", count being the number of images in file's folder.
	 */
	static String convertPosition(File file, String position) {
		List<File> siblings = new ArrayList<>();
		collectSiblings(file, siblings, false, 0, null);
		String[] parts = position == null ? new String[0] : position.split("[:/]");
		int page = parts.length > 0 ? AppUtils.parseIntOrDefault(parts[0], 0) : 0;
		int offset = parts.length > 1 ? AppUtils.parseIntOrDefault(parts[1], 0) : 0;
		return page + ":" + offset + ":" + siblings.size() + "/0/0/-";
	}

	static String readArchiveEntry(File file, String position) {
		return convertPosition(file, position);
	}

	/** A DataSource over a read-only descriptor, for zip archives on a USB volume. */
	private static class ChannelSource implements DataSource {
		private final ParcelFileDescriptor descriptor;
		private final FileChannel channel;

		ChannelSource(ParcelFileDescriptor descriptor) {
			this.descriptor = descriptor;
			channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
		}

		@Override
		public int type() {
			return 1;
		}

		@Override
		public long size() {
			try {
				return channel.size();
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public int read(ByteBuffer dst) throws IOException {
			return channel.read(dst);
		}

		@Override
		public void seek2(long pos) throws IOException {
			channel.position(pos);
		}

		@Override
		public long getPosition() throws IOException {
			return channel.position();
		}

		@Override
		public int readBytes(byte[] buf, int len) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
			while (b.hasRemaining()) {
				if (channel.read(b) < 0) throw new IOException("end of file");
			}
			return len;
		}

		@Override
		public void close() throws IOException {
			channel.close();
			descriptor.close();
		}
	}
}
