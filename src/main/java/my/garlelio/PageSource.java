/*
 * Contract for paged image content plus the value types passed through it. DecodedPage carries one
 * decoded result (bitmap or drawable, size, status, label, rotation, flags), and release resets
 * it. PageSlot owns up to two DecodedPages and their regions, and it releases the old pages
 * whenever new ones are assigned. TrimInfo records trim edges and the trimmed size.
 */
package my.garlelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import my.dorvitra.avif.AvifSequenceDrawable;

public interface PageSource {
	public class TrimInfo {
		public int left;
		public int top;
		public int right;
		public int bottom;
		public int trimWidth;
		public int trimHeight;
		public TrimInfo(int l, int t, int r, int b, int width, int height) {
			left=l;
			top=t;
			right=r;
			bottom=b;
			trimWidth = width;
			trimHeight = height;
		}
		public String toString() {
			return "TrimInfo("+left+","+top+","+right+","+bottom+","+trimWidth+","+trimHeight+")";
		}
	}
	/**
	 * status starts at 99, and release sets it back to 99; the size-only constructor also leaves
	 * it at 99.
	 */
	public class DecodedPage {
		int width, height;
		Drawable drawable;
		Bitmap bitmap;
		String caption;
		String label;
		int status=99;
		int rotation;
		int flags;
		public DecodedPage() {
		}
		public DecodedPage(int w, int h, String lbl) {
			width = w;
			height = h;
			label = lbl;
		}
		public DecodedPage(Bitmap b, int s, int w, int h, String lbl) {
			this.bitmap = b;
			status = s;
			this.width = w;
			this.height = h;
			label=lbl;
		}
		/**
		 * Width and height come from the bitmap, so b must not be null.
		 */
		public DecodedPage(Bitmap b, int s, String lbl) {
			this.bitmap = b;
			status = s;
			this.width = b.getWidth();
			this.height = b.getHeight();
			label=lbl;
		}
		public boolean isAnimated() {
			// Needs both bit 0x100 of MainActivity.viewFlags and a drawable.
			return ((MainActivity.viewFlags&0x100)!=0 &&
					drawable!=null);
		}
		public Bitmap getBitmap() {
			return bitmap;
		}
		/**
		 * Only drops references: the Bitmap is not recycled, and only an AvifSequenceDrawable is
		 * destroyed explicitly; PageSlot.recycle recycles the Bitmap before calling this.
		 */
		public void release() {
			bitmap = null;
			height = width = 0;
			status = 99;
			if(drawable!=null){
				if(drawable instanceof AvifSequenceDrawable) {
					((AvifSequenceDrawable)drawable).destroy();
				}
				drawable = null;
			}
		}
		public String toString() {
			return label+":"+width+"X"+height+":"+flags;
		}
	}
	int getPageCount2();
	Uri getUri();
	BookmarkPosition getPage(int pageNum);
	void close();
	String getPath();
	int getPageNumber(BookmarkPosition pos);
	/**
	 * bitmap is the main page and nextBitmap a second page set alongside it by setPages; ready
	 * becomes true only through setPages.
	 */
	static class PageSlot {
		BookmarkPosition pageInfo;
		DecodedPage bitmap;
		DecodedPage nextBitmap;
		BookmarkPosition cropRegion;
		BookmarkPosition fullRegion;
		BookmarkPosition sourceRegion;
		int pageNumber;
		boolean ready;
		boolean forced;
		float scale;
		/**
		 * Releases the current page but keeps the object in the field, leaves nextBitmap
		 * untouched, and clears the regions; ready and forced reset only when pageNum is
		 * non-negative, so assign(-1, pos) keeps them.
		 */
		public void assign(int pageNum, BookmarkPosition pos) {
			pageNumber = pageNum;
			pageInfo = pos;
			DecodedPage b = bitmap;
			if(b!=null) {
				bitmap.release();
			}
			fullRegion=null;
			sourceRegion=null;
			cropRegion=null;
			if(pageNum>=0) {
				ready = false;
				forced = false;
			}
		}
		/**
		 * When recycleBitmap is true, both Bitmaps go to ArchiveReader.recycleBitmap before
		 * release, since release alone only clears references.
		 */
		public void recycle(boolean recycleBitmap) {
			pageInfo = null;
			if(bitmap!=null) {
				if(recycleBitmap)
					ArchiveReader.recycleBitmap(bitmap.getBitmap());
				bitmap.release();
				bitmap = null;
			}
			if(nextBitmap!=null) {
				if(recycleBitmap)
					ArchiveReader.recycleBitmap(nextBitmap.getBitmap());
				nextBitmap.release();
				nextBitmap = null;
			}
			fullRegion=null;
			sourceRegion=null;
			cropRegion=null;
			ready = false;
			forced = false;
		}
		/**
		 * Old pages are released before the new ones are stored, so the arguments must not be the
		 * current page objects or they would be emptied.
		 */
		public void setPages(DecodedPage bitmap, DecodedPage subBitmap, 
			BookmarkPosition fullPos, BookmarkPosition sourcePos, BookmarkPosition cropPos) {
			if(this.bitmap!=null) {
				this.bitmap.release();
			}
			if(this.nextBitmap!=null) {
				this.nextBitmap.release();
			}
			this.bitmap = bitmap;
			this.nextBitmap = subBitmap;
			this.fullRegion = fullPos;
			ready = true;
			this.sourceRegion=sourcePos;
			cropRegion=cropPos;
			forced = false;
		}
		/**
		 * A null page becomes an empty DecodedPage; nextBitmap and cropRegion keep their old
		 * values, and ready stays false.
		 */
		public void setPage(DecodedPage b, BookmarkPosition pos, BookmarkPosition sourcePos, boolean forced) {
			if(bitmap!=null) {
				bitmap.release();
			}
			bitmap=(b==null)? new DecodedPage() : b;
			fullRegion = pos;
			sourceRegion = sourcePos;
			ready = false;
			this.forced = forced;
		}
		void setScale(float scale) {
			this.scale = scale;
		} 
		public String toString() {
			return this.pageNumber+",("+pageInfo+")";
		}
	}
	Context getContext();
	String getName();
	String getPagePath(BookmarkPosition pos);
	boolean isReady();
	boolean isDecoding();
	void selectPage(int idx);
	
	DecodedPage decodePage(BookmarkPosition pos, int width, int height, int type);
	DecodedPage placeholderPage(BookmarkPosition pos, int type);
	PageSource getSource();
	DecodedPage getPageSize(BookmarkPosition pos);
	int getLevelCount();
	BookmarkPosition getPageAt(int idx);
	int size();
	int getSplitCount();
	void setTileSize(int tileWidth, int tileHeight);
	int getContentType();
	void prefetch(PageSlot s, int preload, int from, int step);
	interface ImageFrame{
		boolean isRecycled();
		boolean isLoaded();
		Bitmap getBitmap();
		PageSource getContent();
		BookmarkPosition getPageRegion();
	}
}
