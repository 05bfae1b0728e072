/*
 * Decodes one thumbnail for a list row and posts a ThumbnailApplier to the UI thread to show it.
 * The constructor fixes the row's view, label, tag value, kind code, file and tint colour. run
 * picks a decoder, stores the result in loadedThumbnail for the applier to read, and posts even
 * when decoding failed.
 */
package my.garlelio;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import my.maru2.R;

class ThumbnailLoader implements Runnable {

    ThumbnailLoader(FilesystemFragmentV21 owner__,
        ImageView imageView__, int tagValue__,
        int kind__, File file__, TextView label,
        int colorId__) {
        owner = owner__;
        imageView = imageView__;
        tagValue = tagValue__;
        kind = kind__;
        file = file__;
        this.label = label;
        colorId = colorId__;
    }

    final FilesystemFragmentV21 owner;

    final ImageView imageView;

    /**
     * Compared with the view's Integer tag, both here and in the applier, to detect a view reused
     * for another row.
     */
    final int tagValue;

    final int kind;

    final File file;

    final TextView label;

    final int colorId;

    /**
     * Written by run and read by ThumbnailApplier after the post; it holds the bitmap and an
     * optional caption.
     */
    PageSource.DecodedPage loadedThumbnail;

    @Override
    public void run() {
        Integer tag = null;
        // A view already tagged for another item is skipped without posting. An untagged view is
        // still decoded, though the applier will not use the result.
        if ((tag = (Integer) imageView.getTag()) != null && tag != tagValue) {
            return;
        }

        try {
            PageSource.DecodedPage page;
            // Below this flag level every file goes through the archive decoder
            if ((MainActivity.sortFlags & 0xf000000) < 0x2000000) {
                page = ArchiveReader.decodeThumbnail(file, owner.thumbWidth, owner.thumbHeight,
                        owner.pictureMode);
                loadedThumbnail = page;
                StringBuilder builder = new StringBuilder();
                builder.append(owner.activity.getString(R.string.reslvl).toLowerCase());
                builder.append(":");
                builder.append(loadedThumbnail.width);
                builder.append("x");
                builder.append(loadedThumbnail.height);
                // The caption is the lowercased reslvl string, a colon and the size, so a 320x240
                // result ends in :320x240.
                page.caption = builder.toString();
            }
            else if (kind == 4) {
                // Kinds 4 and 512 take the same path: render, close the source, then use its
                // describe text as the caption.
                FileThumbnailSource source = new FileThumbnailSource(file, 0, owner.activity);
                loadedThumbnail = source.renderThumbnail(owner.thumbWidth, owner.thumbHeight);
                source.close();
                loadedThumbnail.caption = source.describe(owner.activity);
            }
            else if (kind == 8) {
                page = PdfDocumentSource.getThumbnail(file, owner.thumbWidth, owner.thumbHeight, owner.activity);
                loadedThumbnail = page;
            }
            else if (kind == 16) {
                page = BookReader.loadCover(file, owner.thumbWidth, owner.thumbHeight, owner.activity);
                loadedThumbnail = page;
            }
            else if (kind == 512) {
                FileThumbnailSource source = new FileThumbnailSource(file, 0, owner.activity);
                loadedThumbnail = source.renderThumbnail(owner.thumbWidth, owner.thumbHeight);
                source.close();
                loadedThumbnail.caption = source.describe(owner.activity);
            }
            else {
                page = ArchiveReader.decodeThumbnail(file, owner.thumbWidth, owner.thumbHeight,
                        owner.pictureMode);
                loadedThumbnail = page;
                StringBuilder builder = new StringBuilder();
                builder.append(owner.activity.getString(R.string.reslvl).toLowerCase());
                builder.append(":");
                builder.append(loadedThumbnail.width);
                builder.append("x");
                builder.append(loadedThumbnail.height);
                page.caption = builder.toString();
            }

        }
        catch (Throwable e) {
            loadedThumbnail = new PageSource.DecodedPage();
        }

        owner.activity.runOnUiThread(new ThumbnailApplier(this));
    }

}
