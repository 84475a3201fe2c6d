/*
 * Builds equal-width text tabs from a ViewPager's adapter and keeps their style in step with the
 * pager. setViewPager needs the pager's adapter to be set already. It makes each tab's click call
 * setCurrentItem, and adds one pager listener that restyles the tabs on each selection and
 * forwards every callback. selectTab treats child i as the TextView of page i.
 */
package com.beldaza.reader.core.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.reader.core.R;

/**
 * Row of tabs, one per page of a ViewPager, titled with the adapter's page titles. Tapping a tab
 * shows its page; the tab of the shown page is bold and coloured. Page changes are passed on to the
 * listener given to setOnPageChangeListener.
 */
public class BQPagerTabStrip extends LinearLayout {

    private ViewPager viewPager;
    /**
     * Read on each callback rather than captured, so a listener set before or after setViewPager
     * receives the forwarded events; null forwards nothing.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public BQPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // Removes the tabs of an earlier call so child indices match page positions again.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy is needed because the click listener cannot capture the changing loop
            // counter.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip equally: three tabs on a 600 px strip get 200
            // px each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Restyles first, so the forwarded listener already sees the new tab in bold.
                selectTab(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // No selection callback fires for the page already shown, so it is styled here.
        selectTab(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == position;
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(getResources().getColor(selected ? R.color.main_color : R.color.gray_55));
        }
    }
}
