/*
 * Asks for the next page when the list is scrolled to its end. It tracks item counts so it waits
 * until a requested page arrives before asking again.
 */
package com.beldaza.reader.components;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int threshold = 0;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private int startPage = 0;
    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
        // A smaller total means the list was reset, so counting restarts from startPage.
        if (totalItemCount < previousTotal) {
            currentPage = startPage;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage = currentPage + 1;
        }


        // threshold stays 0, so this fires once the last item is visible. Example: after 20 items
        // arrive, first 10 and visible 10 give 10 <= 10, so onLoadMore(2, 20) is called.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + threshold)) {
            onLoadMore(currentPage + 1, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
