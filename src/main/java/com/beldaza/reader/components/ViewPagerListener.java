/*
 * Page-change listener that is also handed the ViewPager it serves.
 */
package com.beldaza.reader.components;

import android.support.v4.view.ViewPager;

public interface ViewPagerListener extends ViewPager.OnPageChangeListener {
    public void setViewPager(ViewPager viewPager);
}
