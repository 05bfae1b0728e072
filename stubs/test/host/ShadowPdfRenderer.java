package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands for the host's android.graphics.pdf.PdfRenderer (Robolectric has no native PDF renderer):
 * the members PdfDocumentSource calls, with the document read and drawn by PDFBox. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject
	private PdfRenderer real;
	private PDDocument document;
	private PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// the descriptor stays open: its owner closes it
		document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
		renderer = new PDFRenderer(document);
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		try {
			document.close();
		} catch (IOException ignored) {
		}
	}

	/** PdfRenderer.Page: its size in points, drawn into a bitmap through a matrix. */
	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer owner;
		private int index;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			owner = Shadow.extract(renderer);
			this.index = index;
		}

		private PDPage page() {
			return owner.document.getPage(index);
		}

		private boolean turned() {
			return page().getRotation() % 180 != 0;
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			return (int) (turned() ? page().getCropBox().getHeight() : page().getCropBox().getWidth());
		}

		@Implementation
		protected int getHeight() {
			return (int) (turned() ? page().getCropBox().getWidth() : page().getCropBox().getHeight());
		}

		/** Draws the page over the bitmap through transform; with none, stretched to the bitmap. */
		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			int w = destination.getWidth(), h = destination.getHeight();
			int[] pixels = new int[w * h];
			destination.getPixels(pixels, 0, w, 0, 0, w, h);
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, w, h, pixels, 0, w);
			Graphics2D g = image.createGraphics();
			g.setBackground(java.awt.Color.WHITE);
			if (transform == null) {
				g.scale(w / (double) getWidth(), h / (double) getHeight());
			} else {
				float[] v = new float[9];
				transform.getValues(v);
				g.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y],
						v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
			}
			try {
				owner.renderer.renderPageToGraphics(index, g, 1f);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} finally {
				g.dispose();
			}
			image.getRGB(0, 0, w, h, pixels, 0, w);
			destination.setPixels(pixels, 0, w, 0, 0, w, h);
		}

		@Implementation
		protected void close() {
		}
	}
}
