/*
 * Reading view that holds the text appearance settings on top of TextPageView: background and text
 * colors, typeface choice, text size, line spacing, letter width and margins, plus the short
 * labels and the last-position record built from them. Most setters read the current value from
 * textPaint2 or the padding, step and clamp it, then pass the full set to applyTextStyle, so
 * changing one setting keeps the others. Color setters keep textPaint2, highlightPaint, the bitmap
 * from loadBitmap and any BookReader document in step. Bit 24 of MainActivity.optionFlags decides
 * whether the highlight follows the text color or the header color. Typefaces are created lazily
 * and cached in shared fields, and the font switchers only restyle when the typeface differs by
 * reference from the one in use.
 */
package my.garlelio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import my.maru2.R;

import org.mozilla.universalchardet.Constants;

public class TextViewView extends TextPageView {
	
	/**
	 * Fixed list of charset names, mostly from the detector library's constants, with ISO-8859-1
	 * last.
	 */
	static public List<String> charsetNames = Arrays.asList(Constants.CHARSET_UTF_8, Constants.CHARSET_EUC_KR, Constants.CHARSET_UTF_16LE, Constants.CHARSET_UTF_16BE, Constants.CHARSET_SHIFT_JIS,
			Constants.CHARSET_EUC_JP, Constants.CHARSET_GB18030, Constants.CHARSET_BIG5, Constants.CHARSET_WINDOWS_1252, "ISO-8859-1");
	
	static int lastDisplayMode;
	static int layoutMode;
	
	/**
	 * Color string last applied: either the value passed to setColorFromSpec or the "hsv#" plus
	 * hex form built by setHsvColor, which setColorFromSpec can parse again.
	 */
	String colorSpec;
	public TextViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static String formatPercent(DocumentSource doc, int pagePos) {
		int pos2 = (int)doc.mapProgress(pagePos);
		// Gives "40%" when mapProgress returns the same value, else both values, e.g.
		// "40%/(37%)".
		return pagePos == pos2? String.valueOf(pagePos) + '%' : pagePos + "%/(" + pos2 + "%)";
	}
	
	/**
	 * Recomputes only the highlight color with the same bit-24 rule as the color setters and
	 * redraws; the background and text colors stay as they are.
	 */
	void applyStatusColors() {
		int br = (MainActivity.optionFlags & (1<<24)) != 0 ? textPaint2.getColor() : getHeaderColor();
		highlightPaint.setColor(br);
		loadBitmap(br);
		invalidate();
	}

	/**
	 * Parses the background as hex after skipping a 4-character "hsv#" prefix, or else one leading
	 * character. Parsing into a long and casting keeps 8-digit ARGB values: "hsv#ff336699" gives
	 * 0xFF336699, which Integer.parseInt would reject as too large. fg becomes the text color,
	 * hsvBuffer is refreshed from the background, and redraw false leaves the invalidate to the
	 * caller.
	 */
	@Override
	void setColorFromSpec(int fg, String cvalue, boolean redraw) {
		colorSpec = cvalue;
		int displayOffset = cvalue.startsWith("hsv#")? 4 : 1;
		int br = (int)Long.parseLong(cvalue.substring(displayOffset), 16);
		setBackgroundColor(br);
		textPaint2.setColor(fg);
		Color.colorToHSV(br, hsvBuffer);
		if(document != null && document instanceof BookReader) ((BookReader)document).setTextColor(fg);
		// With bit 24 of optionFlags set the highlight takes the text color just set, otherwise
		// the header color; loadBitmap gets the same color.
		br = (MainActivity.optionFlags & (1<<24)) != 0 ? textPaint2.getColor() : getHeaderColor();
		highlightPaint.setColor(br);
		loadBitmap(br);
		if(redraw) invalidate();
	}
	
	/**
	 * Builds the text color from fg, bg and br as red, green and blue in that order; the
	 * background is untouched, and the highlight only follows when bit 24 is set.
	 */
	void setRgbColor(int fg, int bg, int br) {
		int clr = Color.rgb(fg, bg, br);
		textPaint2.setColor(clr);
		if(document != null && document instanceof BookReader) ((BookReader)document).setTextColor(clr);
		if((MainActivity.optionFlags & (1<<24)) != 0) {
			highlightPaint.setColor(clr);
			loadBitmap(clr);
		}
		invalidate();
	}

	/**
	 * With buttonColor true, h, s and v are read as red, green and blue and hsvBuffer is filled
	 * from the result; otherwise h is a hue in degrees and s and v are percentages, so 210, 50, 80
	 * become hue 210, saturation 0.5, value 0.8.
	 */
	void setHsvColor(int fg, int h, int s, int v, boolean buttonColor) {
		int bg;
		if(buttonColor) {
			bg = Color.rgb(h, s, v);
			Color.colorToHSV(bg, hsvBuffer);
		} else {
			hsvBuffer[0] = h;
			hsvBuffer[1] = s / 100f;
			hsvBuffer[2] = v / 100f;
			bg = Color.HSVToColor(hsvBuffer);
		}
		// Stored with the prefix so setColorFromSpec reads it back at offset 4; the color here is
		// opaque, so toHexString always gives 8 digits.
		colorSpec = "hsv#" + Integer.toHexString(bg);
		setBackgroundColor(bg);		// 배경
		textPaint2.setColor(fg);
		// fg is reused to hold the highlight color chosen by the bit-24 rule.
		fg = (MainActivity.optionFlags & (1<<24)) != 0 ? textPaint2.getColor() : getHeaderColor();
		highlightPaint.setColor(fg);
		loadBitmap(fg);
		invalidate();
	}
	
	/**
	 * Same as setRgbColor when isRgb is true; otherwise fg is the hue, bg the saturation percent
	 * and h the value percent.
	 */
	void setRgbOrHsvColor(int fg, int bg, int h, boolean isRgb) {
		int color;
		if(isRgb) {
			color = Color.rgb(fg, bg, h);
		} else {
			color = Color.HSVToColor(new float[] {fg, bg / 100f, h / 100f});
		}
		textPaint2.setColor(color);
		if(document != null && document instanceof BookReader) ((BookReader)document).setTextColor(color);
		if((MainActivity.optionFlags & (1<<24)) != 0) {
			highlightPaint.setColor(color);
			loadBitmap(color);
		}
		invalidate();
	}
	
	/**
	 * An empty path selects defaultTypeface; if creation throws, a toast is shown and
	 * defaultTypeface is used. Layout is redone, and embedName cleared, only when the resulting
	 * typeface differs from the current one.
	 */
	@Override
	void setFontFile(String filename) {
		customFontPath = filename;
		try {
			customTypeface = filename.length() > 0 ? Typeface.createFromFile(customFontPath) : defaultTypeface;
		} catch (Exception e) {
			Toast.makeText(activity, R.string.fontloadfail, Toast.LENGTH_SHORT).show();
			customTypeface = defaultTypeface;
		}
		if(textPaint2.getTypeface() != customTypeface) {
			embedName = null;
			applyTextStyle(customTypeface, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}
	
	/**
	 * Clears the custom path and picks the typeface from embedFonts; the check is by reference, so
	 * choosing the name already in use does nothing.
	 */
	@Override
	void setFontByName(String name) {
		customFontPath = "";
		Typeface oldFont = textPaint2.getTypeface();
		if(oldFont != embedFonts.get(name)) {
			embedName = name;
			applyTextStyle(embedFonts.get(name), textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}

	/**
	 * Applies a full saved style in order: base settings through the overload, colors without
	 * redraw, the nav icons, bold, italic, shadow and underline, and last the typeface and metrics
	 * through applyFontStyle.
	 */
	void applyStyle(DocumentSource document, int anim, int clr, String cvalue, float size, float letterWidth, float spacing, String embedBase64,
			int leftMargin, int topMargin, boolean bodyBold, boolean bodyItalic, boolean bodyShadow, boolean bodyUnderline, Window window) {
		applyStyle(document, anim, window, embedBase64);

		// hsv, clr값 일치시키기
		setColorFromSpec(clr, cvalue, false);

		activity.updateNavIcons();
		setBold(bodyBold, false);
		setItalic(bodyItalic, false);
		setShadow(bodyShadow, size);
		setUnderline(bodyUnderline);
		applyFontStyle(embedBase64, size, spacing, letterWidth, topMargin, leftMargin);
	}
	
	void applyFontStyle(String embedBase64, float size, float spacing, float letterWidth, int topMargin, int leftMargin) {
		// font family
		String font = embedBase64;
		Typeface tf = null;
		// A key starting with "embed" uses getDefaultFont and keeps any text after that
		// five-letter prefix as embedName; getDefaultFont returns a typeface, so the name checks
		// below are skipped.
		if(embedBase64.startsWith("embed")) {
			activity.fontEmbedState = 3;
			tf = getDefaultFont();
			if(font.length() > 5) embedName = font.substring(5);
		} else if(font.startsWith("custom")) {
			if(customTypeface != null) tf = customTypeface;
		}
		if(tf == null) {
			if("serif".equals(font)) {
				if(serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
				tf = serifTypeface;
			} else if("pen".equals(font)) {
				// The pen font is loaded once from the file FontSetupActivity reports; on success
				// it is applied and the method returns at once, and a load exception is swallowed
				// so the locale fallback runs.
				if( (tf = penTypeface) == null) {
					FontSetupActivity.clearFontIfUnsupported(AppUtils.getLocale());
					File penFile = FontSetupActivity.getCurrentFontFile(activity);
					if(penFile != null && penFile.canRead()) {
						try {
							penTypeface = Typeface.createFromFile(penFile);
							applyTextStyle(penTypeface, size, spacing, leftMargin, topMargin, letterWidth, false);
							return;
						} catch (Exception e) {}
					}
					// Fallback when the pen file is missing, unreadable or fails to load: a Korean
					// locale uses boldTypeface, others serifTypeface.
					tf = Locale.KOREAN.getLanguage().equals(AppUtils.getLocale().getLanguage()) ? boldTypeface : serifTypeface;
				}
			} else if("hui".equals(font)) {
				if(boldTypeface == null) boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
				tf = boldTypeface;
			} else {
				if(sansTypeface == null) sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
				tf = sansTypeface;
			}
		}
		applyTextStyle(tf, size, spacing, leftMargin, topMargin, letterWidth, false);
	}
	
	/**
	 * Switches to boldTypeface, clearing the custom path and embedName, and restyles only when the
	 * current typeface differs.
	 */
	void useNanumFont() {
		customFontPath = "";
		Typeface oldFont = textPaint2.getTypeface();
		if(oldFont != boldTypeface) {
			embedName = null;
			applyTextStyle(boldTypeface, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}
	
	/**
	 * Moves the left padding by sign pixels and clamps it between 2 dp and padding_max; at density
	 * 2.0 the floor is 4 px, so 5 + (-3) = 2 becomes 4.
	 */
	void adjustPaddingLeft(int sign) {
		int pad = getPaddingLeft() + sign;
		pad = Math.max((int)(2 * TextViewActivity.density), Math.min(pad, activity.getResources().getDimensionPixelSize(R.dimen.padding_max)));
		applyTextStyle(textPaint2.getTypeface(), textPaint2.getTextSize(), lineSpacing, pad, getPaddingTop(), textPaint2.getTextScaleX(), true);
	}
	
	/**
	 * Same clamp as adjustPaddingLeft, applied to the top padding.
	 */
	void adjustPaddingTop(int sign) {
		int pad = getPaddingTop() + sign;
		pad = Math.max((int)(2 * TextViewActivity.density), Math.min(pad, activity.getResources().getDimensionPixelSize(R.dimen.padding_max)));
		applyTextStyle(textPaint2.getTypeface(), textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), pad, textPaint2.getTextScaleX(), true);
	}
	
	void usePenFont() {
		customFontPath = "";
		Typeface oldFont = textPaint2.getTypeface();
		if(oldFont != penTypeface) {
			embedName = null;
			applyTextStyle(penTypeface, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}
	
	/**
	 * Steps the text size by textSizeStep in the direction of sign and clamps it between
	 * defaultGap and defaultDpi before restyling.
	 */
	void adjustTextSize(int sign) {
		float size = textPaint2.getTextSize() + sign * textSizeStep;
		size = Math.max(defaultGap, Math.min(size, defaultDpi));
		applyTextStyle(textPaint2.getTypeface(), size, lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
	}
	
	void useSerifFont() {
		customFontPath = "";
		Typeface oldFont = textPaint2.getTypeface();
		if(oldFont != serifTypeface) {
			embedName = null;
			applyTextStyle(serifTypeface, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}
	
	void setPositionInfo(int pos, String path) {
		charOffsetInPage = pos;
		currentPath = path;
	}
	
	/**
	 * Works in whole percent: lineSpacing 1.2 gives 120 + 10 = 130, stored as 1.3.
	 */
	void adjustLineSpacing(boolean inc) {
		float spacing = Math.round(lineSpacing * 100) + (inc ? 10f : -10f);
		spacing = Math.max(100f, Math.min(spacing, 350f)) / 100f;		// 1.0 ~ 3.5
		applyTextStyle(textPaint2.getTypeface(), textPaint2.getTextSize(), spacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
	}
	
	void useSansFont() {
		customFontPath = "";
		Typeface oldFont = textPaint2.getTypeface();
		if(oldFont != sansTypeface) {
			embedName = null;
			applyTextStyle(sansTypeface, textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint2.getTextScaleX(), true);
		}
	}
	
	/**
	 * Adds wid as a percent step to the horizontal scale: scale 1.0 and wid 0.05 give 100 + 5 =
	 * 105, applied as 1.05.
	 */
	void adjustLetterWidth(float wid) {
		int xSpacing = Math.round(textPaint2.getTextScaleX() * 100) + Math.round(wid * 100);
		xSpacing = Math.max(50, Math.min(xSpacing, 150));		// 50~150%
		applyTextStyle(textPaint2.getTypeface(), textPaint2.getTextSize(), lineSpacing, getPaddingLeft(), getPaddingTop(), xSpacing / 100f, true);
	}
	
	/**
	 * allowAnim true gives the system serif typeface, false the bundled asset cached in
	 * boldTypeface; each is created on first use and reused.
	 */
	Typeface getDefaultFont() {
		if(allowAnim) {
			if(serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			return serifTypeface;
		} else {
			if(boldTypeface == null) boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
			return boldTypeface;
		}
	}
	
	/**
	 * Top padding in dp, truncated, with a "+" sign when positive; zero padding gives "0".
	 */
	String getHPadding() {
		int def = (int)(getPaddingTop() / TextViewActivity.density);
		return def > 0 ? "+" + def : String.valueOf(def);
	}
	
	/**
	 * Builds a tab-separated record of path, position, index label or "-", progress percent and
	 * extra info. Returns null with no document or no Uri, or when the file is missing and its
	 * storage is unreachable; a missing file on reachable storage is removed from the last files
	 * list and gives null while animating is set, otherwise the record is still built.
	 */
	String getLastInfo() {
		if(document == null) return null;
		Uri path = document.getUri();
		String offset = getFileLine();
		if(path == null) return null;
		
		String filePath;
		// Only file Uris are checked on disk; other schemes keep the whole Uri string as the path.
		if("file".equals(path.getScheme())) {
			filePath = path.getPath();
			if(!new File(filePath).exists()) {
				if(StorageUtils.isReachable(activity, filePath)) {
					if(animating) {
						MainActivity.removeLastFiles(activity.getSharedPreferences("guelga-pref", 0), filePath, false);
						return null;
					}
				} else return null;
			}
		} else filePath = path.toString();
		
		String info;
		String n2 = document.getExtraInfo();
		// Type 1 documents always report 100 before mapping and always append the extra info.
		if(document.getType() == 1) {
			info = filePath + '\t' + offset + "\t-\t" + formatPercent(document, 100) + '\t' + n2;
		} else {
			int totalPage = getPageCount();
			// The page index is zero-based, so index 4 of 10 pages becomes 5 and gives 100 * 5 /
			// 10 = 50; with no pages the percent is "0".
			int currentPage = getCurrentPage() + 1;
			String n0 = String.valueOf( totalPage != 0 ? formatPercent(document, 100 * currentPage / totalPage) : 0 );
			if(document.getIndexMode() == 1) info = filePath + '\t' +  offset + '\t' + document.getIndexLabel() + '\t' +  n0;
			else info = filePath + '\t' +  offset + "\t-\t" + n0;
			if(n2 != null) info += '\t' + n2;
		}
		return info;
	}
	
	/**
	 * Text size in units of defaultLayout with one decimal: size 40 and defaultLayout 16 give 2
	 * remainder 8, and 8 * 10 / 16 = 5, so "+2.5"; a zero remainder drops the decimal.
	 */
	String getMyFontSize() {
		int n0 = (int)textPaint2.getTextSize();
		int n1 = n0 / defaultLayout;
		int n2 = n0 % defaultLayout;
		return n2 > 0 ? "+" + n1 + '.' + (n2 * 10 / defaultLayout) : "+" + n1;
	}
	
	String getMyLetterWidth() {
		int scale = Math.round(textPaint2.getTextScaleX() * 100);
		return scale + "%";
	}
	
	/**
	 * Line spacing as extra percent over 1.0: 1.3 gives (1300 - 1000) / 10 = 30, so "30%".
	 */
	String getMyLineSpace() {
		int lineSpace = Math.round((1000 * lineSpacing - 1000) / 10f);
		return lineSpace + "%";
	}
	
	/**
	 * Left padding in dp, formatted like getHPadding.
	 */
	String getMyPadding() {
		int def = (int)(getPaddingLeft() / TextViewActivity.density);
		return def > 0 ? "+" + def : String.valueOf(def);
	}
}
