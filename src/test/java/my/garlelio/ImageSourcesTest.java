package my.garlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The local page sources (folder, cbz, cbr, cb7) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSourcesTest {
	private MainActivity main;
	private File dir;

	@Before
	public void setUp() {
		main = TestApp.startMain().get();
		dir = new File(TestApp.storage(), "books");
		dir.mkdirs();
	}

	/** A folder as the browser opens it, a file as the viewer opens it. */
	private PageSource open(File f) throws Exception {
		if (f.isDirectory())
			return new ArchiveReader(f, main, null, false);
		return ImageViewActivity.openFile(main, f, new ImageViewActivity.OpenResult());
	}

	private static Bitmap page(PageSource s, int i, int type) {
		PageSource.DecodedPage p = s.decodePage(s.getPage(i), 1080, 1920, type);
		assertNotNull("page " + i + " decoded", p.getBitmap());
		return p.getBitmap();
	}

	private static void assertBook(String what, PageSource s) {
		assertNotNull(what, s);
		assertEquals(what + " page count", ImageBooks.COLORS.length, s.size());
		for (int i = 0; i < s.size(); i++) {
			assertTrue(what + " page " + i + " name", s.getPagePath(s.getPage(i)).toLowerCase().endsWith(ImageBooks.pageName(i)));
			Bitmap b = page(s, i, 0);
			assertEquals(what + " page " + i + " width", ImageBooks.WIDTH, b.getWidth());
			assertEquals(what + " page " + i + " height", ImageBooks.HEIGHT, b.getHeight());
			assertEquals(what + " page " + i + " colour", ImageBooks.COLORS[i], ImageBooks.rightColor(b));
			assertEquals(what + " page " + i + " left quarter", Color.BLACK, ImageBooks.leftColor(b));
		}
		s.close();
	}

	@Test
	public void folderCbzCbrCb7OpenWithTheirPagesInNameOrder() throws Exception {
		assertBook("folder", open(ImageBooks.folder(new File(dir, "folder"))));
		assertBook("cbz", open(ImageBooks.cbz(new File(dir, "book.cbz"))));
		assertBook("cbz stored", open(ImageBooks.cbzStored(new File(dir, "stored.cbz"))));
		assertBook("cbr", open(ImageBooks.cbr(new File(dir, "book.cbr"))));
		assertBook("cb7", open(ImageBooks.cb7(new File(dir, "book.cb7"))));
	}

	@Test
	public void kindComesFromMagicBytesWhenTheExtensionIsUnknown() throws Exception {
		File zip = new File(dir, "book.bin");
		Files.copy(ImageBooks.cbz(new File(dir, "a.cbz")).toPath(), zip.toPath());
		assertBook("zip named .bin", open(zip));
		File rar = new File(dir, "book.dat");
		Files.copy(ImageBooks.cbr(new File(dir, "a.cbr")).toPath(), rar.toPath());
		assertBook("rar named .dat", open(rar));
		// an image known only by its content: a book of itself
		File img = new File(new File(dir, "one"), "picture");
		img.getParentFile().mkdirs();
		ImageBooks.write(img, ImageBooks.png(50, 60, Color.GREEN));
		PageSource s = open(img);
		assertEquals(1, s.size());
		assertEquals(Color.GREEN, ImageBooks.rightColor(page(s, 0, 0)));
		// nothing the viewer can show
		File text = new File(dir, "notes.dat");
		ImageBooks.write(text, "plain text, no image".getBytes(StandardCharsets.UTF_8));
		assertNull(open(text));
	}

	@Test
	public void imageFileOpensItsFolderAtItself() throws Exception {
		File folder = ImageBooks.folder(new File(dir, "folder"));
		PageSource s = open(new File(folder, "p3.png"));
		assertEquals(4, s.size());
		assertEquals(1, s.getLevelCount());
		assertEquals(2, s.getSplitCount());
		assertEquals(Color.BLUE, ImageBooks.rightColor(page(s, s.getSplitCount(), 0)));
	}

	@Test
	public void halvesOfATwoPageImage() throws Exception {
		PageSource s = open(ImageBooks.cbz(new File(dir, "book.cbz")));
		Bitmap first = page(s, 0, 1), second = page(s, 0, 2);
		assertTrue("half width " + first.getWidth(), first.getWidth() <= ImageBooks.WIDTH * 6 / 10);
		assertTrue("half width " + second.getWidth(), second.getWidth() <= ImageBooks.WIDTH * 6 / 10);
		// the black quarter lies in the first (left) half only
		assertEquals(Color.BLACK, ImageBooks.leftColor(first));
		assertEquals(Color.RED, ImageBooks.rightColor(first));
		assertEquals(Color.RED, ImageBooks.leftColor(second));
	}

	@Test
	public void jpegPageIsTurnedByItsExifOrientation() throws Exception {
		File folder = new File(dir, "photos");
		folder.mkdirs();
		File photo = new File(folder, "photo.jpg");
		ImageBooks.write(photo, ImageBooks.jpeg(200, 100, Color.RED, 6));
		Bitmap b = page(open(photo), 0, 0);
		assertEquals(100, b.getWidth());
		assertEquals(200, b.getHeight());
	}

	@Test
	public void tallPagesAreCutIntoTiles() throws Exception {
		File folder = new File(dir, "tall");
		folder.mkdirs();
		ImageBooks.write(new File(folder, "a.png"), ImageBooks.png(100, 450, Color.RED));
		ImageBooks.write(new File(folder, "b.png"), ImageBooks.png(100, 150, Color.BLUE));
		SplitPageSource s = new SplitPageSource(open(folder));
		// 450 high, 100 wide: bands of 200, 200 and 50; the short page stays one tile
		assertEquals(4, s.size());
		assertEquals(200, page(s, 1, 0).getHeight());
		assertEquals(50, page(s, 2, 0).getHeight());
		assertEquals(Color.BLUE, ImageBooks.rightColor(page(s, 3, 0)));
		assertEquals(1, s.getPageAt(3).page);
	}

	@Test
	public void unreadableZipThrowsZipException() throws Exception {
		File bad = new File(dir, "broken.cbz");
		ImageBooks.write(bad, "PK\u0003\u0004 this is no zip at all".getBytes(StandardCharsets.ISO_8859_1));
		try {
			open(bad).close();
			fail("a broken zip opened");
		} catch (ZipException expected) {
			// MainActivity answers it with its "zip error" toast
		}
	}

	@Test
	public void entriesNamedOutsideTheArchiveAreNotUnpacked() throws Exception {
		File cbz = new File(dir, "evil.cbz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
			zip.putNextEntry(new ZipEntry("../../escaped.png"));
			zip.write(ImageBooks.png(20, 20, Color.RED));
			zip.closeEntry();
		}
		PageSource s = open(cbz);
		assertEquals(1, s.size());
		assertNull(s.decodePage(s.getPage(0), 100, 100, 0).getBitmap());
		assertFalse(new File(main.getCacheDir().getParentFile(), "escaped.png").exists());
	}

	@Test
	public void archiveOfTextOnlyIsOfferedToTheTextViewer() throws Exception {
		File cbz = new File(dir, "text.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
			zip.putNextEntry(new ZipEntry("story.txt"));
			zip.write("once upon a time".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		PageSource s = open(cbz);
		assertEquals(0, s.size());
		assertTrue(s.isDecoding());
		PageSource images = open(ImageBooks.cbz(new File(dir, "book.cbz")));
		assertFalse(images.isDecoding());
	}

	@Test(timeout = 5000)
	public void tiffSizeIsReadUnsignedAndATruncatedHeaderFails() throws Exception {
		// "II", 42, then the header ends before its directory offset
		try {
			ShareUtils.readTiffDimensions(new java.io.ByteArrayInputStream(new byte[] { 'I', 'I', 42, 0, 8 }));
			fail("a truncated tiff was read");
		} catch (java.io.IOException expected) {
			// the time limit interrupts a read that spins at the end of the stream
			assertFalse("the read hung until the time limit", expected instanceof java.nio.channels.ClosedByInterruptException);
		}
		java.nio.ByteBuffer tiff = java.nio.ByteBuffer.allocate(34).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 2);
		// two SHORT entries of count 1: width 40000, height 300
		tiff.putShort((short) 0x100).putShort((short) 3).putInt(1).putShort((short) 40000).putShort((short) 0);
		tiff.putShort((short) 0x101).putShort((short) 3).putInt(1).putShort((short) 300).putShort((short) 0);
		PageSource.DecodedPage p = ShareUtils.readTiffDimensions(new java.io.ByteArrayInputStream(tiff.array()));
		assertEquals(40000, p.width);
		assertEquals(300, p.height);
	}
}
