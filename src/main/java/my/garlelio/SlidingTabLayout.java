package my.garlelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import my.maru2.R;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link androidx.fragment.app.Fragment} or {@link androidx.fragment.app.FragmentActivity} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}.
 * <p>
 * The color of each tab indicator can also be customized. To do this you need to provide a
 * {@link SlidingTabLayout.TabColorizer} implementation via {@link #setCustomTabColorizer(TabColorizer)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {
        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }


    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewBackgroundResId;

    private boolean distributeEvenly;

    private final TabIndicatorView tabStrip;

    private int titleOffset;

    private SparseArray<String> contentDescriptions = new SparseArray<>();

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first keeps repeated calls from appending a second set of tabs; a null pager
        // leaves the strip empty.
        this.tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalPageChangeListener());
            populateTabStrip();
        }
    }

    /**
     * Set the {@link SlidingTabLayout.TabColorizer} to be used.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set {@code true} if you want the tabs to be divided into equal-width areas,
     * filling the width of the layout view.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only by populateTabStrip, so it affects only tabs built by a later setViewPager
        // call.
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The given listener is not stored or used.
     */
    public void setOnTabClickListener(OnTabClickListener listener) {

    }

    /**
     * Only one outer listener is kept: a new call replaces the previous one, and null stops
     * forwarding.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Builds one tab per adapter page, in order, so child index i is page index i.
     * TabClickListener and onPageSelected both rely on that. Needs a pager with an adapter.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            // A layout id of 0 means no custom layout. If the text view id is not found, the title
            // falls back to the tab view itself when that is a TextView.
            if (tabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip,
                        false);
                tabView.setBackgroundResource(tabViewBackgroundResId);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
            }
            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            tabView.setFocusable(true);

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            // Width 0 with weight 1 makes the LinearLayout strip share its width equally among the
            // tabs. The cast assumes LinearLayout.LayoutParams, which createDefaultTabView sets.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            // Descriptions are keyed by page index. A page with no entry keeps the view's own
            // description.
            String desc = contentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Marks the pager's current page once its tab is in the strip.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    /**
     * positionOffset is in pixels. An index with no tab, or an empty strip, is ignored. Example:
     * tab left 300px, offset 0, titleOffset 16px gives a scroll of 284.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the
                // offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 8dp in pixels, truncated. At density 2.0 this is 16px.
        titleOffset = (int) (getResources().getDisplayMetrics().density *8);

        // The strip is the scroll view's single child and holds every tab.
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setTabViewAttributes(int, int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);

        textView.setGravity(Gravity.CENTER);

        textView.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.maru_row_text_size));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // With resolveRefs true, resourceId is the theme's selectable background drawable, giving
        // tabs touch feedback.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        // 5dp in pixels on every side. At density 2.0 this is 10px.
        int padding = (int) (getResources().getDisplayMetrics().density * 5);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Must be called before setViewPager, because populateTabStrip reads these fields. The
     * background resource is applied only to inflated tabs.
     */
    public void setTabViewAttributes(int tabViewLayoutId, int tabViewTextViewId,
            int tabViewBackgroundResId) {
        this.tabViewLayoutId = tabViewLayoutId;
        this.tabViewTextViewId = tabViewTextViewId;
        this.tabViewBackgroundResId = tabViewBackgroundResId;
    }

    /**
     * Brings the current tab into view once attached, using a 0 offset.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageViewView.captureCanvas(getLayerType(), canvas);
    }

    public interface OnTabClickListener {
    }

    /**
     * Updates the strip first, then forwards each callback to the outer listener if one is set.
     */
    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Positions with no matching tab are dropped before the strip is touched. The outer
            // listener is not told.
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTab = tabStrip.getChildAt(position);
            // Turns the page fraction into pixels of the current tab. Example: 0.5 of a 200px tab
            // gives 100px, so the strip follows the swipe.
            int extraOffset =  (selectedTab != null)
                    ? (int) (positionOffset * selectedTab.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell whether a drag or settle is still running.
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While scrolling, onPageScrolled already moves the indicator. Moving it here only
            // when idle keeps it from jumping ahead mid-swipe.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            // Leaves exactly one tab selected, the one at the new page index.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Matches the clicked view by identity. Its child index is the page index. Views not
            // in the strip are ignored.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }
}
