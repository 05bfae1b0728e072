/*
 * Shows a single image as a one-page PageSource. The constructor builds an
 * ArchiveReader.ImageSource over the content URI and decodes it once. For JPEG names it also
 * stores the EXIF orientation in the page flags. decodePage, prefetch and placeholderPage all hand
 * back that same decoded image. TIFF names are first copied to a cache file and passed as a File,
 * and other images are read fully into memory.
 */
package my.garlelio;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageItem implements PageSource {
	DecodedPage image;
	Uri uri;
	String name;
	int count;

	public ImageItem(final String name, Uri uri,
			final Context context) {
		this.name = name;
		this.uri = uri;
		String ext0 = AppUtils.getExtension(name);
		final ContentResolver cr = context.getContentResolver();

		ArchiveReader.ImageSource is = new ArchiveReader.ImageSource() {
			byte data[];
			File file;
			@Override
			public Object get() {
				try {
					if (getType() == 3) {
						// A non-empty cache file from an earlier call is reused without copying
						// again.
						if (file != null && file.isFile() && file.length() > 0)
							return file;
						file = new File(context.getCacheDir(), "."
								+ uri.toString()
										.replace(File.separatorChar, '$') + '$' + name);
						FileOutputStream fos = new FileOutputStream(file);
						InputStream inps = null;
						boolean copied = false;
						try {
							inps = cr.openInputStream(uri);
							IOUtils.copy(inps, fos, 32768);
							copied = true;
						} finally {
							IOUtils.closeQuietly(fos);
							IOUtils.closeQuietly(inps);
							// A partial copy is deleted so that a later call cannot take it for a
							// complete cached file.
							if (!copied)
								file.delete();
						}
						return file;
					}
					// The bytes are read once and kept, so the EXIF read below reuses them instead
					// of opening the URI again.
					if (data == null) {
						InputStream inps = cr.openInputStream(uri);
						try {
							data = IOUtils.toByteArray(inps);
						} finally {
							IOUtils.closeQuietly(inps);
						}
					}
					return data;
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			public int size() {
				if (getType() == 3)
					return file == null ? 0 : Math.max(0, (int)file.length());
				return data == null ? 0 : data.length;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public int getType() {
				// TIFF images are decoded from a cached file, others from memory
				return "tif".equals(ext0) || "tiff".equals(ext0) ? 3 : 1; 
			}
			
		};
		count = 0;
		// The static decode status is reset before each decode.
		ArchiveReader.decodeStatus = 0;
		try {
			image = ArchiveReader.decode(is, -1, -1, MainActivity.keepRatio, false, 0);
			if (ImageUtils.isJpeg(ext0)) {
				// By this point get() returns the cached File for TIFF and the byte array for
				// everything else, which matches these casts.
				if (is.getType() == 3) {
					image.flags = ImageUtils.readExifOrientationFromPath(((File)is.get()).getAbsolutePath());
				} else {
					InputStream is2 = new ByteArrayInputStream((byte[]) is.get());
					image.flags = ImageUtils.readExifOrientation(is2);
				}
			}
		} catch (IOException e) {
		}
	}

	@Override
	public int getPageCount2() {
		// count stays 0, while size() reports 1.
		return count;
	}

	@Override
	public int getLevelCount() {
		return 1;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public BookmarkPosition getPage(int position) {
		return new BookmarkPosition(); 
	}

	@Override
	public void close() {
	}

	@Override
	public int getContentType() {
		return 1;
	}

	@Override
	public String getPath() {
		return "0/0";
	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getPageNumber(BookmarkPosition position) {
		return 0;
	}

	@Override
	public String getPagePath(BookmarkPosition pp) {
		return getName();
	}
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isDecoding() {
		return false;
	}

	@Override
	public void selectPage(int position) {
	}

	@Override
	public void setTileSize(int size, int limit) {
	}

	@Override
	public int getSplitCount() {
		return 0;
	}

	@Override
	public PageSource getSource() {
		return null;
	}

	@Override
	public DecodedPage decodePage(BookmarkPosition pp,
			int width, int height, int flags) {
		return image;
	}

	@Override
	public void prefetch(PageSlot ps, int from, int to, int jump) {
		// The slot gets the one image whatever range is asked for, and its full region is the
		// slot's own page info.
		ps.bitmap = image;
		ps.fullRegion = ps.pageInfo;
	}

	@Override
	public DecodedPage placeholderPage(BookmarkPosition pp,
			int flags) {
		return ArchiveReader.placeholder(image, image.status, flags);
	}

	@Override
	public DecodedPage getPageSize(BookmarkPosition pp) {
		return new DecodedPage();
	}

	@Override
	public BookmarkPosition getPageAt(int position) {
		return null;
	}

}
