package com.beldaza.reader.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.beldaza.reader.AppResources;

/**
 * Base fragment that decides whether books can be shown in a single column view.
 */
public abstract class BaseBookViewFragment extends Fragment {

    /**
     * These fields are static and shared by all subclasses. A bookViewStyle of -1 means the
     * preferences have not been read yet in this process.
     */
    protected static int bookViewStyle = -1;
    protected static int bookSortOrder = 3;
    protected static boolean firstTimeViewStyle = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Resolve book view style only when it hasn't been done
        if (bookViewStyle == -1) {
            // The defaults are style 0 and first time true.
            bookViewStyle = sharedPreferences.getInt("library_book_view_style", 0);
            firstTimeViewStyle= sharedPreferences.getBoolean("library_book_view_style_first_time",true);
        }
    }


    /**
     * Checks if single column view could be applied according to screen size
     */
    protected boolean shouldUseSingleColumn() {
        // The screen counts as narrow when two item widths fill it or exceed it. Example: 400 × 2
        // = 800 ≥ 720.
        boolean narrowScreen = getResources().getDimension(
                AppResources.DimenRes.generic_books_grid_item_container_width) * 2 >= getResources().getDisplayMetrics().widthPixels;
        // All three conditions must hold.
        return firstTimeViewStyle && bookViewStyle == 0 && narrowScreen;
    }


    /**
     * When the layout changes
     */
    public void onStyleChanged(int style) {
        // Template method
    }


    /**
     * When the sort order changes
     */
    public void onSortFilterChanged(int sortOrder) {
        // Template method
    }


    /**
     * When a page is selected
     */
    public void onPageSelected(int pageIndex) {
        // Template method
    }
}
