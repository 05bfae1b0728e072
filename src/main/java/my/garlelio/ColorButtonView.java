/*
 * Draws a rounded color swatch with a thin dark border and, when showText is set, a centered
 * sample string, and sizes itself from the screen. setColors supplies the fill and text colors
 * that onDraw paints. onMeasure derives width, height, corner radius and text size from the
 * display size minus the visible frame's top, the orientation and MainActivity.screenInches.
 * onDraw uses the radius and text size that onMeasure stores. Clicks are accepted but do nothing.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;

import my.maru2.R;

public class ColorButtonView extends View implements View.OnClickListener {
	Activity activity;
	int buttonWidth, buttonHeight;
	int fillColor;
	int textSize;
	int textColor;
	final int largeSize = 85;
	final int mediumSize = 76;
	final int smallSize = 70;
	final int compactSize = 70;
	final int largeSizeAlt = 85;
	final int largeSizeAlt2 = 85;
	float cornerRadius;
	final int shortSideBase = 480;
	final int longSideBase = 800;
	final int cornerRadiusBase = 12;
	final int textSizeBase = 30;
	final Paint paint = new Paint();
	final RectF bounds = new RectF();
	final Rect textBounds = new Rect();
	final int backgroundColor = 0xFF424242;
	int borderWidth = 2;
	boolean halfScale, showText;
	Rect windowFrame = new Rect();
	boolean multiWindowScaled;

	@SuppressLint("NewApi")
	public ColorButtonView(Activity context, boolean halfScale, boolean showText, int width, int height) {
		super(context);

		setOnClickListener(this);

		this.halfScale = halfScale;
		this.showText = showText;
		this.activity = context;
		paint.setTypeface(TextPageView.sansTypeface);
		paint.setAntiAlias(true);
		// Border thickness is the display density truncated to whole pixels, e.g. 2.75 gives 2; a
		// density below 1 gives 0 and no border.
		borderWidth = (int) (this.activity.getResources().getDisplayMetrics().density);
		buttonWidth = width;
		buttonHeight = height;
	}

	public void setColors(int fillColor, int textColor) {
		this.fillColor = fillColor;
		this.textColor = textColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, buttonWidth, buttonHeight);
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

		// The fill is inset by borderWidth on every side over the background shape, so the
		// background shows only as the border strip.
		bounds.set(borderWidth, borderWidth, buttonWidth - borderWidth, buttonHeight - borderWidth);
		paint.setColor(fillColor);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		if (showText) {
			paint.setTextSize(textSize);
			paint.setColor(textColor);
			String text = getContext().getString(R.string.sample_text);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// drawText takes a baseline, so adding half the measured text height to the vertical
			// middle centers the glyphs; x centers the measured width.
			canvas.drawText(text, (buttonWidth - (textBounds.right - textBounds.left)) / 2, buttonHeight / 2 + (textBounds.bottom - textBounds.top) / 2, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowFrame);
		// Height excludes the area above the top of the visible window frame.
		height -= windowFrame.top;
		// Every size is divided by scale, so sizes halve when halfScale is false. Example,
		// landscape 8-inch screen 1280 wide with scale 2: buttonWidth = 1280 * 85 / 800 / 2 = 68.
		int scale = halfScale ? 1 : 2;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (MainActivity.screenInches >= 7 && MainActivity.screenInches < 10) {
				// Only sizes the constructor left at zero or below are computed; once set they
				// persist, so later measures, including after rotation, reuse them while radius
				// and text size are recomputed each time.
				if (buttonWidth <= 0)
					buttonWidth = width * largeSizeAlt / longSideBase / scale;
				if (buttonHeight <= 0)
					buttonHeight = height * largeSizeAlt / shortSideBase / scale;
				cornerRadius = (width * cornerRadiusBase / longSideBase) / scale;
				textSize = (width * textSizeBase / longSideBase) / scale;
			} else {
				if (buttonWidth <= 0)
					buttonWidth = width * compactSize / longSideBase / scale;
				if (buttonHeight <= 0)
					buttonHeight = height * compactSize / shortSideBase / scale;
				cornerRadius = (width * cornerRadiusBase / longSideBase) / scale;
				textSize = (width * textSizeBase / longSideBase) / scale;
				if (activity.isInMultiWindowMode()) {
					// Because width and height persist, the flag stops them from being widened
					// again on every measure; text size is recomputed above on each pass, so its
					// 1.8 factor is applied fresh.
					if (!multiWindowScaled) {
						buttonWidth *= 1.8f;
						buttonHeight *= .8f;
						multiWindowScaled = true;
					}
					textSize *= 1.8f;
				}
			}
		} else {
			if (MainActivity.screenInches >= 10) {
				if (buttonWidth <= 0)
					buttonWidth = width * largeSizeAlt2 / shortSideBase / scale;
				if (buttonHeight <= 0)
					buttonHeight = height * largeSizeAlt2 / longSideBase / scale;
			} else {
				if (buttonWidth <= 0)
					buttonWidth = width * largeSize / shortSideBase / scale;
				if (buttonHeight <= 0)
					buttonHeight = height * mediumSize / longSideBase / scale;
			}
			cornerRadius = (width * cornerRadiusBase / shortSideBase) / scale;
			textSize = (width * textSizeBase / shortSideBase) / scale;
		}
		setMeasuredDimension(buttonWidth, buttonHeight);
	}

	@Override
	public void onClick(View v) {

	}
}
