/*
 * Presents an EPUB book as a DocumentSource that is read one spine chapter at a time. The
 * constructor parses the book, measures the title and author text, and calls init to load chapter
 * 0. For a USB path the whole book is read from a stream; otherwise it is read lazily from a
 * ZipFile. loadEntry turns the current chapter into text lines, read through readLine, or into an
 * image resource, drawn by getDecodedPage. The fields state, sourceType, source, lineReader and
 * entry carry that result between calls, and next and previous clear state so that init must run
 * again before the new chapter is read.
 */
package my.garlelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.IOUtil;

import net.sf.jazzlib.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import app.archive.DocumentFile2;
import app.archive.UsbVolumes;
import app.archive.DocumentReader;

import my.maru2.R;

public class BookReader implements DocumentSource {
	/**
	 * init returns early only while state is STATE_READY; readLine and getDecodedPage set
	 * STATE_LOADED, advance sets 0, and either value makes the next init reload the chapter.
	 */
	final int STATE_READY = 1;
	final int STATE_LOADED = 2;
	int state;
	Book book;
	EpubReader parser = new EpubReader();
	ZipFile fileSource;
	Context context;
	Resource entry;
	Reader source;
	/**
	 * Encoding of the current chapter as given by its resource; reset to UTF-8 before each load.
	 */
	String encoding = "UTF-8";
	// 0: none, 1: image, 2: text
	int sourceType = 1;
	final int CHAPTER_FIRST = 0;
	int chapterIndex = 0;
	LineNumberReader lineReader;
	int lineCount;

	int strokeWidth;
	int titleSize, subtitleSize;
	int textColor;
	int screenWidth, screenHeight;
	int maxTextWidth;
	String title, subtitle;
	String suppressedText;
	boolean dirty;
	Paint paint = new Paint();
	/**
	 * Pairs of font name and font href gathered from the head of the last loaded XHTML chapter;
	 * loadFonts reads them.
	 */
	final HashMap<String, String> fontFiles = new HashMap<String, String>();
	/**
	 * Pairs of image id and href for the current chapter, cleared before each XHTML load and used
	 * by appendImageRef, openImage and the single-image check in loadEntry.
	 */
	final HashMap<Integer, String> imageRefs = new HashMap<Integer, String>();
	File file;
	/**
	 * U+FFFC; in chapter text it is followed by decimal digits naming an entry of imageRefs.
	 */
	public static String markerString = "\uFFFC";
	static char markerChar = markerString.charAt(0);

	@Override
	public int getKind() {
		return 0;
	}

	@Override
	public int getType() {
		return sourceType;
	}

	/**
	 * Moves chapterIndex one step within the spine and returns false at either end without
	 * changing anything; on success state is cleared so the next init loads the new chapter.
	 */
	private boolean advance(boolean forward) {
		int n;
		if (forward) {
			if ((chapterIndex + 1) < book.getSpine().size()) {
				n = chapterIndex + 1;
			} else {
				return false;
			}
		} else {
			if (chapterIndex > 0) {
				n = chapterIndex - 1;
			} else {
				return false;
			}
		}
		chapterIndex = n;
		state = 0;
		return true;
	}

	@Override
	public boolean next() {
		return advance(true);
	}

	@Override
	public boolean previous() {
		return advance(false);
	}

	public void setFallbackText(String fallbackText) {}

	@Override
	public void close() {}

	public void closeSource() throws IOException {
		if (fileSource != null) fileSource.close();
	}

	// The bytes of a DataSource (a USB entry) from its start.
	private static InputStream streamOf(final DocumentReader reader) {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				// Masks the byte to 0..255 so a 0xFF byte is not taken for the -1 end of stream.
				return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// A zero-length request answers 0 without touching the reader, as InputStream
				// requires.
				return len == 0 ? 0 : reader.read(ByteBuffer.wrap(b, off, len));
			}

			@Override
			public void close() throws IOException {
				reader.close();
			}
		};
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public byte[] getData() {
		return null;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public String readLine() throws IOException {
		state = STATE_LOADED;
		if (lineReader == null) {
			return null;
		} else {
			String line = lineReader.readLine();
			if (line != null) {
				lineCount++;
			}
			return line;
		}
	}

	@Override
	public PageSource.DecodedPage getDecodedPage() {
		state = STATE_LOADED;
		String message = null;
		String title2 = null;
		boolean isTitle = false;
		if (chapterIndex == 0) {
			isTitle = true;
			message = title;
			title2 = subtitle;
		} else {
			message = context.getString(R.string.image_err);
		}
		return renderCover(message, title2, isTitle);
	}

	/**
	 * Looks up the href for image id cid and tries it first as given, then URL-decoded, so a
	 * reference like "a%20b.jpg" still finds "a b.jpg"; a missing id, an unmatched href or any
	 * exception yields null.
	 */
	InputStream openImage(int cid) {
		String relURL = imageRefs.get(cid);
		if (relURL != null) {
			try {
				Resource e = book.getResources().getByHref(relURL);
				if (e == null) {
					relURL = URLDecoder.decode(relURL, "UTF-8");
					e = book.getResources().getByHref(relURL);
				}
				if (e == null) {
					return null;
				} else {
					return e.getInputStream();
				}
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Opens the book only long enough to decode its cover to width by height; a missing or empty
	 * cover, or any exception, returns an empty DecodedPage, and the zip is closed in every case.
	 */
	public static PageSource.DecodedPage loadCover(final File file, int width, int height, Context context) {
		PageSource.DecodedPage p = null;
		EpubReader parser2 = new EpubReader();
		ZipFile zip = null;
		try {
			InputStream in = new FileInputStream(file);
			zip = new ZipFile(file);
			Book book2 = parser2.readEpubLazy(zip, "UTF-8");
			in.close();
			final Resource entry = book2.getCoverImage();
			if (entry == null || entry.getInputStream().available() == 0)
				return new PageSource.DecodedPage();
			p = ArchiveReader.decode(new ArchiveReader.ImageSource() {
				@Override
				public String getName() {
					return file.getName() + "#cover";
				}

				@Override
				public Object get() {
					try {
						return entry.getInputStream();
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				public int getType() {
					return 0;
				}

				@Override
				public int size() {
					return (int) entry.getSize();
				}
			}, width, height);
			// The caption is the localized title label, a colon and the book title.
			p.caption = context.getString(R.string.title) + ":" + book2.getTitle();
			// Cropping is skipped only when bit 0x400000 of MainActivity.ani2 is set.
			if ((MainActivity.ani2 & 0x400000) == 0) {
				ImageUtils.cropToAspect(p, width, height);
			}
			return p;
		} catch (Exception e) {
			return new PageSource.DecodedPage();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	public void init() {
		if (state == STATE_READY) {
			return;
		}
		if (loadEntry(book.getSpine().getResource(chapterIndex), true, 0)) {
		} else if (chapterIndex == 0) {
			sourceType = 1;
			Resource e = book.getCoverImage();
			if (e != null) {
				loadEntry(e, true, 0);
			}
		}
	}

	/**
	 * chapterId is a spine index as text; an unparsable value selects chapter 0. Moving to another
	 * index loads it, with chapter 0 falling back to the cover image. Staying on the same index
	 * rewinds the text to its first line, since reset on the StringReader returns to its start
	 * when no mark was set. A negative index clears the loaded source and returns false.
	 */
	public boolean seekChapter(String chapterId) {
		int n = chapterIndex;
		try {
			chapterIndex = Integer.parseInt(chapterId);
		} catch (Exception e) {
			chapterIndex = 0;
		}
		if (chapterIndex >= 0) {
			if (n != chapterIndex) {
				if (loadEntry(book.getSpine().getResource(chapterIndex), true, 0)) {
					return true;
				} else if (chapterIndex == 0) {
					return loadEntry(book.getCoverImage(), true, 0);
				} else {
					return false;
				}
			} else {
				if (lineReader != null) {
					try {
						source.reset();
						lineReader = new LineNumberReader(source);
						lineCount = 0;
					} catch (Exception e) {}
				}
				state = STATE_READY;
				return true;
			}
		} else {
			state = 0;
			sourceType = 0;
			lineReader = null;
			entry = null;
		}
		return false;
	}

	/**
	 * Finds the spine entry whose href equals id exactly. It returns false only when no entry
	 * matches, even if loading then fails. Selecting the current entry rewinds it as in
	 * seekChapter.
	 */
	public boolean selectEntry(String id) {
		int n = chapterIndex;
		Spine chapters = book.getSpine();
		for (int i = 0; i < chapters.size(); i++) {
			Resource e = chapters.getResource(i);
			if (e.getHref().equals(id)) {
				if (i != n) {
					chapterIndex = i;
					if (loadEntry(e, true, 0)) {
					} else if (chapterIndex == 0) {
						loadEntry(book.getCoverImage(), true, 0);
					}
				} else {
					if (lineReader != null) {
						try {
							source.reset();
							lineReader = new LineNumberReader(source);
							lineCount = 0;
						} catch (Exception exception) {}
					}
					state = STATE_READY;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows message as the chapter's text; on chapter 0 it returns false instead, so callers can
	 * try the cover image.
	 */
	private boolean setTextFallback(String message) {
		if (chapterIndex == 0) {
			return false;
		} else {
			sourceType = 2;
			source = new StringReader(message);
			lineReader = new LineNumberReader(source);
			state = STATE_READY;
			return true;
		}
	}

	private int appendImageRef(Spanned spanned, StringBuilder sb, int i) {
		StringBuilder numBuf = new StringBuilder();
		char c;
		while (i + 1 < spanned.length() && Character.isDigit(c = spanned.charAt(i + 1))) {
			numBuf.append(c);
			i++;
		}
		if (numBuf.length() == 0) {
			return i;
		}
		int id = Integer.parseInt(numBuf.toString());
		String imgRefName = imageRefs.get(id);
		if (imgRefName != null) {
			if ((MainActivity.textOptions & 0x8000) != 0) {
				sb.append(markerChar);
				sb.append(id);
			} else {
				sb.append(suppressedText);
			}
		}
		return i;
	}

	/**
	 * U+2000 to U+200A plus U+202F and U+205F, which normalizeText turns into plain spaces.
	 */
	private boolean isSpaceChar(char c) {
		return (c >= 0x2000 && c < 0x200B) || c == 0x202F || c == 0x205F;
	}

	private String normalizeText(Spanned spanned) {
		int textlen = spanned.length();
		StringBuilder sb = new StringBuilder();
		char c;

		boolean spaceDetected = false;
		for (int i = 0; i < textlen; i++) {
			c = spanned.charAt(i);
			if (isSpaceChar(c)) {
				if (spaceDetected) {
					sb.append(' ');
				}
			} else if ((c > 0x200A && c < 0x2010) || (c > 0x2029 && c < 0x202F) ||
				(c > 0x205F && c < 0x2070) || c == 0xFEFF)
				// invisible formatting characters are dropped
				;
			else if (c == 0x2028 || c == 0x2029) {
				if (spaceDetected) {
					sb.append('\n');
				}
			} else if (c > 32) {
				if (c == markerChar) {
					i = appendImageRef(spanned, sb, i);
				} else {
					sb.append(c);
				}
				spaceDetected = true;
			} else if (spaceDetected) {
				sb.append(c);
			}
		}
		// With no visible character the result is empty.
		if (!spaceDetected) {
			return "";
		}
		int len = sb.length();
		while (sb.charAt(len - 1) <= 32) {
			len--;
		}
		return sb.substring(0, len);
	}

	/**
	 * Returns whether resource e yields a page: XHTML gives text lines, a bitmap image gives an
	 * image page, and other types give nothing. With firstPage false, a successful load does not
	 * replace source, lineReader, entry or sourceType. flowLevel counts hops from a page made of
	 * one image to that image and stops past 5. An IOException counts as no page.
	 */
	private boolean loadEntry(Resource e, boolean firstPage, int flowLevel) {
		lineCount = 0;
		state = 0;
		if (flowLevel > 5 || e == null) {
			return false;
		}
		encoding = "UTF-8";
		try {
			if (MediatypeService.XHTML.equals(e.getMediaType())) {
				imageRefs.clear();
				encoding = e.getInputEncoding();
				InputStream in = e.getInputStream();
				Document document = Jsoup.parse(in, encoding, ".");
				Element root = document.body();
				if (root == null) {
					return this.setTextFallback(" ");
				} else {
					final TreeSet<String> classNames = new TreeSet<String>();
					final TreeSet<String> ids = new TreeSet<String>();
					final TreeSet<String> tagNames = new TreeSet<String>();
					Element head = document.head();
					fontFiles.clear();

					if (head != null) {
						// The head's CSS fills the selector sets and fontFiles; the filter built
						// from them below strips matching elements before the text is taken.
						CssHelper.collectCss(head, book.getResources(), classNames, ids, tagNames, fontFiles);
					}

					CssHelper.ElementFilter filter = new CssHelper.ElementFilter(classNames, ids, tagNames);
					// Walking starts at the body's first child and covers its siblings, so the
					// body element itself is never removed.
					Element body = root.children().first();
					if (body != null) {
						walkTree(body, filter);
					}

					String text = normalizeText(new c7.c_2().b(root, imageRefs));
					if (text.length() == 0) {
						return this.setTextFallback(" ");
					} else if (!text.equals(suppressedText) && !text.equals(markerString + "0")) {
						if (firstPage) {
							sourceType = 2;
							source = new StringReader(text);
							lineReader = new LineNumberReader(source);
							state = STATE_READY;
						}
						return true;
					} else {
						Resources manifest = book.getResources();
						Resource coverImage = manifest.getByHref(imageRefs.get(0));
						if (coverImage != null) {
							return loadEntry(coverImage, firstPage, flowLevel + 1);
						} else {
							return this.setTextFallback(context.getString(R.string.image_err));
						}
					}
				}
			} else if (MediatypeService.isBitmapImage(e.getMediaType())) {
				// entry is what renderCover later decodes.
				if (firstPage) {
					lineReader = null;
					entry = e;
					sourceType = 1;
					state = STATE_READY;
				}
				return true;
			} else {
				if (firstPage) {
					sourceType = 0;
					lineReader = null;
					entry = null;
				}
				return false;
			}
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Returns the scale that fits every line of s into maxTextWidth at the paint's current size,
	 * never above 1 and never below maxScaleFactor. Example with maxTextWidth 1000: lines of 800
	 * and 1250 pixels give 0.8, while a 2000-pixel line gives factor 0.5, which stops the scan at
	 * 0.75.
	 */
	private float fitTextSize(String s, float maxScaleFactor) {
		LineNumberReader reader = new LineNumberReader(new StringReader(s));
		String line;
		float scaleFactor = 1f, factor;
		try {
			while ((line = reader.readLine()) != null) {
				factor = maxTextWidth / paint.measureText(line);
				if (factor <= maxScaleFactor) {
					scaleFactor = maxScaleFactor;
					break;
				}
				if (factor < scaleFactor) {
					scaleFactor = factor;
				}
			}
		} catch (Exception e) {}
		return scaleFactor;
	}

	/**
	 * context2 supplies strings, display size and dp conversion, and textColor2 is the cover text
	 * color. Throws IOException when a USB entry is missing or the package document is absent.
	 */
	public BookReader(File file, Context context2, int textColor2) throws IOException {
		this.file = file;
		this.context = context2;
		if (UsbVolumes.isUsbPath(file.getAbsolutePath())) {
			DocumentFile2 archive = UsbVolumes.findEntry(file, true);
			// Without an archive entry (the volume is gone) the book cannot be read.
			if (archive == null) {
				throw new IOException("no entry");
			}
			// A USB entry is read whole through its DataSource.
			InputStream in = streamOf(new DocumentReader(archive));
			try {
				book = parser.readEpub(in, "UTF-8");
			} finally {
				in.close();
			}
		} else {
			fileSource = new ZipFile(file);
			book = parser.readEpubLazy(fileSource, "UTF-8");
		}
		// The parser logs a package document (OPF) it cannot find and goes on with an empty book.
		if (book.getOpfResource() == null) {
			closeSource();
			throw new IOException("no package document");
		}
		strokeWidth = AppUtils.dpToPixels(context2, 1);
		paint.setStrokeWidth(strokeWidth);
		suppressedText = context2.getString(R.string.surpressimage);
		WindowManager mWinMgr = (WindowManager) context2.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWinMgr.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Covers are squares on the smaller screen side, and text keeps 20dp of that side free.
		maxTextWidth = Math.min(screenWidth, screenHeight) - AppUtils.dpToPixels(context2, 20);
		title = book.getTitle();
		if (title == null) {
			title = file.getName();
		}
		List<Author> creators = book.getMetadata().getAuthors();
		if (creators != null && creators.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Author author : creators) {
				sb.append('\n');
				sb.append(author.toString());
			}
			// Authors are joined one per line; substring(1) drops the leading newline.
			subtitle = sb.substring(1);
		}
		int defaultSize = AppUtils.dpToPixels(context2, 14 + 12);
		paint.setTextSize(defaultSize);
		// The title size starts at 26dp and shrinks through fitTextSize, to no less than 75
		// percent of it.
		titleSize = (int) ((float) defaultSize * fitTextSize(title, 0.75f));
		if (subtitle != null) {
			defaultSize = AppUtils.dpToPixels(context2, 14 + 4);
			// Subtitle lines are measured at the 18dp subtitle size.
			paint.setTextSize(defaultSize);
			subtitleSize = (int) ((float) defaultSize * fitTextSize(subtitle, 0.75f));
		}
		textColor = textColor2;
		dirty = true;
		// Loads chapter 0 so that a new reader can be read at once.
		init();
	}

	/**
	 * Draws the text on a transparent square bitmap. Title lines are centered from a third of the
	 * way down; with a subtitle, a rule spans the middle half and the subtitle starts twice the
	 * title font size lower. Clears dirty, and any exception gives an empty DecodedPage.
	 */
	private PageSource.DecodedPage renderTextCover(final String title2, final String subtitle2, final boolean textOnly) {
		dirty = false;
		try {
			int size = Math.min(screenWidth, screenHeight);
			Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.drawColor(Color.TRANSPARENT);
			paint.setColor(textColor);
			// textOnly (chapter 0) uses the fitted title size; other messages use 14dp.
			if (textOnly) {
				paint.setTextSize(titleSize);
			} else {
				paint.setTextSize(AppUtils.dpToPixels(context, 14));
			}
			int defaultSize = (int) paint.getTextSize();
			int y = size / 3;
			float height = y;
			{
				StringReader sreader = new StringReader(title2);
				LineNumberReader title2Reader = new LineNumberReader(sreader);
				height = drawWrappedText(canvas, title2Reader, height, defaultSize, size);
			}

			if (subtitle2 != null) {
				canvas.drawLine(size / 4, height, size * 3 / 4, height, paint);
				paint.setTextSize(subtitleSize);
				StringReader sreader = new StringReader(subtitle2);
				LineNumberReader author2Reader = new LineNumberReader(sreader);
				height += defaultSize * 2;
				drawWrappedText(canvas, author2Reader, height, subtitleSize, size);
			}
			return new PageSource.DecodedPage(bmp, 60, bmp.getWidth(), bmp.getHeight(), null);
		} catch (Exception e) {
			return new PageSource.DecodedPage();
		}
	}

	/**
	 * Draws each line centered and returns the baseline for the following line, stepping 1.5 times
	 * fontSize (60 pixels for 40). A line wider than maxTextWidth is split at spaces and packed
	 * greedily; lbuf keeps a leading space, hence substring(1). A word too wide while the row is
	 * empty is drawn at x 0 on a row of its own.
	 */
	private float drawWrappedText(Canvas canvas, LineNumberReader reader, float y, int fontSize, int width) {
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				float measured = paint.measureText(line);
				if (measured > maxTextWidth) {
					StringBuilder lbuf = new StringBuilder();
					String[] pieces = line.split(" ");
					for (String str : pieces) {
						measured = paint.measureText(lbuf.toString() + " " + str);
						if (measured > maxTextWidth) {
							if (lbuf.length() > 0) {
								measured = paint.measureText(lbuf.substring(1));
								canvas.drawText(lbuf.substring(1), (width - measured) / 2,
									y, paint);
								lbuf.setLength(0);
							} else {
								canvas.drawText(str, 0, y, paint);
								y += (fontSize * 3 / 2);
								continue;
							}
							y += (fontSize * 3 / 2);
						}
						lbuf.append(' ');
						lbuf.append(str);
					}
					if (lbuf.length() > 0) {
						measured = paint.measureText(lbuf.substring(1));
						canvas.drawText(lbuf.substring(1), (width - measured) / 2,
							y, paint);
						lbuf.setLength(0);
					} else {
						// A word drawn alone at x 0 has already moved y on, so with lbuf empty the
						// shared step below is skipped.
						continue;
					}
				} else {
					canvas.drawText(line, (width - measured) / 2, y, paint);
				}
				y += (fontSize * 3 / 2);
			}
		} catch (Exception e) {}
		return y;
	}

	/**
	 * With an image entry, the image is decoded to the square cover size; with no entry, or a
	 * decode without a bitmap, the text cover is drawn instead.
	 */
	private PageSource.DecodedPage renderCover(final String title2, final String subtitle2, final boolean textOnly) {
		if (entry == null) {
			return renderTextCover(title2, subtitle2, textOnly);
		}
		int size = Math.min(screenWidth, screenHeight);
		PageSource.DecodedPage bmp = ArchiveReader.decode(new ArchiveReader.ImageSource() {
			@Override
			public String getName() {
				return entry.getId();
			}

			@Override
			public Object get() {
				try {
					return entry.getInputStream();
				} catch (Exception e) {}
				return null;
			}

			@Override
			public int getType() {
				return 0;
			}

			@Override
			public int size() {
				return (int) entry.getSize();
			}
		}, size, size);
		if (bmp == null || bmp.bitmap == null) {
			return renderTextCover(title2, subtitle2, textOnly);
		}
		return bmp;
	}

	// A chapter href (table of contents, chapter list) or a chapter index (getExtraInfo, getFileList).
	@Override
	public boolean changeSource(String target) {
		// An href is tried first; a target that is neither an href nor a number ends on chapter 0
		// through seekChapter.
		return selectEntry(target) || seekChapter(target);
	}

	@Override
	public String getCurrentFile() {
		return String.valueOf(chapterIndex);
	}

	@Override
	public void setCurrentFile(String chapterId) {
		seekChapter(chapterId);
	}

	@Override
	public boolean accepts(String entryName) {
		return true;
	}

	@Override
	public boolean containsName(String name) {
		return book.getResources().getByHref(name) != null;
	}

	@Override
	public String getComment() {
		return null;
	}

	// Each chapter names its own encoding.
	@Override
	public void setEncoding(String encoding) {
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public List<String> getAliases() {
		return null;
	}

	@Override
	public float adjustScale(float defaultScale) {
		return defaultScale;
	}

	/**
	 * dirty is set only on a real change; renderTextCover clears it.
	 */
	public void setTextColor(int color) {
		if (textColor != color) {
			textColor = color;
			dirty = true;
		}
	}

	@Override
	public int getLineNumber() {
		// Zero-based index of the last line returned by readLine; -1 before the first.
		return lineCount - 1;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Visits node and its following siblings, removing those the filter matches and descending
	 * into the rest. The next sibling is taken before remove, because a removed element no longer
	 * has siblings.
	 */
	private void walkTree(Element node, CssHelper.ElementFilter filter) {
		for (;;) {
			Element sibling = node.nextElementSibling();
			if (filter.matches(node)) {
				node.remove();
			} else {
				Element child = node.children().first();
				if (child != null) {
					walkTree(child, filter);
				}
			}
			if (sibling != null) {
				node = sibling;
			} else {
				break;
			}
		}
	}

	/**
	 * Each row is depth, point.getTitle() and entry id joined by tabs. Depth is capped at 5, and a point
	 * with no entry or id is skipped along with its children.
	 */
	private void collectToc(ArrayList<String> tocList, List<TOCReference> points, int depth) {
		if (points == null || points.size() == 0 || depth > 5) {
			return;
		}
		Resource e;
		for (TOCReference point: points) {
			e = point.getResource();
			if (e == null) {
				continue;
			}
			String cid = e.getHref();
			if (cid == null) {
				continue;
			}
			tocList.add(depth + "\t" + point.getTitle() + "\t" + cid);
			collectToc(tocList, point.getChildren(), depth + 1);
		}
	}

	@Override
	public List<String> getChapters() {
		ArrayList<String> tocList = new ArrayList<String>();
		collectToc(tocList, book.getTableOfContents().getTocReferences(), 0);
		return tocList;
	}

	/**
	 * One entry per spine position, the index as text, which is the form seekChapter accepts.
	 */
	@Override
	public List<String> getFileList() {
		ArrayList<String> idList = new ArrayList<String>();
		for (int i = 0; i < book.getSpine().size(); i++) {
			idList.add(String.valueOf(i));
		}
		return idList;
	}

	/**
	 * Copies each font named in fontFiles to a file so Typeface can load it, keyed by the same
	 * names. Fonts whose href is missing or whose copy fails are left out. Call this after a
	 * chapter has loaded, since fontFiles comes from that chapter.
	 */
	public HashMap<String, Typeface> loadFonts() {
		HashMap<String, Typeface> faces = new HashMap<String, Typeface>();
		if (fontFiles.size() <= 0) {
			return faces;
		}
		Resource entry;
		for (String key : fontFiles.keySet()) {
			String idref = fontFiles.get(key);
			entry = book.getResources().getByHref(idref);
			if (entry == null) {
				continue;
			}
			try {
				File target;
				if (UsbVolumes.isUsbPath(file.getAbsolutePath())) {
					// The file name is the book path plus '#' and the href in Base64 with flags 10
					// (URL_SAFE and NO_WRAP). USB books get the file beside the book path; others
					// get it under the cache directory.
					target = new File(file.getAbsolutePath() + "#" + Base64.encodeToString(ShareUtils.toUtf8Bytes(idref), 10));
				} else {
					target = new File(context.getCacheDir() + "/" + file.getAbsolutePath() + "#" + Base64.encodeToString(ShareUtils.toUtf8Bytes(idref), 10));
				}
				InputStream in = entry.getInputStream();
				try {
					// The copy is rewritten only when the file can't be read or its length differs
					// from the resource size.
					if (!target.canRead() || entry.getSize() != target.length()) {
						target.getParentFile().mkdirs();
						OutputStream out = new FileOutputStream(target);
						try {
							IOUtil.copy(in, out);
						} finally {
							out.close();
						}
					}
				} finally {
					in.close();
				}
				Typeface typeface = Typeface.createFromFile(target);
				if (typeface != null) {
					faces.put(key, typeface);
				}
			} catch (IOException e) {}
		}
		return faces;
	}

	@Override
	public float mapProgress(float pageInChapter) {
		// Overall percentage, truncated to one decimal: with 10 chapters, chapterIndex 2 and
		// pageInChapter 50, (2000 + 500) / 10 = 250, giving 25.0. An empty spine gives 0.
		int chapterTotal = book.getSpine().size();
		if (chapterTotal == 0) {
			return 0;
		} else {
			return ((int) ((chapterIndex * 1000 + pageInChapter * 10) / chapterTotal)) / 10f;
		}
	}

	@Override
	public String getExtraInfo() {
		return String.valueOf(chapterIndex);
	}

	/**
	 * Lists spine entries in order, each labeled from the chapter string; entries without a
	 * resource are skipped too.
	 */
	public List<String> buildChapterList() {
		Spine chapters = book.getSpine();
		Resource e;
		String title;
		List<String> chapterList = new ArrayList<String>();
		String fmt = context.getString(R.string.chapter);
		for (int i = 0; i < chapters.size(); i++) {
			e = chapters.getResource(i);
			if (e == null) {
				continue;
			}
			title = e.getHref();
			if (title == null) {
				continue;
			}
			if (e.getTitle() != null) {
				// Row form is "-", tab, the chapter string with {0} as the 1-based number,
				// "(#index)", ":" plus e.getTitle() when present, tab and e.getHref(). Entries with null e.getHref()
				// are left out.
				chapterList.add("-\t" + fmt.replace("{0}", String.valueOf(i + 1)) + "(#" + i + "):" + e.getTitle() + "\t" + title);
			} else {
				chapterList.add("-\t" + fmt.replace("{0}", String.valueOf(i + 1)) + "(#" + i + ")\t" + title);
			}
		}
		return chapterList;
	}
}
