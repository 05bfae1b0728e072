/*
 * Draws a colored bar under one child tab and a divider along the bottom edge of a row of tab
 * views. A caller reports scroll progress through setScrollPosition. onDraw then slides the bar's
 * edges and blends its color between the selected child and the next one by the reported offset.
 * Colors come from a custom TabColorizer when one is set, otherwise from a built-in colorizer that
 * cycles through an array.
 */
package my.garlelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout {

    /**
     * Index of the child the bar sits under. onDraw passes it to getChildAt whenever the layout
     * has children.
     */
    private int selectedPosition;
    /**
     * Fraction of the way toward the next child. Only values above 0 trigger interpolation in
     * onDraw.
     */
    private float positionOffset;

    private final Paint dividerPaint;
    private final Paint indicatorPaint;
    private final DefaultTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer colorizer;

    private final int dividerHeight;
    private final int indicatorHeight;
    private final int dividerColor;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default. Clearing this flag lets the indicator and divider be
        // painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // Alpha 38 out of 255 makes the divider a faint version of the theme's foreground color.
        dividerColor = withAlpha(outValue.data, (byte) 38);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF33B5E5);

        // Zero dp scales to zero pixels at any density, so the divider rectangle drawn in onDraw
        // spans from height to height.
        dividerHeight = (int) (0 * density);
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);

        // Multiplying by density turns dp into pixels: 3 dp at density 2.0 gives a 6 px bar.
        indicatorHeight = (int) (3 * density);
        indicatorPaint = new Paint();
    }

    /**
     * Weights color1 by ratio and color2 by the remainder, channel by channel, and truncates to
     * int. Alpha is dropped, so the result is opaque. For example, ratio 0.25 with reds 200 and
     * 100 gives 50 + 75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        colorizer = customTabColorizer;
        invalidate();
    }

    /**
     * Clearing colorizer makes onDraw fall back to the default colorizer, which now holds the new
     * array.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        colorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = colorizer != null ? colorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The second check keeps getChildAt(selectedPosition + 1) within the child list when
            // the last tab is selected.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is weighted by positionOffset, so at offset 0.75 the bar's color
                    // is three quarters of the way to the next tab's color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Edges move linearly: a left edge of 0, a next left edge of 100 and offset 0.3
                // give 30.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);

            canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - dividerHeight, getWidth(), height, dividerPaint);
    }

    /* Default color generator */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            // The modulo cycles through the array, so with two colors position 5 uses index 1. The
            // constructor's single color serves every position.
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

    }
}
