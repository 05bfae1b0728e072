/*
 * Supplies file-type and folder bitmaps, decoding each drawable from the app's resources on first
 * request and keeping it in a static field so later calls return the same object. Most getters
 * pass the decoded image through IconBitmaps.tintBitmap with one of four color literals, and some
 * keep the drawable untinted. The getFixedIcon methods decode by numeric id on every call and
 * cache nothing. Two getters derive desaturated copies, one of them mirrored, from
 * IconBitmaps.getFastSkipIcon. The cached fields are only filled here and never cleared, so their
 * bitmaps stay for as long as the class is loaded.
 */
package my.garlelio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import my.maru2.R;

public class IconCache {
    /**
     * Each field starts null and is assigned only by its own getter. Two fields built from the
     * same drawable and color therefore still hold separate bitmaps.
     */
    static Bitmap redPdfIcon, navyTextIcon2, mirroredGrayscaleIcon, grayscaleIcon, grayEpubIcon, newFileIcon, zipFolderIcon, redUnknownIcon, greenTextIcon1, grayImageIcon, checkmarkIcon, foldersIcon, greenEpubIcon, navyImageIcon, pdfFolderIcon, navyZipIcon, navyFolderIcon, redFolderIcon, redImageIcon, grayPdfIcon, txtFolderIcon, grayFolderIcon, navyEpubIcon, redEpubIcon, grayZipIcon, epubFolderIcon, grayUnknownIcon, greenFolderIcon, grayTextIcon, imageFolderIcon, redZipIcon, greenZipIcon, greenTextIcon2, navyTextIcon1, redTextIcon, greenPdfIcon, navyPdfIcon;

    /**
     * The lazy getters share one shape: check the field, decode with IconBitmaps.decodeOptions,
     * tint, store, return. The Context is read only on the call that fills the field, so later
     * calls ignore which Context they get. If the stored value ends up null, the next call decodes
     * again.
     */
    static Bitmap getRedPdfIcon(Context context) {
        if (redPdfIcon == null)
            redPdfIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, IconBitmaps.decodeOptions));
        return redPdfIcon;
    }
    /**
     * Unlike the cached getters, the getFixedIcon methods take Resources, skip the decode options
     * and tinting, and call decodeResource each time. Every call therefore returns a newly decoded
     * bitmap.
     */
    static Bitmap getFixedIcon1(Resources res) { return BitmapFactory.decodeResource(res, 2131231178); }
    static Bitmap getFixedIcon2(Resources res) { return BitmapFactory.decodeResource(res, 2131231180); }
    /**
     * The tint literals repeat across the file: 0xff4d4d4d for every gray getter, 0xff002b4d for
     * navy, 0xff004d00 for green and 0xff4d0000 for red.
     */
    static Bitmap getGrayTextIcon(Context context) {
        if (grayTextIcon == null)
            grayTextIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        return grayTextIcon;
    }

    /**
     * Built from the same drawable and literal as getNavyTextIcon2 but stored in navyTextIcon1.
     * The two getters return different Bitmap objects made from the same inputs.
     */
    static Bitmap getNavyTextIcon1(Context context) {
        if (navyTextIcon1 == null)
            navyTextIcon1 = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        return navyTextIcon1;
    }

    static Bitmap getGreenTextIcon1(Context context) {
        if (greenTextIcon1 == null)
            greenTextIcon1 = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        return greenTextIcon1;
    }

    static Bitmap getRedTextIcon(Context context) {
        if (redTextIcon == null)
            redTextIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        return redTextIcon;
    }

    static Bitmap getFixedIcon3(Resources res) { return BitmapFactory.decodeResource(res, 2131231189); }
    static Bitmap getFixedIcon4(Resources res) { return BitmapFactory.decodeResource(res, 2131231221); }
    static Bitmap getGrayUnknownIcon(Context context) {
        if (grayUnknownIcon == null)
            grayUnknownIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn, IconBitmaps.decodeOptions));
        return grayUnknownIcon;
    }

    static Bitmap getNavyTextIcon2(Context context) {
        if (navyTextIcon2 == null) {
            navyTextIcon2 = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        }
        return navyTextIcon2;
    }

    /**
     * Same inputs as getGreenTextIcon1, but the result is kept in its own field, greenTextIcon2.
     */
    static Bitmap getGreenTextIcon2(Context context) {
        if (greenTextIcon2 == null)
            greenTextIcon2 = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, IconBitmaps.decodeOptions));
        return greenTextIcon2;
    }

    static Bitmap getRedUnknownIcon(Context context) {
        if (redUnknownIcon == null)
            redUnknownIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn, IconBitmaps.decodeOptions));
        return redUnknownIcon;
    }

    static Bitmap getGrayZipIcon(Context context) {
        if (grayZipIcon == null)
            grayZipIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, IconBitmaps.decodeOptions));
        return grayZipIcon;
    }

    static Bitmap getNavyZipIcon(Context context) {
        if (navyZipIcon == null)
            navyZipIcon = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, IconBitmaps.decodeOptions));
        return navyZipIcon;
    }

    static Bitmap getGreenZipIcon(Context context) {
        if (greenZipIcon == null)
            greenZipIcon = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, IconBitmaps.decodeOptions));
        return greenZipIcon;
    }

    static Bitmap getRedZipIcon(Context context) {
        if (redZipIcon == null)
            redZipIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, IconBitmaps.decodeOptions));
        return redZipIcon;
    }

    /**
     * The folder-badge getters decode without IconBitmaps.decodeOptions and without tinting.
     * BitmapFactory's default options apply, and the drawable keeps its own colors.
     */
    static Bitmap getEpubFolderIcon(Context context) {
        if (epubFolderIcon == null)
            epubFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_epub);
        return epubFolderIcon;
    }

    static Bitmap getImageFolderIcon(Context context) {
        if (imageFolderIcon == null)
            imageFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_image);
        return imageFolderIcon;
    }

    static Bitmap getPdfFolderIcon(Context context) {
        if (pdfFolderIcon == null)
            pdfFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_pdf);
        return pdfFolderIcon;
    }
    static Bitmap getTxtFolderIcon(Context context) {
        if (txtFolderIcon == null)
            txtFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_txt);
        return txtFolderIcon;
    }
    static Bitmap getZipFolderIcon(Context context) {
        if (zipFolderIcon == null)
            zipFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolder_zip);
        return zipFolderIcon;
    }


    static Bitmap getFoldersIcon(Context context) {
        if (foldersIcon == null)
            foldersIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.blackiconfolders);
        return foldersIcon;
    }
    /**
     * Like getFixedIcon1, each of these decodes a new bitmap from its numeric id on every call.
     */
    static Bitmap getFixedIcon5(Resources res) { return BitmapFactory.decodeResource(res, 2131230813); }
    static Bitmap getFixedIcon6(Resources res) { return BitmapFactory.decodeResource(res, 2131230873); }
    static Bitmap getFixedIcon7(Resources res) { return BitmapFactory.decodeResource(res, 2131230945); }
    /**
     * Cached like the folder badges: decoded untinted with default options on the first call only.
     */
    static Bitmap getCheckmarkIcon(Context context) {
        if (checkmarkIcon == null)
            checkmarkIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkmark_40_black);
        return checkmarkIcon;
    }
    static Bitmap getFixedIcon8(Resources res) { return BitmapFactory.decodeResource(res, 2131230906); }
    static Bitmap getFixedIcon9(Resources res) { return BitmapFactory.decodeResource(res, 2131230943); }
    static Bitmap getGrayEpubIcon(Context context) {
        if (grayEpubIcon == null)
            grayEpubIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, IconBitmaps.decodeOptions));
        return grayEpubIcon;
    }

    static Bitmap getNavyEpubIcon(Context context) {
        if (navyEpubIcon == null) {
            navyEpubIcon = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, IconBitmaps.decodeOptions));
        }
        return navyEpubIcon;
    }

    static Bitmap getGreenEpubIcon(Context context) {
        if (greenEpubIcon == null)
            greenEpubIcon = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, IconBitmaps.decodeOptions));
        return greenEpubIcon;
    }

    static Bitmap getRedEpubIcon(Context context) {
        if (redEpubIcon == null)
            redEpubIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, IconBitmaps.decodeOptions));
        return redEpubIcon;
    }

    /**
     * Builds a desaturated copy of IconBitmaps.getFastSkipIcon once and caches it. The source
     * bitmap is only read, so it stays unchanged.
     */
    static Bitmap getGrayscaleIcon(Context context) {
        if (grayscaleIcon == null) {
            Bitmap image = IconBitmaps.getFastSkipIcon(context);
            // A blank bitmap with the source's width, height and config is the draw target, so the
            // copy has the same size as the original.
            grayscaleIcon = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            Canvas c = new Canvas(grayscaleIcon);
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 makes the color filter turn each pixel into its gray value while
            // leaving alpha as it is.
            cm.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            // The identity Matrix draws the source at the origin without scaling or moving it.
            c.drawBitmap(image, new Matrix(), paint);
        }
        return grayscaleIcon;
    }

    /**
     * Built separately from getGrayscaleIcon: it starts again from getFastSkipIcon, applies the
     * horizontal flip and the same desaturation in one draw, and caches the result in its own
     * field.
     */
    static Bitmap getMirroredGrayscaleIcon(Context context) {
        if (mirroredGrayscaleIcon == null) {
            Matrix matrix = new Matrix();
            Bitmap image = IconBitmaps.getFastSkipIcon(context);
            // The pivot is half the width as a float: width 48 gives pivot 24, so x maps
            // to 48 minus x and the flipped image fills the same bounds.
            matrix.preScale(-1, 1, image.getWidth() / 2f, image.getHeight() / 2f);
            mirroredGrayscaleIcon = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            Canvas c = new Canvas(mirroredGrayscaleIcon);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            // Passing the flip matrix to drawBitmap mirrors the image while the paint's filter
            // removes saturation, so no in-between bitmap is needed.
            c.drawBitmap(image, matrix, paint);
        }
        return mirroredGrayscaleIcon;
    }

    /**
     * Folder icons use the same tinted pattern as the file types, decoding R.drawable.iconfolder
     * with decodeOptions.
     */
    static Bitmap getGrayFolderIcon(Context context) {
        if (grayFolderIcon == null)
            grayFolderIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, IconBitmaps.decodeOptions));
        return grayFolderIcon;
    }

    static Bitmap getNavyFolderIcon(Context context) {
        if (navyFolderIcon == null)
            navyFolderIcon = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, IconBitmaps.decodeOptions));
        return navyFolderIcon;
    }

    static Bitmap getGreenFolderIcon(Context context) {
        if (greenFolderIcon == null)
            greenFolderIcon = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, IconBitmaps.decodeOptions));
        return greenFolderIcon;
    }

    static Bitmap getRedFolderIcon(Context context) {
        if (redFolderIcon == null)
            redFolderIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, IconBitmaps.decodeOptions));
        return redFolderIcon;
    }

    /**
     * These also decode on every call and keep nothing.
     */
    static Bitmap getFixedIcon10(Resources res) { return BitmapFactory.decodeResource(res, 2131231175); }
    static Bitmap getFixedIcon11(Resources res) { return BitmapFactory.decodeResource(res, 2131230995); }
    static Bitmap getGrayImageIcon(Context context) {
        if (grayImageIcon == null)
            grayImageIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage, IconBitmaps.decodeOptions));
        return grayImageIcon;
    }

    static Bitmap getNavyImageIcon(Context context) {
        if (navyImageIcon == null)
            navyImageIcon = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage, IconBitmaps.decodeOptions));
        return navyImageIcon;
    }

    static Bitmap getRedImageIcon(Context context) {
        if (redImageIcon == null)
            redImageIcon = IconBitmaps.tintBitmap(0xff4d0000, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage, IconBitmaps.decodeOptions));
        return redImageIcon;
    }

    static Bitmap getFixedIcon12(Resources res) { return BitmapFactory.decodeResource(res, 2131231066); }
    /**
     * Like the checkmark, the new-file icon is decoded untinted and cached on the first call.
     */
    static Bitmap getNewFileIcon(Context context) {
        if (newFileIcon == null)
            newFileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.newfile_black);
        return newFileIcon;
    }

    /**
     * The gray, navy and green PDF getters go with getRedPdfIcon at the top of the class, and all
     * of them decode R.drawable.iconpdf.
     */
    static Bitmap getGrayPdfIcon(Context context) {
        if (grayPdfIcon == null)
            grayPdfIcon = IconBitmaps.tintBitmap(0xff4d4d4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, IconBitmaps.decodeOptions));
        return grayPdfIcon;
    }

    static Bitmap getNavyPdfIcon(Context context) {
        if (navyPdfIcon == null)
            navyPdfIcon = IconBitmaps.tintBitmap(0xff002b4d, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, IconBitmaps.decodeOptions));
        return navyPdfIcon;
    }

    static Bitmap getGreenPdfIcon(Context context) {
        if (greenPdfIcon == null)
            greenPdfIcon = IconBitmaps.tintBitmap(0xff004d00, BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, IconBitmaps.decodeOptions));
        return greenPdfIcon;
    }
}
