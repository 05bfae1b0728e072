package my.garlelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.maru2.R;

/**
 * Thumbnail of one page of an archive or a folder. The pages are the viewer's: an archive's image
 * and nested archive entries in name order, or a folder's images in name order. A nested archive
 * page gives no bitmap.
 */
class FileThumbnailSource {
    final File file;
    final int index;
    final Context context;
    PageSource.DecodedPage page;
    /**
     * The archive's entries, listed by the first render.
     */
    List<Object> entries;

    FileThumbnailSource(File file, int index, Context context) {
        this.file = file;
        this.index = index;
        this.context = context;
    }

    /**
     * Decodes the page at index scaled down to fit w by h. The page's own size is kept in width
     * and height.
     */
    PageSource.DecodedPage renderThumbnail(int w, int h) throws IOException {
        page = new PageSource.DecodedPage();
        File image = null;
        if (file.isDirectory()) {
            List<File> images = new ArrayList<>();
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files)
                    if (f.isFile() && AppUtils.isImageFileName(f.getName())) images.add(f);
            }
            Collections.sort(images, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return AppUtils.compareNames(a.getName(), b.getName());
                }
            });
            if (index < images.size()) image = images.get(index);
        } else {
            int n = 0;
            if (entries == null) entries = new ArchiveListing(file, -1, null).entries();
            for (Object e : entries) {
                String name = ArchiveListing.nameOf(e);
                int type = MainActivity.fileTypeOf(name);
                if (type != 1 && type != 4) continue;
                if (n++ == index) {
                    if (type == 1) image = ArchiveListing.extract(file, e, context);
                    break;
                }
            }
        }
        if (image == null) return page;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return page;
        page.width = opts.outWidth;
        page.height = opts.outHeight;
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(image.getAbsolutePath(), opts);
        if (b != null && (b.getWidth() > w || b.getHeight() > h)) {
            float scale = Math.min((float) w / b.getWidth(), (float) h / b.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                    Math.max(1, Math.round(b.getHeight() * scale)), true);
            if (scaled != b) b.recycle();
            b = scaled;
        }
        page.bitmap = b;
        return page;
    }

    /**
     * The rendered page's size as "resolution:WxH", or null before a page was decoded.
     */
    String describe(Context context) {
        if (page == null || page.width == 0) return null;
        return context.getString(R.string.reslvl).toLowerCase() + ":" + page.width + "x" + page.height;
    }

    void close() {
        entries = null;
    }
}
