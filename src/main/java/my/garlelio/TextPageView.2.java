package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import my.maru2.R;

public class TextPageView extends View {

	final Paint textPaint2 = new Paint();
	final Paint highlightPaint = new Paint();
	private final Paint highlightPaint2 = new Paint();
	private final Rect pageRect;
	private final Rect clipRect;
	private final Rect clipRect2;

	TextViewActivity activity;
	ArrayList<String> languageList;
	TextLayouter lineSource;
	DocumentSource document;
	int lineIndex;
	int currentLine;
	int currentPage;
	int lineHeight;
	int linesPerPage;
	int marginPx;
	int bottomMargin;
	int charOffset;
	int charCount;

	private int animStep;
	private int viewWidth;
	private int viewHeight;
	private float scrollOffset;
	int dividerWidth;
	private float baseOffset;
	String[] speechParts;
	int currentParagraph;
	boolean bookmarked;

	int highlightStart2;
	int[] lineWidths;
	private SimpleDateFormat dateFormat;
	private boolean blinking;
	private boolean autoPlay;
	private String clockText;
	private Date dateHolder;
	private boolean busy;
	int animCount;
	boolean isForward;
	boolean pendingRedraw;
	boolean pendingRelayout;
	int animSpeed;
	
	int downX;
	int downY;
	private PointF touchPoint;
	private Path selectionPath;
	private Path foldPath2;
	private PageLayoutHandler redrawHandler;
	private Path clipPath;
	static Typeface customTypeface;
	static float baseTextSize = 24.0F;
	static StringBuilder sb = new StringBuilder();
	final ArrayList<Integer> lineBreaks;
	CurlPoint dragPoint = new CurlPoint();
	CurlPoint cornerPoint = new CurlPoint();
	CurlPoint scroller = new CurlPoint();
	CurlPoint bottomCorner = new CurlPoint();
	CurlPoint curlStart = new CurlPoint();
	CurlPoint curlEnd = new CurlPoint();
	CurlPoint charPoints = new CurlPoint();
	BitmapPool foreMap;
	BitmapPool backMap;
	boolean initialized;
	boolean flipping;
	boolean isPending;
	int lastPage;
	String currentPath;
	boolean dragLeft;
	boolean dragRight;
	protected boolean hasPendingTouch;
	int hitLine = -1;
	int hitEndWord = -1;
	int highlightStart = -1;
	int highlightEnd = -1;
	int dragThreshold;
	String blankLine;
	long downTime;
	int contentState;
	private class CurlPoint {
		float pointY;

		float pointX;

		public CurlPoint() {
			
		}
		

		void set(float x, float y) {
			this.pointX = x;
			this.pointY = y;
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof CurlPoint) &&
			(((CurlPoint) obj).pointX == pointX) && (((CurlPoint) obj).pointY == pointY) ;
		}
		
		@Override
		public String toString() {
			return "("+pointX+","+pointY+")";
		}
	}

	/**
	 * Rebuilds the text for reading aloud: digits are kept together with their
	 * currency and degree signs, other break characters become spaces.
	 */
	static String normalizeText(boolean space, String str, Context context) {
		// Works in the shared static buffer, so calls must not overlap. The result is taken with
		// toString before returning.
		StringBuilder sb2 = sb;
		sb2.setLength(0);
		char[] chars = str.toCharArray();
		int n6 = chars.length;
		// currency symbol seen before a number
		char cc2 = 0;
		// previous character
		char cc = 0;
		// start of the current number in sb2, or -1
		int n7 = -1;
		for (int i = 0; i < n6; ++i) {
			final char c = chars[i];
			if (c > '/' && c < ':') {
				if (n7 < 0) {
					n7 = sb2.length();
				}
				sb2.append(c);
				cc = c;
				continue;
			}
			// The percent sign (code 37) is in isCurrencySymbol's list, so '%' is always handled
			// here and never reaches the break-character branch below.
			if (isCurrencySymbol(c)) {
				if (n7 < 0) {
					sb2.append(' ');
					cc2 = c;
					cc = ' ';
					continue;
				}
				appendCurrencySymbol(n7, c, c);
			} else {
				// A comma between two digits is dropped, so "1,000" is kept as one number "1000".
				if (c == ',' && n7 >= 0 && i + 1 < n6 && chars[i + 1] > '/' && chars[i + 1] < ':') {
					continue;
				}
				if (isCurrencySymbol(cc2)) {
					appendCurrencySymbol(n7, cc2, cc2);
					cc2 = 0;
				}

				if ((MainActivity.textOptions & 0x4000) != 0 && ShareUtils.isCjkCodePoint(c)) {
					sb2.append(' ');
				} else if (c == '\u2103') {
					appendCurrencySymbol(n7, '\u00b0', 'C');
					n7 = -1;
					cc = 'C';
					continue;
				} else if (c == '\u2109') {
					appendCurrencySymbol(n7, '\u00b0', 'F');
					n7 = -1;
					cc = 'F';
					continue;
				} else if (c == '\u00ba' || c == '\u00b0') {
					char unit = '\u00b0';
					if (i + 1 < n6 && (chars[i + 1] == 'C' || chars[i + 1] == 'F')) {
						i = i + 1;
						unit = chars[i];
					}
					appendCurrencySymbol(n7, '\u00b0', unit);
					n7 = -1;
					cc = unit;
					continue;
				} else if (!space && ShareUtils.isBreakCharacter(c)) {
					boolean afterDigit = cc > '/' && cc < ':';
					if (c == '%' && afterDigit) {
						sb2.append(c);
						n7 = -1;
						continue;
					}
					// A point after a digit, or a sign before a digit, starts a new digit run at
					// the sign, so "-5" and "3.14" stay joined. A point or sign not followed by a
					// digit is dropped, and apostrophes are dropped too.
					if ((c == '.' && afterDigit) || ((c == '+' || c == '-') && i + 1 < n6)) {
						char next = i + 1 < n6 ? chars[i + 1] : 0;
						if (next > '/' && next < ':') {
							n7 = sb2.length();
							sb2.append(c);
							sb2.append(next);
							cc = next;
							i = i + 1;
							continue;
						}
					} else if (c != '\'') {
						sb2.append(' ');
					}
				} else {
					sb2.append(c);
				}
			}
			n7 = -1;
			cc = c;
		}
		if (n7 >= 0 && isCurrencySymbol(cc2)) {
			appendCurrencySymbol(n7, cc2, cc2);
		}

		// Trimming drops the space written in place of a leading currency sign.
		return sb2.toString().trim();
	}

	/**
	 * Parses a marked range such as "<marker>12 5" into {12, 5}. Four or more tokens give four
	 * ints, three tokens give only two, and fewer than two tokens, a non-numeric token or an
	 * unmarked string give null.
	 */
	private int[] parseRange(String str) {
		if (str.length() > 0 && str.charAt(0) == BookReader.markerChar) {
			String[] arr = str.split(" ");
			if (arr.length < 2) {
				return null;
			}
			try {
				int n = Integer.parseInt(arr[0].substring(1));
				int n2 = Integer.parseInt(arr[1]);
				if (arr.length > 3) {
					return new int[]{n, n2, Integer.parseInt(arr[2]), Integer.parseInt(arr[3])};
				}
				return new int[]{n, n2};
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The returned Path is a shared field and is overwritten by the next call.
	 */
	private Path buildFoldPath() {
		selectionPath.reset();
		selectionPath.moveTo(cornerPoint.pointX, cornerPoint.pointY);
		selectionPath.lineTo(scroller.pointX, scroller.pointY);
		selectionPath.lineTo(bottomCorner.pointX, bottomCorner.pointY);
		selectionPath.lineTo(curlStart.pointX, curlStart.pointY);
		selectionPath.lineTo(cornerPoint.pointX, cornerPoint.pointY);
		return selectionPath;
	}

	private Path buildCurlPath() {
		foldPath2.reset();

		foldPath2.moveTo(cornerPoint.pointX, cornerPoint.pointY);
		foldPath2.lineTo(curlStart.pointX, curlStart.pointY);
		foldPath2.lineTo(curlEnd.pointX, curlEnd.pointY);
		foldPath2.lineTo(charPoints.pointX, charPoints.pointY);
		foldPath2.lineTo(cornerPoint.pointX, cornerPoint.pointY);
		return foldPath2;
	}

	static boolean isCurrencySymbol(char c) {

		return ((char) 165 == c) || ((char) 8361 == c) || ((char) 36 == c) || ((char) 37 == c)
				|| ((char) 163 == c) || ((char) 162 == c) || ((char) 65129 == c)
				|| ((char) 65284 == c) || ((char) 65505 == c) || ((char) 65504 == c)
				|| ((char) 8364 == c) || ((char) 65510 == c) || ((char) 65509 == c);
	}

	private Path buildClipPath() {
		Path path = clipPath;
		path.reset();
		// With none of flags 0x8000, 0x400, 0x800 or 0x1000 set, the clip runs from pageRect.right
		// to the view's right edge. Otherwise it spans a full view width beyond pageRect.right,
		// matching clipRect in startFlip.
		if (((MainActivity.pageEffectFlags & 0x8000) == 0)
				&& ((MainActivity.pageEffectFlags & 0x400) == 0)
				&& ((MainActivity.pageEffectFlags & 0x800) == 0)
				&& ((MainActivity.pageEffectFlags & 0x1000) == 0)) {
			this.clipPath.moveTo(pageRect.right, 0.0F);
			this.clipPath.lineTo(viewWidth, 0.0F);
			this.clipPath.lineTo(viewWidth, viewHeight);
			this.clipPath.lineTo(pageRect.right, viewHeight);
			this.clipPath.lineTo(pageRect.right, 0.0F);
		} else {
			this.clipPath.moveTo(pageRect.right, 0.0F);
			this.clipPath.lineTo(pageRect.right + viewWidth, 0.0F);
			this.clipPath.lineTo(pageRect.right + viewWidth, viewHeight);
			this.clipPath.lineTo(pageRect.right, viewHeight);
			this.clipPath.lineTo(pageRect.right, 0.0F);
		}
		return clipPath;
	}

	/**
	 * isPending is cleared only when the font is applied. Any Throwable leaves bookmarked false
	 * and contentState 1.
	 */
	private void reloadPage(boolean prev) {
		try {
			activity.applyEmbeddedFont(prev, prev);
			isPending = false;
			bookmarked = isLaidOut(lineSource);
		} catch (Throwable ex) {
			bookmarked = false;
			contentState = 1;
		}
	}

	private void resetSelection() {
		loadPageState();
		activity.lastPage = -1;
		activity.lastLayout = -1;
		scheduleRefresh();
	}

	/**
	 * Exceptions from open are swallowed, and the waiting dialog is shown only when open returned
	 * normally.
	 */
	private void saveAndOpen(boolean prev, String encoding) {
		try {
			document.open(encoding);
			AppUtils.showWaitingDialog(activity, new ToggleDialogShowListener(this, prev));
		} catch (Exception e) {
		}
	}
	
	private void animateFlip() {
		if(!flipping) return;
		float step = animSpeed;
		if (!isForward) {
			step *= -1;
		}
		dragPoint.pointX += step;
		computeCurl();
		// The flip ends once the corner is within one pixel of either edge. Until then another
		// frame is posted.
		if ((this.cornerPoint.pointX < 1.0f)
				|| (this.cornerPoint.pointX > (this.viewWidth - 1))) {
			scrollOffset = baseOffset;
			if (isForward) {
				// On a forward flip the page index moves first. The back bitmap already holds the
				// new page, so it becomes the front. The old front is marked not in use so it is
				// redrawn for the next page.
				syncPageFromPosition();
				if (backMap != null && foreMap != null) {
					BitmapPool temp = foreMap;
					foreMap = backMap;
					backMap = temp;
					temp.inUse = false;
				}

			}
			resetSliders();
			computeCurl();

			flipping = false;
			this.busy = false;
			this.animCount = 0;
		} else {
			redrawHandler.postThrottled();
		}
		// Highlight and hit state is cleared on every frame, because line positions on screen
		// change during a flip.
		this.lastPage = -1;
		currentParagraph = -1;
		highlightStart = -1;
		hitLine = -1;
		hitEndWord = -1;
		highlightEnd = -1;
		invalidate();
	}

	private void openSearch(int layout, boolean relaunch) {
		String extractedStr = "";
		int hitLineOffset = 0;
		if (relaunch) {
			// A relaunch reuses the last query only when it belongs to the document currently
			// open.
			if(document.getName().toString().equals(SearchActivity.pendingText)) {
				extractedStr = SearchActivity.lastQuery;
			} else {
				extractedStr = null;
			}
			
			if (extractedStr == null) {
				extractedStr = "";
			}
		} else {
			 // The touched row is ceil((touch y - baseOffset) / lineHeight), clamped to the page.
			 // With y 250, baseOffset 10 and lineHeight 60 it is row 4.
			 hitLineOffset = Math.max(
							0,
							Math.min(this.linesPerPage - 1, (int) Math.ceil((this.touchPoint.y - this.baseOffset) / this.lineHeight)));
			final float touchX = this.touchPoint.x;
			if (this.currentLine + hitLineOffset >= 0
					&& this.currentLine + hitLineOffset < this.lineSource
							.cacheSize()) {
				final String line = this.lineSource.getText(this.currentLine
						+ hitLineOffset).trim();
				final int len = line.length();
				if (len > 0) {
					final int xPos = this.getPaddingLeft();
					// Finds the first prefix whose measured width reaches the touch x. A touch
					// beyond the last character yields no word and an empty query.
					for (int i = 1;; ++i) {
						if (i >= len) {
							break;
						}
						if (xPos + this.textPaint2.measureText(line, 0, i) >= touchX) {
							extractedStr = this.extractWord(line, i - 1, 20);
							break;
						}
					}
				}
			}
		}
		Intent intent;
		if (layout > 1) {
			intent = new Intent(this.activity, SearchActivity2.class);
			if (layout == 3) {
				intent.putExtra("showfrg", true);
			}
		} else {
			intent = new Intent(this.activity, SearchActivity.class);
		}
		intent.setFlags(67174400);
		intent.putExtra("text", extractedStr);
		intent.putExtra("line", this.currentLine + hitLineOffset);
		intent.putExtra("height", this.getHeight());
		activity.startActivity(intent);
	}
	
	private void startFlip(boolean forward) {
		if(flipping) return;
		isForward = forward;
		flipping = true;
		animStep = 0;
		if (forward) {
			pageRect.left = 0;
			pageRect.right = viewWidth;
			if ((MainActivity.pageEffectFlags & 0x4000) != 0
					 || (MainActivity.pageEffectFlags & 0x80) != 0
					|| (MainActivity.pageEffectFlags & 0x100) != 0
					 || (MainActivity.pageEffectFlags & 0x200) != 0) {
				clipRect.left = 0;
				clipRect.right = viewWidth;
			} else if ((MainActivity.pageEffectFlags & 0x8000) != 0
					 || (MainActivity.pageEffectFlags & 0x400) != 0
					 || (MainActivity.pageEffectFlags & 0x800) != 0
					 || (MainActivity.pageEffectFlags & 0x1000) != 0) {
				clipRect.left = viewWidth;
				clipRect.right = viewWidth << 1;
			} 
		} else {
			// A backward flip starts with the page one view width off to the left.
			pageRect.left = -viewWidth;
			pageRect.right = 0;
			if ((MainActivity.pageEffectFlags & 0x4000) != 0
					|| (MainActivity.pageEffectFlags & 0x80) != 0
					|| (MainActivity.pageEffectFlags & 0x100) != 0
					 || (MainActivity.pageEffectFlags & 0x200) != 0
					|| (MainActivity.pageEffectFlags & 0x8000) != 0
					 || (MainActivity.pageEffectFlags & 0x400) != 0
					|| (MainActivity.pageEffectFlags & 0x800) != 0
					|| (MainActivity.pageEffectFlags & 0x1000) != 0) {
				clipRect.left = 0;
				clipRect.right = viewWidth;
			}
		}
		pageRect.top = 0;
		pageRect.bottom = viewHeight;
		invalidate();
	}
	

	

	

	private void drawBackground(Canvas canvas) {
		canvas.save();
		canvas.clipPath(buildClipPath());
		Drawable drawable = getBackground();
		drawable.setBounds(clipRect);
	    drawable.draw(canvas);
	    int line;
	    int px;
	    boolean textColorToggled = false;
	    if (isForward) {
	    	if ((MainActivity.pageEffectFlags & 0x8000) == 0
	   			 && (MainActivity.pageEffectFlags & 0x400) == 0
	   			&& (MainActivity.pageEffectFlags & 0x800) == 0
	   			 && (MainActivity.pageEffectFlags & 0x1000) == 0) {
	    		line = getNextPageStart(true);
	    		px = getPaddingLeft();
	    	} else {
	    		line = getNextPageStart(true);
	    		px = this.pageRect.right + this.getPaddingLeft(); 
	    	}
	    } else {
	    	if ((MainActivity.pageEffectFlags & 0x8000) == 0
	    			 && (MainActivity.pageEffectFlags & 0x400) == 0
	   			&& (MainActivity.pageEffectFlags & 0x800) == 0
	   			 && (MainActivity.pageEffectFlags & 0x1000) == 0) {
	    		line = currentLine;
	    		px = getPaddingLeft();
	    	} else {
	    		line = currentLine;
	    		px = this.pageRect.right + this.getPaddingLeft();
	    	}
	    	textColorToggled = true;
	    }
	    drawLines(canvas, line, false, px, textColorToggled);
		
		canvas.restore();
	}

	private void drawBackPage(Canvas canvas) {
		int start = getNextPageStart(true);
		BitmapPool bitmapPool = getBackMap(start);
		// The bitmap is rendered once and reused while inUse is true. Clearing inUse forces a
		// redraw.
		if (!bitmapPool.inUse) {
			Drawable bg = this.getBackground();
			bg.setBounds(pageRect);
			bitmapPool.canvas.save();
			bg.draw(bitmapPool.canvas);
			this.drawLines(bitmapPool.canvas, start, false, getPaddingLeft(),
					!isForward);
			bitmapPool.canvas.restore();
			bitmapPool.inUse = true;
		}
		canvas.save();
		canvas.clipPath(buildFoldPath());	
		canvas.drawBitmap(bitmapPool.bitmap, null, pageRect, null);
		canvas.restore();
	}

	private void drawJustifiedLine(Canvas canvas, String line, int lineNum,
			int startX, float yPos, int textColor, int targetWidth) {
		String baseStr = line;
		int totalLength = baseStr.length();
		int leadingWhitespace = 0;
		while (leadingWhitespace < totalLength
				&& baseStr.charAt(leadingWhitespace) <= ' ') {
			++leadingWhitespace;
		}
		while (leadingWhitespace < totalLength
				&& baseStr.charAt(totalLength - 1) <= ' ') {
			--totalLength;
		}
		String trimmedStr;
		if (leadingWhitespace > 0 || totalLength < line.length()) {
			trimmedStr = baseStr.substring(leadingWhitespace, totalLength);
		} else {
			trimmedStr = baseStr;
		}
		if (trimmedStr.length() == 0) {
			return;
		}
		// charOffset/charCount are indices into the untrimmed line, so they are shifted left by
		// the stripped leading whitespace. A range that ends inside that whitespace becomes -1,
		// which disables highlighting on this line.
		int startIdx = this.charOffset;
		int endIdx = this.charCount;
		if (leadingWhitespace > 0) {
			if (leadingWhitespace < startIdx) {
				startIdx -= leadingWhitespace;
				endIdx -= leadingWhitespace;
			} else {
				if (leadingWhitespace >= endIdx) {
					startIdx = endIdx = -1;
				} else {
					startIdx = 0;
					endIdx -= leadingWhitespace;
				}
			}
		}
		String[] words = splitWords(trimmedStr);
		float spaceWidth = 0;
		if (words.length > 1) {
			int totalWordsWidth = 0;
			for (String word : words) {
				if (word.length() > 0) {
					totalWordsWidth += lineSource.measureWidth(word);
				}
			}
			// Both operands are ints, so the gap is truncated before widening to float. Target 500
			// with words of 436 across 4 words gives 64/3 = 21. A single word leaves the gap at 0.
			spaceWidth = (targetWidth - totalWordsWidth) / (words.length - 1);
		}
		float cursorX = startX;
		// Text before startIdx on line currentParagraph keeps the caller's colour. From there it
		// is drawn with getYellowColor(), up to endIdx on line lastPage or to the end of any other
		// line. On a line that is both, endIdx is made relative to the cut.
		if (lineNum == currentParagraph) {
			if (startIdx >= 0) {
				if (startIdx > trimmedStr.length()) {
					startIdx = trimmedStr.length();
				}
				String leadingStr = trimmedStr.substring(0, startIdx);
				cursorX = drawSpacedText(canvas, leadingStr, cursorX, yPos,
						spaceWidth);
				trimmedStr = trimmedStr.substring(startIdx);
			}
			if (lineNum == lastPage) {
				endIdx -= startIdx;
			}
		}
		textPaint2.setColor(getYellowColor());
		if (lineNum == lastPage && endIdx >= 0 && endIdx != trimmedStr.length()) {
			if (endIdx > trimmedStr.length()) {
				endIdx = trimmedStr.length();
			}
			String highlightedStr = trimmedStr.substring(0, endIdx);
			cursorX = drawSpacedText(canvas, highlightedStr, cursorX, yPos,
					spaceWidth);
			// The paint is left with the caller's textColor on every path, so the next line starts
			// with the normal colour.
			textPaint2.setColor(textColor);
			String remainingStr = trimmedStr.substring(endIdx);
			drawSpacedText(canvas, remainingStr, cursorX, yPos,
					spaceWidth);
		} else {
			drawSpacedText(canvas, trimmedStr, cursorX, yPos,
					spaceWidth);
			textPaint2.setColor(textColor);
		}
	}

	private void drawLine(Canvas canvas, String line, int lineNum,
			int startX, float yPos, int textColor, boolean adjustForWhiteSpace) {
		float cursorX = startX;
		int startIdx = this.charOffset;
		int endIdx = this.charCount;
		if (adjustForWhiteSpace) {
			int leadingWhitespace = 0;
			int totalLength = line.length();
			while (leadingWhitespace < totalLength
					&& line.charAt(leadingWhitespace) <= ' ') {
				++leadingWhitespace;
			}
			while (leadingWhitespace < totalLength
					&& line.charAt(totalLength - 1) <= ' ') {
				--totalLength;
			}
			if (leadingWhitespace > 0 || totalLength < line.length()) {
				line = line.substring(leadingWhitespace, totalLength);
			}
			if (leadingWhitespace > 0) {
				if (leadingWhitespace < startIdx) {
					startIdx -= leadingWhitespace;
					endIdx -= leadingWhitespace;
				} else {
					if (leadingWhitespace >= endIdx) {
						startIdx = endIdx = -1;
					} else {
						startIdx = 0;
						endIdx -= leadingWhitespace;
					}
				}
			}
		}
		if (lineNum == currentParagraph) {
			if (startIdx >= 0) {
				if (startIdx > line.length()) {
					startIdx = line.length();
				}
				String leadingStr = line.substring(0, startIdx);
				canvas.drawText(leadingStr, cursorX, yPos, textPaint2);
				cursorX += textPaint2.measureText(leadingStr);
				line = line.substring(startIdx);
			}
			if (lineNum == lastPage) {
				endIdx -= startIdx;
			}
		}
		textPaint2.setColor(getYellowColor());
		if (lineNum == lastPage && endIdx >= 0 && endIdx < line.length()) {
			canvas.drawText(line.substring(0, endIdx), cursorX, yPos,
					textPaint2);
			textPaint2.setColor(textColor);
			canvas.drawText(line.substring(endIdx), cursorX
					+ textPaint2.measureText(line.substring(0, endIdx)), yPos,
					textPaint2);
		} else {
			canvas.drawText(line, cursorX, yPos, textPaint2);
			textPaint2.setColor(textColor);
		}
	}
	
	/**
	 * Corner x mirrors the drag point: with viewWidth 1000 and drag x 300 the corner is at x 700.
	 * Past half width the fold meets the right edge; with height 1600 that is at y = 1600 -
	 * 300*1600/700 ≈ 914. Otherwise it meets the top edge at x = 2 * corner x.
	 */
	private void computeCurl() {
		CurlPoint corner = this.cornerPoint;
		corner.pointX = this.viewWidth - this.dragPoint.pointX;
		corner.pointY = this.viewHeight;

		CurlPoint curve = this.curlStart;
		curve.pointX = 0.0f;
		curve.pointY = 0.0f;

		CurlPoint curve2 = this.curlEnd;
		CurlPoint curer = this.charPoints;
		if (corner.pointX > this.viewWidth / 2) {
			curve.pointX = this.viewWidth;
			curve.pointY = this.viewHeight - (this.viewWidth - corner.pointX)
					* this.viewHeight / corner.pointX;
		} else {
			curve.pointX = corner.pointX * 2;
		}
		// The denominator works out to dragPoint.pointX in the right-edge case and to
		// cornerPoint.pointX in the top-edge case.
		double angle = 2.0 * Math
				.atan((this.viewHeight - curve.pointY)
						/ (curve.pointX + this.dragPoint.pointX - this.viewWidth));
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		curer.pointX = (float) (this.viewWidth - this.dragPoint.pointX + this.dragPoint.pointX
				* cos);
		curer.pointY = (float) (this.viewHeight - this.dragPoint.pointX * sin);

		if (this.cornerPoint.pointX > this.viewWidth / 2) {
			curve2.pointX = this.curlStart.pointX;
			curve2.pointY = this.curlStart.pointY;
		} else {
			curve2.pointX = (float) (this.curlStart.pointX + cos
					* (this.viewWidth - this.curlStart.pointX));
			curve2.pointY = (float) -(sin * (this.viewWidth - this.curlStart.pointX));
		}

	
	}

	/**
	 * The curl geometry is computed lazily on the first flip drawn, once the view size is known.
	 */
	private void drawFlip(Canvas canvas) {
		if (!initialized) {
			initialized = true;
			initCurl();
		}
		drawForePage(canvas);
		drawBackPage(canvas);
		drawFoldShadow(canvas);
	}

	private boolean isSplitLayout() {
		return TextViewView.layoutMode == 2 && MainActivity.splitPageIndex < 0;
	}
	
	@SuppressLint("NewApi")
	private void init() {
		activity = (TextViewActivity) getContext();
		blankLine = activity.getString(R.string.surpressimage);
		
		Resources res;
		downX = (int) (30 * TextViewActivity.density);
		downY = (int) (5 * TextViewActivity.density);
		bottomMargin = downY * 2;
		marginPx = (int) (3 * TextViewActivity.density);
		dividerWidth = (int) (2 * TextViewActivity.density);
		res = getResources();
		
		highlightPaint.setTextSize(res.getDimension(R.dimen.maru_small_text_size));
		// This assignment writes the static, so it changes baseTextSize for every instance.
		baseTextSize = 8 * TextViewActivity.density;
		dragThreshold = (int) (10 * TextViewActivity.density);
		// Sizes are in dp scaled by density. At density 2: downX 60, downY 10, bottomMargin 20,
		// dragThreshold 20, highlightStart2 100.
		highlightStart2 = (int) (dragThreshold * 5);
	}

	private void drawFoldShadow(Canvas canvas) {
		canvas.drawPath(buildCurlPath(), highlightPaint2);
	}

	private void syncPageFromPosition() {
		int start = getNextPageStart(true);
		if (start >= 0 && start < lineSource.cacheSize()) {
			currentLine = start;
			// linesPerPage must be non-zero here. Starts outside the layout cache leave the
			// position unchanged.
			currentPage = currentLine / linesPerPage;
			lineIndex = lineSource.getNumber(start);
		}
	}
	
	private void drawForePage(Canvas canvas) {
		BitmapPool bitmapPool = getForeMap();
		if (!bitmapPool.inUse) {
			Drawable bg = this.getBackground();
			bg.setBounds(pageRect);
			bitmapPool.canvas.save();
			bg.draw(bitmapPool.canvas);
			int px = getPaddingLeft();
			this.drawLines(bitmapPool.canvas, currentLine, false, px,
					isForward);
			bitmapPool.canvas.restore();
			bitmapPool.inUse = true;
		}
		canvas.save();
		canvas.drawBitmap(bitmapPool.bitmap, null, pageRect, null);
		canvas.restore();
	}

	
	private void initCurl() {
		resetSliders();
		computeCurl();
	}

	/**
	 * Ignored while a flip runs. Paginating puts the drag point 20 px in, so the corner starts
	 * near the right edge. Jumping to a line puts it at viewWidth, so the corner sits at x 0.
	 */
	private void setDragPosition(boolean paginate, int line) {
		if(flipping) {
			return;
		}
		if (paginate) {
			CurlPoint dp = this.dragPoint;
			dp.pointX = 20.0f;
			dp.pointY = 20.0f;
		} else {
			currentLine = line;
			currentPage = currentLine / linesPerPage;
			lineIndex = lineSource.getNumber(line);
			CurlPoint dp = this.dragPoint;
			dp.pointX = this.viewWidth;
			dp.pointY = 20.0f;
		}
	}
	
}
