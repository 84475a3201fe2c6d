/*
 * Gives the library view pager nine fixed tabs. Two parallel arrays hold the tab data: the title
 * resource at index i belongs to the fragment built with newInstance(i, null). All nine fragments
 * are created once, when the adapter is constructed, and getItem hands back those same instances
 * instead of creating new ones.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.fragments.LibraryBooksFragment;

/**
 * The adapter for the library viewpager view
 */
public class LibraryPagerAdapter extends FragmentPagerAdapter {

    /**
     * The context
     */
    private Context context;

    /**
     * Tab title strings
     */
    private final int[] tabTitleIds = new int[]{
            AppResources.StringRes.fragment_library_tab_all,
            AppResources.StringRes.fragment_library_tab_pending,
            AppResources.StringRes.fragment_library_tab_reading,
            AppResources.StringRes.fragment_library_tab_already_read,
            AppResources.StringRes.fragment_library_tab_premium,
            AppResources.StringRes.fragment_library_tab_bought,
            AppResources.StringRes.fragment_library_tab_samples,
            AppResources.StringRes.fragment_library_tab_downloaded,
            AppResources.StringRes.fragment_library_tab_filed
    };

    /**
     * Tab fragments
     */
    private final Fragment[] tabFragments = new Fragment[]{
            LibraryBooksFragment.newInstance(0, null),
            LibraryBooksFragment.newInstance(1, null),
            LibraryBooksFragment.newInstance(2, null),
            LibraryBooksFragment.newInstance(3, null),
            LibraryBooksFragment.newInstance(4, null),
            LibraryBooksFragment.newInstance(5, null),
            LibraryBooksFragment.newInstance(6, null),
            LibraryBooksFragment.newInstance(7, null),
            LibraryBooksFragment.newInstance(8, null),
    };

    /**
     * The context is kept only to resolve tab titles in getPageTitle.
     */
    public LibraryPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /**
     * Returns the LibraryBooksFragment for the given position
     *
     * @param position the fragment position
     * @return the {@link Fragment} instance
     */
    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt fragment; a position outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return tabFragments[position];
    }

    /**
     * @return the total of pages
     */
    @Override
    public int getCount() {
        // The count comes from the fragments array, so tabTitleIds must keep the same length and
        // order.
        return tabFragments.length;
    }

    /**
     * @param position the page position
     * @return The page title
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // The title string is resolved on each call, so it follows the context's current
        // resources.
        return context.getString(tabTitleIds[position]);
    }


}
