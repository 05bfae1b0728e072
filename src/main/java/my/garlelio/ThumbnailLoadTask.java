/*
 * Decodes a thumbnail and caption for one search-result row, then posts ThumbnailUiUpdate to the
 * UI thread to show them. The image view's tag (position, a tab, the file name) ties the view to
 * its row; run checks it before decoding and the UI step checks it again, so a recycled view
 * doesn't get another file's image. Mode picks the loader, and any throw while loading becomes an
 * empty DecodedPage.
 */
package my.garlelio;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import my.maru2.R;

class ThumbnailLoadTask implements Runnable {

    final int position;
    final File file;
    final ImageView imageView;
    final int mode;
    final int pageIndex;
    final TextView labelView;

    final SearchFragment.ThumbnailAdapter adapter;
    /**
     * Filled by run and read by ThumbnailUiUpdate; it can be null if loadCover or getThumbnail
     * returns null without throwing.
     */
    PageSource.DecodedPage decoded;

    ThumbnailLoadTask(SearchFragment.ThumbnailAdapter adapter, ImageView imageView, int position, File file,
                      int mode, int pageIndex, TextView labelView) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.position = position;
        this.file = file;
        this.mode = mode;
        this.pageIndex = pageIndex;
        this.labelView = labelView;
    }

    @Override
    public void run() {
        String currentKey = (String) imageView.getTag();
        // A null tag doesn't stop the load; e.g. position 3 with file a.cbz matches only the tag
        // 3, a tab, a.cbz.
        if (currentKey != null && !currentKey.equals(position + "\t" + file.getName())) {
            // the view now shows another item
            return;
        }
        try {
            // The mode is the file type: 16 (epub) cover, 512 and 4 FileThumbnailSource, 8 (pdf)
            // PdfDocumentSource, anything else ArchiveReader.
            if (mode == 16) {
                decoded = BookReader.loadCover(file, adapter.thumbWidth, adapter.thumbHeight,
                        adapter.fragment.activity);
            } else if (mode == 512) {
                FileThumbnailSource doc = new FileThumbnailSource(file, pageIndex, adapter.fragment.activity);
                decoded = doc.renderThumbnail(adapter.thumbWidth, adapter.thumbHeight);
                doc.close();
                // The source is closed once the bitmap is rendered and describe is called
                // afterwards; a null result makes this line throw, and the catch turns that into
                // an empty page.
                decoded.caption = doc.describe(adapter.fragment.activity);
            } else if (mode == 8) {
                decoded = PdfDocumentSource.getThumbnail(file, adapter.thumbWidth, adapter
                        .thumbHeight, adapter.fragment.activity);
            } else if (mode == 4) {
                FileThumbnailSource doc = new FileThumbnailSource(file, pageIndex, adapter.fragment.activity);
                decoded = doc.renderThumbnail(adapter.thumbWidth, adapter.thumbHeight);
                doc.close();
                // The caption is the lowercased label, a colon and the size, e.g. a 120 by 160
                // bitmap ends in :120x160.
                decoded.caption = adapter.fragment.activity.getString(R.string.reslvl).toLowerCase
                        () + ":" + decoded.width + "x" + decoded.height;
            } else {
                // Whether the parent folder is listed in MainActivity is passed as the loader's
                // last argument.
                decoded = ArchiveReader.loadThumbnail(file, adapter.thumbWidth, adapter.thumbHeight,
                        MainActivity.isFileListed(file.getParentFile()));
                decoded.caption = adapter.fragment.activity.getString(R.string.reslvl).toLowerCase
                        () + ":" + decoded.width + "x" + decoded.height;
            }
        } catch (Throwable ignored) {
            // fall back to an empty result
            decoded = new PageSource.DecodedPage();
        }

        // apply the result on the UI thread
        adapter.fragment.activity.runOnUiThread(new ThumbnailUiUpdate(this));
    }
}
