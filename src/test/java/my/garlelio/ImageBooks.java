package my.garlelio;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Test books made at run time: pages are solid colours 200x300 with a black left quarter (tells
 * the halves apart), stored as PNG in a folder, a cbz, a cbr (stored RAR4) or a cb7; or a PDF of the
 * first three, made with PDFBox.
 */
final class ImageBooks {
	private ImageBooks() {
	}

	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	static final int WIDTH = 200, HEIGHT = 300;

	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		for (int x = 0; x < w / 4; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, Color.BLACK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Page names in an order where a plain string sort differs from the name order (p10 last). */
	static String pageName(int i) {
		return new String[] { "p1.png", "p2.png", "p3.png", "p10.png" }[i];
	}

	static File folder(File dir) throws IOException {
		dir.mkdirs();
		for (int i = 0; i < COLORS.length; i++)
			write(new File(dir, pageName(i)), png(WIDTH, HEIGHT, COLORS[i]));
		write(new File(dir, "notes.txt"), "not a page".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	static File cbz(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// stored out of order; the reader sorts by name
			for (int i = COLORS.length - 1; i >= 0; i--) {
				zip.putNextEntry(new ZipEntry("pages/" + pageName(i)));
				zip.write(png(WIDTH, HEIGHT, COLORS[i]));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry("info.txt"));
			zip.write("x".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return file;
	}

	/** A cbz whose pages are stored uncompressed, in a folder, with capital names. */
	static File cbzStored(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < COLORS.length; i++) {
				byte[] data = png(WIDTH, HEIGHT, COLORS[i]);
				ZipEntry e = new ZipEntry("Chapter 1/" + pageName(i).toUpperCase());
				e.setMethod(ZipEntry.STORED);
				e.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				e.setCrc(crc.getValue());
				zip.putNextEntry(e);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return file;
	}

	/** A w x h JPEG of one colour carrying an EXIF orientation tag (6: turn 90 degrees clockwise to show). */
	static byte[] jpeg(int w, int h, int color, int orientation) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, plain);
		byte[] jpg = plain.toByteArray();
		// APP1 "Exif": big-endian TIFF header, one IFD entry 0x0112 (orientation), SHORT, 1 value
		byte[] exif = { 0x45, 0x78, 0x69, 0x66, 0, 0, 0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1,
				0, (byte) orientation, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, (byte) (exif.length + 2) });
		out.write(exif);
		out.write(jpg, 2, jpg.length - 2);
		return out.toByteArray();
	}

	static File cb7(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (SevenZOutputFile out = new SevenZOutputFile(file)) {
			for (int i = 0; i < COLORS.length; i++) {
				SevenZArchiveEntry e = new SevenZArchiveEntry();
				e.setName(pageName(i));
				out.putArchiveEntry(e);
				out.write(png(WIDTH, HEIGHT, COLORS[i]));
				out.closeArchiveEntry();
			}
		}
		return file;
	}

	/** A PDF of three WIDTH x HEIGHT point pages in the first three colours, each with a black left quarter. */
	static File pdf(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < 3; i++) {
				PDPage page = new PDPage(new PDRectangle(WIDTH, HEIGHT));
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.setNonStrokingColor(new java.awt.Color(COLORS[i], true));
					s.addRect(0, 0, WIDTH, HEIGHT);
					s.fill();
					s.setNonStrokingColor(java.awt.Color.BLACK);
					s.addRect(0, 0, WIDTH / 4, HEIGHT);
					s.fill();
				}
			}
			doc.save(file);
		}
		return file;
	}

	/** A RAR 4 archive with its pages stored (method 0x30), written block by block. */
	static File cbr(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
			// main header: type 0x73, flags 0, size 13, 6 reserved bytes
			block(out, new byte[] { 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0 });
			for (int i = 0; i < COLORS.length; i++) {
				byte[] data = png(WIDTH, HEIGHT, COLORS[i]);
				byte[] name = pageName(i).getBytes(StandardCharsets.US_ASCII);
				CRC32 crc = new CRC32();
				crc.update(data);
				ByteArrayOutputStream h = new ByteArrayOutputStream();
				h.write(0x74);
				le(h, 0x8000, 2); // long block: data follows
				le(h, 32 + name.length, 2);
				le(h, data.length, 4); // packed size
				le(h, data.length, 4); // unpacked size
				h.write(0); // host OS
				le(h, (int) crc.getValue(), 4);
				le(h, 0x5B2D4000, 4); // DOS time
				h.write(20); // version to unpack
				h.write(0x30); // stored
				le(h, name.length, 2);
				le(h, 0x20, 4); // attributes
				h.write(name);
				block(out, h.toByteArray());
				out.write(data);
			}
			out.write(new byte[] { (byte) 0xC4, 0x3D, 0x7B, 0x00, 0x40, 0x07, 0x00 });
		}
		return file;
	}

	/** Writes the header's CRC (low 16 bits of CRC32 over the rest) and the header. */
	private static void block(OutputStream out, byte[] header) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(header);
		int c = (int) crc.getValue();
		out.write(c & 0xff);
		out.write((c >> 8) & 0xff);
		out.write(header);
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((v >> (8 * i)) & 0xff);
	}

	static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	/** The colour at the page's right edge, middle row (the page's own colour). */
	static int rightColor(Bitmap b) {
		return b.getPixel(b.getWidth() - 1, b.getHeight() / 2);
	}

	static int leftColor(Bitmap b) {
		return b.getPixel(0, b.getHeight() / 2);
	}
}
