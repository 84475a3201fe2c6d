/*
 * Supplies two fixed pages to a pager, a chapter index and a metadata page, both created once in
 * the constructor and returned by index. The second tab's title changes to a bookmarks label when
 * the current book in ReaderSettings is fixed-layout.
 */
package com.beldaza.reader.viewers.baseviewer.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.fragments.ChapterIndexFragment;
import com.beldaza.reader.viewers.baseviewer.fragments.ViewerMetadataFragment;

/**
 * Pager adapter for the viewer's chapter index and metadata tabs.
 */
public class ViewerPagerAdapter extends FragmentPagerAdapter {

    private int[] tabTitles;
    private Fragment[] fragments;
    private Context context;

    public ViewerPagerAdapter(Context context, FragmentManager fm, Book book, int currentPosition) {
        super(fm);
        tabTitles = new int[] {
                ViewerResources.StringIds.fragment_viewer_data_tab_chapter_index,
                ViewerResources.StringIds.fragment_viewer_data_tab_metadata
        };
        this.context = context;
        // This check reads the global current book, not the book argument, so the tab title
        // matches the content only when both refer to the same book.
        if(ReaderSettings.getInstance().getCurrentBook().isFixedLayout()) {
            tabTitles[1] = ViewerResources.StringIds.fragment_viewer_data_tab_bookmarks;
        }

        // The fragments are created up front and the same instances are returned on every getItem
        // call, and getCount follows this array, so tabTitles must keep the same length of two for
        // getPageTitle.
        fragments = new Fragment[] {
                ChapterIndexFragment.newInstance(context, book, currentPosition),
                ViewerMetadataFragment.newInstance(book, this.context)
        };
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(tabTitles[position]);
    }

}
