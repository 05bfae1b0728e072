/*
 * Wraps another PageSource and presents pages taller than twice their width as several tiles, each
 * at most twice the width in height. The constructor's countSplits call fills slots, which maps
 * each tile index to its source page and split index. decodePage decodes the whole source page
 * into currentFrame and crops the requested tile from it. getPageSize repeats the same arithmetic,
 * and most other calls delegate to the wrapped source, which must be an ArchiveImageSource or an
 * ArchiveReader.
 */
package my.garlelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

import my.maru2.R;

public class SplitPageSource implements my.garlelio.PageSource {
	/**
	 * Memo for getSplitCount, where -1 means not yet computed.
	 */
	int cachedPageCount=-1;
	PageSource source;
	/**
	 * Total tiles counted at construction, returned by size.
	 */
	int tileCount;
	boolean hasTileSource;
	/**
	 * Keyed by global tile index; only countSplits with split true fills it.
	 */
	HashMap<Integer, TileSlot> slots=new HashMap<Integer, TileSlot>();
	/**
	 * page is the source page, splitIndex is the tile's position within that page (0 for an
	 * unsplit page), and tileIndex is its global index.
	 */
	class TileSlot {
		BookmarkPosition page;
		int splitIndex;
		int tileIndex;
		TileSlot(BookmarkPosition _page, int _splitIndex, int _tileIndex) {
			page=_page;
			splitIndex=_splitIndex;
			tileIndex=_tileIndex;
		}
		public String toString() {
			return page+","+splitIndex;
		}
    }
	/**
	 * Full decoded source page behind currentSlot, read by decodePage, getPageSize and
	 * getCurrentBitmap.
	 */
	PageSource.DecodedPage currentFrame;
	TileSlot currentSlot;
    public SplitPageSource(PageSource src) {
        source = src;
        hasTileSource = src instanceof ArchiveImageSource;
        tileCount = countSplits(src.size(), true);
    }
    public int getPageCount2() {
		return source.getPageCount2();
	}
	public Uri getUri() {
		return source.getUri();
	}
	/**
	 * Does not consult slots: page is the given number and segment is the total tile count.
	 */
	public BookmarkPosition getPage(int pageNum) {
		BookmarkPosition pos=new BookmarkPosition();
		pos.page=pageNum;
		pos.segment=tileCount;
		return pos;
	}
	public void close() {
		if(currentFrame!=null && currentFrame.getBitmap()!=null)
			ArchiveReader.recycleBitmap(currentFrame.getBitmap());
		source.close();
	}
	public String getPath() {
		return source.getPath();
	}
	/**
	 * For this source, pos.page already holds the tile index.
	 */
	public int getPageNumber(BookmarkPosition pos) {
		return pos.page;
	}
	public void prefetch(PageSlot slot, int preload, int from, int step) {
		
	}
	public void setTileSize(int w, int h) {
		source.setTileSize(w, h);
		
	}
	public int getContentType() {
		return 2;
	}
	public Context getContext() {
		return source.getContext();
	}
	public String getName() {
		return source.getName();
	}
	/**
	 * Reads pos.page as a tile index and returns the path of its source page; unknown tiles give
	 * null.
	 */
	public String getPagePath(BookmarkPosition pos) {
		TileSlot slot=slots.get(pos.page);
		if(slot==null) return null;
		return source.getPagePath(slot.page);
	}
	@Override
	public boolean isReady() {
		return source.isReady();
	}
	@Override
	public boolean isDecoding() {
		return source.isDecoding();
	}
	@Override
	public void selectPage(int pageNum) {
		source.selectPage(pageNum);
	}
	@Override
	public PageSource.DecodedPage decodePage(BookmarkPosition pos, int reqWidth, int reqHeight, int type) {
		// Re-decodes only when nothing is cached or a different tile is asked for, recycling the
		// old frame first; two tiles of the same source page therefore each decode it again.
		if(currentFrame==null || currentSlot==null || currentSlot.tileIndex!=pos.page) {
			if(currentFrame!=null)
				ArchiveReader.recycleBitmap(currentFrame.getBitmap());
			currentFrame=null;
			currentSlot=slots.get(pos.page);
			if(currentSlot==null) return new PageSource.DecodedPage();
			// Decodes the whole source page with type 0, passing the requested size through
			// unchanged.
			currentFrame=source.decodePage(currentSlot.page, reqWidth, reqHeight, 0);
		}
		PageSource.DecodedPage frame=currentFrame;
		if(frame==null) return new PageSource.DecodedPage();
		// A frame without a Bitmap is returned uncropped.
		if(frame.getBitmap()==null) return frame;
		int width = frame.getBitmap().getWidth();
		int h = frame.getBitmap().getHeight();
		int idx = currentSlot.splitIndex;
		// Tiles are twice the width tall, and the last one takes the remainder: with width 500,
		// height 2300 and splitIndex 2, pageY is 2000, and 2000+1000 exceeds 2300, so newH is 300.
		int pageY = idx * (width * 2);
		int newH = pageY + (width * 2) > h ? h - pageY : width * 2;
		Bitmap.Config config = currentFrame.getBitmap().getConfig();
		Bitmap b2;
        // RGB_565 frames get an RGB_565 bitmap from ArchiveReader; others get one of the same
        // config, or ARGB_8888 when the config is null.
        if(Bitmap.Config.RGB_565 == config) {
            b2 = ArchiveReader.obtainRgb565(width, newH, 2);
        } else {
            b2 = ArchiveReader.obtainBitmap(width, newH, config == null ? Bitmap.Config.ARGB_8888 : config);
        }
		try {
			// With no target bitmap, the crop falls back to ImageUtils.cropBitmap; both paths keep
			// the frame's status and label.
			if(b2 == null) {
                return new PageSource.DecodedPage(ImageUtils.cropBitmap(currentFrame.getBitmap(), 0, pageY, width, newH, 0, 0), currentFrame.status, currentFrame.label);
			}else {
                ImageUtils.drawCropped(currentFrame.getBitmap(), 0, pageY, width, newH, b2, 0, 0);
                return new PageSource.DecodedPage(b2, currentFrame.status, currentFrame.label);
            }
		}catch(Throwable e) {
		}
		// Reached only when cropping threw; it returns an empty page with status 99.
		return new PageSource.DecodedPage();
	}
	@Override
	public PageSource.DecodedPage placeholderPage(BookmarkPosition pos, int type) {
		return new PageSource.DecodedPage();
	}
	public PageSource getSource() {
		return source;
	}
	@Override
	public PageSource.DecodedPage getPageSize(BookmarkPosition pos) {
		// When the cached frame belongs to this tile, its real bitmap size is used; otherwise the
		// source's page size is split without decoding.
		if(currentSlot!=null && currentSlot.tileIndex==pos.page && currentFrame!=null && currentFrame.getBitmap()!=null) {
			int width = currentFrame.getBitmap().getWidth();
			int h = currentFrame.getBitmap().getHeight();
			int idx = currentSlot.splitIndex;
			int pageY = idx * (width * 2);
			int newH = pageY + (width * 2) > h ? h - pageY : width * 2;
			return new PageSource.DecodedPage(width, newH, currentFrame.label);
		}
		TileSlot slot=slots.get(pos.page);
		if(slot==null)
			return new PageSource.DecodedPage();
		PageSource.DecodedPage srcPage=source.getPageSize(slot.page);
		int pageNum = slot.splitIndex;

		int width = srcPage.width;
		int h = srcPage.height;
		int pageY = pageNum * (width * 2);
		int newH = pageY + (width * 2) > h ? h - pageY : width * 2;
		// Only this fallback branch copies the source page's rotation.
		PageSource.DecodedPage result = new PageSource.DecodedPage(srcPage.width, newH, srcPage.label);
		result.rotation = srcPage.rotation;
		return result;
	}
	public int getLevelCount() {
		return source.getLevelCount();
	}
	/**
	 * Looks in currentSlot first and then in slots, returning a clone so callers cannot change the
	 * stored position.
	 */
	public BookmarkPosition getPageAt(int idx) {
		BookmarkPosition pos;
		if(currentSlot!=null && currentSlot.tileIndex==idx) {
			pos=currentSlot.page;
		}else {
			TileSlot slot=slots.get(idx);
			if(slot==null) return null;
			pos=slot.page;
		}
		return pos.clone();
	}
	/**
	 * Feeds the source's split count to countSplits without filling slots and memoises the result;
	 * a zero count returns 0 without memoising.
	 */
	@Override
	public int getSplitCount() {
		if(cachedPageCount>=0) return cachedPageCount;
		int count=source.getSplitCount();
		if(count==0) return 0;
		return cachedPageCount=countSplits(count, false);
	}
	/**
	 * Only an ArchiveImageSource is handled: the tile is mapped to its source page and
	 * onPageFinish is registered there, while other sources ignore the call.
	 */
	public void schedulePage(int idx, Runnable onPageFinish) {
		if(hasTileSource) {
			Log.e("P2", "wrapper.add:"+idx);
			BookmarkPosition pos=getPageAt(idx);
			if(pos!=null)
				((ArchiveImageSource)source).onPageReady(pos.page, onPageFinish);
		}
	}
	public int size() {
		return tileCount;
	}

	/**
	 * Uses the source page number as the count, so the result is the number of tiles before that
	 * page, e.g. 3 for page 2 when pages 0 and 1 give 2 and 1 tiles.
	 */
	public int getSplitCountFor(BookmarkPosition page) {
		return countSplits(source.getPageNumber(page), false);
	}
	public Bitmap getCurrentBitmap() {
		if(currentFrame!=null)
			return currentFrame.getBitmap();
		return null;
	}
	// pages taller than twice their width are cut into tiles of that height
	public int countSplits(int count, boolean split) {
        String analyzing=source.getContext().getString(R.string.analyzing);
        // ar is null for an ArchiveImageSource; any other source is cast here, so it must be an
        // ArchiveReader.
        ArchiveReader ar=hasTileSource ? null : (ArchiveReader)source;
		int segmentNum=0;
		for (int idx=0; idx < count; idx++) {
			// Progress reports appear only while building slots, e.g. count 4 and idx 1 gives 50%.
			if(split&&ar!=null) ar.reportProgress(analyzing+((idx+1)*100/count)+"%");
			BookmarkPosition pos=source.getPage(idx);
			PageSource.DecodedPage size = source.getPageSize(pos);
			int h=size.height;
			int width=size.width;
			// Width 500 and height 2300 give 2300/1000 = 2 with remainder 300, so 3 tiles; a page
			// exactly 1000 tall stays one tile.
			if(h>width *2) {
				int num_split=h/(width * 2);
				if(h%(width * 2)>0) num_split++;
				for(int i=0; i<num_split; i++) {
					if(split) 
						slots.put(segmentNum, new TileSlot(pos, i, segmentNum));
					segmentNum++;
				}
			}else {
				if(split) slots.put(segmentNum, new TileSlot(pos, 0, segmentNum));
				segmentNum++;
			}
		}
		// segmentNum counts tiles whether or not slots are filled.
		return segmentNum;
	}
}
