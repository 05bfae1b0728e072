/*
 * Wraps a native image decoder. init records the image type and asks native code for width, height
 * and frame count: type 30 passes the path string and also gets back a GIF handle, while other
 * types pass the path's UTF-8 bytes. readImg builds an option bit mask from sample, type, the
 * call's flag and the static settings of MainActivity and CropImageActivity. It then calls the
 * matching native reader and stores its two returned values in flags and orientation. init must
 * run before readImg, and opt is only ORed, so bits set by one read stay set for the next.
 */
package my.dorvitra.a;

import android.graphics.Bitmap;

import java.nio.charset.Charset;

import my.garlelio.CropImageActivity;
import my.garlelio.MainActivity;
import my.garlelio.ArchiveReader;

public class Mod6 {
    static {
        System.loadLibrary("dorvitra_mod6");
    }

    private native void getSize(byte[] uBack, int len, int[] hwarr);
    private native void getGifSize(String path, int[] hwarr, long[] gid);
    private native Bitmap readImg(byte[] uBack, int len, int opt, int rgg, int gb, int[] retArr);
    private native Bitmap readGifImg(long gid, int opt, int rgg, int gb, int[] retArr);

    /**
     * Type 20 asks getInBitmapArgb for ARGB (true), type 30 passes false, and any other type falls
     * back to getInBitmap(w, h).
     */
    public static Bitmap getInBitmap4CPP(int w, int h, int type) {
        boolean isArgb = 0 == 0;
        if (type == 30) isArgb = false;
        else if (type != 20) return ArchiveReader.getInBitmap(w, h);
        return ArchiveReader.getInBitmapArgb(w, h, isArgb);
    }
    @SuppressWarnings("FieldCanBeLocal")
    byte[] _file;
    @SuppressWarnings("FieldCanBeLocal")
    private long gifInfo;
    final Charset UTF8 = Charset.forName("UTF-8");
    public int width;
    public int height;
    public int imgCnt = 1;

    public static final int OPT_AUTOCROP = 1;
    public static final int OPT_DISABLE_ROTATE = 2;
    public static final int OPT_SIZE_2 = 1 << 2;
    public static final int OPT_SIZE_4 = 1 << 3;
    public static final int OPT_SIZE_8 = 1 << 4;
    public static final int OPT_CONF_PNG = 1 << 5;
    public static final int OPT_PART_LEFT = 1 << 10;
    public static final int OPT_PART_RIGHT = 1 << 11;
    public static final int OPT_PART_OVERLAP = 1 << 12;
    public static final int OPT_OVERLAP_MARK = 1 << 13;
    public static final int OPT_SHARPEN = 1 << 18;
    public static final int OPT_GAMMA = 1 << 19;
    public int opt;
    // returns
    public int flags;
    public int orientation;
    public int sample;
    public int imageType;
    public Bitmap.Config config;
    public void init(String filePath, int type) {
        imageType = type;
        _file = filePath.getBytes(UTF8);
        // Native code fills slots 0, 1 and 2 with width, height and image count.
        int[] hwcnt = new int[3];
        if (imageType == 30) {
            // One-element array that lets the native call hand back the GIF handle.
            long[] gid = new long[1];
            getGifSize(filePath, hwcnt, gid);
            gifInfo = gid[0];
        } else {
            getSize(_file, _file.length, hwcnt);
        }
        width = hwcnt[0];
        height = hwcnt[1];
        imgCnt = hwcnt[2];
    }

    public Bitmap readImg(int flag) {
        // Only samples of 8, 4 or 2 add a size bit; a sample of 3 adds none.
        if (imageType == 20) opt |= OPT_CONF_PNG;
        if (sample == 8) opt |= OPT_SIZE_8;
        else if (sample == 4) opt |= OPT_SIZE_4;
        else if (sample == 2) opt |= OPT_SIZE_2;
        // Rotation stays enabled only for type 20 or when fileOpt2 bit 0x40 is set.
        if ((opt & OPT_CONF_PNG) == 0 && (MainActivity.fileOpt2 & 0x40) == 0)
            opt |= OPT_DISABLE_ROTATE;
        int colorType = MainActivity.invert2 & 0xf;
        if (colorType == 5)
            opt |= OPT_GAMMA;
        if (colorType == 6)
            opt |= OPT_SHARPEN;
        int rgg = 0;
        int gb = 0;
        // fileOpt2 bit 0x20 skips all cropping, leaving rgg and gb at zero.
        if ((MainActivity.fileOpt2 & 0x20) == 0) {
            // Auto-crop needs viewFlags bit 0x2000000, no 0x800 in flag, and either a single image
            // or viewFlags bit 0x100 clear; otherwise manual margins apply unless flag has 0x400.
            if (((MainActivity.viewFlags & 0x2000000) != 0
                    && (flag & 0x800) == 0
                    && (imgCnt == 1 || (MainActivity.viewFlags & 0x100) == 0))
            ) {
                opt |= OPT_AUTOCROP;
                if ((MainActivity.fileOpt2 & 2) != 0) {
                    opt |= OPT_PART_OVERLAP;
                    if ((MainActivity.fileOpt2 & 4) != 0)
                        opt |= OPT_OVERLAP_MARK;
                }
            } else if ((flag & 0x400) == 0) {
                // crop margins packed into one int for the native reader
                rgg = (CropImageActivity.cropLeft << 24) | (CropImageActivity.cropRight << 16)
                        | (CropImageActivity.cropTop << 8) | CropImageActivity.cropBottom;
                // In rgg, margins of left 10, right 20, top 0 and bottom 5 pack to 0x0A140005; a
                // margin over 255 would spill into the next byte.
                gb = CropImageActivity.cropCenter;
                if ((MainActivity.fileOpt2 & 2) != 0) {
                    opt |= OPT_PART_OVERLAP;
                    if ((MainActivity.fileOpt2 & 4) != 0)
                        opt |= OPT_OVERLAP_MARK;
                }
            }
        }
        // The low byte of flag picks a half: 1 gives left, 2 gives right.
        int padFlag = flag & 0xff;
        if ((flag & 0x400) == 0) {
            if (padFlag == 1) {
                opt |= OPT_PART_LEFT;
            } else if (padFlag == 2) {
                opt |= OPT_PART_RIGHT;
            }
        }

        // Bits 0x100 and 0x200 of flag pass straight into opt, clear of every OPT constant's bit.
        opt |= (flag & 0x300);

        // The native reader writes flags into slot 0 and orientation into slot 1.
        int[] retFlag = new int[2];
        Bitmap bmp;
        if (imageType == 30) {
            bmp = readGifImg(gifInfo, opt, rgg, gb, retFlag);
            // The handle is cleared after one read, so a second GIF read passes 0 unless init runs
            // again.
            gifInfo = 0L;
        } else {
            bmp = readImg(_file, _file.length, opt, rgg, gb, retFlag);
        }
        flags = retFlag[0];
        orientation = retFlag[1];

        return bmp;
    }
}
