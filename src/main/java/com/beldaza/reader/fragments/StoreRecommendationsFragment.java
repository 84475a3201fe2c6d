/*
 * Shows a grid of recommended store books on the home screen. loadRecommendations runs on every
 * resume and when the parent asks for it. It takes a category from BookCoverCache when one is
 * cached; otherwise, for a logged-in user, it starts a HomeRecommendedTask, whose callbacks cache
 * the result and fill the grid. layoutGrid then sizes the grid to the space measured after layout
 * and shows only as many books as fit. Clicks are forwarded with the full list and position to a
 * StoreRecommendationsListener found on attach, and a running task is cancelled on pause.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.adapters.StoreGridAdapter;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.booklanguage.HomeRecommendedTask;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.NetworkUtil;

import java.util.ArrayList;

/**
 * "Store recommendations" section of the home screen
 */
public class StoreRecommendationsFragment extends Fragment implements HomeRecommendedTask.HomeRecommendedListener {

    private Activity activity;
    /**
     * Kept so that onPause can cancel a load that is still running.
     */
    private HomeRecommendedTask recommendationLoader;
    private TextView titleView;
    private GridView gridView;
    private StoreGridAdapter adapter;
    /**
     * Visible while a load is pending; hidden once books, the empty state or the no-network
     * message are shown.
     */
    private View emptyView;
    /**
     * This is replaced by a fresh copy on each load. The grid shows a prefix of the copy that was
     * current when it was last laid out.
     */
    private ArrayList<Book> books;
    /**
     * The list the grid currently shows a prefix of. Click positions index into it.
     */
    private ArrayList<Book> shownBooks;
    private View rootView;
    private StoreRecommendationsListener listener;
    /**
     * The same layout serves the grid items and measureItem, so the measured size matches what the
     * grid shows.
     */
    private int itemLayoutId = AppResources.LayoutRes.fragment_home_store_recommendation_item;


    public StoreRecommendationsFragment() {
    }

    /**
     * Creates a new instance of StoreRecommendationsFragment
     */
    public static StoreRecommendationsFragment newInstance() {
        StoreRecommendationsFragment fragment = new StoreRecommendationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_home_store_recommendations, container, false);
        titleView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_store_recommendations_title);

        gridView = (GridView) rootView.findViewById(AppResources.IdRes.fragment_home_store_recommendations_grid_view);
        emptyView = rootView.findViewById(AppResources.IdRes.fragment_home_store_recommendations_grid_view_empty);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null){
                    // The position indexes shownBooks, the list the adapter's prefix was taken
                    // from, so a later load replacing books cannot shift clicks. The whole list
                    // goes to the listener, not just the visible part.
                    listener.onRecommendationClicked(shownBooks.get(position),shownBooks,position);
                }
            }
        });

        // Stays hidden until layoutGrid has sized the grid and given it books.
        gridView.setVisibility(View.INVISIBLE);

        // The adapter starts without books; layoutGrid supplies them.
        adapter = new StoreGridAdapter(activity.getApplicationContext(), itemLayoutId, false);
        gridView.setAdapter(adapter);

        return rootView;
    }


    public interface StoreRecommendationsListener {
        void onRecommendationClicked(Book book,ArrayList<Book> books,int index);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        listener = FragmentUtils.findListener(this,StoreRecommendationsListener.class);
        if(listener==null) {
            Log.w("HomeStoreRecommendationsFragment:onAttach", "Activity should implement HomeStoreRecommendationsInteractionListener.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads, so the grid picks up a category cached while the fragment was
        // paused.
        loadRecommendations();
    }

    public void loadRecommendations() {

        // Without network, the title shows a message and the empty view is hidden, and the grid is
        // not changed.
        if(NetworkUtil.isNetworkAvailable(activity.getApplicationContext())) {

            emptyView.setVisibility(View.VISIBLE);
            // A cached category is used without a network request, and its books are copied into a
            // new list.
            Category category = BookCoverCache.getCachedCategory();
            if (category != null) {
                books = new ArrayList<>(category.getBooks());
                if (books.size() < 1) {
                    showEmptyState();
                } else {
                    showTitle(category.getTitle());
                    layoutGrid();
                }
            } else {
                titleView.setVisibility(View.INVISIBLE);
                // With no cached category and no logged-in user, nothing is loaded: the empty view
                // stays visible and the title stays hidden.
                if (User.getInstance().isLoggedIn()) {
                    boolean enabled = User.getInstance().hasActiveSubscription();
                    recommendationLoader = new HomeRecommendedTask(activity, this);
                    // The subscription flag is the task's single argument; results arrive in
                    // onRecommended or onNothingFound.
                    recommendationLoader.executeOnQueue(new Boolean[]{enabled});
                }
            }
        }else{
            titleView.setText(getResources().getString(AppResources.StringRes.fragment_home_store_recommendations_no_network_available));
            emptyView.setVisibility(View.GONE);
        }
    }


    /**
     * Show the section title
     */
    private void showTitle(String title) {

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }


    /**
     * No books loaded
     */
    private void showEmptyState() {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getText(AppResources.StringRes.fragment_home_store_recommendations_no_results));
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (recommendationLoader != null) {
            // Cancels a load that is still running when the fragment pauses; the next onResume
            // starts loading again.
            recommendationLoader.cancelTask();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the click handler, which checks for null, stops forwarding once detached.
        listener = null;
    }

    @Override
    public void onRecommended(boolean allBooks, Category category) {

        // Only a non-empty result is cached, so an empty category leads to a new request on the
        // next load.
        books = new ArrayList<>(category.getBooks());
        if (books.size() < 1) {
            gridView.setVisibility(View.INVISIBLE);
            showEmptyState();
        } else {
            BookCoverCache.cacheCategory(category);
            showTitle(category.getTitle());
            layoutGrid();
        }
    }


    @Override
    public void onNothingFound() {
        gridView.setVisibility(View.INVISIBLE);
        showEmptyState();

    }


    /**
     * Adapts the grid view to make the most of the available space. It avoids scrolling
     */
    private void layoutGrid() {
        emptyView.setVisibility(View.GONE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the fragment is detached, and this guard skips it
                // then.
                if (activity != null && isAdded() && rootView != null) {
                    // measureItem inflates and measures a fresh item on each call, so it runs
                    // twice here.
                    int itemWidth = measureItem(activity.getLayoutInflater())[0];
                    int itemHeight = measureItem(activity.getLayoutInflater())[1];
                    int contentWidth = rootView.getWidth();
                    int contentHeight = rootView.getHeight();
                    // Worked example: content of 720 by 600 pixels with items of 200 by 250 gives
                    // 3 columns and 2 rows available. That means 4 rows and 12 slots, so 8 books
                    // all show, while 20 show the first 12. With fewer than 2 rows available, only
                    // one row of 3 shows.
                    int numColumns = contentWidth / itemWidth;
                    int rowsAvailable =  contentHeight / itemHeight;

                    int numRows = rowsAvailable >= 2 ? 4 : 1;

                    if (books != null && books.size() > 0) {
                        shownBooks = books;
                        int itemsAvailable = numRows * numColumns;
                        int itemsToDisplay = itemsAvailable > books.size() ? books.size() : itemsAvailable;
                        gridView.setNumColumns(numColumns);
                        adapter.setBooks(numColumns != -1 ? books.subList(0, itemsToDisplay) : null);
                        adapter.notifyDataSetChanged();
                        if (gridView.getVisibility()!= View.VISIBLE) {
                            gridView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        // Posting defers the measurement until after the next layout pass, when rootView has a
        // width and height.
        rootView.post(runnable);
    }


    /**
     * Returns the measured size of a recommendation item
     */
    private int[] measureItem(LayoutInflater inflater) {

        // The item sits in a FrameLayout with the layout params a GridView gives its children. It
        // is then measured with fixed spec arguments and removed again, so only its width and
        // height are kept.
        FrameLayout frameLayout = new FrameLayout(activity);
        AbsListView.LayoutParams absParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        View view = inflater.inflate(itemLayoutId, null);

        frameLayout.addView(view, absParams);
        view.forceLayout();
        view.measure(1000, 1000);

        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        frameLayout.removeAllViews();
        return new int[]{width, height};
    }
}
