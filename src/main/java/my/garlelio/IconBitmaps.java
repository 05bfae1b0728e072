/*
 * Loads icon bitmaps from the app's drawable resources and builds progress icons by stacking
 * bitmap layers. Most getters decode a drawable once, on first use, and keep it in a static field.
 * The tinted getters decode their own mutable copy and recolor it in place with a fixed color
 * value. The getThemed methods test a byte of MainActivity.showLast and then either ask IconCache
 * for the icon or decode the resource again on every call. buildProgressIcon reads the
 * MainActivity battery fields, decodes a fresh base bitmap and draws frame, level or digit glyphs
 * onto it through tintBitmap, overlayBitmaps and tintAndOverlayBitmaps, each of which paints into
 * the bitmap it is given and returns that bitmap.
 */
package my.garlelio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import my.maru2.R;

/**
 * Holds only static state and static methods. Every cached field starts null and is filled by its
 * own getter, so a field holds a bitmap only after that getter has run once with a Context or
 * Resources.
 */
public class IconBitmaps {
    /**
     * Tinted variants are decoded with decodeOptions so that they are mutable, then recolored in
     * place by tintBitmap before being stored here.
     */
    static Bitmap textIconTintBlue;
    static Bitmap pdfIconTintBlue;
    static Bitmap epubIconTintBlue;
    /**
     * The big icons are filled through AppUtils.decodeResourceBitmap instead of BitmapFactory, by
     * the getBig getters.
     */
    static Bitmap bigFolderIcon;
    static Bitmap bigImageIcon;
    static Bitmap bigTxtIcon;
    static Bitmap bigPdfIcon;
    static Bitmap bigCompIcon;
    static Bitmap bigUknIcon;
    static Bitmap bigEpubIcon;
    static Bitmap bigNewIcon;
    static Bitmap unknownIconTintBlue;
    static Bitmap unknownIconTintPurple;
    static Bitmap unknownIconTintYellow;
    static Bitmap newFileIcon;
    static Bitmap checkmarkIcon;
    static Bitmap tinyFolderIcon;
    static Bitmap folderSmallIcon;
    static Bitmap fastSkipIcon;
    static Bitmap fastSkipMirroredIcon;
    /**
     * Frame layers for buildProgressIcon. Each is decoded mutable on its first call and reused on
     * later calls. They are only ever passed as draw sources, never as the bitmap being drawn
     * into, so they keep their decoded pixels.
     */
    static Bitmap baseFrame;
    static Bitmap overlayFrame;
    static Bitmap folderZipIcon;
    static Bitmap folderImageIcon;
    static Bitmap folderTxtIcon;
    static Bitmap folderPdfIcon;
    static Bitmap foldersIcon;
    static Bitmap folderIcon;
    static Bitmap folderIconTintC;
    static Bitmap folderIconTintA;
    static Bitmap folderIconTintB;
    static Bitmap zipIcon;
    static Bitmap imageIcon;
    static Bitmap textIcon;
    static Bitmap pdfIcon;
    static Bitmap epubIcon;
    static Bitmap unknownIcon;
    static Bitmap zipIconTintYellow;
    static Bitmap imageIconR;
    static Bitmap textIconTintYellow;
    static Bitmap pdfIconTintPurple;
    static Bitmap epubIconTintYellow;
    static Bitmap zipIconTintPurple;
    static Bitmap textIconTintPurple;
    static Bitmap pdfIconTintPurpleAlt;
    static Bitmap epubIconTintPurple;
    static Bitmap zipIconTintBlue;
    static Bitmap imageIconC;

    // tens digit glyphs, indexed by digit value
    static final int[] tensDigitIds = {
            2131230828,//0
            2131230830,//1
            2131230833,//2
            2131230835,//3
            2131230837,//4
            2131230839,//5
            2131230841,//6
            2131230843,//7
            2131230845,//8
            2131230847//9
    };
    // ones digit glyphs, indexed by digit value
    static final int[] onesDigitIds = {
            2131230827,//0
            2131230829,//1
            2131230832,//2
            2131230834,//3
            2131230836,//4
            2131230838,//5
            2131230840,//6
            2131230842,//7
            2131230844,//8
            2131230846//9
    };
    /**
     * Shared by buildProgressIcon and loadMutableBitmap. With inMutable set, every decode that
     * uses these options returns a bitmap that a Canvas can draw into.
     */
    static BitmapFactory.Options mutableOptions = new BitmapFactory.Options();
    /**
     * Used by the tinted getters, which need a mutable result because tintBitmap paints straight
     * into it.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        // Set once, when the class loads. Without these flags the decodes would return immutable
        // bitmaps, and new Canvas(bitmap) throws IllegalStateException on an immutable bitmap.
        mutableOptions.inMutable = true;
        decodeOptions.inMutable = true;
    }

    /**
     * Decodes its own mutable copy of the folder drawable and tints that copy, so the untinted
     * folderIcon cache filled by getFolderIcon keeps its original colors.
     */
    static Bitmap getFolderIconTintA(Context context) {
        if (folderIconTintA == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, decodeOptions);
            folderIconTintA = tintBitmap(-4225402, bitmap);
        }
        return folderIconTintA;
    }

    /**
     * Picks the source from the second byte of MainActivity.showLast. For example, showLast 0x0102
     * masks to 0x0100, which is 256, so the icon comes from IconCache.getFixedIcon10. Any other
     * value in that byte decodes the resource again on each call, and the result is not stored.
     */
    static Bitmap getThemedPdfIcon(Resources context) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon10(context) :
                BitmapFactory.decodeResource(context, 2131231174));
    }

    /**
     * Uses the same showLast test as getThemedPdfIcon, choosing between IconCache.getFixedIcon11
     * and a fresh decode.
     */
    static Bitmap getThemedEpubIcon(Resources context) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon11(context) :
                BitmapFactory.decodeResource(context, 2131230994));
    }

    /**
     * Decodes without options, so the cached bitmap is immutable. It must not be passed to
     * tintBitmap or used as the first layer of the overlay helpers. The same rule holds for every
     * plain getter that decodes without options.
     */
    static Bitmap getImageIcon(Context context) {
        if (imageIcon == null) {
            imageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage);
        }
        return imageIcon;
    }

    /**
     * A separate lazy cache from imageIcon, because it decodes a different drawable.
     */
    static Bitmap getImageIconR(Context context) {
        if (imageIconR == null) {
            imageIconR = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_r);
        }
        return imageIconR;
    }

    static Bitmap getImageIconC(Context context) {
        if (imageIconC == null) {
            imageIconC = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconimage_c);
        }
        return imageIconC;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon12 and a fresh decode.
     */
    static Bitmap getThemedFastSkipIcon(Resources context) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon12(context) :
                BitmapFactory.decodeResource(context, 2131231065));
    }

    /**
     * A null field means the drawable has not been decoded yet; after the first call, the same
     * bitmap object is returned each time.
     */
    static Bitmap getNewFileIcon(Context context) {
        if (newFileIcon == null) {
            newFileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.newfile);
        }
        return newFileIcon;
    }

    static Bitmap getPdfIcon(Context context) {
        if (pdfIcon == null) {
            pdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf);
        }
        return pdfIcon;
    }

    /**
     * Its tint value, -5054721, is the same one used by the other blue-named getters. It decodes
     * its own copy, so the plain pdfIcon cache is left as decoded.
     */
    static Bitmap getPdfIconTintBlue(Context context) {
        if (pdfIconTintBlue == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, decodeOptions);
            int tintColor = -5054721;
            pdfIconTintBlue = tintBitmap(tintColor, bitmap);
        }
        return pdfIconTintBlue;
    }

    /**
     * Stores into pdfIconTintPurpleAlt, not pdfIconTintPurple. Its tint value, -5046350, matches
     * the purple-named text, unknown, zip and epub getters.
     */
    static Bitmap getPdfIconTintPurple(Context context) {
        if (pdfIconTintPurpleAlt == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, decodeOptions);
            pdfIconTintPurpleAlt = tintBitmap(-5046350, bitmap);
        }
        return pdfIconTintPurpleAlt;
    }

    /**
     * Stores into the field named pdfIconTintPurple. Its tint value, -19790, is the one the
     * yellow-named getters use.
     */
    static Bitmap getPdfIconTintYellow(Context context) {
        if (pdfIconTintPurple == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconpdf, decodeOptions);
            pdfIconTintPurple = tintBitmap(-19790, bitmap);
        }
        return pdfIconTintPurple;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon1 and a fresh decode.
     */
    static Bitmap getThemedUnknownIcon(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon1(resources) :
                BitmapFactory.decodeResource(resources, 2131231177));
    }

    /**
     * Same test as getThemedUnknownIcon, but it uses IconCache.getFixedIcon2 or a different
     * resource id.
     */
    static Bitmap getThemedUnknownIconAlt(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon2(resources) :
                BitmapFactory.decodeResource(resources, 2131231179));
    }

    static Bitmap getSmallFolderIcon(Context context) {
        if (folderSmallIcon == null) {
            folderSmallIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.foldersmall);
        }
        return folderSmallIcon;
    }

    static Bitmap getTextIcon(Context context) {
        if (textIcon == null) {
            textIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext);
        }
        return textIcon;
    }

    /**
     * Fills textIconTintBlue with a mutable copy tinted with -5054721. It is separate from the
     * textIcon cache.
     */
    static Bitmap getTextIconTintBlueAlt(Context context) {
        if (textIconTintBlue == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, decodeOptions);
            textIconTintBlue = tintBitmap(-5054721, bitmap);
        }
        return textIconTintBlue;
    }

    /**
     * Same pattern as getTextIconTintBlueAlt, with the -5046350 tint stored in textIconTintPurple.
     */
    static Bitmap getTextIconTintPurple(Context context) {
        if (textIconTintPurple == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, decodeOptions);
            textIconTintPurple = tintBitmap(-5046350, bitmap);
        }
        return textIconTintPurple;
    }

    /**
     * Same pattern, with the -19790 tint stored in textIconTintYellow.
     */
    static Bitmap getTextIconTintYellowAlt(Context context) {
        if (textIconTintYellow == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icontext, decodeOptions);
            textIconTintYellow = tintBitmap(-19790, bitmap);
        }
        return textIconTintYellow;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon3 and a fresh decode.
     */
    static Bitmap getThemedFastSkipMirrored(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon3(resources) :
                BitmapFactory.decodeResource(resources, 2131231188));
    }

    static Bitmap getTinyFolderIcon(Context context) {
        if (tinyFolderIcon == null) {
            tinyFolderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.foldertiny);
        }
        return tinyFolderIcon;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon4 and a fresh decode.
     */
    static Bitmap getThemedFolderIcon(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon4(resources) :
                BitmapFactory.decodeResource(resources, 2131231213));
    }

    static Bitmap getUnknownIcon(Context context) {
        if (unknownIcon == null) {
            unknownIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn);
        }
        return unknownIcon;
    }

    /**
     * Each of the three tinted unknown-icon getters decodes the drawable separately, so all three
     * tints can be cached at once without affecting one another.
     */
    static Bitmap getUnknownIconTintBlue(Context context) {
        if (unknownIconTintBlue == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn, decodeOptions);
            int tintColor = -5054721;
            unknownIconTintBlue = tintBitmap(tintColor, bitmap);
        }
        return unknownIconTintBlue;
    }

    static Bitmap getUnknownIconTintPurple(Context context) {
        if (unknownIconTintPurple == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn, decodeOptions);
            int tintColor = -5046350;
            unknownIconTintPurple = tintBitmap(tintColor, bitmap);
        }
        return unknownIconTintPurple;
    }

    static Bitmap getUnknownIconTintYellow(Context context) {
        if (unknownIconTintYellow == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconukn, decodeOptions);
            int tintColor = -19790;
            unknownIconTintYellow = tintBitmap(tintColor, bitmap);
        }
        return unknownIconTintYellow;
    }

    /**
     * Builds a new progress icon on every call by drawing into a freshly decoded base bitmap.
     * Synchronized because it shares the static mutableOptions and lazily fills baseFrame and
     * overlayFrame. Returns null when batteryType is 0 or is neither 1 nor 2.
     */
    static synchronized Bitmap buildProgressIcon(Context context, int overlayColor, int baseColor) {
        // A batteryType of 0 is checked before any decoding, so this case costs no bitmap work.
        if (MainActivity.batteryType == 0) return null;
        Resources resources = context.getResources();
        // base icon used as the backdrop
        Bitmap baseIcon = BitmapFactory.decodeResource(resources, 2131230821, mutableOptions);
        // A baseColor of 0 keeps the drawable's own colors. Any other value replaces the color of
        // every non-transparent pixel while keeping its alpha.
        if (baseColor != 0)
            baseIcon = tintBitmap(baseColor, baseIcon);
        // These null checks run under the method's lock. The frames are therefore decoded at most
        // once each and are then shared by all later calls.
        if (baseFrame == null) baseFrame = BitmapFactory.decodeResource(resources, 2131230823, mutableOptions);
        if (overlayFrame == null) overlayFrame = BitmapFactory.decodeResource(resources, 2131230822, mutableOptions);
        // This style returns before any progress math, so batteryScale and batteryType
        // other than 0 play no part here.
        if (MainActivity.batteryStatus == 2) {
            // The accent glyph is decoded fresh because one branch below recolors it in place.
            Bitmap accentGlyph = BitmapFactory.decodeResource(resources, 2131230824, mutableOptions);
            if (overlayColor == 0)
                // no overlay color: stack the layers untinted
                return overlayBitmaps(baseIcon, overlayFrame, accentGlyph);
            // For this one overlay color, overlayFrame is drawn onto the base in overlayColor, and
            // the accent glyph is stacked on top with its own colors.
            if (overlayColor == -11385)
                return overlayBitmaps(tintAndOverlayBitmaps(baseIcon, overlayColor, overlayFrame), accentGlyph);
            // For any other non-zero color, overlayFrame is drawn in overlayColor. The accent
            // glyph is recolored in place to the color AppUtils.getContrastAccentColor returns for
            // overlayColor, and is then drawn on top.
            int highlightColor = AppUtils.getContrastAccentColor(overlayColor);
            return overlayBitmaps(tintAndOverlayBitmaps(baseIcon, overlayColor, overlayFrame), tintBitmap(highlightColor, accentGlyph));
        }
        // Takes the largest of the three low bytes of overlayColor. For 0xFF336699 these are 0x99,
        // 0x66 and 0x33, so maxChannel is 0x99.
        int maxChannel = Math.max(Math.max(overlayColor & 0xFF, (overlayColor >> 8) & 0xFF), (overlayColor >> 16) & 0xFF);
        // Builds an opaque color with maxChannel in the red byte and zero green and blue. The
        // example above gives 0xFF990000, and an overlayColor of 0 gives opaque black, 0xFF000000.
        int fullAlphaColor = (0xFF000000) | (maxChannel << 16);
        // A scale of 0 would divide by zero in the percent calculation below. This case instead
        // returns the base with baseFrame drawn in fullAlphaColor.
        if (MainActivity.batteryScale == 0) {
            return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame);
        }
        Bitmap progressIcon = null;
        // Integer division truncates the result. A level of 37 with a scale of 50 gives 3700 / 50
        // = 74.
        int percent = (MainActivity.batteryLevel * 100) / MainActivity.batteryScale;
        switch (MainActivity.batteryType) {
            case 1:
                // Above 75, from 51 to 75, and from 26 to 50, each range picks its own glyph.
                // These three ranges use overlayColor, or stack the layers untinted when
                // overlayColor is 0. With percent 74, the branch for above 50 is taken.
                if (percent > 25) {
                    if (percent > 75) {
                        progressIcon = BitmapFactory.decodeResource(resources, 2131230825, mutableOptions);
                    } else if (percent > 50) {
                        progressIcon = BitmapFactory.decodeResource(resources, 2131230826, mutableOptions);
                    } else {
                        progressIcon = BitmapFactory.decodeResource(resources, 2131230848, mutableOptions);
                    }
                    return (overlayColor != 0) ?
                            tintAndOverlayBitmaps(baseIcon, overlayColor, baseFrame, progressIcon) :
                            overlayBitmaps(baseIcon, baseFrame, progressIcon);
                } else if (percent > 5) {
                    // From 6 to 25, one fixed glyph is drawn together with baseFrame in
                    // fullAlphaColor, whatever overlayColor is.
                    progressIcon = BitmapFactory.decodeResource(resources, 2131230820, mutableOptions);
                    return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame, progressIcon);
                } else {
                    // At 5 or below, only baseFrame is drawn, in fullAlphaColor, with no level
                    // glyph.
                    return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame);
                }
            case 2:// percent drawn as digits
                // Exactly 100 draws three glyphs: an id that is in neither table, then the id
                // stored at index 0 of tensDigitIds, then the id at index 0 of onesDigitIds.
                if (percent == 100) {
                    return (overlayColor != 0) ?
                            tintAndOverlayBitmaps(baseIcon, overlayColor, baseFrame,
                                    BitmapFactory.decodeResource(resources, 2131230831, mutableOptions),
                                    BitmapFactory.decodeResource(resources, 2131230828, mutableOptions),
                                    BitmapFactory.decodeResource(resources, 2131230827, mutableOptions)
                            ) :
                            overlayBitmaps(baseIcon, baseFrame,
                                    BitmapFactory.decodeResource(resources, 2131230831, mutableOptions),
                                    BitmapFactory.decodeResource(resources, 2131230828, mutableOptions),
                                    BitmapFactory.decodeResource(resources, 2131230827, mutableOptions)
                            );
                } else if (percent > 25) {
                    // From 26 to 99, the tens glyph comes from tensDigitIds[percent / 10] and the
                    // ones glyph from onesDigitIds[percent % 10]. For 74 these are indices 7 and
                    // 4. Both glyphs use overlayColor, or are untinted when it is 0.
                    return (overlayColor != 0) ?

                            tintAndOverlayBitmaps(baseIcon, overlayColor, baseFrame,
                                    BitmapFactory.decodeResource(resources, tensDigitIds[percent / 10], mutableOptions),
                                    BitmapFactory.decodeResource(resources, onesDigitIds[percent % 10], mutableOptions)) :
                            overlayBitmaps(baseIcon, baseFrame,
                                    BitmapFactory.decodeResource(resources, tensDigitIds[percent / 10], mutableOptions),
                                    BitmapFactory.decodeResource(resources, onesDigitIds[percent % 10], mutableOptions)
                            );
                } else if (percent > 19) {
                    // From 20 to 25, the fixed id equals tensDigitIds[2]. For 23, that glyph is
                    // drawn with onesDigitIds[3], both in fullAlphaColor.
                    return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame,
                            BitmapFactory.decodeResource(resources, 2131230833, mutableOptions),
                            BitmapFactory.decodeResource(resources, onesDigitIds[percent % 10], mutableOptions));
                } else if (percent > 9) {
                    // From 10 to 19, the fixed id equals tensDigitIds[1]. For 14, that glyph is
                    // drawn with onesDigitIds[4] in fullAlphaColor.
                    return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame,
                            BitmapFactory.decodeResource(resources, 2131230830, mutableOptions),
                            BitmapFactory.decodeResource(resources, onesDigitIds[percent % 10], mutableOptions));
                } else {
                    // Below 10, a single ones glyph is drawn, indexed by percent itself, with no
                    // tens glyph.
                    return tintAndOverlayBitmaps(baseIcon, fullAlphaColor, baseFrame,
                            BitmapFactory.decodeResource(resources, onesDigitIds[percent], mutableOptions));
                }
            // Any batteryType other than 0, 1 or 2 reaches the final null, after the base and
            // frames have already been decoded.
            default:
                break;
        }
        return null;
    }

    static Bitmap getZipIcon(Context context) {
        if (zipIcon == null) {
            zipIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip);
        }
        return zipIcon;
    }

    /**
     * Recolors in place. SRC_IN keeps each pixel's alpha and replaces its color with the given
     * color, so transparent areas stay transparent. The bitmap must be mutable, or the Canvas
     * constructor throws IllegalStateException. The same object is returned, not a new bitmap.
     */
    static Bitmap tintBitmap(int color, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        return bitmap;
    }

    static Bitmap getZipIconTintBlue(Context context) {
        if (zipIconTintBlue == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, decodeOptions);
            zipIconTintBlue = tintBitmap(-5054721, bitmap);
        }
        return zipIconTintBlue;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon5 and a fresh decode.
     */
    static Bitmap getThemedZipIcon(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon5(resources) :
                BitmapFactory.decodeResource(resources, 2131230812));
    }

    static Bitmap getZipIconTintPurple(Context context) {
        if (zipIconTintPurple == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, decodeOptions);
            zipIconTintPurple = tintBitmap(-5046350, bitmap);
        }
        return zipIconTintPurple;
    }

    /**
     * Uses the same lazy pattern as the other big icons, going through
     * AppUtils.decodeResourceBitmap.
     */
    static Bitmap getBigCompIconLoader(Context context) {
        if (bigCompIcon == null) {
            bigCompIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_comp);
        }
        return bigCompIcon;
    }

    static Bitmap getZipIconTintYellow(Context context) {
        if (zipIconTintYellow == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconzip, decodeOptions);
            zipIconTintYellow = tintBitmap(-19790, bitmap);
        }
        return zipIconTintYellow;
    }

    static Bitmap getBigEpubIcon(Context context) {
        if (bigEpubIcon == null) {
            bigEpubIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_epub);
        }
        return bigEpubIcon;
    }

    static Bitmap getFolderImageIcon(Context context) {
        if (folderImageIcon == null) {
            folderImageIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_image);
        }
        return folderImageIcon;
    }

    static Bitmap getBigUknIcon(Context context) {
        if (bigUknIcon == null) {
            bigUknIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_ukn);
        }
        return bigUknIcon;
    }

    static Bitmap getFolderPdfIcon(Context context) {
        if (folderPdfIcon == null) {
            folderPdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_pdf);
        }
        return folderPdfIcon;
    }

    static Bitmap getBigFolderIconLoader(Context context) {
        if (bigFolderIcon == null) {
            bigFolderIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_folder);
        }
        return bigFolderIcon;
    }

    static Bitmap getFolderTxtIcon(Context context) {
        if (folderTxtIcon == null) {
            folderTxtIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_txt);
        }
        return folderTxtIcon;
    }

    static Bitmap getBigImageIconLoader(Context context) {
        if (bigImageIcon == null) {
            bigImageIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_img);
        }
        return bigImageIcon;
    }

    static Bitmap getFolderZipIcon(Context context) {
        if (folderZipIcon == null) {
            folderZipIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder_zip);
        }
        return folderZipIcon;
    }

    static Bitmap getBigNewIconLoader(Context context) {
        if (bigNewIcon == null) {
            bigNewIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_new);
        }
        return bigNewIcon;
    }

    static Bitmap getFoldersIcon(Context context) {
        if (foldersIcon == null) {
            foldersIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolders);
        }
        return foldersIcon;
    }

    static Bitmap getBigPdfIconLoader(Context context) {
        if (bigPdfIcon == null) {
            bigPdfIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_pdf);
        }
        return bigPdfIcon;
    }

    /**
     * Draws each later layer at the origin onto layers[0], in argument order, so later layers
     * cover earlier ones. Null layers after the first are skipped. layers[0] must be non-null and
     * mutable, and it is changed and returned. A call with no arguments fails at layers[0].
     */
    static Bitmap overlayBitmaps(Bitmap... layers) {
        Canvas canvas = new Canvas(layers[0]);
        for (int index = 1; index < layers.length; index++) {
            Bitmap layer = layers[index];
            if (layer != null) canvas.drawBitmap(layer, 0f, 0f, null);
        }
        return layers[0];
    }

    static Bitmap getBigTxtIconLoader(Context context) {
        if (bigTxtIcon == null) {
            bigTxtIcon = AppUtils.decodeResourceBitmap(context.getResources(), R.drawable.bigtrans_txt);
        }
        return bigTxtIcon;
    }

    /**
     * Unlike tintBitmap, this leaves the base layer's own pixels as they are. Each non-null extra
     * layer is drawn through a SRC_IN color filter, so its shape appears in tintColor at the
     * layer's own alpha. One Paint serves all the layers, and they are drawn in order, so later
     * ones sit on top.
     */
    static Bitmap tintAndOverlayBitmaps(Bitmap baseLayer, int tintColor, Bitmap... layers) {
        Canvas canvas = new Canvas(baseLayer);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        for (int index = 0; index < layers.length; index++) {
            Bitmap layer = layers[index];
            if (layer != null) canvas.drawBitmap(layer, 0f, 0f, paint);
        }
        return baseLayer;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon6 and a fresh decode.
     */
    static Bitmap getThemedTextIcon(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon6(resources) :
                BitmapFactory.decodeResource(resources, 2131230872));
    }

    static Bitmap loadMutableBitmap(Context context, int drawableResId) {
        // Sets the flag again before each decode, so the result can be drawn into even if the
        // shared options were changed elsewhere.
        mutableOptions.inMutable = true;
        Resources resources = context.getResources();
        return BitmapFactory.decodeResource(resources, drawableResId, mutableOptions);
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon7 and a resource id
     * different from the one in getThemedEpubIcon.
     */
    static Bitmap getThemedEpubIconAlt(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon7(resources) :
                BitmapFactory.decodeResource(resources, 2131230944));
    }

    static Bitmap getCheckmarkIconLoader(Context context) {
        if (checkmarkIcon == null) {
            checkmarkIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkmark_40);
        }
        return checkmarkIcon;
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon8 and a resource id
     * different from the one in getThemedPdfIcon.
     */
    static Bitmap getThemedPdfIconAlt(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon8(resources) :
                BitmapFactory.decodeResource(resources, 2131230905));
    }

    /**
     * Same showLast byte test, choosing between IconCache.getFixedIcon9 and a fresh decode.
     */
    static Bitmap getThemedFoldersIcon(Resources resources) {
        int themeType = MainActivity.showLast & 0x0000FF00;
        return ((themeType == 256) ?
                IconCache.getFixedIcon9(resources) :
                BitmapFactory.decodeResource(resources, 2131230942));
    }

    static  Bitmap getEpubIcon(Context context) {
        if (epubIcon == null) {
            epubIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub);
        }
        return epubIcon;
    }

    /**
     * Each tinted epub getter decodes the drawable separately, so the plain epubIcon cache is
     * never recolored by them.
     */
    static  Bitmap getEpubIconTintBlue(Context context) {
        if (epubIconTintBlue == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, decodeOptions);
            epubIconTintBlue = tintBitmap(-5054721, bitmap);
        }
        return epubIconTintBlue;
    }

    static  Bitmap getEpubIconTintPurple(Context context) {
        if (epubIconTintPurple == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, decodeOptions);
            epubIconTintPurple = tintBitmap(-5046350, bitmap);
        }
        return epubIconTintPurple;
    }

    static  Bitmap getEpubIconTintYellow(Context context) {
        if (epubIconTintYellow == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconepub, decodeOptions);
            epubIconTintYellow = tintBitmap(-19790, bitmap);
        }
        return epubIconTintYellow;
    }

    static  Bitmap getFastSkipIcon(Context context) {
        if (fastSkipIcon == null) {
            fastSkipIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.fastskip);
        }
        return fastSkipIcon;
    }

    /**
     * Builds a horizontal mirror once. preScale(-1, 1) flips the x axis, and createBitmap applies
     * that matrix to the whole source area without filtering. getFastSkipIcon runs first, so after
     * the first call both the plain and the mirrored caches are filled.
     */
    static  Bitmap getFastSkipMirroredIcon(Context context) {
        if (fastSkipMirroredIcon == null) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            Bitmap source = getFastSkipIcon(context);
            fastSkipMirroredIcon = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        }
        return fastSkipMirroredIcon;
    }

    static  Bitmap getFolderIcon(Context context) {
        if (folderIcon == null) {
            folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder);
        }
        return folderIcon;
    }

    /**
     * Decodes the folder drawable separately from getFolderIcon and getFolderIconTintA, so each
     * folder tint keeps its own bitmap. The tint value here is -7952705.
     */
    static  Bitmap getFolderIconTintB(Context context) {
        if (folderIconTintB == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, decodeOptions);
            folderIconTintB = tintBitmap(-7952705, bitmap);
        }
        return folderIconTintB;
    }

    /**
     * Same pattern as getFolderIconTintB, with the -7946362 tint stored in folderIconTintC.
     */
    static  Bitmap getFolderIconTintC(Context context) {
        if (folderIconTintC == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconfolder, decodeOptions);
            folderIconTintC = tintBitmap(-7946362, bitmap);
        }
        return folderIconTintC;
    }
}
