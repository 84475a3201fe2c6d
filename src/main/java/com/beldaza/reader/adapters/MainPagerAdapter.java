package com.beldaza.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.beldaza.reader.fragments.ReadingBookFragment;

/**
 * Adapter for a horizontal ViewPager view with a total of pageCount pages
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * ReadingBookFragments callback
     */
    ReadingBookFragment.ReadingBookListener tabCallback;
    /**
     * Static and mutable: a change applies to every instance and is seen only when the pager next
     * calls getCount.
     */
    public static int pageCount = 4;

    /**
     * @param fm          FragmentManager necessary for creating new Fragment's
     * @param tabCallback ReadingBookFragments callback
     */
    public MainPagerAdapter(FragmentManager fm, ReadingBookFragment.ReadingBookListener tabCallback) {
        super(fm);
        this.tabCallback = tabCallback;
    }

    /**
     * Create a new ReadingBookFragment with the appropriate position
     *
     * @param position the fragment position
     * @return the {@link android.support.v4.app.Fragment} instance
     */
    @Override
    public Fragment getItem(int position) {
        // Each fragment is built with its position and the shared callback.
        return ReadingBookFragment.newInstance(position, tabCallback);
    }

    /**
     * @return the total of pages
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * @return null
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Null means the pages have no titles.
        return null;
    }
}
