/*
 * Shows one page image for whichever host it sits in, FSImageActivity or FSRecycleImageActivity,
 * or draws a centered message when no page can be shown. Pages load from the host's source for the
 * current position and page. A decoded bitmap is redrawn into a framed copy and placed with a
 * matrix, while a failure sets status and clears the drawable so onDraw paints text. status is 0
 * for a shown image, 1 for no bookmark, 2 for an unreadable page and 3 for a page that is too
 * large or flagged by its rotation value. A size change reloads the host's bookmarked page, and
 * setImage works only after a size has been seen.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import my.maru2.R;

public class FSImageView extends ImageView {

    Paint textPaint = new Paint();
    /**
     * -1 means no page is loaded; starting there makes the first updatePage call always load.
     */
    int position = -1, page = -1;
    int status;
    /**
     * sizeKnown becomes true at the first onSizeChanged; resizeLocked, when set, skips the reload
     * there.
     */
    boolean sizeKnown;
    boolean resizeLocked;

    /**
     * Reused for each image after a reset; it only ever holds a horizontal offset.
     */
    Matrix imageMatrix = new Matrix();

    public FSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void showScaledBitmap(Bitmap bitmap, int maxw, int maxh) {

        setVisibility(VISIBLE);
        setScaleType(ScaleType.MATRIX);
        imageMatrix.reset();

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Density is truncated to an int, so on a 2.75 screen the frame is 2 pixels per side and
        // margin is 4.
        int density = (int) getContext().getResources().getDisplayMetrics().density;
        final int margin = density * 2;

        // Example: maxw 1000, maxh 800, bitmap 500x300, margin 4: ratio min(996/500, 796/300) =
        // 1.992, giving 996x597 and a 1000x601 result.
        float fixedRatio = ((float) (maxw - margin)) / bitmapWidth;
        float heightRatio = ((float) (maxh - margin)) / bitmapHeight;
        float ratio = Math.min(fixedRatio, heightRatio);

        // Each dimension is capped again at the space minus the margin, so float rounding cannot
        // push the image past it.
        int width = Math.min(maxw - margin, (int) (bitmapWidth * ratio));
        int height = Math.min(maxh - margin, (int) (bitmapHeight * ratio));

        // create new bitmap to display
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // getConfig can return null, and ARGB_8888 is used in that case.
        if (bitmapConfig == null) bitmapConfig = Bitmap.Config.ARGB_8888;

        Bitmap newBitmap = Bitmap.createBitmap(width + margin, height + margin, bitmapConfig);
        Canvas canvas = new Canvas(newBitmap);
        // When the second byte of MainActivity.showLast equals 1 the frame is dark, otherwise
        // light; onDraw uses the same test for the message color.
        int color = ((MainActivity.showLast & 0xFF00) == 256) ? 0xFF101010 : 0xFFEFEFEF;
        canvas.drawColor(color);
        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
        // The page is drawn inset by density pixels on each side, leaving a frame of that width in
        // the background color.
        Rect dst = new Rect(density, density, width + density, height + density);
        canvas.drawBitmap(bitmap, src, dst, null);

        // Only horizontal centering is applied, and the image stays at the top; an image wider
        // than the space is not shifted left.
        imageMatrix.postTranslate(Math.max(0, (maxw - newBitmap.getWidth()) / 2), 0);

        setImageBitmap(newBitmap);
        setImageMatrix(imageMatrix);
    }

    @SuppressLint("NewApi")
    private void initialize() {
        // A long press is passed to whichever host type the view sits in and is always reported as
        // consumed.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = getContext();
                if (context instanceof FSImageActivity) ((FSImageActivity) getContext()).onImageLongClick();
                else if (context instanceof FSRecycleImageActivity) ((FSRecycleImageActivity) getContext()).onImageLongClick();
                return true;
            }
        });
        float textSize = AppUtils.dpToPixels(getContext(), 10.0F);
        textPaint.setTextSize(textSize);
        textPaint.setColor(0xFFc0c0c0);
        textPaint.setTypeface(MainActivity.sansTypeface);
        textPaint.setTextSkewX(-0.25f);
        textPaint.setAntiAlias(true);
    }

    /**
     * Reloads only when position or page differs from the last request; an unchanged request
     * returns true, and so does a host of neither type.
     */
    public boolean updatePage(int position, int page) {
        if (this.position != position || this.page != page) {
            this.position = position;
            this.page = page;
            Context context = getContext();
            if (context instanceof FSImageActivity) {
                return loadImage(getWidth(), getHeight());
            } else if (context instanceof FSRecycleImageActivity) {
                return loadImageFromRecycle(((FSRecycleImageActivity) context).pageSource, getWidth(), getHeight());
            }
        }
        return true;
    }

    boolean loadImage(int w, int h) {
        // Padding is removed so the image fits the content area.
        w = w - getPaddingLeft() - getPaddingRight();
        h = h - getPaddingTop() - getPaddingBottom();
        PageSource.DecodedPage decoded = ImageViewActivity.instance.viewer.createPreview(position, page, w, h);
        if (decoded != null) {
            if (decoded.bitmap != null) {
                // A decoded size above ImageViewView.getBitmapMax gets status 3 and is not shown;
                // with no bitmap, a rotation low byte of 3 also gives 3, and anything else gives
                // 2.
                if (Math.max(decoded.width, decoded.height) > ImageViewView.getBitmapMax()) status = 3;
                else {
                    status = 0;
                    showScaledBitmap(decoded.bitmap, w, h);
                    return true;
                }
            } else if ((decoded.rotation & 0xFF) == 3) status = 3;
            else status = 2;
        } else status = 2;
        // Clearing the drawable and forcing layout leaves onDraw to paint the status message;
        // false reports that no image is shown.
        setImageDrawable(null);
        forceLayout();
        return false;
    }

    boolean loadImageFromRecycle(PageProvider provider, int w, int h) {
        w = w - getPaddingLeft() - getPaddingRight();
        h = h - getPaddingTop() - getPaddingBottom();
        PageSource.DecodedPage decoded = provider.getPageAt(position, page, w, h);
        if (decoded != null) {
            // Unlike loadImage, the rotation test comes first here, so a page with that flag is
            // rejected even when it has a bitmap.
            if ((decoded.rotation & 0xFF) == 3) status = 3;
            else if (decoded.bitmap != null) {
                if (Math.max(decoded.width, decoded.height) > ImageViewView.getBitmapMax()) status = 3;
                else {
                    status = 0;
                    showScaledBitmap(decoded.bitmap, w, h);
                    return true;
                }
            } else status = 2;
        } else status = 2;
        setImageDrawable(null);
        forceLayout();
        return false;
    }

    /**
     * Setting position to -1 also keeps onDraw from drawing a file-name line under the message.
     */
    void showEmpty() {
        status = 1;
        position = -1;
        setImageDrawable(null);
        forceLayout();
    }

    String getFileName() {
        Context context = getContext();
        if (context instanceof FSImageActivity) {
            PageSource source = ((FSImageActivity) context).imageView.content;
            return source.getPagePath(source.getPage(position));
        } else if (context instanceof FSRecycleImageActivity) return ((FSRecycleImageActivity) context).pageSource.getPathAt(position);
        else return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (status > 0) {
            int color = ((MainActivity.showLast & 0xFF00) == 256) ? 0xFF303030 : 0xFFd0d0d0;
            textPaint.setColor(color);
            float textSize = AppUtils.dpToPixels(getContext(), 12.0F);
            textPaint.setTextSize(textSize);
            canvas.save();
            canvas.drawColor(0);
            // The message baseline sits at two fifths of the height; for example, a 500-pixel view
            // gives 200.
            float y = getHeight() * 2 / 5;
            if (status == 1) {
                String text = getContext().getString(R.string.nobookmark);
                float textLeft = (getWidth() - (textPaint.measureText(text))) / 2;
                canvas.drawText(text, textLeft, y, textPaint);
            } else {
                // status 3 and status 2 each have their own message.
                String text = (status == 3) ? getContext().getString(R.string.longimage6) : getContext().getString(R.string.invalidimage2);
                float textLeft = (getWidth() - (textPaint.measureText(text))) / 2;
                canvas.drawText(text, textLeft, y, textPaint);
                // For a known position, the page path is drawn two text heights lower, or "?" when
                // the host returns no path.
                if (position >= 0) {
                    text = getFileName();
                    if (text == null) text = "?";
                    textLeft = (getWidth() - (textPaint.measureText(text))) / 2;
                    y = y + textPaint.getTextSize() * 2;
                    canvas.drawText(text, textLeft, y, textPaint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Unless locked, each size change refreshes the host's header and bookmark panel, then
        // loads the bookmarked page if it differs from the one shown, or shows the empty message
        // when there are no bookmarks.
        if (!resizeLocked) {
            Context context = getContext();
            if (context instanceof FSImageActivity) {
                FSImageActivity activity = (FSImageActivity) context;
                activity.showInfoHeader();
                activity.setupBookmarkPanel();
                if (activity.bookmarks.size() > 0) {
                    if (position != activity.bookmarkPage || page != activity.bookmarkSubPage) {
                        position = activity.bookmarkPage;
                        page = activity.bookmarkSubPage;
                        loadImage(w, h);
                    }
                } else showEmpty();
            } else if (context instanceof FSRecycleImageActivity) {
                FSRecycleImageActivity activity = (FSRecycleImageActivity) context;
                activity.showInfoHeader();
                activity.setupBookmarkPanel();
                if (activity.bookmarks.size() > 0) {
                    if (position != activity.targetPage || page != activity.selectedSubPage) {
                        position = activity.targetPage;
                        page = activity.selectedSubPage;
                        loadImageFromRecycle(activity.pageSource, w, h);
                    }
                } else showEmpty();
            }
        }
        // This is set even when resizeLocked is true, so setImage works after any size change.
        sizeKnown = true;
    }

    public void setImage(Bitmap bitmap) {
        // Before the first size change there is no usable size to scale into, so the call is
        // ignored; a null bitmap gets status 2 and the unreadable-page message.
        if (sizeKnown) {
            if (bitmap != null) {
                status = 0;
                int w = getWidth() - getPaddingLeft() - getPaddingRight();
                int h = getHeight() - getPaddingTop() - getPaddingBottom();
                showScaledBitmap(bitmap, w, h);
            } else {
                status = 2;
                setImageDrawable(null);
            }
        }
    }

}
