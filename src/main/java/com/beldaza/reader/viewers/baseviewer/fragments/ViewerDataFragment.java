package com.beldaza.reader.viewers.baseviewer.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.components.BQPagerTabStrip;
import com.beldaza.reader.core.components.DisabledViewPager;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.adapters.ViewerPagerAdapter;

/**
 * The viewer data fragment is the host fragment for all tabbed views of data about a book
 * open within a viewer.
 */
@SuppressWarnings("deprecation")
public class ViewerDataFragment extends Fragment
{

    private EpubReaderActivity readerActivity;
    private FragmentPagerAdapter adapter;
    private DisabledViewPager viewPager;
    private View rootView;

    /**
     * The position is only stored here and later forwarded to the pager adapter.
     */
    public static ViewerDataFragment newInstance(int firstVisiblePosition) {

        ViewerDataFragment viewerDataFragment = new ViewerDataFragment();

        // Supply the first visible position as an argument.
        Bundle args = new Bundle();
        args.putInt("first_visible_position", firstVisiblePosition);
        viewerDataFragment.setArguments(args);

        return viewerDataFragment;
    }

    @Override
    public void onAttach(Activity activity) {

        // The host must be an EpubReaderActivity; any other host throws ClassCastException on the
        // cast below.
        super.onAttach(activity);

        // Remember reference to parent activity
        readerActivity = (EpubReaderActivity) activity;

        // Ensure options menu is available.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Extract stored view position arguments
        if (getArguments() != null) {
            firstVisiblePosition = getArguments().getInt("first_visible_position");
        }

        // Ensure options menu is available.
        setHasOptionsMenu(true);
    }

    /**
     * Stays 0 when no arguments were supplied.
     */
    private int firstVisiblePosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(ViewerResources.Layout.fragment_viewer_data, container, false);

        // Get the model or return the bare view
        Book book;
        try {
            // A missing session or book shows up as a NullPointerException. The bare layout is
            // then returned with no pager adapter, tab strip or analytics listener.
            book = ReaderSettings.getInstance().getSession().getBookOnReader();
        } catch (NullPointerException e) {
            return rootView;
        }

        // Get the view pager
        viewPager = (DisabledViewPager) rootView.findViewById(ViewerResources.Id.fragment_viewer_data_view_pager);

        // Create the pager adapter
        adapter = new ViewerPagerAdapter( getActivity(), getChildFragmentManager(), book, firstVisiblePosition );

        // Give view pager the adapter
        viewPager.setAdapter(adapter);

        // Disable paging if no TOC and activate the second tab
        if (!hasChapters()) {

            viewPager.setCurrentItem(1);
            // With an empty TOC, swiping stays locked on the second tab until onPause turns paging
            // back on.
            viewPager.setPagingEnabled(false);
        }

        // Create the tabbed page strip
        BQPagerTabStrip pagerTabStrip =
            (BQPagerTabStrip) rootView.findViewById(ViewerResources.Id.fragment_viewer_data_bq_reader_tab_strip);

        // Give pager tab strip the view pager binding
        pagerTabStrip.setViewPager(viewPager);

        // Declare page listener for analytics events
        pagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Signal the analytics system
                String[] urls =
                    readerActivity.getResources()
                                  .getStringArray(ViewerResources.ArrayResources.analytics_screen_reader_epub_data_tabs);
                // The analytics array is indexed by tab position, so it needs at least one entry
                // per tab or this throws ArrayIndexOutOfBoundsException.
                String url = urls[position];
                AnalyticsTracker
                    .trackScreenName(readerActivity, ShopConfig.getInstance(readerActivity), url);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Post a layout request to force a layout pass on newer platforms
        rootView.post(new Runnable() {
            @SuppressWarnings("deprecation")
			@Override
            public void run() {

                // Runs from the view's message queue after the current pass, so the extra layout
                // request happens once the view is attached. It only applies on API 19 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    rootView.requestLayout();
                }
            }
        });

        return rootView;
    }

    private boolean hasChapters() {

	    // True when the book's TOC has at least one entry. Hidden entries count too.
	    return ReaderSettings.getInstance().getCurrentBook().getFormatInfo().getTableOfContents().getEntries()
	                         .size() > 0;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clear any left over navigation mode
        resetNavigationMode();

        // Disable paging if no TOC and activate the second tab
        if (!hasChapters()) {

            // Reapplied on every resume because onPause always re-enables paging.
            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);
        }
	    // Paired with onPause, which reports the main reading screen once this fragment leaves.
	    AnalyticsTracker.trackScreen(readerActivity,
	                       ShopConfig.getInstance(readerActivity),
	                       ViewerResources.StringIds.analytics_screen_reader_epub_toc);
    }

    /**
     * Undoes the resume-time state. Paging is re-enabled unconditionally, and analytics reports
     * the main screen for the book's layout type.
     */
    @Override
    public void onPause() {

        super.onPause();

        // Enable paging again
        viewPager.setPagingEnabled(true);

        // Signal the analytics system that we're back to the main fragment
	    Book book = ReaderSettings.getInstance().getCurrentBook();
	    boolean fixedLayout = book.isFixedLayout();
	    // Fixed-layout books report a separate main screen from reflowable EPUBs.
	    int screenId = fixedLayout ? ViewerResources.StringIds.analytics_screen_reader_fixedlayout_main
                                   : ViewerResources.StringIds.analytics_screen_reader_epub_main;

	    AnalyticsTracker.trackScreen(readerActivity, ShopConfig.getInstance(readerActivity), screenId);
    }

    /**
     * Called because setHasOptionsMenu(true) was set. It hides metadata, settings and search while
     * this fragment shows. Each lookup is null-checked since the menu may lack the item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The options menu items that don't make sense whilst reading data, simply disable them
        MenuItem metaMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_metadata);
        if (metaMenuItem != null) {
            metaMenuItem.setEnabled(false);
            metaMenuItem.setVisible(false);
        }

        MenuItem settingsMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_settings);
        if (settingsMenuItem != null) {
            settingsMenuItem.setEnabled(false);
            settingsMenuItem.setVisible(false);
        }

        MenuItem searchMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_search);
        if (searchMenuItem != null) {
            searchMenuItem.setEnabled(false);
            searchMenuItem.setVisible(false);
        }

        // Trigger super to sort out the rest
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reset the ActionBar navigation mode back to standard.
     */
    private void resetNavigationMode() {

        // The support ActionBar may be absent; nothing is reset then.
        ActionBar actionBar = readerActivity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }
}
