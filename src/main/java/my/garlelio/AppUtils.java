/*
 * Static helpers shared across the app's activities. File-type tests take lowercase extensions
 * from getExtension. Theme drawables, colors and styles are chosen from MainActivity.showLast:
 * when showLast & 0xff00 equals 0x100 one fixed theme wins, and otherwise the low byte 1..6 picks
 * a color variant. The same field's bits 16-23 choose the locale and, through it, the default text
 * charset. runDelayed, runAsyncTask and runInBackground send task exceptions to reportOnUiThread,
 * which opens sendErrorReport on the UI thread. Tab-separated preference lists are rewritten by
 * replaceTabEntry and updateRecentList, and bookmark cleanup clears the bm-img-/bm-txt- keys,
 * deletes the file's cache folder and unmarks BookmarkStore.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import my.maru2.R;

import my.garlelio.CharsetNames;

/**
 * Every member is static. Most getters read MainActivity's static settings directly on each call,
 * so a theme, locale or option change takes effect on the next call without any notification. The
 * static fields below are filled lazily and keep the first value they receive.
 */
public class AppUtils {
  private static final AtomicInteger nextId = new AtomicInteger(1);
  /**
   * Filled by vibrateShort from the first Context it is given, then reused for every later
   * vibration.
   */
  static Vibrator vibrator;
  /**
   * Read once by dpToPixels from the first Context's display metrics; 0 means not yet read, and
   * after that the cached density is used even if metrics change.
   */
  static float density;
  /**
   * Created by runInBackground on its first call through StorageUtils.createExecutor(5, 10), then
   * shared by all later background tasks.
   */
  static ThreadPoolExecutor executor;
  
  /**
   * Shared by decodeResourceBitmap. RGB_565 stores two bytes per pixel and has no alpha channel,
   * so decoded resource bitmaps lose any transparency.
   */
  static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
  static { decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565; }

  /**
   * Removal goes through the iterator so the list can shrink during the walk. Every entry whose
   * referenced File equals file is dropped, not just the first; entries whose get() gives null are
   * kept.
   */
  static void removeRef(List<FileItem> fileCache, File file) {
    for (Iterator<FileItem> iter = fileCache.iterator();
        iter.hasNext(); ) {
      FileItem ref = iter.next();
      File ref2 = ref.get();
      if (ref2 != null && ref2.equals(file))
        iter.remove();
    }
  }

  /**
   * Runs removeRef once per file, so the cost is the cache size times the number of files.
   */
  static void removeAllRefs(List<FileItem> list, List<File> files) {
    for (File file : files)
      removeRef(list, file);
  }

  /**
   * Comparison is exact and case-sensitive, with no leading dot, so callers pass the lowercase
   * extension that getExtension produces.
   */
  public static boolean isTextExtension(String ext) {
    return "txt".equals(ext) || "met".equals(ext)
        || "csv".equals(ext) || "smi".equals(ext)
        || "srt".equals(ext) || "sub".equals(ext);
  }

  public static boolean isSupportedFileType(String ext) {
    return isTextExtension(ext) || isImageExtension(ext)
        || "pdf".equals(ext) || "epub".equals(ext) || isArchiveExtension(ext);
  }

  /**
   * True only when both extensions fall into the same group. Two different archive formats such as
   * zip and rar count as the same kind, while an extension in no group never matches even itself:
   * ("mp3", "mp3") gives false.
   */
  public static boolean isSameFileKind(String ext1, String ext2) {
    return isArchiveExtension(ext1) && isArchiveExtension(ext2)
        || isImageExtension(ext1) && isImageExtension(ext2)
        || isTextExtension(ext1) && isTextExtension(ext2)
        || "pdf".equals(ext1) && "pdf".equals(ext2)
        || "epub".equals(ext1) && "epub".equals(ext2);
  }

  /**
   * resolveAttribute with resolveRefs true follows references to the final value, and data holds
   * that value, e.g. a packed color. If the attribute cannot be resolved the TypedValue is left at
   * its defaults and 0 is returned.
   */
  public static int resolveThemeAttr(Context context, int attrId) {
    TypedValue typedvalueattr = new TypedValue();
    context.getTheme().resolveAttribute(attrId, typedvalueattr, true);
    return typedvalueattr.data;
  }

  /**
   * Pixels divided by dots per inch give each side in inches, and Pythagoras gives the diagonal,
   * truncated (not rounded) to one decimal. E.g. 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29
   * + 23.04) = 5.507, returned as 5.5.
   */
  public static float getScreenDiagonalExact(Display display) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    float wi = displayMetrics.widthPixels / displayMetrics.xdpi;
    float hi = displayMetrics.heightPixels / displayMetrics.ydpi;
    double x = Math.sqrt(wi * wi + hi * hi);
    return (int) (x * 10.0) / 10f;
  }

  /**
   * Same diagonal as getScreenDiagonalExact but rounded to the nearest whole inch: 5.507 gives 6.
   */
  public static int getScreenDiagonalInches(Display display) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    float wi = displayMetrics.widthPixels / displayMetrics.xdpi;
    float hi = displayMetrics.heightPixels / displayMetrics.ydpi;
    double x = Math.sqrt(wi * wi + hi * hi);
    return (int) Math.round(x);
  }

  /**
   * Height in dp, truncated: 1920 pixels at density 3.0 give 640.
   */
  public static int getScreenHeightDp(Display display) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    display.getMetrics(displayMetrics);
    return (int) (displayMetrics.heightPixels / displayMetrics.density);
  }

  /**
   * Pins the current orientation. The isLandscape result picks one of two tables that map the
   * display rotation to a requested orientation, and the requested constant is returned. E.g. with
   * isLandscape true, rotation 90 requests and returns REVERSE_PORTRAIT; with it false, rotation
   * 90 gives LANDSCAPE.
   */
  public static int lockRotation(Activity activity) {
    if (activity != null) {
      Display display = activity.getWindowManager().getDefaultDisplay();
      boolean landscape = ShareUtils.isLandscape(display);
      int rotation = display.getRotation();
      if (landscape) {
        if (rotation == Surface.ROTATION_0) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation == Surface.ROTATION_90) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (rotation == Surface.ROTATION_180) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (rotation == Surface.ROTATION_270) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
      } else {
        if (rotation == Surface.ROTATION_0) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (rotation == Surface.ROTATION_90) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rotation == Surface.ROTATION_180) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (rotation == Surface.ROTATION_270) {
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
      }
    }
    // Reached for a null activity (nothing is requested), for rotation 0 in the second table
    // (which has just requested PORTRAIT), and for any rotation outside the four Surface
    // constants.
    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  /**
   * Only the 0xff00 byte of showLast is passed, so getThemeDrawable sees 0x100 exactly when the
   * fixed theme is on; any other value falls through to the color chosen by the low byte.
   */
  public static int getCoverDrawableId() {
    return getThemeDrawable(MainActivity.showLast & 0xff00);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  static void applyNavigationBarColor(Activity activity) {
    // Bit 0x80 of optionFlags turns on an opaque black navigation bar.
    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the window to paint the bar color it is
    // given.
    if ((MainActivity.optionFlags & 0x80) != 0) {
      Window window = activity.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setNavigationBarColor(0xff000000);
    }
  }

  /**
   * Only m0x == 0x100 is checked. Otherwise the color comes from the low byte of showLast,
   * not from m0x.
   */
  public static int getThemeDrawable(int m0x) {
    if (m0x == 0x100) return R.drawable.mainbutton;
    switch (MainActivity.showLast & 0xff) {
    case 1: return R.drawable.q_blue;
    case 2: return R.drawable.q_pink;
    case 3: return R.drawable.q_espr;
    case 4: return R.drawable.q_mint;
    case 5: return R.drawable.q_orange;
    case 6: return R.drawable.q_candy;
    default: return R.drawable.q_light;
    }
  }

  /**
   * True on runs 5, 105, 205 and so on, where runCount modulo 100 equals 5.
   */
  public static boolean shouldShowReviewPrompt() {
    return MainActivity.runCount % 100 == 5;
  }

  /**
   * True on every run count divisible by 40 (0, 40, 80, ...) until estimated is set, which
   * showEstDialog does when the user confirms or declines.
   */
  public static boolean shouldShowRatingPrompt() {
    return !MainActivity.estimated && MainActivity.runCount % 40 == 0;
  }

  public static boolean isAvailable() {
    return true;
  }

  /**
   * Masks to the low byte first, so 0x1ab gives "ab"; values below 0x10 get a leading zero, so 10
   * gives "0a".
   */
  public static String toHexByte(int value) {
    value &= 0xff;
    if (value < 0x10) return "0"+Integer.toHexString(value);
    else return Integer.toHexString(value);
  }

  /**
   * Same two-level choice as the other theme getters: 0x100 in the 0xff00 byte returns its own
   * value first, then low byte 1..6 picks a variant and anything else the default.
   */
  public static int getThemeBackgroundColor() {
   int options = MainActivity.showLast;
   if ((options & 0xff00) == 0x100) return -15724528;
   switch (options & 0xff) {
   case 1: return -13453595;
   case 2: return -1745819;
   case 3: return -1719128;
   case 4: return -5905179;
   case 5: return -1711688;
   case 6: return -1727031;
   default: return -1710619;
   }
  }

  /**
   * Returns fixed integer ids rather than R constants, chosen by the same theme bytes as
   * getThemeIconId's siblings.
   */
  public static int getThemeIconId() {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return 2131231211;
    switch (options & 0xff) {
    case 1: return 2131231197;
    case 2: return 2131231209;
    case 3: return 2131231201;
    case 4: return 2131231207;
    case 5: return 2131231205;
    case 6: return 2131231199;
    default: return 2131231203;
    }
  }

  /**
   * For every theme setting this returns an id different from getThemeIconId's, so callers can use
   * the two as a distinct pair.
   */
  public static int getAltThemeIconId() {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return 2131231212;
    switch (options & 0xff) {
    case 1: return 2131231210;
    case 2: return 2131231198;
    case 3: return 2131231206;
    case 4: return 2131231200;
    case 5: return 2131231202;
    case 6: return 2131231208;
    default: return 2131231204;
    }
  }

  public static int getHighlightColor() {
    if ((MainActivity.showLast & 0xff00) == 0x100) return -16711423;
    return -1;
  }

  public static int getThemeAccentColor() {
    if ((MainActivity.showLast & 0xff00) == 0x100) return -10075904;
    return -11385;
  }

  /**
   * Chooses between the same two values as getThemeAccentColor by HSV value: a color brighter than
   * 0.5 gets the value the 0x100 theme uses, a darker one the value used otherwise.
   */
  public static int getContrastAccentColor(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);
    if (hsv[2] > 0.5f) return -10075904;
    return -11385;
  }

  public static int getThemeContentColor() {
    if ((MainActivity.showLast & 0xff00) == 0x100) return 0xFFefefef;
    return 0xFF101010;
  }

  /**
   * The 0x100 theme returns a fixed value without reading resources; otherwise the low byte picks
   * a translucent color resource.
   */
  public static int getTransparentThemeColor(Resources resources) {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return -1052689;
    int colorId;
    switch (options & 0xff) {
    case 1: colorId = R.color.mytransblue; break;
    case 2: colorId = R.color.mytranspink; break;
    case 3: colorId = R.color.mytransespr; break;
    case 4: colorId = R.color.mytransmint; break;
    case 5: colorId = R.color.mytranskarki; break;
    case 6: colorId = R.color.mytranscandy; break;
    default: colorId = R.color.mytransgrey; break;
    }
    return resources.getColor(colorId);
  }

  /**
   * Same bytes as getTransparentThemeColor but mapped to a swapped resource, e.g. byte 1 gives the
   * pink resource here and blue there; the default and the 0x100 case are shared.
   */
  public static int getAltTransparentColor(Resources resources) {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return -1052689;
    int colorId;
    switch (options & 0xff) {
    case 1: colorId = R.color.mytranspink; break;
    case 2: colorId = R.color.mytransblue; break;
    case 3: colorId = R.color.mytranskarki; break;
    case 4: colorId = R.color.mytranscandy; break;
    case 5: colorId = R.color.mytransespr; break;
    case 6: colorId = R.color.mytransmint; break;
    default: colorId = R.color.mytransgrey; break;
    }
    return resources.getColor(colorId);
  }

  /**
   * Mirrors getThemeDrawable with colors swapped per byte, e.g. byte 1 gives q_pink here where
   * getThemeDrawable gives q_blue.
   */
  public static int getPrimaryDrawable() {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return R.drawable.mainbutton;
    switch (options & 0xff) {
    case 1: return R.drawable.q_pink;
    case 2: return R.drawable.q_blue;
    case 3: return R.drawable.q_orange;
    case 4: return R.drawable.q_candy;
    case 5: return R.drawable.q_espr;
    case 6: return R.drawable.q_mint;
    default: return R.drawable.q_light;
    }
  }

  /**
   * Any failure, including null, "" or "12a", returns def; "42" gives 42.
   */
  public static int parseIntOrDefault(String value, int def) {
    try {
      return Integer.parseInt(value);
    } catch (Exception ex) {}
    return def;
  }

  /**
   * Loops because InputStream.read may return fewer bytes than asked; end of stream before count
   * bytes have arrived throws IOException. A count of 0 returns before the null checks, so null
   * arguments pass in that case.
   */
  public static void readFully(InputStream in, byte[] dst, int offset, int count)
      throws IOException {
    if (count == 0) return;
    if (in == null) throw new NullPointerException("in == null");
    if (dst == null) throw new NullPointerException("dst == null");
    while (count > 0) {
      int read = in.read(dst, offset, count);
      if (read < 0) throw new IOException();
      offset += read;
      count -= read;
    }
  }

  /**
   * Shortens from the front, not the end. It tries suffixes starting at 1/10, 2/10, up to 9/10 of
   * the length and puts "..." before the first that fits width minus the ellipsis width. E.g.
   * length 50 tries substring(5), substring(10) and so on; if even substring(45) is too wide, the
   * text comes back unchanged.
   */
  public static String ellipsizeText(
      final String text, final int width, final Paint paint) {
    if (paint.measureText(text) > width) {
      int elwidth = width - (int) paint.measureText("...");
      int len = text.length();
      final int max = 10;
      for (int i = 1; i < max; i++) {
        String text2 = text.substring(i * len / max);
        if (paint.measureText(text2) <= elwidth)
          return "..." + text2;
      }
    }
    return text;
  }

  public static String getStackTraceString(Throwable ex) {
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    ex.printStackTrace(printWriter);
    return writer.toString();
  }

  /**
   * Null or empty gives "". Each line is appended after a newline and the first character is cut
   * off, so ["a", "b"] gives "a\nb".
   */
  public static String joinLines(List<String> lines) {
    if (lines == null || lines.size() == 0) return "";
    StringBuilder builder = new StringBuilder();
    for (String line : lines) {
      builder.append('\n').append(line);
    }
    return builder.substring(1);
  }

  /**
   * The task runs on a new plain thread after delay milliseconds, not on the UI thread; an
   * interrupted sleep just runs it early. An Exception thrown by the task is passed to
   * reportOnUiThread.
   */
  public static void runDelayed(
      final Runnable task, final Activity activity, final int delay) {
    Thread th = new Thread() {
      @Override
      public void run() {
        try {
          Thread.sleep(delay);
        } catch (Exception ex) {}
        try {
          task.run();
        } catch (final Exception ex) {
          reportOnUiThread(activity, ex);
        }
      }
    };
    th.start();
  }

  /**
   * One-shot: the listener runs the task on the first global layout and then unregisters itself.
   * The observer is fetched from the view again because the one captured at registration may no
   * longer be alive by then.
   */
  public static void runOnLayout(final View view, final Runnable task) {
    ViewTreeObserver vto = view.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {    
        task.run();
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  /**
   * Bit 0x10000 of fileOpt turns vibration off. The Vibrator is fetched once and cached.
   */
  public static void vibrateShort(Context context) {
    if ((MainActivity.fileOpt & 0x10000) != 0) return;
    if (vibrator == null) vibrator =
      (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    vibrator.vibrate(50);
  }

  /**
   * The task runs in doInBackground and postTask runs on the UI thread afterwards, even when the
   * task threw, since that exception is caught and reported first. AsyncTask.execute puts tasks on
   * its shared serial executor.
   */
  public static void runAsyncTask(
      final Runnable task, final Runnable postTask, final Activity activity) {
    AsyncTask<Integer,Integer,Integer> asyncTask =
      new AsyncTask<Integer,Integer,Integer>() {
      @Override
      protected Integer doInBackground(Integer... params) {
          try {
              task.run();
          } catch (final Exception ex) {
            reportOnUiThread(activity, ex);
          }
        return 0;
      }

      @Override
      protected void onPostExecute(Integer result) {
        postTask.run();
      }
    };
    asyncTask.execute(0);
  }

  /** Sends an error report for ex on the UI thread; nothing when activity is null. */
  private static void reportOnUiThread(final Activity activity, final Exception ex) {
    if (activity != null)
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sendErrorReport(activity, getStackTraceString(ex), R.string.errormail_title);
        }
      });
  }

  /**
   * Unlike runAsyncTask there is no completion callback. Tasks share the executor built on the
   * first call and may run in parallel; failures are reported the same way.
   */
  public static void runInBackground(
      final Runnable task, final Activity activity) {
    if (executor == null)
      executor = StorageUtils.createExecutor(5, 10);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } catch (final Exception ex) {
          reportOnUiThread(activity, ex);
        }
      }
    });
  }

  /**
   * Falls back to "0.0.0" when the package manager or package info is missing or the lookup
   * throws; otherwise returns versionName as declared.
   */
  static String getAppVersion(Context context) {
    String appVersion = "0.0.0";
    try {
      PackageManager pm = context.getPackageManager();
      if (pm != null) {
        String pkgName = context.getPackageName();
        PackageInfo pinfo = pm.getPackageInfo(pkgName, 0);
        if (pinfo != null) appVersion = pinfo.versionName;
      }
    } catch (Exception ex) {}
    return appVersion;
  }

  /**
   * Tries the store app's market: URI first. If no activity handles it, the same page is retried
   * as a web address, and if that also fails an est_error toast is shown.
   */
  static void openAppStorePage(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=noad.dorvitra"));
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      final String urlString = "https://play.google.com/store/apps/details?id=noad.dorvitra";
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(urlString));
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException ex2) {
        Toast.makeText(activity, R.string.est_error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Same market-then-web fallback as openAppStorePage, for a different package id, taking a plain
   * Context.
   */
  static void openMarketPage(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=my.maru2"));
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      final String urlString = "https://play.google.com/store/apps/details?id=my.maru2";
      intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(urlString));
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException ex2) {
        Toast.makeText(context, R.string.est_error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * est_desc may mark one run with a pair of '#'. After both '#' are removed the run starts at beg
   * and ends at the second '#' index minus one. E.g. "Rate #now# please": beg 5, second '#' at 9,
   * end 8, and in "Rate now please" chars 5..8 are "now". A '#' at index 0 is not taken as a
   * marker.
   */
  static void showEstDialog(final Activity p, final boolean delay) {
    String estmsg = p.getString(R.string.est_desc);
    int beg = estmsg.indexOf('#');
    final SpannableString spannable;
    if (beg > 0) {
      int end = estmsg.indexOf('#', beg + 1) - 1;
      spannable = new SpannableString(estmsg.replace("#", ""));
      spannable.setSpan(new StyleSpan(Typeface.BOLD),
          beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new ForegroundColorSpan(getThemeAccentColor()),
          beg, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    } else {
      spannable = new SpannableString(estmsg);
    }
    // With delay, one-button dialog whose two outcomes both clear the cache, call AppExit.onExit
    // and finish the activity; only confirming also records estimated and opens the store page.
    if (delay) {
      new MessageDialog(p, p.getString(R.string.est), spannable,
          p.getString(R.string.ook), false, false
      ) {
        @Override
        public void onCancelled() {
          ShareUtils.clearCacheWithDialog(p, null, null);
          my.onedrive.AppExit.onExit();
          p.finish();
        }
        @Override
        public void onConfirmed() {
          MainActivity.estimated = true;
          MainActivity.savePreferences(p);
          AppUtils.openMarketPage(p);
          ShareUtils.clearCacheWithDialog(p, null, null);
          my.onedrive.AppExit.onExit();
          p.finish();
        }
      }.resizeDialog();
    } else {
      // Otherwise a three-button dialog. The yes and no callbacks both set estimated and save it,
      // which stops shouldShowRatingPrompt from firing again; only yes opens the store. Any other
      // way out sets nothing, so the prompt returns on the next multiple of 40 runs.
      final DirectionDialog dlg = new DirectionDialog(
            p, p.getString(R.string.est), spannable,
            p.getString(R.string.est_close),
            p.getString(R.string.never),
            p.getString(R.string.later), false, false) {
        @Override
        public void onYesDismissed() {
          MainActivity.estimated = true;
          MainActivity.savePreferences(p);
          AppUtils.openMarketPage(p);
        }
        @Override
        public void onNoDismissed() {
          MainActivity.estimated = true;
          MainActivity.savePreferences(p);
        }
      };
      dlg.expandNeutralButton();
      dlg.adjustDialogSize();
    }
  }

  /**
   * Shows the non-delay variant when due and returns whether it did.
   */
  public static boolean checkEstDialog(Activity activity) {
    boolean showEst = shouldShowRatingPrompt();
    if (showEst) {
      AppUtils.showEstDialog(activity, false);
    }
    return showEst;
  }

  public static void showWaitingDialog(
      final Activity activity, final DialogInterface.OnShowListener task) {
    showDialog(activity, task, R.layout.waiting);
  }

  /**
   * The task starts only once the dialog is actually shown, on a new thread. The dialog is
   * dismissed in finally whether the task succeeds or throws, and exceptions are dropped without a
   * report. If the activity is finishing, showDialog returns before show(), so the listener never
   * fires and the task never runs.
   */
  public static void runWithWaitingDialog(
      final Activity activity, final Runnable task) {
    DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface di) {
        new Thread() {
          @Override
          public void run() {
            try {
              task.run();
            } catch (Exception ex) {
            } finally {
              dismissQuietly(di);
            }
          }
        }.start();
      }
    };
    showDialog(activity, listener, R.layout.waiting);
  }

  /**
   * The low byte is the brightness percent and bit 256 the follow-system flag. E.g. 0x150 gives
   * brval 0x50 = 80 with the flag set, so system brightness is used and returned instead of 80.
   */
  public static int setWindowBrightness(Window window, int option) {
    int brval = option & 0xff;
    boolean dontSave = (option & 256) != 0;
    return applyBrightness(window, brval, dontSave);
  }

  /**
   * Without dontSave the window brightness becomes brval/100, raised to at least 0.004 (so 50
   * gives 0.5 and 0 gives 0.004), and brval is returned. With it, -1 hands control back to the
   * system and the system level is returned as a percent.
   */
  public static int applyBrightness(
      Window window, int brval, boolean dontSave) {
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    if (!dontSave) {
      layoutParams.screenBrightness = Math.max(0.004f, brval / 100f);
      window.setAttributes(layoutParams);
      return brval;
    } else {
      layoutParams.screenBrightness = -1f;
      window.setAttributes(layoutParams);
      float dim = getSystemBrightness(window);
      return (int) (dim * 100f);
    }
  }

  /**
   * Capped at 20%: low byte 50 gives 0.5, clipped to 0.2, and 10 gives 0.1. There is no lower
   * floor here, so 0 gives 0.
   */
  public static void setDimBrightness(Window window, int option) {
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.screenBrightness = Math.min((option & 0xff) / 100f, 0.2f);
    window.setAttributes(layoutParams);
  }

  /**
   * Maps the 0..255 system setting to 0..1, treating values below 10 as 10: (dim - 10) / 245, so
   * 255 gives 1.0 and 132 gives 0.498. Anything at or below 10 and a missing setting give 0.004.
   */
  static float getSystemBrightness(Window window) {
    try {
      int dim = Settings.System.getInt(
          window.getContext().getContentResolver(),
          Settings.System.SCREEN_BRIGHTNESS);
      dim = Math.max(10, dim);
      return Math.max(0.004f, (dim - 10) / 245f);
    } catch (Settings.SettingNotFoundException ex) {}
    return 0.004f;
  }

  /**
   * The current rotation and the caller's class name go to LockScreenActivity as extras; its
   * result comes back to the caller's onActivityResult with request code 100.
   */
  static void startLockScreen(Activity activity) {
    Intent intent = new Intent(activity,
        LockScreenActivity.class);
    intent.putExtra("setting", 0);
    WindowManager wm = activity.getWindowManager();
    Display display = wm.getDefaultDisplay();
    int rot = display.getRotation();
    intent.putExtra("orient", rot);
    intent.putExtra("class", activity.getClass().getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivityForResult(intent, 100);
  }

  @SuppressLint("NewApi")
  public static void showDialog(
      final Activity activity, final DialogInterface.OnShowListener task,
      int layoutId) {
    // In fullscreenMode 2 the dialog window starts non-focusable and copies the activity's system UI
    // visibility. It is made focusable only after show(), so showing it does not reset the
    // activity's bar visibility.
    Dialog dlg = new Dialog(activity, 0) {
      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.fullscreenMode == 2) {
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
          getWindow().getDecorView().setSystemUiVisibility(
            activity.getWindow().getDecorView().getSystemUiVisibility());
        }
      }
    };
    // Window features must be requested before setContentView, or the platform throws.
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dlg.setContentView(layoutId);
    // Back and outside touches do not close it, so the caller has to dismiss it, as
    // runWithWaitingDialog does in its finally block.
    dlg.setCancelable(false);
    if (task != null)
      dlg.setOnShowListener(task);
    // The show listener is already set, but a finishing activity returns here without showing, so
    // that listener never runs.
    if (activity.isFinishing()) return;
    // Any Throwable from show(), such as a window token that is gone, is swallowed and the dialog
    // simply does not appear.
    try {
      if (MainActivity.fullscreenMode == 2) {
        dlg.show();
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      } else {
        dlg.show();
      }
    } catch (Throwable ex) {}
  }

  /**
   * Null is ignored, and exceptions from dismiss, e.g. when the window is already gone, are
   * swallowed.
   */
  public static void dismissQuietly(DialogInterface di) {
    if (di == null) return;
    try {
      di.dismiss();
    } catch (Exception ex2) {}
  }

  /**
   * Gathers manufacturer, model, OS release, installer, run count, memory, locale, charset, app
   * version and errmsg into one text. An AlertDialog asks first; only the send button builds an
   * ACTION_SEND intent and starts it through a chooser, and cancel does nothing.
   */
  public static void sendErrorReport(
      final Context context, String errmsg, int title) {
    final String[] mailto = {"feedback@mail.example"};
    final PackageManager pm = context.getPackageManager();
    // Null when no installer is recorded for the package, shown as "(unknown)".
    final String market = pm.getInstallerPackageName(context.getPackageName());
    String marketStr = (market == null) ? "(unknown)" : market;
    
    ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    actManager.getMemoryInfo(memInfo);
    int memoryClass = actManager.getMemoryClass();

    // The memory line is available kB, the low-memory flag, threshold kB and memory class in MB,
    // e.g. "512000k,false,131072k,256m".
    String mailContent = "\n"+
        "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n\n" +
        "Build.MODEL: " + Build.MODEL + "\n\n" +
        "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n\n" +
        "Market: " + marketStr + "\n\n" +
        "Run Count: " + MainActivity.runCount + "\n\n" +
        (memInfo.availMem / 1024) + "k," +
        memInfo.lowMemory + "," +
        (memInfo.threshold / 1024) + "k," +
        memoryClass + "m" +
        "\nLocale:" + getLocale() +
        "\nCharset:" + getCharsetForLocale();
    String appVersion;
    try {
      PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
      appVersion = "\n\nApp Version: "+pinfo.versionName+"\n\n"+errmsg;
    } catch (PackageManager.NameNotFoundException ex) {
      appVersion = "\n\nApp Version:0.0.0\n\n"+errmsg;
    }
    final String appVersion2 = appVersion;
    mailContent += appVersion2;

    final String mailContent2 = mailContent;
    AlertDialog.Builder oBuilder = new AlertDialog.Builder(context);
    oBuilder.setTitle(R.string.senderror)
      .setMessage(title)
      .setPositiveButton(R.string.send,
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          i.setType("plain/text");
          i.putExtra(Intent.EXTRA_EMAIL, mailto);
          i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) +
              " " + context.getString(R.string.err));
          i.putExtra(Intent.EXTRA_TEXT, mailContent2);
          context.startActivity(Intent.createChooser(i, context.getText(R.string.errormail_title2)));
        }})
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  public static Locale getLocale() {
    // Bits 16-23 of showLast choose the locale: 1..5 are fixed locales. Any other value uses
    // the system locale if its language is in the accepted set, otherwise Korean.
    int locidx = (MainActivity.showLast >> 16) & 0xff;
    switch (locidx) {
    case 1:
      return Locale.KOREA;
    case 2:
      return Locale.ENGLISH;
    case 3:
      return Locale.JAPAN;
    case 4:
      return Locale.CHINA;
    case 5:
      return Locale.TAIWAN;
    default: {
      Locale loc = Locale.getDefault();
      String lang = loc.getLanguage();
      if (Locale.KOREA.getLanguage().equals(lang)
          || Locale.JAPAN.getLanguage().equals(lang)
          || Locale.CHINESE.getLanguage().equals(lang)
          || isLatinLanguage(lang) || "RU".equalsIgnoreCase(lang)
          || "vi".equalsIgnoreCase(lang) || "TH".equalsIgnoreCase(lang)) {
        return loc;
      }
    } break;
    }
    // otherwise
    return Locale.KOREA;
  }

  /**
   * Follows getLocale, so the forced locale setting changes the default charset too. For Chinese
   * only the CHINA country gives the simplified name; zh with any other country, including TAIWAN
   * or none, gives traditional. Languages not listed, Korean among them, get the KOREAN name.
   */
  public static String getCharsetForLocale() {
    Locale loc = getLocale();
    String lang = loc.getLanguage();
    if (Locale.JAPANESE.getLanguage().equals(lang)) {
      return CharsetNames.JAPANESE;
    } else if ("zh".equals(lang)) {
      if (Locale.CHINA.getCountry().equals(loc.getCountry())) {
        return CharsetNames.CHINESE_SIMPLIFIED;
      }
      return CharsetNames.CHINESE_TRADITIONAL;
    } else if (isLatinLanguage(lang)) {
      return CharsetNames.LATIN;
    } else if ("RU".equalsIgnoreCase(lang)) {
      return CharsetNames.RUSSIAN;
    } else if ("vi".equalsIgnoreCase(lang)) {
      return "WINDOWS-1258";
    } else if ("TH".equalsIgnoreCase(lang)) {
      return "WINDOWS-874";
    } else {
      return CharsetNames.KOREAN;
    }
  }

  /**
   * Languages that get the LATIN charset name in getCharsetForLocale. Case is ignored, and lang
   * must not be null.
   */
  public static boolean isLatinLanguage(String lang) {
    return lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) ||
      lang.equalsIgnoreCase("da") || lang.equalsIgnoreCase("nl") ||
      lang.equalsIgnoreCase(Locale.FRENCH.getLanguage()) ||
      lang.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ||
      lang.equalsIgnoreCase("fi") || lang.equalsIgnoreCase("is") ||
      lang.equalsIgnoreCase("ga") || lang.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ||
      lang.equalsIgnoreCase("es") || lang.equalsIgnoreCase("no") ||
      lang.equalsIgnoreCase("pt");
  }

  /**
   * A new instance on each call, since SimpleDateFormat is not thread-safe. "a hh:mm" puts the
   * AM/PM marker before 12-hour time, e.g. "PM 03:07" in English.
   */
  static SimpleDateFormat getTimeFormat() {
    return new SimpleDateFormat("a hh:mm", AppUtils.getLocale());
  }

  /**
   * Changes the Resources configuration's locale in place, so later string lookups and inflation
   * on this activity use it. applyTheme calls it first so that layouts set afterwards pick it up.
   */
  public static void applyLocale(Activity activity) {
    Locale locale = AppUtils.getLocale();
    Resources resources = activity.getResources();
    Configuration config = resources.getConfiguration();
    DisplayMetrics dm = resources.getDisplayMetrics();
    config.setLocale(locale);
    resources.updateConfiguration(config, dm);
  }

  /**
   * setTheme only applies to views created after it, so this runs before the activity sets its
   * content. The 0x100 theme returns right after setTheme, so only the colored themes reach
   * applyNavigationBarColor.
   */
  public static void applyTheme(Activity activity, boolean transparent) {
    applyLocale(activity);
    int theme;
    int options = MainActivity.showLast;
    if (transparent) {
      if ((options & 0xff00) == 0x100) {
        activity.setTheme(R.style.mygeulga_Transparent_NoTitleBar_White);
        return;
      }
      switch (options & 0xff) {
      case 1: theme = R.style.mygeulga_Transparent_NoTitleBar; break;
      case 2: theme = R.style.mygeulga_Transparent_NoTitleBar_Red; break;
      case 3: theme = R.style.mygeulga_Transparent_NoTitleBar_Espr; break;
      case 4: theme = R.style.mygeulga_Transparent_NoTitleBar_Mint; break;
      case 5: theme = R.style.mygeulga_Transparent_NoTitleBar_Karki; break;
      case 6: theme = R.style.mygeulga_Transparent_NoTitleBar_Candy; break;
      default: theme = R.style.mygeulga_Transparent_NoTitleBar_Grey; break;
      }
    } else {
      if ((options & 0xff00) == 0x100) {
        activity.setTheme(R.style.mygeulga_Theme_NoTitleBar_White);
        return;
      }
      switch (options & 0xff) {
      case 1: theme = R.style.mygeulga_Theme_NoTitleBar; break;
      case 2: theme = R.style.mygeulga_Theme_NoTitleBar_Red; break;
      case 3: theme = R.style.mygeulga_Theme_NoTitleBar_Espr; break;
      case 4: theme = R.style.mygeulga_Theme_NoTitleBar_Mint; break;
      case 5: theme = R.style.mygeulga_Theme_NoTitleBar_Karki; break;
      case 6: theme = R.style.mygeulga_Theme_NoTitleBar_Candy; break;
      default: theme = R.style.mygeulga_Theme_NoTitleBar_Grey; break;
      }
    }
    activity.setTheme(theme);
    applyNavigationBarColor(activity);
  }

  /**
   * Up to 1024 bytes prints the raw count, e.g. "1024B". Otherwise floor(log1024(size)) picks the
   * unit and the value gets one optional decimal: 1536 gives "1.5KB" and 2048 gives "2", padded to
   * "2.0KB". A four-digit value with a decimal drops it, e.g. 1,024,500 gives "1,000.5" then
   * "1,000KB". 1,048,575 gives "1,024KB".
   */
  public static String formatFileSize(long size) {
    if (size <= 1024) {
      return String.valueOf(size)+"B";
    }
    String[] units = {"B", "KB", "MB", "GB", "TB"};
    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
    DecimalFormat formatter = new DecimalFormat("#,##0.#");
    String str = formatter.format(size/Math.pow(1024, digitGroups));
    int pos = str.indexOf('.');
    if (pos < 0) {
      if (str.length() < 4)
        return str+".0"+units[digitGroups];
      else
        return str+units[digitGroups];
    } else if (pos > 3) {
      return str.substring(0, pos)+units[digitGroups];
    } else {
      return str+units[digitGroups];
    }
  }

  /**
   * Uses the same isLandscape split as lockRotation. With isLandscape true, rotations 0 and 180
   * give true; otherwise 90 and 270 give true.
   */
  public static boolean isPortraitOrientation(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    boolean landscape = ShareUtils.isLandscape(display);
    int rotation = display.getRotation();
    if (landscape) {
      return rotation == Surface.ROTATION_0 ||
        rotation == Surface.ROTATION_180;
    } else {
      return rotation == Surface.ROTATION_90 ||
        rotation == Surface.ROTATION_270;
    }
  }

  public static boolean isAudioExtension(String ext) {
    return "mp3".equals(ext) || "ogg".equals(ext) || "flac".equals(ext)
      || "3gp".equals(ext);
  }

  /**
   * Above SDK 30 avif and avifs are also accepted; the rest of the list is the same on every
   * version.
   */
  public static boolean isImageExtension(String ext) {
    if (Build.VERSION.SDK_INT > 30) {
      return "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) ||
          "jpe".equals(ext) || "png".equals(ext) || "bmp".equals(ext) ||
          "webp".equals(ext) || "tif".equals(ext) || "tiff".equals(ext) ||
          "heic".equals(ext) || "avif".equals(ext) || "avifs".equals(ext);
    }
    return "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) ||
        "jpe".equals(ext) || "png".equals(ext) || "bmp".equals(ext) ||
        "webp".equals(ext) || "tif".equals(ext) || "tiff".equals(ext) ||
        "heic".equals(ext);
  }

  public static boolean isArchiveExtension(String ext) {
    return "zip".equals(ext) || "cbz".equals(ext) || "rar".equals(ext) ||
        "cbr".equals(ext) || "7z".equals(ext) || "cb7".equals(ext);
  }

  public static boolean isArchiveMimeType(String mimeType) {
    return "application/zip".equals(mimeType) || "application/x-rar-compressed".equals(mimeType) ||
        "application/x-7z-compressed".equals(mimeType);
  }

  public static boolean isImageFileName(String name) {
    String ext = getExtension(name);
    return isImageExtension(ext);
  }

  public static boolean isArchiveOrImage(String ext) {
    return isArchiveExtension(ext) || isImageExtension(ext);
  }

  public static boolean isDocumentExtension(String ext) {
    return isArchiveExtension(ext) || "pdf".equals(ext);
  }

  /**
   * Text after the last dot, lowercased: "Pic.JPG" gives "jpg". With no dot, or only a dot at
   * index 0 as in ".nomedia", the whole string is lowercased and returned, and null gives "". Dots
   * in folder names also count, so "dir.v2/file" gives "v2/file".
   */
  public static String getExtension(String path) {
    if (path == null) return "";
    int dot = path.lastIndexOf('.');
    if (dot > 0) path = path.substring(dot + 1);
    return path.toLowerCase();
  }

  public static String getMimeTypeFromExtension(String ext) {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
  }

  public static boolean isEpubMimeType(String mimeType) {
    return "application/epub+zip".equals(mimeType);
  }

  /**
   * Keys the cache by the book's absolute path, so the same book always lands in the same folder
   * from getRemoteCacheFile.
   */
  static File getCacheFileFor(
      File bookFile, String fileName, Context context) {
    String fileName2 = bookFile.getAbsolutePath();
    return getCacheSubFile(fileName2, fileName, context);
  }

  /**
   * Creates the parent folder if missing, ignoring the mkdirs result. The child name has its
   * separators replaced, so it cannot make subfolders.
   */
  public static File getCacheSubFile(
      String parentName, String childName, Context context) {
    File parent = getRemoteCacheFile(
        parentName, context);
    if (!parent.exists()) parent.mkdirs();
    return new File(parent, sanitizeFileName(childName));
  }

  /**
   * Flattens a path into one hidden name directly in the app cache dir. A prefix of the
   * maru_remote cache folder is stripped first, separators become '$' and '.' is prepended. E.g.
   * on a '/' system "/sdcard/a/b.zip" becomes cacheDir/".$sdcard$a$b.zip".
   */
  public static File getRemoteCacheFile(String path, Context context) {
    String cachedir = context.getCacheDir().getAbsolutePath() + "/maru_remote/";
    if (path.startsWith(cachedir))
      path = path.substring(cachedir.length());
    return new File(context.getCacheDir(),
        "."+path.replace(File.separatorChar, '$'));
  }

  /**
   * Both slash kinds are replaced whatever the platform separator is.
   */
  public static String sanitizeFileName(String fileName) {
    return fileName.replace('/', '$').replace('\\', '$');
  }

  /**
   * Only 1, 2 and 3 have their own strings; every other number, including 11, 21 or 0, gets the
   * "th" string appended to it.
   */
  static String getOrdinal(Context ctx, int idx) {
    if (idx == 1)
      return ctx.getString(R.string.first);
    else if (idx == 2)
      return ctx.getString(R.string.second);
    else if (idx == 3)
      return ctx.getString(R.string.third);
    else
      return idx + ctx.getString(R.string.th);
  }

  /**
   * Uses the shared RGB_565 options. The stream is closed in finally even when decoding throws,
   * and close errors are ignored.
   */
  static Bitmap decodeResourceBitmap(Resources resources, int resId) {
    InputStream in = resources.openRawResource(resId);
    try {
      return BitmapFactory.decodeStream(in, null, decodeOptions);
    } finally {
      try {
        in.close();
      } catch (IOException ex) {}
    }
  }

  /**
   * file: URIs give a plain path; any other scheme, e.g. content:, gives the full URI string.
   */
  static String getPathName(Uri uri) {
    if ("file".equals(uri.getScheme()))
      return uri.getPath();
    return uri.toString();
  }

  /**
   * The codes match getMimeTypeCode for the formats both know, so a file name and a MIME type of
   * the same format get the same number. tif/tiff has a code only here, and unknown or null names
   * give 99.
   */
  public static int getExtensionCode(String name) {
    if (name == null) return 99;
    String ext = AppUtils.getExtension(name);

    if ("jpeg".equals(ext) || "jpe".equals(ext) || "jpg".equals(ext)) {
      return 10;
    } else if ("png".equals(ext)) {
      return 20;
    } else if ("gif".equals(ext)) {
      return 30;
    } else if ("bmp".equals(ext)) {
      return 40;
    } else if ("webp".equals(ext)) {
      return 50;
    } else if ("tif".equals(ext) || "tiff".equals(ext)) {
      return 54;
    } else if ("heic".equals(ext)) {
      return 51;
    } else if ("avif".equals(ext) || "avifs".equals(ext)) {
      return 52;
    } else {
      return 99;
    }
  }

  /**
   * Despite the parameter name this expects a MIME type, compared in lowercase: "IMAGE/PNG" gives
   * 20, while "image/jpg" is not recognized and gives 99.
   */
  public static int getMimeTypeCode(String fileName) {
    if (fileName == null) return 99;
    String fileName2 = fileName.toLowerCase();
    if ("image/jpeg".equals(fileName2)) {
      return 10;
    } else if ("image/png".equals(fileName2)) {
      return 20;
    } else if ("image/gif".equals(fileName2)) {
      return 30;
    } else if ("image/bmp".equals(fileName2)) {
      return 40;
    } else if ("image/webp".equals(fileName2)) {
      return 50;
    } else if ("image/heic".equals(fileName2)) {
      return 51;
    } else if ("image/avif".equals(fileName2)) {
      return 52;
    }
    return 99;
  }

  public static int getListSelectorDrawable() {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return R.drawable.list_selector_white2;
    switch (options & 0xff) {
      case 1: return R.drawable.list_selector_blue;
      case 2: return R.drawable.list_selector_pink;
      case 3: return R.drawable.list_selector_espr;
      case 4: return R.drawable.list_selector_mint;
      case 5: return R.drawable.list_selector_karky;
      case 6: return R.drawable.list_selector_candy;
      default: return R.drawable.list_selector_grey;
    }
  }

  public static int getDialogListSelector() {
    int options = MainActivity.showLast;
    if ((options & 0xff00) == 0x100) return R.drawable.dialog_list_selector_w;
    switch (options & 0xff) {
    case 1: return R.drawable.dialog_list_selector_blue;
    case 2: return R.drawable.dialog_list_selector_pink;
    case 3: return R.drawable.dialog_list_selector_espr;
    case 4: return R.drawable.dialog_list_selector_mint;
    case 5: return R.drawable.dialog_list_selector_karki;
    case 6: return R.drawable.dialog_list_selector_candy;
    default: return R.drawable.dialog_list_selector_grey;
    }
  }

  /**
   * Priorities 1 to 3 pick colored marks and any other value the plain mark; the 0x100 theme
   * switches to its own variants.
   */
  public static int getBookmarkDrawable(int priority) {
    if ((MainActivity.showLast & 0xff00) == 0x100) {
      if (priority == 1) return R.drawable.bookmarkwhite_r;
      else if (priority == 2) return R.drawable.bookmarkwhite_g;
      else if (priority == 3) return R.drawable.bookmarkwhite_b;
      else return R.drawable.bookmark2white;
    }
    if (priority == 1) return R.drawable.bookmark_r;
    else if (priority == 2) return R.drawable.bookmark_g;
    else if (priority == 3) return R.drawable.bookmark_b;
    else return R.drawable.bookmark2;
  }

  static void replaceInPrefList(SharedPreferences prefs,
      String key, String oldPath, String newPath) {
    // A missing key leaves preferences untouched.
    String recent = prefs.getString(key, null);

    if (recent == null) return;

    SharedPreferences.Editor editor = prefs.edit();
    String[] tokens = recent.split("\t");
    String newListStr = replaceTabEntry(tokens, oldPath, newPath);

    if (newListStr != null) {
      editor.putString(key, newListStr);
      editor.apply();
    }
  }

  /**
   * Every entry equal to oldPath is replaced, keeping order. Tabs inside entries become spaces so
   * the joined string splits back into the same entries. String.split returns at least one
   * element, so the call from replaceInPrefList gets a non-null result.
   */
  static String replaceTabEntry(String[] tokens, String oldPath, String newPath) {
    ArrayList<String> list = new ArrayList<String>();
    for (String item : tokens) {
      if (item.equals(oldPath)) list.add(newPath);
      else list.add(item);
    }

    if (list.size() > 0) {
      StringBuilder builder = new StringBuilder();
      for (String str : list) {
        String str2 = str.replace('\t', ' ');
        builder.append('\t').append(str2);
      }
      return builder.substring(1);
    }

    return null;
  }

  /**
   * E.g. stored "a\tb" with p "a" becomes "b", while stored "a" with p "a" has its key removed,
   * because updateRecentList returns null for an empty list.
   */
  static void removeFromPrefList(
      SharedPreferences prefs, String key, String p) {
    String recent = prefs.getString(key, null);

    if (recent == null) return;

    SharedPreferences.Editor editor = prefs.edit();
    String[] tokens = recent.split("\t");
    String newListStr = updateRecentList(tokens, p, false);

    if (newListStr == null) editor.remove(key);
    else editor.putString(key, newListStr);
    editor.apply();
  }

  /**
   * list.remove(path) removes only the first equal entry. With insert, path goes to the front and
   * one element at index maxRecentEntries is dropped. E.g. with a maximum of 3, ["b","c","d"] plus
   * "a" becomes ["a","b","c","d"] and then ["a","b","c"]; reinserting "c" gives ["c","b","d"] with
   * no trim.
   */
  static String updateRecentList(String[] tokens, String path,
      boolean insert) {
    ArrayList<String> list = new ArrayList<String>();
    for (String item : tokens) {
      list.add(item);
    }

    list.remove(path);

    if (insert) {
      list.add(0, path);

      if (list.size() > ImageViewActivity.maxRecentEntries()) {
        list.remove(ImageViewActivity.maxRecentEntries());
      }
    }

    if (list.size() > 0) {
      StringBuilder builder = new StringBuilder();
      for (String str : list) {
        String str2 = str.replace('\t', ' ');
        builder.append('\t').append(str2);
      }
      return builder.substring(1);
    }

    return null;
  }

  /**
   * Removes both bookmark keys for the path in the shared guelga-pref store, then deletes the
   * cache folder, unmarks BookmarkStore and calls migrateRecentList after the edit is applied.
   */
  static void deleteBookmarks(File file,
      Context context) {
    final SharedPreferences prefs =
      context.getSharedPreferences(
      "guelga-pref", 0);

    final SharedPreferences.Editor editor = prefs.edit();
    final String keyBase = file.getAbsolutePath();
    editor.remove("bm-img-" + keyBase);
    editor.remove("bm-txt-" + keyBase);
    // Called for its side effect of deleting the file's cache folder; the returned File is not
    // used.
    AppUtils.getExistingCacheFile(file, context);

    editor.apply();

    BookmarkStore.unmarkPath(file.getAbsolutePath(), true);

    MainActivity.migrateRecentList(prefs, false, context);
  }

  // Deletes the cache folder of the file and returns it when deleted
  synchronized static File getExistingCacheFile(
      File refFile, Context context) {
    File cacheDir = AppUtils.getRemoteCacheFile(refFile.getAbsolutePath(), context);

    // Null both when there is no cache folder and when deletion does not complete.
    if (cacheDir.exists())
      if (AppUtils.deleteRecursively(cacheDir))
        return cacheDir;

    return null;
  }

  /**
   * Depth first. After a failed child it keeps deleting the other children, then skips the
   * directory itself, which is not empty. A null listFiles result counts as no children, so the
   * directory delete is tried directly.
   */
  public static boolean deleteRecursively(File file) {
    if (file.isDirectory()) {
      File[] files = file.listFiles();
      boolean deleted = true;
      if (files != null) {
        for (File child : files) {
          deleted &= deleteRecursively(child);
        }
      }
      return deleted && file.delete();
    }
    return file.delete();
  }

  /**
   * Shifts HSV value by 0.4 to the other side: 0.9 gives 0.5, 0.3 gives 0.7, and exactly 0.4 gives
   * 0.8. Hue and saturation stay, and HSVToColor returns an opaque color, so the input alpha is
   * lost.
   */
  static int adjustColorValue(int color) {
    float[] hsv = new float[3];
    Color.colorToHSV(color, hsv);

    final float offset = 0.4f;

    if (hsv[2] > offset)
      hsv[2] -= offset;
    else
      hsv[2] += offset;

    return Color.HSVToColor(hsv);
  }

  /**
   * Merges each file's removeAndRecord result into one map. A file joins refreshed when the map
   * built so far holds true for it. Afterwards every true entry in the whole map, which can
   * include files not passed in, gets the deleteBookmarks cleanup in one editor batch, followed by
   * one migrateRecentList call.
   */
  synchronized static List<File> processBookmarkedFiles(
      List<File> currentFiles, Activity activity) {
    BookmarkChecker checker = new BookmarkChecker(activity);
    HashMap<File,Boolean> reEventMap = new HashMap<File,Boolean>();

    List<File> refreshed = new ArrayList<File>();

    for (File file : currentFiles) {
      reEventMap.putAll(checker.removeAndRecord(file));

      Boolean val = reEventMap.get(file);
      if (val != null && val) {
        refreshed.add(file);
      }
    }

    if (reEventMap.size() > 0) {
      final SharedPreferences prefs =
      activity.getSharedPreferences(
      "guelga-pref", 0);

      final SharedPreferences.Editor editor = prefs.edit();

      for (File file : reEventMap.keySet()) {
        boolean bval = reEventMap.get(file);
        if (bval) {
          // bookmark removed
          final String keyBase = file.getAbsolutePath();
          editor.remove("bm-img-" + keyBase);
          editor.remove("bm-txt-" + keyBase);
          AppUtils.getExistingCacheFile(file, activity);
          BookmarkStore.unmarkPath(file.getAbsolutePath(), true);
        }
      }

      editor.apply();

      MainActivity.migrateRecentList(prefs, false, activity);
    }

    return refreshed;
  }

  /**
   * Single-file form of processBookmarkedFiles. It returns whether the map holds true for
   * currentFile; an empty map returns false without touching preferences.
   */
  synchronized static boolean processBookmarkFile(
      File currentFile, Activity activity) {
    HashMap<File,Boolean> reEventMap = new BookmarkChecker(activity).removeAndRecord(currentFile);

    if (reEventMap.size() > 0) {
      Boolean val = reEventMap.get(currentFile);
      boolean updated = (val != null && val);

      final SharedPreferences prefs =
        activity.getSharedPreferences(
        "guelga-pref", 0);

      final SharedPreferences.Editor editor = prefs.edit();

      for (File file : reEventMap.keySet()) {
        boolean bval = reEventMap.get(file);
        if (bval) {
          // bookmark removed
          final String keyBase = file.getAbsolutePath();
          editor.remove("bm-img-" + keyBase);
          editor.remove("bm-txt-" + keyBase);
          AppUtils.getExistingCacheFile(file,activity);
          BookmarkStore.unmarkPath(file.getAbsolutePath(), true);
        }
      }

      editor.apply();

      MainActivity.migrateRecentList(prefs, false, activity);
      return updated;
    }

    return false;
  }

  /**
   * The sign of the long difference is mapped to 1 or -1 instead of being cast to int, which would
   * keep only the low 32 bits; ties are broken by compareNames.
   */
  static int compareByValueThenName(long value1, long value2, String name1, String name2) {
    long diff = value1 - value2;
    if (diff > 0) return 1;
    if (diff < 0) return -1;
    return compareNames(name1, name2);
  }

  public static int compareNames(String name1, String name2) {
    // Bit 0x2000 of fileOpt2 makes name order ignore case.
    if ((MainActivity.fileOpt2 & 0x2000) != 0) {
      return NaturalComparator.compare(name1.toLowerCase(), name2.toLowerCase());
    }
    return NaturalComparator.compare(name1, name2);
  }

  static int compareAppVersions(String version1, String version2) {
    String[] parts1 = version1.split("\\.");
    String[] parts2 = version2.split("\\.");
    try {
      if (parts1.length > 0 && parts2.length > 0) {
        int diff = Integer.parseInt(parts1[0]) - Integer.parseInt(parts2[0]);
        if (diff == 0) {
          diff = (parts1.length > 1 ? Integer.parseInt(parts1[1]) : 0)
              - (parts2.length > 1 ? Integer.parseInt(parts2[1]) : 0);
          if (diff == 0) {
            return (parts1.length > 2 ? Integer.parseInt(parts1[2]) : 0)
                - (parts2.length > 2 ? Integer.parseInt(parts2[2]) : 0);
          }
        }
        return diff;
      }
    } catch (Exception ex) {}
    return 0;
  }

  /**
   * Any number of parts, with a result of -1, 0 or 1. Missing parts count as 0, so "1.2" equals
   * "1.2.0"; unlike compareAppVersions, a non-numeric part lets NumberFormatException escape.
   */
  static int compareDottedNumbers(String version1, String version2) {
    String[] parts1 = version1.split("\\.");
    String[] parts2 = version2.split("\\.");
    int max = Math.max(parts1.length, parts2.length);
    for (int i = 0; i < max; i++) {
      int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
      int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
      if (num1 < num2) return -1;
      if (num1 > num2) return 1;
    }
    return 0;
  }

  /**
   * Converts sp to pixels, including the user's font scale, truncated toward zero.
   */
  public static int applySpDimension(Context context, float value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
        context.getResources().getDisplayMetrics());
  }

  /**
   * Same idea through scaledDensity directly, truncated: 14 at 3.0 gives 42.
   */
  public static int toScaledPixels(Context context, float value) {
    return (int) (value * context.getResources().getDisplayMetrics().scaledDensity);
  }

  /**
   * Truncates the product: 10.5 dp at density 2.75 is 28.875, returned as 28.
   */
  public static int dpToPixels(Context context, float value) {
    if (density == 0f) {
      density = context.getResources().getDisplayMetrics().density;
    }
    return (int) (value * density);
  }

  /**
   * Returns null for null text or for an '=' too near the end to carry two hex digits.
   */
  public static String decodeQuotedPrintable(String text, String charset)
      throws UnsupportedEncodingException {
    byte[] bytes = decodeQuotedBytes(text);
    if (bytes != null) return new String(bytes, charset);
    return null;
  }

  /**
   * "=XY" becomes one byte from two hex digits, e.g. "=C3=A9" gives the bytes C3 A9, "é" in UTF-8.
   * Other chars are written as their low 8 bits, since ByteArrayOutputStream.write(int) keeps only
   * the low byte. An '=' without two following chars makes the whole result null.
   */
  private static final byte[] decodeQuotedBytes(String text) {
    if (text == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      if (ch == '=') {
        i++;
        try {
          int high = Character.digit(chars[i], 16);
          i++;
          out.write((char) ((high << 4) + Character.digit(chars[i], 16)));
        } catch (ArrayIndexOutOfBoundsException ex) {
          return null;
        }
      } else {
        out.write(ch);
      }
    }
    return out.toByteArray();
  }

  // Decodes an RFC 2047 encoded word ("=?charset?B|Q?text?=")
  public static String decodeMimeHeader(String text) throws UnsupportedEncodingException {
    if (!text.startsWith("=?")) return text;
    // Splitting on '?' gives "=", charset, encoding letter, encoded text and "=". E.g.
    // "=?UTF-8?B?w6k=?=" decodes "w6k=" from Base64 to "é". In the Q form '_' becomes a space
    // before decoding, so "=?UTF-8?Q?a_b?=" gives "a b". Any other letter returns null.
    String[] parts = text.split("[?]");
    if (parts[2].equals("B")) {
      return new String(Base64.decode(parts[3], Base64.DEFAULT), parts[1]);
    }
    if (parts[2].equals("Q")) {
      return decodeQuotedPrintable(parts[3].replace('_', ' '), parts[1]);
    }
    return null;
  }

  // 0: not encrypted or unreadable, 1: not a PDF, 2: encrypted PDF
  static int getPdfEncryptionState(InputStream stream) {
    try {
      // With fewer than 4 bytes available, this goes straight to the final close and returns 1.
      if (stream.available() >= 4) {
        byte[] buf = new byte[2048];
        stream.read(buf, 0, 4);
        if (buf[0] == '%' && buf[1] == 'P' && buf[2] == 'D' && buf[3] == 'F') {
          int available = stream.available();
          // Only the last 2048 bytes are read, the part that holds the trailer; available() is
          // taken as the remaining length when skipping to it.
          if (available > 2048) stream.skip(available - 2048);
          int len = 0;
          int read;
          while ((read = stream.read(buf, len, 2048 - len)) > 0) {
            len += read;
          }
          stream.close();
          stream = null;
          // Decoded only to search ASCII keywords. /Encrypt, /Root and /ID must all follow the
          // last "trailer"; if any is missing, or there is no trailer in the tail, the result is
          // 0.
          String tail = new String(buf, 0, len, "UTF-8");
          int pos = tail.lastIndexOf("trailer");
          if (pos < 0) return 0;
          pos += 7;
          if (tail.indexOf("/Encrypt ", pos) < 0) return 0;
          if (tail.indexOf("/Root ", pos) < 0) return 0;
          if (tail.indexOf("/ID ", pos) < 0) return 0;
          return 2;
        }
      }
    } catch (Exception ex) {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception ex2) {}
      }
      return 0;
    } catch (Throwable ex) {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception ex2) {}
      }
      throw ex;
    }
    try {
      stream.close();
    } catch (Exception ex) {}
    return 1;
  }

  /**
   * Covers CJK radicals, the ideographic space, hiragana, katakana, ideographs and compatibility
   * ideographs, Yi syllables and radicals, small-form symbols and fullwidth digits. With
   * includeSmallKana false, small kana, sound marks and iteration marks are excluded: small ya
   * U+3083 gives false while ya U+3084 gives true.
   */
  static final boolean isCjkChar(char c, boolean includeSmallKana) {
    if (c >= '\u2e80' && c <= '\u2fff') return true;
    if (c == '\u3000') return true;
    if (c >= '\u3040' && c <= '\u309f') {
      if (includeSmallKana) return true;
      return !(c == '\u3041' || c == '\u3043' || c == '\u3045' || c == '\u3047'
          || c == '\u3049' || c == '\u3063' || c == '\u3083' || c == '\u3085'
          || c == '\u3087' || c == '\u308e' || c == '\u3095' || c == '\u3096'
          || (c >= '\u309b' && c <= '\u309e'));
    }
    if (c >= '\u30a0' && c <= '\u30ff') {
      if (includeSmallKana) return true;
      return !(c == '\u30a0' || c == '\u30a1' || c == '\u30a3' || c == '\u30a5'
          || c == '\u30a7' || c == '\u30a9' || c == '\u30c3' || c == '\u30e3'
          || c == '\u30e5' || c == '\u30e7' || c == '\u30ee' || c == '\u30f5'
          || c == '\u30f6' || (c >= '\u30fb' && c <= '\u30fe'));
    }
    if (c >= '\u3400' && c <= '\u4db5') return true;
    if (c >= '\u4e00' && c <= '\u9fbb') return true;
    if (c >= '\uf900' && c <= '\ufad9') return true;
    if (c >= '\ua000' && c <= '\ua48f') return true;
    if (c >= '\ua490' && c <= '\ua4cf') return true;
    if (c >= '\ufe62' && c <= '\ufe66') return true;
    return c >= '\uff10' && c <= '\uff19';
  }

  /**
   * Colors the text between the first pair of '#' with the theme accent, without bold.
   */
  public static CharSequence highlightText(String str) {
    int hlColor = getThemeAccentColor();
    return highlightSegment(str, hlColor, false);
  }

  /**
   * The '#' markers are removed and segment 1 is colored. E.g. "Open #3# files" gives "Open 3
   * files" with chars 5..6 colored. Only the first three segments are joined, so "a#b#c#d" gives
   * "abc". Text without '#' comes back as the plain String.
   */
  public static CharSequence highlightSegment(String strText,
      int hlColor, boolean strong) {
    String[] segments = strText.split("#");

    if (segments.length > 1) {
      StringBuilder hlString = new StringBuilder();
      hlString.append(segments[0]).append(segments[1]);
      if (segments.length > 2) {
        hlString.append(segments[2]);
      }

      SpannableStringBuilder string =
        new SpannableStringBuilder(hlString);
      string.setSpan(new ForegroundColorSpan(hlColor),
        segments[0].length(), segments[0].length() + segments[1].length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      if (strong)
        string.setSpan(new StyleSpan(Typeface.BOLD),
          segments[0].length(), segments[0].length() + segments[1].length(),
          Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      return string;
    } else {
      return strText;
    }
  }

  /**
   * Splits at ':' and keeps the first two segments, the colon dropped. E.g. "Size:12" gives
   * "Size12" with "12" colored and scaled; text without ':' comes back unchanged.
   */
  static CharSequence styleSpanWithSize(
      String strText, int textColor, float relativeSize) {
    String[] segments = strText.split(":");

    if (segments.length > 1) {
      StringBuilder hlString = new StringBuilder();
      hlString.append(segments[0]).append(segments[1]);
      SpannableStringBuilder string = new SpannableStringBuilder(hlString);
      string.setSpan(new ForegroundColorSpan(textColor),
        segments[0].length(), segments[0].length() + segments[1].length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      string.setSpan(new RelativeSizeSpan(relativeSize),
        segments[0].length(), segments[0].length() + segments[1].length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      return string;
    } else {
      return strText;
    }
  }

  /**
   * Up to two colored runs, segments 1 and 3. Segments 3 and 4 are added only when five or more
   * segments exist: "a#b#c#d#e" gives "abcde" with b and d colored, while "a#b#c#d" gives "abc"
   * with only b colored.
   */
  static CharSequence highlightTwoSegments(String strText) {
    String[] segments = strText.split("#");

    if (segments.length > 1) {
      StringBuilder hlString = new StringBuilder();
      hlString.append(segments[0]).append(segments[1]);

      if (segments.length > 2) {
        hlString.append(segments[2]);
      }
      if (segments.length > 4) {
        hlString.append(segments[3]).append(segments[4]);
      }

      int hlColor = getThemeAccentColor();
      SpannableStringBuilder string =
        new SpannableStringBuilder(hlString);

      string.setSpan(new ForegroundColorSpan(hlColor),
        segments[0].length(), segments[0].length() + segments[1].length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      if (segments.length > 4) {
        string.setSpan(new ForegroundColorSpan(hlColor),
          segments[0].length() + segments[1].length() + segments[2].length(),
          segments[0].length() + segments[1].length() + segments[2].length() + 
          segments[3].length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }
      return string;
    } else {
      return strText;
    }
  }

  static CharSequence styleHighlight(String strText) {
    int hlColor = getThemeAccentColor();
    return highlightSegment(strText, hlColor, true);
  }

  /**
   * The int is used as the text color, with the relative size fixed at 0.7.
   */
  static CharSequence styleTitleWithColor(
      String strText, int fixup) {
    return styleSpanWithSize(strText, fixup, 0.7f);
  }

  /**
   * Everything after the first newline gets the text color with its alpha set to 0xb0, italic and
   * 90% size: 0xff336699 becomes 0xb0336699. A newline at index 0, or none, leaves the text plain.
   */
  public static CharSequence styleSubtitle(String strText, int textColor) {
    int positi = strText.indexOf("\n");
    if (positi > 0) {
      int start = positi + 1;
      int end = strText.length();
      int color = (textColor & 0xffffff | 0xb0000000);
      SpannableStringBuilder stringbuilder = 
        new SpannableStringBuilder(strText);
      stringbuilder.setSpan(new ForegroundColorSpan(
        color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      stringbuilder.setSpan(new StyleSpan(Typeface.ITALIC),
        start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      stringbuilder.setSpan(new RelativeSizeSpan(0.9f),
        start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      return stringbuilder;
    } else {
      return strText;
    }
  }

  /**
   * Splits at the first blank line. The header is kept, and the body is indented by two spaces at
   * its start and after each newline, then scaled to 90%. pos2 indexes the original text where an
   * unindented tail begins, colored with prefColor when non-zero. E.g. "T\n\nab\ncd" with pos2 0
   * gives "T\n\n  ab\n  cd".
   */
  public static CharSequence styleBody(
      String strText, int pos2, int prefColor) {
    int posbdy = strText.indexOf("\n\n");

    if (posbdy > 0) {
      posbdy = posbdy + 2;
      boolean shouldHighlight = false;

      String hostpart = strText.substring(0, posbdy);

      String descPart;
      String hrefText;
      if (pos2 > 0) {
        descPart = strText.substring(posbdy, pos2).replace("\n", "\n  ");
        hrefText = strText.substring(pos2);
        shouldHighlight = true;
      } else {
        descPart = strText.substring(posbdy).replace("\n", "\n  ");
        hrefText = "";
      }
      int textlen = descPart.length();

      StringBuilder hlString = new StringBuilder();
      hlString.append(hostpart).append("  ").append(descPart);
      if (hrefText.length() > 0) {
        hlString.append(hrefText);
      }

      SpannableStringBuilder stringbuilder = 
        new SpannableStringBuilder(hlString);
      stringbuilder.setSpan(new RelativeSizeSpan(0.9f),
        hostpart.length() + 2, hlString.length(),
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

      if (shouldHighlight && prefColor != 0) {
        stringbuilder.setSpan(new ForegroundColorSpan(prefColor),
          hostpart.length() + 2 + textlen, hlString.length(),
          Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
      }

      return stringbuilder;
    } else {
      return strText;
    }
  }

  /**
   * Indented, scaled body with no separately colored tail.
   */
  public static CharSequence styleParagraphs(String strText) {
    return styleBody(strText, 0, 0);
  }

  /**
   * Slash always shows the keyboard notice. Arrow and page keys show it only until it has been
   * confirmed once (keyboard 1). A true return means the event was consumed.
   */
  synchronized static boolean handleKeyEvent(
      final Activity p, KeyEvent event,
      int keybdinit) {
    int code = event.getKeyCode();
    // && binds tighter than ||, so slash matches whatever keyboard holds, while the arrow and page
    // keys match only while it is 0.
    if (code == KeyEvent.KEYCODE_SLASH ||
        MainActivity.keyboard == 0 && (code == KeyEvent.KEYCODE_DPAD_LEFT ||
        code == KeyEvent.KEYCODE_DPAD_UP ||
        code == KeyEvent.KEYCODE_PAGE_UP ||
        code == KeyEvent.KEYCODE_DPAD_RIGHT ||
        code == KeyEvent.KEYCODE_DPAD_DOWN ||
        code == KeyEvent.KEYCODE_PAGE_DOWN)) {
      final MessageDialog dlg = new MessageDialog(p,
        p.getString(R.string.keyboardinit), p.getString(keybdinit),
        p.getString(R.string.ook), false, false, false, null, false) {
        @Override
        public void onConfirmed() {
          MainActivity.keyboard = 1;
          MainActivity.savePreferences(p);
        }
      };
      // The event is reported as consumed at once; keyboard changes only if the user confirms, so
      // until then those keys keep bringing the notice back.
      dlg.resizeDialog();
      return true;
    } else {
      return false;
    }
  }
}
