/*
 * Draws a centred row of dots, one per adapter item of the attached ViewPager, and redraws when
 * the pager selects a page. It draws nothing until setViewPager is called, or while the pager has
 * no adapter.
 */
package com.beldaza.reader.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.beldaza.reader.R;

/**
 * One dot per page of the pager it watches, the current page's dot in the main colour.
 */
public class CirclePageIndicator extends View implements ViewPagerListener {

    private ViewPager viewPager;
    private int current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Unhooks the previous pager so only the current one moves the highlight.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        current = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        // Dots have radius r = height / 4 and centres 4r apart, so n dots span (4n - 2)r. For
        // width 100, height 8 and three dots: r = 2, start = (100 - 20) / 2 + 2 = 42, and the
        // centres are 42, 50 and 58.
        float start = (getWidth() - (count * 4 - 2) * radius) / 2 + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == current ? R.color.main_color : R.color.message_color));
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
