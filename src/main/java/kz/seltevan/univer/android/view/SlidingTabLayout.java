/*
 * A horizontally scrolling row of text tabs, one per page title of a ViewPager's adapter, kept in
 * step with the pager in both directions. A tap calls setCurrentItem, and the pager's page change
 * listener moves the selection, scrolls the strip and asks the page to refresh. The page is found
 * by casting the adapter to the class named by adapterType, so that type has to match the pager's
 * adapter. TabStrip holds the tabs and paints the underline and the dividers itself.
 */
package kz.seltevan.univer.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.adapters.DayPagerAdapter;
import app.adapters.SubjectPagerAdapter;
import app.adapters.TeacherPagerAdapter;

/**
 * A strip of tabs over a ViewPager, one per page title. A tap selects the page; the selected tab
 * is underlined in the indicator colour and tabs are parted by dividers in the divider colour.
 * When a page is selected, its fragment, found through the adapter type, is refreshed.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * A page that reloads what it shows when its tab is selected.
     */
    public interface TabRefreshListener {
        void refresh();
    }

    private final TabStrip strip;
    private ViewPager viewPager;
    private String adapterType;
    /**
     * The listener is registered on at most one pager at a time. setViewPager removes it from the
     * old pager first, so switching pagers never leaves two listeners calling refresh.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            strip.select(position);
            refreshPage(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the weighted tabs stretch across the full width when they fit; a
        // wider strip scrolls instead.
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        strip.indicator.setColor(colors[0]);
        strip.invalidate();
    }

    public void setDividerColors(int... colors) {
        strip.divider.setColor(colors[0]);
        strip.invalidate();
    }

    /**
     * "Schedule", "Attendance" or "Umkd": the kind of adapter the pages come from.
     */
    public void setAdapterType(String adapterType) {
        this.adapterType = adapterType;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        strip.removeAllViews();
        // The pager must already have its adapter. The tabs are built from the adapter's count and
        // titles at this moment, so a later change of titles needs another call.
        PagerAdapter adapter = pager.getAdapter();
        // Converts 12 dp to pixels for the current screen, for example 36 px at a density of 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(pageListener);
        // Marks the starting tab without a refresh, because the listener only refreshes on later
        // page changes.
        strip.select(pager.getCurrentItem());
    }

    private void refreshPage(int position) {
        PagerAdapter adapter = viewPager.getAdapter();
        Object page = null;
        // An unknown or null adapterType leaves page null, so nothing is refreshed. A fragment
        // that does not implement TabRefreshListener is also skipped.
        if ("Schedule".equals(adapterType))
            page = ((DayPagerAdapter) adapter).getFragment(position);
        else if ("Attendance".equals(adapterType))
            page = ((SubjectPagerAdapter) adapter).getFragmentAt(position);
        else if ("Umkd".equals(adapterType))
            page = ((TeacherPagerAdapter) adapter).getCachedFragment(position);
        if (page instanceof TabRefreshListener)
            ((TabRefreshListener) page).refresh();
    }

    private class TabStrip extends LinearLayout {
        final Paint indicator = new Paint();
        final Paint divider = new Paint();
        private int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this call the indicator and the
            // dividers would never be painted.
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            View tab = getChildAt(position);
            if (tab != null)
                SlidingTabLayout.this.scrollTo(Math.max(0, tab.getLeft() - tab.getWidth()), 0);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            // The underline is a sixteenth of the strip height, but at least 2 px. A 48 px strip
            // gives 3 px; a 24 px strip gives 1, which is raised to 2.
            int thickness = Math.max(2, height / 16);
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i == selected)
                    canvas.drawRect(tab.getLeft(), height - thickness, tab.getRight(), height, indicator);
                // Draws a 1 px divider at each tab's right edge over the middle half of the
                // height, with none after the last tab.
                if (i < getChildCount() - 1)
                    canvas.drawRect(tab.getRight() - 1, height / 4f, tab.getRight(), height * 3 / 4f, divider);
            }
        }
    }
}
