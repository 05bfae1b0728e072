/*
 * Fits a title, optionally preceded by a date, into a width by cutting it and adding "...", at the
 * start, middle or end as MainActivity.viewOptFlags selects. An instance comes from forLocale,
 * which picks a WideCharChecker, and setPaint must run before any measuring because it supplies
 * the paint and the fixed widths. ASCII characters and those the checker accepts are measured one
 * at a time and cached in widthCache; every other character counts as charWidth.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;

import java.util.Locale;

import my.maru2.R;

/**
 * Measures and shortens single-line text. All widths are kept in hundredths of a pixel.
 */
public class TextEllipsizer {
	int spaceWidth;
	int ellipsisWidth;
	Paint paint;
	@SuppressLint("UseSparseArrays")
	SparseArray<Integer> widthCache = new SparseArray<Integer>();
	/**
	 * Reused one-character buffer, so measuring a single char needs no new String.
	 */
	char[] charBuffer = new char[1];
	WideCharChecker charChecker;
	// width used for every character that is neither ASCII nor accepted by the checker
	int charWidth;
	StringBuilder builder = new StringBuilder();
	/**
	 * measureText keeps its loop state in these fields, and cachedWidth below is scratch shared by
	 * all methods, so concurrent calls on one instance would interfere.
	 */
	int runningWidth, index;
	int textLength;
	char currentChar;
	Integer cachedWidth;

	private TextEllipsizer(WideCharChecker cjk) {
		charChecker = cjk;
	}

	/**
	 * The sample chosen per language sets charWidth; e.g. a glyph 17.5 px wide yields 1750.
	 */
	static int measureSampleWidth(Context context, Paint paintObj) {
		String lang = AppUtils.getLocale().getLanguage();
		final String sample;
		if (lang.equals(Locale.KOREAN.getLanguage()) || lang.equals(Locale.ENGLISH.getLanguage()))
			sample = "가";
		else if ("TH".equalsIgnoreCase(lang))
			sample = "ก";
		else if ("RU".equalsIgnoreCase(lang) || "VN".equalsIgnoreCase(lang))
			sample = "É";
		else
			sample = context.getString(R.string.sample_text);
		return (int) (paintObj.measureText(sample) * 100);
	}

	/**
	 * Languages other than Chinese, Japanese and the Latin list get NoWideCharChecker, so only
	 * ASCII is measured individually.
	 */
	static TextEllipsizer forLocale(Locale locale) {
		String lang = locale.getLanguage();

		if (lang.equals(Locale.CHINESE.getLanguage()))
			return new TextEllipsizer(new ChineseCharChecker());
		else if (lang.equals(Locale.JAPANESE.getLanguage()))
			return new TextEllipsizer(new JapaneseCharChecker());
		else if (isLatinLanguage(lang))
			return new TextEllipsizer(new LatinCharChecker());
		else
			return new TextEllipsizer(new NoWideCharChecker());
	}

	public static boolean isLatinLanguage(String lang) {
		return lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage())
				|| lang.equalsIgnoreCase("da")
				|| lang.equalsIgnoreCase("nl")
				|| lang.equalsIgnoreCase(Locale.FRENCH.getLanguage())
				|| lang.equalsIgnoreCase(Locale.GERMAN.getLanguage())
				|| lang.equalsIgnoreCase("fi")
				|| lang.equalsIgnoreCase("is")
				|| lang.equalsIgnoreCase("ga")
				|| lang.equalsIgnoreCase(Locale.ITALIAN.getLanguage())
				|| lang.equalsIgnoreCase("es")
				|| lang.equalsIgnoreCase("no")
				|| lang.equalsIgnoreCase("pt");
	}

	private String truncateEnd(String text, int width, boolean ellipsized) {
		if (width == 0) return "";
		int runningWidth = 0;
		int count = text.length();
		for (int i = 0; i < count; i++) {
			char currentChar = text.charAt(i);
			// ASCII and checked characters are measured one by one and cached
			if (currentChar >= 0 && currentChar < 0x80 || charChecker.isWide(currentChar)) {
				if ((cachedWidth = widthCache.get(currentChar)) == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
					widthCache.put(currentChar, cachedWidth);
				}
				runningWidth += cachedWidth;
			} else
				runningWidth += charWidth;
			// On the last character both tests pass, so text is cut only before its final
			// character and may come back whole even if it overflows. Example with 1000 per char,
			// ellipsis 1500 and width 3000: "abc" stops at i=1 because 2000 + 1500 >= 3000, giving
			// "a...".
			if (ellipsized ? (runningWidth + ellipsisWidth < width || count - i <= 1) : (runningWidth < width || count - i <= 1))
				continue;
			// Even the first character, plus the ellipsis when requested, does not fit.
			if (i == 0)
				return "";
			else
				return ellipsized ? text.substring(0, i) + "..." : text.substring(0, i);
		}
		return text;
	}

	private String truncateMiddle(String text, int width) {
		if (width == 0) return "";
		int runningWidth = 0;
		int count = text.length();
		// Start of the tail kept after the ellipsis; it moves left one character per step.
		int laterIndex = count - 1;
		for (int i = 0; i < count; i++) {
			char currentChar = text.charAt(i);
			if (currentChar >= 0 && currentChar < 0x80 || charChecker.isWide(currentChar)) {
				if ((cachedWidth = widthCache.get(currentChar)) == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
					widthCache.put(currentChar, cachedWidth);
				}
				runningWidth += cachedWidth;
			} else
				runningWidth += charWidth;
			// Checked before the tail character is added. Example with 1000 per char, ellipsis
			// 1500 and width 6000: "abcdefg" adds a, g, b, f, then c reaches 5000 + 1500 and
			// returns "ab...fg".
			boolean isRemaining = runningWidth + ellipsisWidth < width;
			if (!isRemaining && i > 0)
				return text.substring(0, i) + "..." + text.substring(laterIndex, count);
			else if (!isRemaining && i == 0)
				return "";
			// also take one character from the end of the text
			laterIndex = count - i - 1;
			if (laterIndex > i) {
				currentChar = text.charAt(laterIndex);
				if (currentChar >= 0 && currentChar < 0x80 || charChecker.isWide(currentChar)) {
					if ((cachedWidth = widthCache.get(currentChar)) == null) {
						charBuffer[0] = currentChar;
						cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
						widthCache.put(currentChar, cachedWidth);
					}
					runningWidth += cachedWidth;
				} else
					runningWidth += charWidth;
			}
			// When head and tail meet, the whole text is returned if it fits without an ellipsis.
			if ((i == laterIndex || laterIndex - 1 == i) && runningWidth <= width)
				return text;
			if (runningWidth + ellipsisWidth < width)
				continue;
			if (i == 0)
				return "";
			else
				return text.substring(0, i) + "..." + text.substring(laterIndex, count);
		}
		return text;
	}

	void setPaint(Context context, Paint paintObj) {
		paint = paintObj;
		// charWidth, ellipsisWidth and spaceWidth are all set here; until this call paint is null.
		charWidth = measureSampleWidth(context, paintObj);
		ellipsisWidth = (int) (paint.measureText("...") * 100);
		// Three spaces, matching the "   " that ellipsize puts between date and title.
		spaceWidth = (int) (paint.measureText("   ") * 100);
	}

	int measureText(String text) {
		runningWidth = 0;
		int count = textLength = text.length();
		for (index = 0; index < count; index++) {
			currentChar = text.charAt(index);
			if (currentChar >= 0 && currentChar < 0x80 || charChecker.isWide(currentChar)) {
				if ((cachedWidth = widthCache.get(currentChar)) == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
					widthCache.put(currentChar, cachedWidth);
				}
				runningWidth += cachedWidth;
			} else
				runningWidth += charWidth;
		}
		return runningWidth;
	}

	String ellipsize(String date, String separator, String title, int chars) {
		if (title == null) return "";
		// chars is multiplied by 100 to match the hundredths-of-a-pixel widths. The date and the
		// separator, each with three spaces, are taken from that budget. Example: chars 300, date
		// 6000, separator 500 and spaceWidth 900 leave 30000 - 6900 - 1400 = 21700.
		int space = chars * 100, imageWidth = (date != null) ? (measureText(date) + spaceWidth) : 0, separatorWidth = measureText(separator) + spaceWidth;
		space -= (imageWidth + separatorWidth);
		// Middle truncation wins when both flag bits are set.
		if ((MainActivity.viewOptFlags & 0x1000) != 0) {
			// ellipsis in the middle
			title = truncateMiddle(title, space);
			return date != null ? date + "   " + title : title;
		} else if ((MainActivity.viewOptFlags & 0x2000) != 0) {
			// ellipsis at the end
			title = truncateEnd(title, space, true);
			return date != null ? date + "   " + title : title;
		} else {
			// ellipsis at the start: shorten the reversed title, then reverse it back
			builder.setLength(0);
			builder.append(title);
			title = truncateEnd(builder.reverse().toString(), space, true);
			builder.setLength(0);
			builder.append(title);
			return date != null ? (date + "   " + builder.reverse().toString()) : builder.reverse().toString();
		}
	}

	/**
	 * Decides which non-ASCII characters are measured individually rather than counted as
	 * charWidth.
	 */
	static interface WideCharChecker {
		public boolean isWide(char c);
	}

	static class NoWideCharChecker implements WideCharChecker {
		@Override
		public boolean isWide(char c) {
			return false;
		}
	}

	static class ChineseCharChecker implements WideCharChecker {
		@Override
		public boolean isWide(char c) {
			// Accepts the CJK Symbols and Punctuation block and the Halfwidth and Fullwidth Forms
			// block.
			return c >= '\u3000' && c <= '\u303F' || c >= '\uFF00' && c <= '\uFFEF';
		}
	}

	static class JapaneseCharChecker implements WideCharChecker {
		@Override
		public boolean isWide(char c) {
			// Like the Chinese range, but it also covers Hiragana and Katakana up to U+30FF.
			return c >= '\u3000' && c <= '\u30FF' || c >= '\uFF00' && c <= '\uFFEF';
		}
	}

	static class LatinCharChecker implements WideCharChecker {
		@Override
		public boolean isWide(char c) {
			// Covers Latin-1 Supplement from the no-break space through Latin Extended-B, plus
			// most of Latin Extended Additional.
			return c >= 0xA0 && c <= 0x24F || c >= 0x1E02 && c <= 0x1EF3;
		}
	}
}
