package my.garlelio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import my.maru2.R;

public class TextPageView extends View {
	boolean atEnd;
	private boolean autoPlay;
	private float baseOffset;
	Bitmap pageBitmap;
	private String clockText;
	int charOffset;
	int charCount;
	boolean justify;
	int currentPage;
	int currentParagraph;
	int currentLine;
	int lastPage;
	int endType; // 1: stopped at the end of the range, 2: stopped at a sentence break
	int lastDrawnLine;
	final Paint textPaint2 = new Paint();
	final Paint highlightPaint = new Paint();
	private final Paint highlightPaint2 = new Paint();
	static float baseTextSize = 24.0f;
	final ArrayList<Integer> lineBreaks;
	private Date dateHolder;
	private float footerSize;
	int linesPerPage;
	int pageCount;
	private BitmapFactory.Options decodeOptions;
	TextViewActivity activity;
	private int viewHeight, viewWidth;
	String currentPath;
	String blankLine;
	final float density;
	private int viewSize;
	private int backgroundColor;
	private final Paint linePaint = new Paint();
	boolean initialized;
	private boolean busy, blinking;
	private float scrollOffset;

	Runnable idleRunnable;
	Runnable onFinish;
	boolean isForward;
	int animCount;
	int[] lineWidths;
	TextLayouter lineSource;
	int lineHeight;
	ImageView clockView;
	BitmapPool foreMap, backMap;
	TextEllipsizer lineMapper;
	int lineIndex;
	int marginPx;
	boolean dragRight;
	CurlPoint dragPoint = new CurlPoint();
	CurlPoint cornerPoint = new CurlPoint();
	CurlPoint scroller = new CurlPoint();
	CurlPoint bottomCorner = new CurlPoint();
	CurlPoint curlStart = new CurlPoint();
	CurlPoint curlEnd = new CurlPoint();
	CurlPoint charPoints = new CurlPoint();
	private Path selectionPath;
	private final Rect pageRect;
	private final Rect clipRect;
	private final Rect clipRect2;
	int charOffsetInPage;
	int highlightStart = -1, highlightEnd = -1;
	int highlightStartLine = -1, highlightEndLine = -1;
	private PointF touchPoint;
	long downTime;
	boolean twoColumn;
	int columnOffset;
	int dividerWidth;

	private void drawPageBackground(Canvas c) {
		c.save();
		Drawable d = getBackground();
		d.setBounds(pageRect);
		d.draw(c);
		int startLine;
		int xOffset;
		boolean animMode;
		if (isForward) {
			startLine = currentLine;
			xOffset = pageRect.left + getPaddingLeft();
			animMode = true;
		}
		else {
			startLine = getPageLine(false);
			xOffset = pageRect.left + getPaddingLeft();
			animMode = false;
		}
		drawText(c, startLine, false, xOffset, animMode);
		c.restore();
	}

	private String getElapsed() {
		long delta = System.currentTimeMillis() - MainActivity.startTime;
		String s;
		// One hour or more shows as zero-padded hours:minutes, so 3,723,000 ms gives "01:02".
		// Under a minute, null is returned.
		if (delta >= 3600000L) {
			final long n2 = delta / 3600000L, n3 = delta % 3600000L / 60000L;
			s = (n2 > 9L ? n2 : ("0" + n2)) + ":" + (n3 > 9L ? n3 : ("0" + n3));
		}
		else {
			if (delta >= 60000L) {
				s = delta / 60000L + activity.getString(R.string.minute);
			}
			else {
				s = null;
			}
		}
		return s;
	}

	private BitmapPool getForeMap() {
		if (foreMap == null) {
			foreMap = new BitmapPool(pageRect.width(), pageRect.height(), currentLine);
		}
		else if (foreMap.pageIndex != currentLine) {
			foreMap.pageIndex = currentLine;
			foreMap.inUse = false;
		}
		return foreMap;
	}

	private String getMaxSuffix() {
		// The widest progress text: "99.9%" in percent mode, or "count/count" in page mode.
		if ((MainActivity.statusOptions & 0xff) == 4) {
			return "99.9%";
		}
		return pageCount + "/" + pageCount;
	}

	private boolean search(boolean forward, int line, int charIndex, String query) {
		String token = lineSource.getText(line);
		// Marker lines are never searched. A backward search with a negative charIndex scans the
		// whole line from its end.
		if (token != null && (token.length() <= 0 || token.charAt(0) != BookReader.markerChar)) {
			// With option 0x80000 the search ignores case, by lowercasing both the query and the
			// line.
			if ((MainActivity.searchOptions & 0x80000) != 0) {
				query = query.toLowerCase();
				token = token.toLowerCase();
			}
			int found;
			if (forward) {
				found = token.indexOf(query, charIndex);
			}
			else if (charIndex < 0) {
				found = token.lastIndexOf(query);
			}
			else {
				found = token.substring(0, charIndex).lastIndexOf(query);
			}
			if (found >= 0) {
				int perPage = linesPerPage;
				// The view jumps to the start of the page holding the match, clamped to the last
				// cached line. With 20 lines per page, line 45 gives page 2 and currentLine 40.
				currentLine = Math.min((currentPage = line / perPage) * perPage, lineSource.cacheSize() - 1);
				lineIndex = lineSource.getNumber(line);
				scrollOffset = baseOffset;
				currentParagraph = line;
				charOffset = found;
				highlightStart = found;
				lastPage = line;
				highlightEndLine = line;
				highlightStartLine = line;
				highlightEnd = charCount = found + query.length();
				return true;
			}
			// the match may span two display lines of the same paragraph
			int nextLine = line + 1;
			int firstLength;
			String joined;
			if (forward && nextLine < lineSource.cacheSize() && lineSource.getNumber(line) == lineSource.getNumber(nextLine)) {
				firstLength = token.length();
				if ((0x80000 & MainActivity.searchOptions) != 0) {
					joined = token + lineSource.getText(nextLine).toLowerCase();
				}
				else {
					joined = token + lineSource.getText(nextLine);
				}
			}
			else {
				if (forward || line <= 0 || lineSource.getNumber(line) != lineSource.getNumber(line - 1)) {
					return false;
				}
				int prevLine = line - 1;
				String previous = lineSource.getText(prevLine);
				if ((0x80000 & MainActivity.searchOptions) != 0) {
					previous = previous.toLowerCase();
				}
				joined = previous + token;
				firstLength = previous.length();
				if (charIndex >= 0) {
					// joined begins with the previous line, so the limit moves right by that
					// line's length to keep the same cut point.
					charIndex += firstLength;
				}
				nextLine = line;
				line = prevLine;
			}
			int crossIndex;
			if (forward) {
				crossIndex = joined.indexOf(query, charIndex);
			}
			else if (charIndex < 0) {
				crossIndex = joined.lastIndexOf(query);
			}
			else {
				crossIndex = joined.substring(0, charIndex).lastIndexOf(query);
			}
			// A joined match counts only if it starts in the first line and ends past it. A match
			// wholly inside either line was already tested on its own line. highlightEnd is then
			// an offset in the second line: first line length 10, match at 8, query length 5 gives
			// 3.
			if (crossIndex >= 0 && crossIndex < firstLength && query.length() + crossIndex > firstLength) {
				int perPage = linesPerPage;
				currentLine = Math.min((currentPage = line / perPage) * perPage, lineSource.cacheSize() - 1);
				lineIndex = lineSource.getNumber(line);
				scrollOffset = baseOffset;
				currentParagraph = line;
				charOffset = crossIndex;
				highlightStart = crossIndex;
				lastPage = nextLine;
				highlightEnd = charCount = crossIndex + query.length() - firstLength;
				highlightStartLine = line;
				highlightEndLine = nextLine;
				return true;
			}
		}
		return false;
	}

	private boolean drawImage(Canvas c, int imageIndex, int lineOffset, int lineCount, float left, float top, int inSampleSize) {
		InputStream stream = lineSource.source.openImageStream(imageIndex);
		BitmapFactory.Options options = decodeOptions;
		// RGB_565 uses 2 bytes per pixel instead of 4. The shared decodeOptions is overwritten on
		// each call.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		if (bitmap != null) {
			int availWidth = viewWidth - getPaddingLeft() * 2;
			// The image is shifted up by lineOffset lines, so an image begun on an earlier page
			// continues at the right place. It is then centred over its lineCount lines.
			float imageTop = lineOffset * -1 * lineHeight + top;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// small images are enlarged
			float scale;
			// Images under a third of the width and height are drawn at 3x, and under half at 2x.
			if (width < availWidth / 3 && height < viewHeight / 3) {
				scale = 3.0f;
			}
			else if (width < availWidth / 2 && height < viewHeight / 2) {
				scale = 2.0f;
			}
			else {
				scale = 1.0f;
			}
			float centerY = (lineHeight * lineCount - height * scale) / 2.0f;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(left + (viewWidth - width * scale) / 2.0f, imageTop + centerY);
			c.drawBitmap(bitmap, matrix, textPaint2);
			return true;
		}
		return false;
	}

	private void drawText(Canvas c, int startLine, boolean eraseBackground, int xOffset, boolean animMode) {
		// A negative start line draws nothing, but busy is still cleared when erasing.
		if (startLine < 0) {
			if (eraseBackground) {
				busy = false;
			}
			return;
		}
		else if (startLine > 0) {
			lastDrawnLine = -1;
		}
		int lastLine = Math.min(lineSource.cacheSize(), linesPerPage + startLine) - 1;
		float startY;
		if (animMode) {
			startY = scrollOffset;
		}
		else {
			startY = baseOffset;
		}
		// One extra line is drawn while animating, so a partly scrolled line shows. It is also
		// drawn when embedded fonts and option 0x8000 are on and the next line is an image range.
		if (lastLine + 1 < lineSource.cacheSize()
			&& (animMode || activity.hasEmbeddedFonts && (MainActivity.textOptions & 0x8000) != 0 &&
				parseRange(lineSource.getText(lastLine + 1)) != null)) {
			lastLine++;
		}
		int secondColumn = viewWidth / 2 + getPaddingLeft();
		int textColor = textPaint2.getColor();
		if (autoPlay) {
			// In autoplay, rules are drawn under each line in a color halfway between text and
			// background. The text color is restored afterwards.
			textPaint2.setColor(Color.rgb((Color.red(textColor) + Color.red(backgroundColor)) / 2, (Color.green(textColor) + Color.green(backgroundColor)) / 2, (Color.blue(textColor) + Color.blue(backgroundColor)) / 2));
			int underline = Math.max(1, (int) (TextViewActivity.density / 2.0f)) * 4;
			int right = (twoColumn ? viewWidth / 2 : viewWidth) - getPaddingLeft();
			int left = xOffset;
			float lineY = startY;
			for (int i = startLine; i <= lastLine; i++) {
				if (twoColumn && i - startLine == columnOffset) {
					right = viewWidth - getPaddingLeft();
					lineY = startY;
					left = secondColumn;
				}
				float underlineY = lineY + underline;
				c.drawLine((float) left, underlineY, (float) right, underlineY, textPaint2);
				lineY += (float) lineHeight;
			}
			textPaint2.setColor(textColor);
		}
		int textWidth;
		if (twoColumn) {
			textWidth = (viewWidth - getPaddingLeft() * 4) / 2;
		}
		else {
			textWidth = viewWidth - getPaddingLeft() * 2;
		}
		float textSize = textPaint2.getTextSize();
		int column = xOffset;
		int prevIndex = Integer.MAX_VALUE;
		int i = startLine;
		float textY = startY;
		while (i <= lastLine) {
			// In two columns, the line at columnOffset restarts at the top Y in the right column.
			if (twoColumn && i - startLine == columnOffset) {
				textY = startY;
				column = secondColumn;
			}
			String t = lineSource.getText(i);
			if (t == null) {
				textY = lineHeight + textY;
				i++;
				continue;
			}
			int[] range = parseRange(t);
			// Image range fields: range[0] is the image, range[1] the sample size, with 0 drawn as
			// an error, range[2] the lines it spans, and range[3] the offset into it. If parsing
			// throws, the raw line is drawn as text.
			if (range != null) {
				try {
					if (range[1] != 0 && range.length > 3) {
						int curIndex = range[0];
						// the rest of an image already drawn is not drawn again
						if (curIndex == prevIndex) {
							continue;
						}
						if (!drawImage(c, curIndex, range[3], range[2], xOffset - getPaddingLeft(), textY - textSize, range[1])) {
							c.drawText(activity.getString(R.string.image_err), column, textY, textPaint2);
						}
						// Jumps past the lines the image still covers, so the lines hidden under
						// it are not drawn.
						int skipped = range[2] - range[3];
						i += skipped;
						textY += (float) (skipped * lineHeight);
						prevIndex = range[0];
						continue;
					}
					c.drawText(activity.getString(R.string.image_err), column, textY, textPaint2);
					i++;
					textY += (float) lineHeight;
					continue;
				}
				catch (Exception ex) {
				}
				c.drawText(t, column, textY, textPaint2);
				textY = lineHeight + textY;
				i++;
			}
			else {
				// Lines in currentParagraph..lastPage go through drawLine, which is given the
				// current text color. Justified drawing is used only for lines whose cached flag
				// is set.
				if (i >= currentParagraph && i <= lastPage) {
					if (justify) {
						if (lineSource.hasCachedFlag(i)) {
							this.drawJustifiedLine(c, t, i, column, textY, textColor, textWidth);
						} else {
							this.drawLine(c, t, i, column, textY, textColor, true);
						}
					}
					else {
						this.drawLine(c, t, i, column, textY, textColor, false);
					}
				}
				else if (justify) {
					t = t.trim();
					if (lineSource.hasCachedFlag(i)) {
						drawJustifiedText(c, t, column, textY, textWidth);
					} else {
						c.drawText(t, column, textY, textPaint2);
					}
				}
				else {
					c.drawText(t, column, textY, textPaint2);
				}
				i++;
				textY = lineHeight + textY;
			}
		}
		drawMargins(c, startLine);
		if (eraseBackground) {
			busy = false;
		}
		// lastDrawnLine is set only when the first page is drawn at rest at the base offset.
		if (startLine == 0 && startY == baseOffset) {
			lastDrawnLine = startLine;
		}
	}

	private void resetSliders() {
		if (isForward) {
			dragPoint.pointX = 20.0f;
		}
		else {
			dragPoint.pointY = viewWidth;
		}
		this.cornerPoint.set(20.0f, 0.0f);
		this.scroller.set(viewWidth, getHeight());
		this.bottomCorner.set(viewWidth, 0.0f);
		this.curlStart.set(0.0f, 0.0f);
		this.curlEnd.set(0.0f, 0.0f);
		this.charPoints.set(0.0f, 0.0f);
	}

	/**
	 * Extra spacing n3 is added after every word but the last, including empty words from repeated
	 * spaces. Returns the x where drawing ended.
	 */
	private float drawSpacedText(Canvas c, String s, float n, float n2, float n3) {
		if (s.length() == 0) {
			return n;
		}
		final String[] splitWords = splitWords(s);
		float n4 = n;
		for (int i = 0; i < splitWords.length; ++i) {
			if (splitWords[i].length() > 0) {
				c.drawText(splitWords[i], n4, n2, textPaint2);
				if (i + 1 < splitWords.length) {
					n4 += lineSource.measureWidth(splitWords[i]) + n3;
				}
				else if (i + 1 == splitWords.length) {
					n4 += lineSource.measureWidth(splitWords[i]);
				}
			}
			else if (i + 1 < splitWords.length) {
				n4 += n3;
			}
		}
		return n4;
	}

	private void drawMargins(Canvas c, int n2) {
		clipRect2.left = 0;
		clipRect2.right = viewWidth;
		clipRect2.top = 0;
		// Covers the band above the first line's top and the footer band with background, hiding
		// lines scrolled into the margins.
		clipRect2.bottom = (int) (this.baseOffset - textPaint2.getTextSize());
		linePaint.setColor(backgroundColor);
		c.drawRect(clipRect2, linePaint);
		clipRect2.top = (int) (viewHeight - (getPaddingTop() + footerSize * 2.0f / 5.0f));
		clipRect2.bottom = viewHeight;
		c.drawRect(clipRect2, linePaint);
		if ((MainActivity.statusOptions & 0xff) != 0) {
			drawPageProgress(c, n2);
		}
	}

	private BitmapPool getBackMap(int lastPage) {
		if (backMap == null) {
			backMap = new BitmapPool(this.clipRect.width(), clipRect.height(), lastPage);
		}
		else if (backMap.pageIndex != lastPage) {
			backMap.pageIndex = lastPage;
			backMap.inUse = false;
		}
		return backMap;
	}

	private void turnPage2(boolean reload) {
		if (!reload) {
			// Turns the page normally unless it is at the boundary: the last page going forward,
			// or the first going back. At the boundary, speech or the slideshow is advanced
			// instead, and the slideshow stops on the last page.
			if ((!this.atEnd || this.currentPage < this.pageCount - 1) && (this.atEnd || this.currentPage != 0)) {
				AppUtils.runAsyncTask(idleRunnable, onFinish, activity);
				return;
			}
		}
		this.animCount = 0;
		clockView.setVisibility(View.GONE);
		if (this.activity.ttsActive) {
			activity.requestAction(1);
		}
		else if (this.activity.slideMode && this.activity.slidePaused) {
			if (this.currentPage >= this.pageCount - 1) {
				activity.slideMode = false;
				activity.stopSlideShow();
			}
			else {
				activity.startTimer();
			}
		}
	}

	/**
	 * Builds the text to speak, from character startChar of line from through line to. Blank and
	 * marker lines are skipped and display lines are joined with one space. It returns null if any
	 * line in the range is null, and "" if the first kept line is only whitespace.
	 */
	private String collectText(int from, int startChar, int to) {
		final StringBuilder b = new StringBuilder();
		String text = null;
		String previous = null;
		char last = '\0';
		for (int i = from; i <= to; ++i) {
			text = lineSource.getText(i);
			if (text == null) {
				return null;
			}
			if (!blankLine.equals(text) && (text.length() <= 0 || text.charAt(0) != BookReader.markerChar)) {
				if (b.length() > 0) {
					b.append(' ');
				}
				else if (text.trim().length() == 0) {
					return "";
				}
				final int length = text.length();
				int j;
				if (i == from) {
					j = startChar;
				}
				else {
					j = 0;
				}
				while (true) {
					if (j < length) {
						char ch = text.charAt(j);
						b.append(ch);
						// a period inside a number or after an abbreviation does not end a sentence
						if (ch == '.') {
							if (last > '/' && last < ':') {
								int next = j + 1;
								if (next < length) {
									char nextCh = text.charAt(next);
									if (nextCh > '/' && nextCh < ':') {
										b.append(nextCh);
										j = next;
										last = nextCh;
										j++;
										continue;
									}
								}
							}
							if (FileUtils.expandTrailingAbbreviation(b)) {
								last = '.';
								j++;
								continue;
							}
							// A single capital letter before the period is taken as an initial, as
							// in "J. R.". This applies at the very start of the buffer or after a
							// space or another period.
							if (last > '@' && last < '[') {
								if (b.length() == 2) {
									last = '.';
									j++;
									continue;
								}
								if (b.length() > 2) {
									char before = b.charAt(b.length() - 3);
									if (before == ' ' || before == '.') {
										last = '.';
										j++;
										continue;
									}
								}
							}
						}
						// The sentence stops after a closing quote, or at the first space once the
						// buffer passes 1000 characters. On such a stop, lastPage is that line,
						// charCount is the index just past the stopping character, and endType is
						// 2.
						if (FileActions.CLOSING_QUOTES.contains(ch)) {
							lastPage = i;
						}
						else {
							if (b.length() <= 1000 || ch != ' ') {
								last = ch;
								j++;
								continue;
							}
							lastPage = i;
						}
						j++;
					}
					else {
						// At the end of a line, reading moves on only if the buffer changed since
						// the previous line. Otherwise it stops on this line with charCount at the
						// line's length.
						if (previous == null || !b.toString().trim().equals(previous.trim())) {
							previous = b.toString();
							break;
						}
						lastPage = i;
					}
					charCount = j;
					endType = 2;
					return b.toString();
				}
			}
		}
		if (text == null) {
			return null;
		}
		// No break was found, so the whole range is used. charCount is the length of the last line
		// fetched, even if that line was skipped.
		lastPage = to;
		charCount = text.length();
		endType = 1;
		return b.toString();
	}

	private int getMinPage(int n) {
		// The page holding currentParagraph, but never below n.
		return Math.max(currentParagraph / this.linesPerPage, n);
	}

	/**
	 * Counts the characters in the earlier display lines of the same paragraph, which gives line
	 * y's offset within it. Lines of 30 and 28 characters give 58.
	 */
	static int countLeadingChars(TextLayouter layout, int prevNum, int y) {
		int n = 0;
		for (int n2 = y - 1; n2 >= 0 && prevNum == layout.getNumber(n2); --n2) {
			n += layout.getText(n2).replace('\t', ' ').length();
		}
		return n;
	}

	private void setView(Canvas c) {
		this.pageRect.left = 0;
		this.pageRect.right = viewWidth;
		this.pageRect.top = 0;
		this.pageRect.bottom = viewHeight;
		Drawable d = this.getBackground();
		d.setBounds(this.pageRect);
		d.draw(c);
		this.drawText(c, this.currentLine, true, this.getPaddingLeft(), true);
		this.refreshLayout();
	}

	private String formatProgress(int pageIndex) {
		final int progressMode = MainActivity.statusOptions & 0xff;
		if (progressMode == 4) {
			if (pageCount == 0) {
				return "0%";
			}
			if (pageIndex + 1 == pageCount) {
				return "100%";
			}
			// Percent with one decimal from integer math. Page index 4 of 7 gives 5*1000/7 = 714,
			// shown as 71.4%. The last page is always exactly "100%".
			return (float)((pageIndex + 1) * 1000 / this.pageCount) / 10.0f + "%";
		}
		return (pageIndex + 1) + "/" + pageCount;
	}

	private float getStatusBarPos() {
		if ((MainActivity.statusOptions & 0xff) == 0) {
			return 0.0f;
		}
		// The status text baseline sits one text height below dividerWidth. It is 0 when the
		// status bar is off.
		return (float)dividerWidth + highlightPaint.getTextSize();
	}

	private void openEditor(boolean fromStart, File originalFile) {
		int lineNum = 0;
		int charIndex = 0;
		if (lineSource.cacheSize() > 0) {
			int targetLine;
			int lineOffset;
			if (!fromStart) {
				// Picks the touched line, clamped to the page and then to the last cached line. A
				// start from the top uses currentLine with index 0.
				lineOffset = Math.max(0, Math.min(linesPerPage - 1, (int) Math.ceil((this.touchPoint.y - this.baseOffset) / lineHeight)));
				targetLine = currentLine + lineOffset;
				if (targetLine >= 0) {
					lineNum = targetLine >= lineSource.cacheSize() ? lineSource.cacheSize() - 1 : targetLine;
				}
				String lineText = lineSource.getText(lineNum);
				charIndex = lineSource.findBreakIndex(lineText, this.touchPoint.x, getPaddingLeft());
			}
			else {
				lineNum = currentLine;
			}
		}
		Intent intent = new Intent(this.activity, EditActivity.class);
		intent.putExtra("line", lineNum);
		intent.putExtra("index", charIndex);
		intent.putExtra("file", originalFile);
		intent.putExtra("width", activity.decorView.getWidth());
		intent.setFlags(67174400);
		this.activity.startActivityForResult(intent, 15);
	}

	private float drawJustifiedText(Canvas c, String t, float left, float textY, int n) {
		if (t.length() == 0) {
			return 0.0f;
		}
		final String[] originalWords = splitWords(t);
		if (originalWords.length > 1) {
			// lineWidths only grows and is reused between calls.
			if (originalWords.length > lineWidths.length) {
				lineWidths = new int[originalWords.length];
			}
			int totalWidth = 0;
			for (int j = 0; j < originalWords.length; ++j) {
				if (originalWords[j].length() > 0) {
					totalWidth += lineWidths[j] = lineSource.measureWidth(originalWords[j]);
				}
				else {
					lineWidths[j] = 0;
				}
			}
			// Both operands are ints, so the remainder is dropped. Width 300, words totalling 241
			// and 4 words give a gap of 19, and the last word ends 1px short of the edge.
			float gap = (n - totalWidth) / (originalWords.length - 1);
			int k = 0;
			float drawX = left;
			for (int j = 0; j < originalWords.length; ++j) {
				if (originalWords[j].length() > 0) {
					c.drawText(originalWords[j], drawX, textY, textPaint2);
				}
				if (++k < originalWords.length) {
					drawX += lineWidths[j] + gap;
				}
				else if (k == originalWords.length) {
					drawX += lineWidths[j];
				}
			}
			return drawX;
		}
		c.drawText(t, left, textY, textPaint2);
		return lineSource.measureWidth(t);
	}

	private String getNextSpeech() {
		// The window grows one page at a time, up to 10 pages, until a sentence break or the last
		// cached line is reached. An empty result moves on a paragraph without growing the window.
		String mergedText = null;
		int i = 1;
		while (i < 11) {
			mergedText = this.collectText(currentParagraph, charOffset, Math.min(lineSource.cacheSize(), currentParagraph + linesPerPage * i) - 1);
			if (mergedText == null) {
				return null;
			}
			if (mergedText.length() == 0) {
				currentParagraph++;
				charOffset = 0;
				continue;
			}
			if (endType == 2 || endType == 0 || this.lastPage >= lineSource.cacheSize() - 1) {
				break;
			}
			i++;
		}
		return mergedText;
	}

	private void drawPageProgress(Canvas c, int n) {
		// Progress is shown for the page holding line n. Zero lines per page gives page 0.
		final int n4 = linesPerPage == 0 ? 0 : n / linesPerPage;
		final String format = this.formatProgress(n4);
		final float n2 = this.lineMapper.measureText(format) / 100.0f;
		final float n3 = this.getStatusBarPos();
		if (pageBitmap != null) {
			c.drawBitmap(this.pageBitmap, this.marginPx, this.dividerWidth, this.highlightPaint);
			if (clockText != null) {
				c.drawText(clockText, this.marginPx + TextViewActivity.density * 5.0f + pageBitmap.getWidth(), n3, highlightPaint);
			}
		}
		else if (clockText != null) {
			c.drawText(clockText, this.marginPx, n3, this.highlightPaint);
		}
		c.drawText(format, viewWidth - n2 - this.marginPx, n3, this.highlightPaint);
	}
}
