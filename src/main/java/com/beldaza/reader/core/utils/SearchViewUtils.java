package com.beldaza.reader.core.utils;

import android.graphics.Color;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

/**
 * The look of the search field in the reader's dark action bar.
 */
public class SearchViewUtils {

    /**
     * Light text and hint, readable on the dark bar.
     */
    public static void setupTextStyle(SearchView searchView) {
        TextView text = (TextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        text.setTextColor(Color.WHITE);
        text.setHintTextColor(Color.LTGRAY);
    }

    /**
     * The field opens from its icon and shows a submit button.
     */
    public static void setupIcons(SearchView searchView) {
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
    }
}
