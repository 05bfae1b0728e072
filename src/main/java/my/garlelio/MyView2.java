/*
 * Draws one page of a text book, or a page bitmap or a status message for sources of type 1, and
 * turns long presses on that page into reader actions. A draw starts in onDraw, which either goes
 * through setView(Canvas) into drawLines or draws an overlay message. drawLines picks
 * drawTextSegment, drawJustifiedLine, drawSpacedWords or drawImage for each line, using splitWords
 * as shared scratch. Touch positions stored by onTouchEvent are later turned into a page line by
 * getRelativeLine, and into a word or column position, for search, bookmarks and the editor.
 * setSize and setView(int) must run before drawing, because every layout sum reads viewWidth,
 * viewHeight and topLine.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;

import my.maru2.R;

/**
 * Works only inside a TextRecycleViewActivity, because loadSettings casts the context to that
 * type. Almost all layout, paint and text-cache state is read from that activity rather than kept
 * here.
 */
public class MyView2 extends View {
	/**
	 * Shared by every instance and used only for the overlay messages in onDraw. It stays null
	 * until initPaint first runs.
	 */
	static Paint textPaint;
	/**
	 * Set by setView(int) and passed on as the start page for speech and slideshows.
	 */
	int pageNumber;
	/**
	 * Picks the overlay message in onDraw. Values 1 to 5 each have a message, 0 or less means
	 * normal text drawing, and any other value leaves only the background.
	 */
	int imageMode;
	private boolean pendingRedraw;
	/**
	 * While true, onTouchEvent swallows every event. drawLines clears it only when asked to reset
	 * and no exception cut the drawing short.
	 */
	private boolean longPressPending;
    /**
     * viewHeight and viewWidth are set only through setSize and stay 0 until then.
     */
    private int viewHeight;
    private int viewWidth;
	
    // touch
    int touchState = 0;
    /**
     * Receives message 2, which onTouchEvent schedules on each press. It acts only while
     * touchState is still 1, so a finger that moved or lifted before the delay produces nothing.
     */
    final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextRecycleViewActivity activity2 = MyView2.this.activity;
			if (activity2.activityDone) {
				return;
			}
			if (msg.what == 2 && touchState == 1) {
				// State 6 makes later move events leave the state alone. ttsBusy stays true until
				// up or cancel clears it.
				touchState = 6;
				activity2.ttsBusy = true;
				int actType = MainActivity.longClickText;
				if (actType == 1) {
					AppUtils.vibrateShort(activity2);
					MyView2.this.addBookmarkAtLine();
					return;
				}
				if (actType == 4) {
					AppUtils.vibrateShort(activity2);
					Toast.makeText(MyView2.this.activity, R.string.arrowwarn, 0).show();
					return;
				}
				// This check comes after types 1 and 4 but before the others. While the speech
				// controls are visible, every other action type only resets the speech buttons.
				if (activity2.ttsVisible) {
					AppUtils.vibrateShort(activity2);
					MyView2.this.activity.resetTtsButtons();
					return;
				}
				if (actType == 16) {
					AppUtils.vibrateShort(activity2);
					MyView2.this.showSearchMenu(false);
					return;
				}
				if (actType == 32) {
					AppUtils.vibrateShort(activity2);
					int menuCode = MainActivity.menuButton;
					// Bits 8 to 15 of menuButton pick the menu. For example 0x0200 and 0x0300 give
					// 2 and 3 and open the select menu; any other value opens the main menu.
					if ((menuCode >> 8 & 255) == 2 || (menuCode >> 8 & 255) == 3) {
						MyView2.this.showSelectMenu();
						return;
					} else {
						MyView2.this.showMainMenu();
						return;
					}
				}
				if (actType == 64) {
					AppUtils.vibrateShort(activity2);
					MyView2.this.activity.startTtsFrom(false, new int[] { MyView2.this.pageNumber });
					return;
				}
				if (actType == 128) {
					AppUtils.vibrateShort(activity2);
					MyView2.this.openEditorAtTouch(false);
					return;
				} else if (actType == 5) {
					AppUtils.vibrateShort(activity2);
					TextRecycleViewActivity textRecycleViewActivity2 = MyView2.this.activity;
	                // A running slide show is stopped before the slideshow dialog opens, so two
	                // slide sessions never overlap.
	                if (textRecycleViewActivity2.slideMode) {
	                	textRecycleViewActivity2.slideMode = false;
	                	textRecycleViewActivity2.stopSlide();
	                }
					new SlideshowController(MyView2.this.activity, MyView2.this.pageNumber, R.string.slideshow_desc2).resizeDialog();
					return;
				} else {
					// Type 256 only shows a toast. Any other value falls through and does nothing.
					if (actType == 256) {
						AppUtils.vibrateShort(activity2);
						Toast.makeText(MyView2.this.activity, R.string.fastskip_desc2, 0).show();
					}
					return;
				}
			}
		}
	};
    /**
     * View-local coordinates of the press. getRelativeLine, isTouchOnRight, startSearch and
     * openEditorAtTouch use them to find the touched line and column.
     */
    private PointF downPoint = new PointF();
    /**
     * pressPoint holds the raw screen position at press time. currentPoint holds the raw position
     * of the latest event, and the slop test compares the two.
     */
    private PointF pressPoint = new PointF();
    private PointF currentPoint = new PointF();
    /**
     * Reused for each page bitmap drawn in onDraw, so no Matrix is allocated per frame.
     */
    Matrix matrix = new Matrix();
	/**
	 * Range marked in drawLines: lines startLine to endLine, with startChar and endChar as offsets
	 * into the first and last line.
	 */
	Selection selection = new Selection();
	TextRecycleViewActivity activity;
    /**
     * Reused for each inline image. Only inPreferredConfig and inSampleSize are set, and both are
     * set again before every decode.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * A line whose text equals this string cannot be bookmarked.
     */
    String surpressImageText;
	/**
	 * Replaced in loadSettings with 30 dp in pixels.
	 */
	int lineSpacing = 60;
    boolean searchActive;
    int topLine;
    /**
     * Replaced in loadSettings with 5 dp in pixels. For example, density 2 gives 10 px, so a move
     * of 11 px in either axis cancels the long press.
     */
    int touchSlop = 6;
    /**
     * Scratch word widths for drawSpacedWords. It grows when a line has more words than slots.
     */
    int[] lineWidths = new int[100];
    /**
     * Scratch slots for splitWords. It grows to the text length when the text is longer than the
     * current array.
     */
    String[] wordBuffer = new String[500];

	public MyView2(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		// Must run here, because each other method reads activity, which is assigned only in
		// loadSettings.
		loadSettings();
	}

	/**
	 * Decodes image imageNo at the given sample size and fits it into a block of endPos lines
	 * whose top lies startPos lines above fy. It returns false when nothing decodes. Images under
	 * a third of the free width and view height are drawn 3x, those under half 2x, and others 1x.
	 * For example, with free width 900 and height 1500, a 250x400 image passes 250<300 and 400<500
	 * and is drawn at 3x.
	 */
	private boolean drawImage(Canvas canvas, int imageNo, int startPos, int endPos, float fy, int sampleSize) {
        InputStream inputstream = activity.textLines.imageSource.openImage(imageNo);
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, since these images need no alpha.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inSampleSize = sampleSize;
        boolean drawn = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputstream, null, decodeOptions);
        if (inputstream != null) {
            try { inputstream.close(); } catch (Exception e) { }
        }
        if (bitmap != null) {
            drawn = true;
            int availWidth = viewWidth - activity.sidePadding * 2;
            // Moves up startPos lines from the baseline-derived y, so the image top lines up with
            // the first line of its block even when drawing starts inside the block.
            float startY = startPos * -1 * activity.lineHeight + fy;
            int imgW = bitmap.getWidth();
            int imgH = bitmap.getHeight();
            float scale;
			if (imgW < availWidth / 3 && imgH < viewHeight / 3) {
				scale = 3F;
			} else if (imgW < availWidth / 2 && imgH < viewHeight / 2) {
				scale = 2.0F;
			} else {
				scale = 1.0F;
			}
            // Centres the image vertically in the block. For example, lineHeight 40, endPos 10,
            // imgH 200 and scale 1 give (400-200)/2 = 100 px above. A taller image gets a negative
            // pad and starts above the block.
            float padH = (activity.lineHeight * endPos - imgH * scale) / 2.0F;
            Matrix imgMatrix = new Matrix();
            imgMatrix.setScale(scale, scale);
            // Centres horizontally across the full view width, not within one column.
            imgMatrix.postTranslate((viewWidth - imgW * scale) / 2.0F, startY + padH);
            canvas.drawBitmap(bitmap, imgMatrix, activity.paint);
        }
        return drawn;
    }

	/**
	 * Maps a page number to its first cache line. For example, page 3 with 20 lines per page gives
	 * topLine 60.
	 */
	void setView(int page) {
		pageNumber = page;
		topLine = page * activity.linesPerPage;
		invalidate();
	}

	/**
	 * Always returns true, so this view consumes every event. It only records positions and
	 * states; the actions themselves run in the handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		activity.lastTouchTime = SystemClock.uptimeMillis();
		// All touches are ignored while a long press is pending, or while speech and search are
		// both active.
		if (longPressPending || activity.ttsActive && searchActive) {
			return true;
		}
		currentPoint.set(motionevent.getRawX(), motionevent.getRawY());
		switch (motionevent.getAction()) {
		// Case 0 is ACTION_DOWN, 1 is ACTION_UP, 2 is ACTION_MOVE and 3 is ACTION_CANCEL.
		case 0:
			pressPoint.set(motionevent.getRawX(), motionevent.getRawY());
			downPoint.set(motionevent.getX(), motionevent.getY());
			// Cancels a long press still queued from an earlier press before scheduling a new one.
			handler.removeMessages(2);
			int actType = MainActivity.longClickText;
			if (actType == 1 || actType == 16 || actType == 32 || actType == 64 || actType == 128 || actType == 5 || actType == 256) {
				touchState = 1;
				// The down time is in uptime milliseconds, the same clock sendEmptyMessageAtTime
				// uses. The message therefore fires longPressDelay ms after the finger went down,
				// not after this event was handled.
				handler.sendEmptyMessageAtTime(2, motionevent.getDownTime() + TextPageView.longPressDelay);
			} else {
				touchState = 4;
			}
			break;

		case 1:
		case 3:
			// A queued message 2 is not removed here. It becomes harmless because the handler
			// requires state 1.
			touchState = 0;
			activity.ttsBusy = false;
			break;

		case 2:
			// After a long press has fired, further moves do not turn the state into 2.
			if (touchState == 6) {
				break;
			}
			float f = currentPoint.x - pressPoint.x;
			if (Math.abs(currentPoint.y - pressPoint.y) > touchSlop
					|| Math.abs(f) > touchSlop) {
				touchState = 2;
			}
			break;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void loadSettings() {
		activity = (TextRecycleViewActivity) getContext();
		surpressImageText = activity.getString(R.string.surpressimage);
        lineSpacing = (int) (30.0F * TextRecycleViewActivity.density);
        touchSlop = (int) (5.0F * TextRecycleViewActivity.density);
    }

	/**
	 * Draws cache lines from `from` up to linesPerPage of them, capped at the end of the cache. It
	 * makes an optional underline pass first, then a text pass. In two-column mode the line
	 * halfLineOffset after `from` restarts at the top of the right column. Any exception stops the
	 * page silently and leaves longPressPending unchanged.
	 */
	private void drawLines(Canvas canvas, int from, boolean reset, int leftX) {
		try {
			// A negative start draws nothing but still honours the reset request.
			if (from < 0) {
				if (reset) longPressPending = false;
				return;
			}
			// Locks the same object countCharsBefore locks, so the cache cannot change between
			// reading its size and reading its lines.
			synchronized (activity.textLines) {
				// For example, cache size 50, from 40 and 20 lines per page give to = 49, so only
				// 10 lines are drawn.
				int to = Math.min(activity.textLines.cacheSize(), from + activity.linesPerPage) - 1;
				int y = activity.contentTop;
				// Holds the paint's current colour, used as the text colour. It is restored after
				// the underline pass and passed to the selection drawers as textColor.
				int bgColor = activity.paint.getColor();
				int x2 = viewWidth / 2 + activity.sidePadding;
				if (activity.underline) {
					// Underlines use the channel average of the text and background colours. For
					// example, black text on white gives (127,127,127).
					activity.paint.setColor(Color.rgb((Color.red(bgColor) + Color.red(activity.bgColor)) / 2, (Color.green(bgColor) + Color.green(activity.bgColor)) / 2, (Color.blue(bgColor) + Color.blue(activity.bgColor)) / 2));
	                // Thickness factor max(1, density/2) times 4 px. Density 3 gives (int)1.5 = 1,
	                // so 4 px below the baseline; density 4 gives 8 px.
	                int underlineOffset = Math.max(1, (int) (TextRecycleViewActivity.density / 2.0F)) * 4;
					// The first column ends at mid-width. Its right edge moves to the view edge
					// when the second column starts.
					int rightX = activity.twoColumn ? viewWidth / 2 :  viewWidth;
	                rightX -= activity.sidePadding;
					int lineX = leftX;
					int from2 = from;
					while (from2 <= to) {
						if (activity.twoColumn && from2 - from == activity.halfLineOffset) {
							rightX = viewWidth - activity.sidePadding;
							y = activity.contentTop;
							lineX = x2;
						}
						canvas.drawLine(lineX, y + underlineOffset, rightX, y + underlineOffset, activity.paint);
						y += activity.lineHeight;
						from2++;
					}
					activity.paint.setColor(bgColor);
					y = activity.contentTop;
				}
				// Target width for justified lines. Two columns each get half of the width left
				// after four side paddings.
				int lineWidth = activity.twoColumn ? (viewWidth - activity.sidePadding * 4) / 2 : viewWidth - activity.sidePadding * 2;
				// The image number last drawn on this page. Further tag lines of the same image
				// only step forward one line.
				int imgNo = Integer.MAX_VALUE;
				for (int index = from;;) {
					if (index > to) {
						break;
					}
					if (activity.twoColumn && index - from == activity.halfLineOffset) {
						y = activity.contentTop;
						leftX = x2;
					}
					// A null text still takes a line slot, so the lines after it keep their
					// positions.
					String line = activity.textLines.getText(index);
					if (line == null) {
						y += activity.lineHeight;
					} else {
						int[] imgData = parseImageTag(line);
						if (imgData != null) {
							try {
								// A zero sample size, or a tag with only two fields, cannot be
								// placed, so an error line is drawn instead.
								if (imgData[1] == 0 || imgData.length <= 3) {
									canvas.drawText(activity.getString(R.string.image_err), leftX, y, activity.paint);
									y += activity.lineHeight;
									index++;
								} else {
									// The first tag line seen for an image draws the whole image
									// and jumps past its block. Later tag lines for the same
									// number take one empty slot each.
									if (imgData[0] != imgNo) {
										imgNo = imgData[0];
										if (!drawImage(canvas, imgNo, imgData[3], imgData[2], y - activity.textSize, imgData[1])) {
											canvas.drawText(activity.getString(R.string.image_err), leftX, y, activity.paint);
										}
										// skip the remaining lines occupied by the image
										index += imgData[2] - imgData[3];
										y += (imgData[2] - imgData[3]) * activity.lineHeight;
									} else {
										y += activity.lineHeight;
										index++;
									}
								}
							} catch (Exception e) {
								canvas.drawText(line, leftX, y, activity.paint);
								y += activity.lineHeight;
								index++;
							}
							// Each image branch has already moved index, so continue skips the
							// index++ at the end of the loop.
							continue;
						} else {
							// Only lines inside the selection go through the slower
							// selection-aware drawers.
							if (index >= selection.startLine && index <= selection.endLine) {
								if (activity.wrapLines) {
									// Only lines with the cached flag are stretched to full width.
									// The others are drawn as they are, trimmed when wrapping is
									// on.
									if (activity.textLines.hasCachedFlag(index)) {
										drawJustifiedLine(canvas, line, index, leftX, y, bgColor, lineWidth);
									} else {
										drawTextSegment(canvas, line, index, leftX, y, bgColor, true);
									}
								} else {
									drawTextSegment(canvas, line, index, leftX, y, bgColor, false);
								}
							} else if (activity.wrapLines) {
								String trimmed = line.trim();
								if (activity.textLines.hasCachedFlag(index)) {
									drawSpacedWords(canvas, trimmed, leftX, y, lineWidth);
								} else {
									canvas.drawText(trimmed, leftX, y, activity.paint);
								}
							} else {
								canvas.drawText(line, leftX, y, activity.paint);
							}
							y += activity.lineHeight;
						}
					}
					index++;
				}
			}
		} catch (Exception e1) {
			return;
		}
		if (reset) {
			longPressPending = false;
		}
	}

	/**
	 * Draws the words of text from x with a fixed gap spaceWidth between them and returns the x
	 * after the last word. An empty word, from doubled spaces, adds one gap. For example, "a  b"
	 * splits into ["a","","b"] and advances w(a)+s, then s, then w(b).
	 */
	private float drawWords(Canvas canvas, String text, float x, float y, float spaceWidth) {
		if (text.length() == 0) {
			return x;
		}
		String[] words = splitWords(text);
		int wordIndex = 0;
		for (String word : words) {
			if (word.length() > 0) {
				canvas.drawText(word, x, y, activity.paint);
				int remaining = words.length - (wordIndex + 1);
				if (remaining > 0) {
					x += activity.textLines.measureWidth(word) + spaceWidth;
				} else if (remaining == 0) {
					x += activity.textLines.measureWidth(word);
				}
			} else if (wordIndex + 1 < words.length) {
				x += spaceWidth;
			}
			wordIndex++;
		}
		return x;
	}

	/**
	 * Spreads the words of one line across availableWidth and returns the x after the last word. A
	 * single word is drawn as it is, and its measured width is returned.
	 */
	private float drawSpacedWords(Canvas canvas, String text, float x, float y, int availableWidth) {
        if (text.length() == 0) {
        	return 0.0F;
        }
        String[] words = splitWords(text);
        if (words.length > 1) {
        	float spaceWidth;
        	{
        		// Grows the scratch width array when a line has more words than slots, and keeps
        		// it at that size afterwards.
        		if (words.length > lineWidths.length) {
        			lineWidths = new int[words.length];
        		}
        		int totalWidth = 0;
        		int idx = 0;
        		for (String word : words) {
        			if (word.length() > 0) {
        				totalWidth += (lineWidths[idx] = activity.textLines.measureWidth(word));
        			} else {
        				lineWidths[idx] = 0;
        			}
        			idx++;
        		}
        		// The gap comes from integer division. For example, 100 px spare over 3 gaps gives
        		// 33 px each, leaving 1 px short of the right edge. Words wider than
        		// availableWidth give a negative gap and overlap.
        		spaceWidth = (availableWidth - totalWidth) / (words.length - 1);
        	}
			int index = 0;
			for (String word : words) {
				if (word.length() > 0) {
					canvas.drawText(word, x, y, activity.paint);
				}
				int next = index + 1;
				if (next < words.length) {
					float wordWidth = lineWidths[index];
					x += wordWidth + spaceWidth;
				} else if (next == words.length) {
					float wordWidth = lineWidths[index];
					x += wordWidth;
				}
				index = next;
			}
            return x;
        }
		canvas.drawText(text, x, y, activity.paint);
		return activity.textLines.measureWidth(text);
	}

	/**
	 * Creates the shared overlay paint only once. Every call sets it again to 14 dp, the sans
	 * typeface, a -0.25 skew that slants glyphs like italics, and anti-aliasing.
	 */
	static void initPaint(Context context) {
		if (textPaint == null) {
			textPaint = new Paint();
		}
        textPaint.setTextSize(AppUtils.dpToPixels(context, 14.0F));
		textPaint.setTypeface(MainActivity.sansTypeface);
        textPaint.setTextSkewX(-0.25F);
        textPaint.setAntiAlias(true);
	}

	/**
	 * Returns the run of characters around index start, bounded by the nearest characters in
	 * SKIPPED_CHARS or SENTENCE_ENDS and cut to maxLen from its start. It returns "" when the
	 * character at start is itself a separator. start must be a valid index into text.
	 */
	private String extractWord(String text, int start, int maxLen) {
		int end = text.length();
		// the character under the touch must not be a separator
		char c = text.charAt(start);
		if (FileActions.SKIPPED_CHARS.contains(c) || FileActions.SENTENCE_ENDS.contains(c)) return "";

		// scan forward to the next separator
		for (int i = start + 1; i < end; i++) {
			c = text.charAt(i);
			if (FileActions.SKIPPED_CHARS.contains(c) || FileActions.SENTENCE_ENDS.contains(c)) {
				end = i;
				break;
			}
		}

		// scan back to the previous separator
		for (;start > 0;--start) {
			c = text.charAt(start - 1);
			if (FileActions.SKIPPED_CHARS.contains(c) || FileActions.SENTENCE_ENDS.contains(c)) break;
		}

		// The cut keeps the beginning of the word. A 30-character run gives its first 20
		// characters when maxLen is 20.
		return text.substring(start, start + Math.min(end - start, maxLen));
	}

	/**
	 * A tag line starts with BookReader.markerChar followed directly by the image number, then a
	 * space-separated sample size and optionally two more numbers. It returns 4 ints when there
	 * are at least four fields and 2 ints for two or three fields. It returns null for non-tag
	 * lines, a single field or any unparsable number.
	 */
	private int[] parseImageTag(String line) {
		if (line.length() > 0 && line.charAt(0) == BookReader.markerChar) {
			// Splits on single spaces, so two spaces in a row give an empty field. parseInt then
			// throws and the method returns null.
			String[] parts = line.split(" ");
			if (parts.length < 2) {
				return null;
			}
			try {
				int imageNo = Integer.parseInt(parts[0].substring(1));
				int sampleSize = Integer.parseInt(parts[1]);
				if (parts.length > 3) {
					return new int[] { imageNo, sampleSize, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]) };
				}
				return new int[] { imageNo, sampleSize };
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Starts a search, or asks which kind first. With nothing cached it only shows a toast. A
	 * saved type of 3 falls back to 2 for sources that are neither ArchiveSource nor BookReader.
	 * Any saved positive type starts at once. Otherwise a dialog offers three choices for those
	 * two source kinds and two choices for the rest.
	 */
	void showSearchMenu(final boolean serverOnly) {
		if (activity.textLines.cacheSize() == 0) {
			Toast.makeText(activity, activity.getString(R.string.notext), 0).show();
			return;
		}
		int ftype = MainActivity.searchType;
		if (ftype == 3 && !(activity.textSource instanceof ArchiveSource) && !(activity.textSource instanceof BookReader)) {
			ftype = 2;
		}
		if (ftype > 0) {
			startSearch(ftype, serverOnly);
			return;
		}
		if (activity.textSource instanceof ArchiveSource || activity.textSource instanceof BookReader) {
			final DirectionDialog confirmDialog = new DirectionDialog(activity, activity.getString(R.string.selectact3), this.activity.getString(R.string.searchtext_desc), this.activity.getString(R.string.searchtype1), this.activity.getString(R.string.searchtype2), this.activity.getString(R.string.wholeepub), true, true) {
				@Override
				public void onDefaultDismiss() {
					// Any dismiss ends here, but only a press of the neutral button starts the
					// type 3 search. The choice is saved unless the dialog asks to be shown again.
					if (neutralClicked) {
						if (!shouldAskAgain()) {
							MainActivity.searchType = 3;
							MainActivity.savePreferences(MyView2.this.activity);
						}
						MyView2.this.startSearch(3, serverOnly);
					}
				}

				@Override
				public void onYesDismissed() {
					if (!shouldAskAgain()) {
						MainActivity.searchType = 1;
						MainActivity.savePreferences(MyView2.this.activity);
					}
					MyView2.this.startSearch(1, serverOnly);
				}

				@Override
				public void onNoDismissed() {
					if (!shouldAskAgain()) {
						MainActivity.searchType = 2;
						MainActivity.savePreferences(MyView2.this.activity);
					}
					MyView2.this.startSearch(2, serverOnly);
				}
			};
			confirmDialog.expandNeutralButton();
			confirmDialog.adjustDialogSize();
		} else {
			MessageDialog checkDialog = new MessageDialog(activity, activity.getString(R.string.selectact3), this.activity.getString(R.string.searchtext_desc), this.activity.getString(R.string.searchtype1), false, true, true, this.activity.getString(R.string.searchtype2), false) {
				@Override
				public void onCancelled() {
					// Runs on any cancel, but acts only when the secondary button was the cause.
					if (secondaryClicked) {
						if (!isShowAgainUnchecked()) {
							MainActivity.searchType = 2;
							MainActivity.savePreferences(MyView2.this.activity);
						}
						MyView2.this.startSearch(2, serverOnly);
					}
				}

				@Override
				public void onConfirmed() {
					if (!isShowAgainUnchecked()) {
						MainActivity.searchType = 1;
						MainActivity.savePreferences(MyView2.this.activity);
					}
					MyView2.this.startSearch(1, serverOnly);
				}
			};
			checkDialog.onShown();
			checkDialog.resizeDialog();
		}
	}

	/**
	 * Text drawing path: fills the background, draws the page from topLine with a reset of
	 * longPressPending, then gives queued speech a chance to start.
	 */
	private void setView(Canvas canvas) {
		canvas.save();
		canvas.drawColor(activity.bgColor);
		drawLines(canvas, topLine, true, activity.sidePadding);
		canvas.restore();
		
		speakPending(activity, selection);
	}
	
	/**
	 * Clears pageInfo. Only when speech is active and paused does it speak the queued ttsText
	 * once, nulling it so it is not spoken twice. An empty text after normalizing runs ttsDoneTask
	 * instead. With nothing queued and ttsState 2, it jumps to the line after the selection start.
	 */
	static void speakPending(TextRecycleViewActivity activity2, Selection selection) {
		activity2.pageInfo = null;
		if (activity2.ttsActive && activity2.ttsPausedFlag) {
			activity2.pageInfo = activity2.ttsText;
			if (activity2.pageInfo != null) {
				activity2.ttsText = null;
				activity2.pageInfo = TextPageView.normalizeText(activity2.ttsAutoNext, activity2.pageInfo, activity2);
				if (activity2.pageInfo.length() == 0) {
					activity2.runOnUiThread(activity2.ttsDoneTask);
					return;
				}
				// Queue mode 0 is QUEUE_FLUSH, which replaces anything still being spoken.
				TextRecycleViewActivity.tts.speak(activity2.pageInfo, 0,
						activity2.ttsParams);
				return;
			}
			if (activity2.ttsState == 2) {
				activity2.jumpToLine(selection.startLine + 1);
			}
		}
	}

	/**
	 * Builds the query and opens the search screen. With serverOnly, the last query is reused only
	 * if it was made for this source's URI. Otherwise the word under the press point on the
	 * touched line is used. Types 2 and 3 open SearchActivity2, with 3 adding showfrg, and type 1
	 * opens SearchActivity.
	 */
	private void startSearch(int searchType, boolean serverOnly) {
		String text = "";
		int div = 0;
		if (serverOnly) {
			String text1 = null;
			if (activity.textSource.getUri().toString().equals(SearchActivity.pendingText)) {
				text1 = SearchActivity.lastQuery;
			}
			if (text1 != null) {
				text = text1;
			}
		} else {
			int line = getRelativeLine();
			div = line;
			float point = downPoint.x;
			if (topLine + line >= 0 && topLine + line < activity.textLines.cacheSize()) {
				String text1 = activity.textLines.getText(topLine + line).trim();
				int len = text1.length();
				if (len > 0) {
					int pad = activity.sidePadding;
					// Grows the measured prefix one character at a time until it reaches the press
					// x. The character just before that point is the one under the finger. For
					// example, with padding 16 and press x 100, the first i where 16 plus the
					// width of the first i characters is at least 100 picks character i-1. A press
					// past the line's end leaves text empty.
					for (int i = 1; i < len; i++) {
						if (pad + activity.paint.measureText(text1, 0, i) >= point) {
							text = extractWord(text1, i - 1, 20);
							break;
						}
					}
				}
			}
		}
		// The activity's selection is cleared before leaving, so no old highlight remains when the
		// search result returns.
		activity.selection.clear();
		if (searchType > 1) {
			Intent intent = new Intent(activity, SearchActivity2.class);
			if (searchType == 3) {
				intent.putExtra("showfrg", true);
			}
			intent.setFlags(0x44010000);
			intent.putExtra("class", "TextRecycleViewActivity");
			intent.putExtra("text", text);
			intent.putExtra("line", topLine + div);
			intent.putExtra("height", activity.recyclerView.getHeight() + activity.topBar.getHeight());
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(activity, SearchActivity.class);
			intent.setFlags(0x44010000);
			intent.putExtra("class", "TextRecycleViewActivity");
			intent.putExtra("text", text);
			intent.putExtra("line", topLine + div);
			intent.putExtra("height", activity.recyclerView.getHeight() + activity.topBar.getHeight());
			activity.startActivity(intent);
		}
	}

	/**
	 * Lets only file: URIs outside the app cache directory with a text extension reach the editor.
	 * Each rejected case shows its own warning. For external-storage paths, write access is
	 * checked first: a resolved URI opens the editor, and an unresolved one shows a guide whose
	 * buttons open the help page or a folder picker with request code 42.
	 */
	static void openEditorWithChecks(final TextRecycleViewActivity activity, final int line, final int pos) {
		Uri uri = activity.textSource.getUri();
		if (!"file".equals(uri.getScheme())) {
			MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.edittext_unsupport1), false, false);
			dialog.resizeDialog();
			return;
		}
		if (uri.getPath().startsWith(activity.getCacheDir().getAbsolutePath())) {
			MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.edittext_unsupport2), false, false);
			dialog.resizeDialog();
			return;
		}
		final File file = new File(uri.getPath());
		String path = file.getName();
		String extension = AppUtils.getExtension(path);
		if (!AppUtils.isTextExtension(extension)) {
			MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.warning), activity.getString(R.string.editwarn2), false, false);
			dialog.resizeDialog();
		} else {
			if (BookmarkChecker.isExternalPath(file.getAbsolutePath())) {
				BookmarkChecker.checkWritePermission(file, activity, 6, new BookmarkChecker.PermissionCallback() {
					@Override
					public void onUriResolved(Uri uri, String path) {
						MyView2.openEditor(activity, line, pos, file);
					}

					@Override
					public void onUriUnresolved(final String path) {
						new GuideDialog(activity, R.string.info) {
							@Override
							public void onCancelled() {
								if (secondaryClicked) {
									BookmarkChecker.openHelpPage(activity);
								}
							}

							@Override
							public void onConfirmed() {
								BookmarkChecker.requestTreePicker(activity, BookmarkChecker.buildTreeUriFromPath(path), 42);
							}
						}.resizeDialog();
					}
				});
				return;
			}
			openEditor(activity, line, pos, file);
		}
	}

	/**
	 * Opens the editor for a result with request code 15. The File goes as a Serializable extra,
	 * and the decor width lets the editor match the reader width.
	 */
	private static void openEditor(TextRecycleViewActivity activity2, int line, int pos, File file) {
		Intent intent = new Intent(activity2, EditActivity.class);
		intent.putExtra("line", line);
		intent.putExtra("index", pos);
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("width", activity2.getWindow().getDecorView().getWidth());
		intent.putExtra("file", file);
		intent.setFlags(67174400);
		activity2.startActivityForResult(intent, 15);
	}

	void openEditorAtTouch(boolean atCenter) {
		final TextRecycleViewActivity activity2 = this.activity;
		int line = 0;
		int pos = 0;
		if (activity2.textLines.cacheSize() > 0) {
			if (!atCenter) {
				int relativeLine = getRelativeLine();
				if (topLine + relativeLine >= 0) {
					if (topLine + relativeLine < activity2.textLines.cacheSize()) {
						line = topLine + relativeLine;
					} else {
						line = activity2.textLines.cacheSize() - 1;
					}
				}
				pos = activity2.textLines.findBreakIndex(activity2.textLines
						.getText(line), downPoint.x, getPaddingLeft());
			} else {
				line = topLine;
			}

		}
		openEditorWithChecks(activity2, line, pos);
	}

	/**
	 * Stops any slide show, then shows a menu. Sources of type 1 get a warning that only offers
	 * the options screen. Others get a list whose entry 4 is the editor for text files other than
	 * "met", and the options screen otherwise.
	 */
	void showSelectMenu() {
		TextRecycleViewActivity activity2 = this.activity;
        if (activity2.slideMode) {
        	activity2.slideMode = false;
        	activity2.stopSlide();
        }
		if (this.activity.textSource.getType() == 1) {
			MessageDialog dialog = new MessageDialog(this.activity, this.activity.getString(R.string.warning), this.activity.getString(R.string.nomoremenu), this.activity.getString(R.string.showmenu)) {
				@Override
				public void onConfirmed() {
					MyView2.this.activity.showOpt(null);
				}
			};
			dialog.resizeDialog();
		} else {
			String[] menu;
			Bitmap[] bmp;
			String ext = AppUtils.getExtension(this.activity.textSource.getName());
			boolean isTxt = AppUtils.isTextExtension(ext) && !"met".equals(ext);
			Resources resources = this.getResources();
			if (isTxt) {
				menu = new String[] {this.activity.getString(R.string.selectact1), this.activity.getString(R.string.font_effect), this.activity.getString(R.string.colorsettings), this.activity.getString(R.string.charset), this.activity.getString(R.string.edittext), this.activity.getString(R.string.showmenu)};
				bmp = new Bitmap[] { IconBitmaps.getThemedTextIcon(resources),
						IconBitmaps.getThemedPdfIcon(resources), IconBitmaps.getThemedPdfIconAlt(resources),
						IconBitmaps.getThemedEpubIconAlt(resources), IconBitmaps.getThemedFoldersIcon(resources), IconBitmaps.getThemedFastSkipIcon(resources)};
			} else {
				menu = new String[] {this.activity.getString(R.string.selectact1), this.activity.getString(R.string.font_effect), this.activity.getString(R.string.colorsettings), this.activity.getString(R.string.charset), this.activity.getString(R.string.showmenu)};
				bmp = new Bitmap[] { IconBitmaps.getThemedTextIcon(resources),
						IconBitmaps.getThemedPdfIcon(resources), IconBitmaps.getThemedPdfIconAlt(resources),
						IconBitmaps.getThemedEpubIconAlt(resources), IconBitmaps.getThemedFastSkipIcon(resources)};
			}
			final boolean isTxt2 = isTxt;
			new ListDialog(MyView2.this.activity, MyView2.this.activity.getString(R.string.selectact), menu, bmp) {
				@Override
				public void onChosen() {
					if (selectedIndex == 0) {
						MyView2.this.addBookmarkAtLine();
					} else if (selectedIndex == 1) {
						MyView2.this.activity.openFontSettings(false);
					} else if (selectedIndex == 2) {
						MyView2.this.activity.openColorSettings();
					} else if (selectedIndex == 3) {
						MyView2.this.activity.openBookInfo();
					} else {
						if (selectedIndex == 4 && isTxt2) {
							MyView2.this.openEditorAtTouch(false);
							return;
						}
						// In the five-entry list, index 4 is the show-menu entry, so it falls
						// through to showOpt just like index 5 in the six-entry list.
						if (selectedIndex != 4 && selectedIndex != 5) {
							return;
						}
						MyView2.this.activity.showOpt(null);
					}
				}
			}.showDialog();
		}
	}

	/**
	 * ceil((y - contentTop) / lineHeight), clamped to 0 to linesPerPage-1. Baselines sit at
	 * contentTop + k*lineHeight, so a press between baselines k-1 and k maps to line k. For
	 * example, contentTop 100, lineHeight 40 and y 185 give ceil(2.125) = 3.
	 */
	int getRelativeLine() {
		return Math.max(
				0,
				Math.min(activity.linesPerPage - 1, (int) Math.ceil((downPoint.y - activity.contentTop) / activity.lineHeight)));
	}

	/**
	 * Bookmarks the touched line. In two-column mode a press on the right half moves it
	 * halfLineOffset lines on. Empty lines, suppressed-image lines and image tag lines are
	 * refused. The line's number becomes the bookmark's first value, and its character offset
	 * within that number's run becomes the second.
	 */
	private void addBookmarkAtLine() {
		if (activity.textLines.cacheSize() == 0) {
			Toast.makeText(activity, activity.getString(R.string.notext), 0).show();
			return;
		}
		int line = getRelativeLine();
		if (topLine + line < 0 || topLine + line >= activity.textLines.cacheSize()) {
			Toast.makeText(activity, activity.getString(R.string.nocontent), 0).show();
			return;
		}
		int line2;
		// Both branches start from topLine. Only the right column adds halfLineOffset to the
		// relative line.
		if (activity.twoColumn && isTouchOnRight()) {
			line2 = topLine;
			line += activity.halfLineOffset;
		} else {
			line2 = topLine;
		}
		line2 += line;
		String text = activity.textLines.getText(line2);
		if (text == null || text.trim().length() == 0 || surpressImageText.equals(text) || text.startsWith(BookReader.markerString)) {
			Toast.makeText(activity, activity.getString(R.string.notext), 0).show();
			return;
		}
		int type = activity.textLines.getNumber(line2);
		int pos = countCharsBefore(type, line2);
		addBookmark(activity.textSource, text, type, pos, null);
	}

	/**
	 * For example, in a 1080 px view, x 541 counts as right and x 540 does not.
	 */
	boolean isTouchOnRight() {
		return downPoint.x > viewWidth / 2;
	}

	int countCharsBefore(int type, int pos) {
		int pos2;
		synchronized (activity.textLines) {
			pos2 = 0;
			for (int index = pos - 1; index >= 0 && type == activity.textLines.getNumber(index); index--) {
				String text = activity.textLines.getText(index);
				pos2 += text.replace('\t', ' ').length();
			}
		}
		return pos2;
	}

	/**
	 * Asks for an optional name, then stores the record "name,startLine,endLine text" in the
	 * "guelga-pref" preferences. The key is the source's path name with a "bm-txt-" prefix, and
	 * the section comes first when the source has one. Records are tab-separated and merged
	 * through updateRecentList.
	 */
	void addBookmark(final DocumentSource source, String text, final int startLine, final int endLine, final Runnable runnable) {
		final String text2 = text.replace('\t', ' ').replace('\u001e', ' ');
		String title = activity.getString(R.string.addbookmark) + "\n\n" + activity.getString(R.string.lineno) + " " + startLine + "," + endLine + "\n" + activity.getString(R.string.content) + " " + text2;
		// Length of the message before the optional note is appended. It is passed to styleBody
		// together with the warning colour.
		int len = title.length();
		if (activity.isNotSearchable()) {
			title += "\n\n" + activity.getString(R.string.notsearch3);
		}
		
		final String key = "bm-txt-" + AppUtils.getPathName(source.getUri());
		final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", 0);
		final String prevData = pref.getString(key, null);
		final String epubPath = source.getSection();
		RenameDialog renameDialog = new RenameDialog(activity, activity.getString(R.string.bookmark), 
				AppUtils.styleBody(title, len, activity.getResources().getColor(R.color.warn_text)), null) {
			@Override
			public void onNamed(String name) {
				String created;
				if (name != null && name.length() != 0) {
					created = name + "," + startLine + "," + endLine + " " + text2;
				} else {
					// With no name the record still starts with a comma, so the name field reads
					// as empty when parsed back.
					created = "," + startLine + "," + endLine + " " + text2;
				}
				if (epubPath != null) {
					created = epubPath + TextPageView.RECORD_SEPARATOR + created;
				}
				String list;
				if (prevData != null) {
					list = AppUtils.updateRecentList(prevData.split("\t"), created, true);
				} else {
					list = created;
				}
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(key, list);
				edit.apply();
				if (runnable != null) {
					runnable.run();
				} else {
					Toast.makeText(MyView2.this.activity, R.string.bookmarkadded, 0).show();
				}
			}
		};
		renameDialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView tv, String name) {
				// With no name, any name is accepted.
				if (name == null) {
					return true;
				}
				int err = 0;
				// Spaces and commas are refused because the record uses ',' right after the name
				// and ' ' before the text. Either one in a name would break the parse at 857.
				if (name.indexOf(' ') >= 0) {
					err = R.string.invalidname5;
				} else if (name.indexOf(',') >= 0) {
					err = R.string.invalidname6;
				} else if (prevData != null) {
					for (String s : prevData.split("\t")) {
						// A stored name is the text before the first comma, minus any section
						// prefix up to RECORD_SEPARATOR.
						String bmName = s.substring(0, s.indexOf(','));
						int i = bmName.indexOf(TextPageView.RECORD_SEPARATOR);
						if (i > 0) bmName = bmName.substring(i + 1);
						if (name.equals(bmName)) {
							err = R.string.invalidname2;
							break;
						}
					}
				}
				if (err != 0) {
					tv.setText(err);
					return false;
				}
				return true;
			}
		});
		renameDialog.resizeDialog();
	}

	/**
	 * Stops any slide show, then shows the long-press main menu. Type 1 sources get two entries,
	 * slideshow and options. Others get bookmark, search, speech and slideshow, then the editor
	 * for text files other than "met", and options last.
	 */
	void showMainMenu() {
		String[] menu;
		Bitmap[] bmp;
		TextRecycleViewActivity activity2 = this.activity;
        if (activity2.slideMode) {
        	activity2.slideMode = false;
        	activity2.stopSlide();
        }
		String ext = AppUtils.getExtension(this.activity.textSource.getName());
		boolean isTxt = AppUtils.isTextExtension(ext) && !"met".equals(ext);
		Resources resources = this.getResources();
		if (this.activity.textSource.getType() == 1) {
			menu = new String[] {this.activity.getString(R.string.slide), this.activity.getString(R.string.showmenu)};
			bmp = new Bitmap[] { IconBitmaps.getThemedUnknownIconAlt(resources), IconBitmaps.getThemedFastSkipIcon(resources) };
		} else if (isTxt) {
			menu = new String[] {this.activity.getString(R.string.selectact1), this.activity.getString(R.string.selectact3), this.activity.getString(R.string.tts), this.activity.getString(R.string.slide), this.activity.getString(R.string.edittext), this.activity.getString(R.string.showmenu)};
			bmp = new Bitmap[] { IconBitmaps.getThemedTextIcon(resources),
					IconBitmaps.getThemedFastSkipMirrored(resources), IconBitmaps.getThemedFolderIcon(resources), IconBitmaps.getThemedUnknownIconAlt(resources),
					IconBitmaps.getThemedFoldersIcon(resources), IconBitmaps.getThemedFastSkipIcon(resources)};
		} else {
			menu = new String[] {this.activity.getString(R.string.selectact1), this.activity.getString(R.string.selectact3), this.activity.getString(R.string.tts), this.activity.getString(R.string.slide), this.activity.getString(R.string.showmenu)};
			bmp = new Bitmap[] { IconBitmaps.getThemedTextIcon(resources),
					IconBitmaps.getThemedFastSkipMirrored(resources), IconBitmaps.getThemedFolderIcon(resources), IconBitmaps.getThemedUnknownIconAlt(resources),
					IconBitmaps.getThemedFastSkipIcon(resources)};
		}
		final boolean isTxt2 = isTxt;
		new ListDialog(MyView2.this.activity, MyView2.this.activity.getString(R.string.selectact), menu, bmp) {
			@Override
			public void onChosen() {
				if (selectedIndex == 0) {
					if (MyView2.this.activity.textSource.getType() != 1) {
						MyView2.this.addBookmarkAtLine();
					} else {
						new SlideshowController(MyView2.this.activity, MyView2.this.pageNumber, R.string.slideshow_desc2).resizeDialog();
					}
				} else if (selectedIndex == 1) {
					if (MyView2.this.activity.textSource.getType() != 1) {
						MyView2.this.showSearchMenu(false);
					} else {
						MyView2.this.activity.showOpt(null);
					}
				} else if (selectedIndex == 2) {
					MyView2.this.activity.startTtsFrom(false, new int[] { MyView2.this.pageNumber });
				} else if (selectedIndex == 3) {
					new SlideshowController(MyView2.this.activity, MyView2.this.pageNumber, R.string.slideshow_desc2).resizeDialog();
				} else {
					if (selectedIndex == 4 && isTxt2) {
						MyView2.this.openEditorAtTouch(false);
						return;
					}
					if (selectedIndex != 4 && selectedIndex != 5) {
						return;
					}
					MyView2.this.activity.showOpt(null);
				}
			}
		}.showDialog();
	}

	/**
	 * Splits on every single space and keeps the empty strings left by leading, repeated or
	 * trailing spaces. For example, "a  b " gives ["a","","b",""], and "" gives [""].
	 */
	String[] splitWords(String text) {
		if (text.length() == 0) {
			return new String[] { "" };
		}
		
		if (text.length() > wordBuffer.length) {
			wordBuffer = new String[text.length()];
		}
		
		int pos = 0;
		int i;
		for (i = 0; ; i++) {
			int j = text.indexOf(' ', pos);
			if (j == pos) {
				wordBuffer[i] = "";
			} else if (j > pos) {
				wordBuffer[i] = text.substring(pos, j);
			} else {
				wordBuffer[i] = text.substring(pos);
				i++;
				break;
			}
			pos = j + 1;
		}
		String[] words = new String[i];
		// Copies the words out of the reused buffer, so the returned array is not overwritten by
		// the next call.
		System.arraycopy(wordBuffer, 0, words, 0, i);
		return words;
	}
	
	/**
	 * A plain holder for a text range. Its fields are 0 on creation and become -1 after clear().
	 * copyTo copies all nine fields.
	 */
	static class Selection {
		int endChar;
		int endLine;
		int lineEnd;
		int lineStart;
		int pageEnd;
		int pageIndex;
		int pageStart;
		int startChar;
		int startLine;

		void clear() {
			startLine = -1;
			endLine = -1;
			startChar = -1;
			endChar = -1;
			pageIndex = -1;
			pageStart = -1;
			pageEnd = -1;
			lineStart = -1;
			lineEnd = -1;
		}

		public void copyTo(Selection selection2) {
			selection2.startLine = startLine;
			selection2.endLine = endLine;
			selection2.startChar = startChar;
			selection2.endChar = endChar;
			selection2.pageStart = pageStart;
			selection2.pageEnd = pageEnd;
			selection2.lineStart = lineStart;
			selection2.lineEnd = lineEnd;
			selection2.pageIndex = pageIndex;
		}
	}
	
	/**
	 * Draws a selected line in up to three parts. The part before selStart uses the current
	 * colour, the marked part uses complementaryColor, and the rest goes back to textColor. With
	 * trim, characters up to ' ' are cut from both ends and the character offsets shift by the
	 * number cut from the front.
	 */
	private void drawTextSegment(Canvas canvas, String lineText, int lineNo, int leftX, float fy, int textColor, boolean trim) {
		float x = leftX;
		int selStart = selection.startChar;
		int selEnd = selection.endChar;
		if (trim) {
			int end = lineText.length();
			int start;
			for (start = 0; start < end && lineText.charAt(start) <= ' '; start++) {
			}
			for (; start < end && lineText.charAt(end - 1) <= ' '; end--) {
			}
			if (start > 0 || end < lineText.length()) {
				lineText = lineText.substring(start, end);
			}
			if (start > 0) {
				// Three cases: the selection starts after the cut and both offsets shift, it
				// straddles the cut and starts at 0, or it lies inside the cut and is dropped.
				if (start < selStart) {
					selStart -= start;
					selEnd -= start;
				} else if (start < selEnd) {
					selEnd -= start;
					selStart = 0;
				} else {
					selStart = -1;
					selEnd = -1;
				}
			}
		}
		String part;
		if (lineNo == selection.startLine) {
			if (selStart >= 0) {
				part = lineText.substring(0, selStart);
				canvas.drawText(part, x, fy, activity.paint);
				x += activity.paint.measureText(part);
				lineText = lineText.substring(selStart);
			}
			if (lineNo == selection.endLine) {
				// On a one-line selection the end offset is made relative to the text left after
				// selStart. For example, "hello" with 2..4 keeps "llo" and marks its first 2
				// characters.
				selEnd -= selStart;
			}
		}
		activity.paint.setColor(activity.complementaryColor());
		// When this is not the end line, or selEnd reaches past the remaining text, the whole
		// remainder is drawn in the marked colour.
		if (lineNo == selection.endLine && selEnd >= 0 && selEnd < lineText.length()) {
			part = lineText.substring(0, selEnd);
			canvas.drawText(part, x, fy, activity.paint);
			activity.paint.setColor(textColor);
			canvas.drawText(lineText.substring(selEnd), x
					+ activity.paint.measureText(lineText.substring(0, selEnd)), fy,
					activity.paint);
			return;
		}
		canvas.drawText(lineText, x, fy, activity.paint);
		activity.paint.setColor(textColor);
	}

	/**
	 * Uses the same three-part selection split as drawTextSegment, but draws through drawWords
	 * with one gap worked out from the whole trimmed line. Every part therefore uses the same
	 * spacing and together they fill lineWidth. Offsets beyond the line are clamped, and a blank
	 * line draws nothing.
	 */
	private void drawJustifiedLine(Canvas canvas, String lineText, int lineNo, int leftX, float fy, int textColor, int lineWidth) {
		float x = leftX;
		int end = lineText.length();
		int selStart = selection.startChar;
		int selEnd = selection.endChar;
		int start;
		for (start = 0; start < end && lineText.charAt(start) <= ' '; start++) {
		}
		for (; start < end && lineText.charAt(end - 1) <= ' '; end--) {
		}
		if (start > 0 || end < lineText.length()) {
			lineText = lineText.substring(start, end);
		}
		if (lineText.length() == 0) {
			return;
		}
		if (start > 0) {
			if (start < selStart) {
				selStart -= start;
				selEnd -= start;
			} else if (start < selEnd) {
				selEnd -= start;
				selStart = 0;
			} else {
				selStart = -1;
				selEnd = -1;
			}
		}
		String[] words = splitWords(lineText);
		float spaceWidth;
		if (words.length > 1) {
			int totalWidth = 0;
			int count = words.length;
			for (int index = 0; index < count; index++) {
				String word = words[index];
				if (word.length() > 0) {
					totalWidth += activity.textLines.measureWidth(word);
				}
			}

			// Integer division, as in drawSpacedWords. For example, 50 px spare over 4 gaps gives
			// 12 px each.
			spaceWidth = (lineWidth - totalWidth) / (words.length - 1);
		} else {
			spaceWidth = 0.0F;
		}
		String part;
		if (lineNo == selection.startLine) {
			if (selStart >= 0) {
				if (selStart > lineText.length()) {
					selStart = lineText.length();
				}
				part = lineText.substring(0, selStart);
				x = drawWords(canvas, part, x, fy, spaceWidth);
				lineText = lineText.substring(selStart);
			}
			if (lineNo == selection.endLine) {
				selEnd -= selStart;
			}
		}
		activity.paint.setColor(activity.complementaryColor());
		// A selEnd equal to the remaining length falls through to 1123, which draws the rest in
		// the marked colour.
		if (lineNo == selection.endLine && selEnd >= 0 && selEnd != lineText.length()) {
			if (selEnd > lineText.length()) {
				selEnd = lineText.length();
			}
			part = lineText.substring(0, selEnd);
			x = drawWords(canvas, part, x, fy, spaceWidth);
			activity.paint.setColor(textColor);
			part = lineText.substring(selEnd);
			drawWords(canvas, part, x, fy, spaceWidth);
			return;
		}
		drawWords(canvas, lineText, x, fy, spaceWidth);
		activity.paint.setColor(textColor);
	}

	/**
	 * Sources of type 1 show their decoded page bitmap, fitted and centred. Without a bitmap they
	 * set imageMode 5 when the rotation's low byte is 7, and 1 otherwise, then show that message.
	 * Other sources draw text while pendingRedraw is set or imageMode is 0 or less, and the
	 * imageMode message otherwise.
	 */
	@Override
	@SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
		if (this.activity.textSource.getType() == 1) {
			final PageSource.DecodedPage dp = activity.textSource.getDecodedPage();
			if (dp != null && dp.bitmap != null) {
				canvas.save();
				canvas.drawColor(activity.bgColor);
	            // Fit-inside scale. For example, a 1080x1920 view and a 2160x2880 bitmap give
	            // min(0.5, 0.667) = 0.5, so dy = 1920 - 1440 = 480 and the page sits 240 px down.
	            float scale = Math.min(viewWidth * 1.0F / dp.bitmap.getWidth(), viewHeight * 1.0F / dp.bitmap.getHeight());
	            matrix.setScale(scale, scale);
	            float dx = viewWidth - dp.bitmap.getWidth() * scale;
	            float dy = viewHeight - dp.bitmap.getHeight() * scale;
	            matrix.postTranslate(dx / 2.0F, dy / 2.0F);
	            canvas.drawBitmap(dp.bitmap, matrix, activity.paint);
				canvas.restore();
				return;
			}
			pendingRedraw = false;
			if (dp == null || (dp.rotation & 0xff) != 7) {
				imageMode = 1;
			} else {
				imageMode = 5;
			}
		}
		// For type 1 sources without a bitmap, pendingRedraw has just been cleared and imageMode
		// is at least 1, so they always reach the message overlay.
		if (pendingRedraw || imageMode <= 0) {
			setView(canvas);
			return;
		}
		// The overlay paint is built on first use, so nothing needs to call initPaint beforehand.
		if (MyView2.textPaint == null) {
			MyView2.initPaint(activity);
		}
		canvas.drawColor(AppUtils.getThemeContentColor());
		String detail = null;
		String message;
		switch (imageMode) {
		case 1:
			message = this.activity.getString(R.string.invalidimage3);
			break;

		case 2:
			message = this.activity.getString(R.string.toobigfile);
			detail = this.activity.getString(R.string.usesplit);
			break;

		case 3:
			message = this.activity.getString(R.string.notext);
			break;

		case 4:
			message = this.activity.getString(R.string.invalidimage4);
			break;

		case 5:
			message = this.activity.getString(R.string.downloading2);
			detail = this.activity.getString(R.string.showafterdone);
			break;

		default:
			return;
		}
		ImageViewView.drawOverlayText(this.activity, this.activity.textSource.getName(), MyView2.textPaint, canvas, viewWidth,
				viewHeight, message, detail);
    }

    /**
     * Clears the selection and drops any queued long-press message, so a press already in progress
     * can no longer fire its action.
     */
    void resetSelection() {
		this.selection.clear();
		this.handler.removeMessages(2);
	}
	
	/**
	 * Must get the view size before drawing or hit tests, since column split, image fitting and
	 * isTouchOnRight all read these two fields.
	 */
	void setSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}
}
