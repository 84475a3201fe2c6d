/*
 * Shows a store front page as a vertical stack of sections, one for each category in the requested
 * layout, each with a title button and a grid of up to two rows of books. Layouts come from a
 * shared cache when it has them, and otherwise from a BookListsTask started in onResume. Task
 * results are written back to the cache and drawn only when they differ from what the cache held.
 * Each section's grid is sized after layout by a posted runnable, which measures one grid cell and
 * fits as many columns as the section width allows. Book taps and title taps go to the host
 * listener.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.adapters.StoreGridAdapter;
import com.beldaza.reader.components.ExpandedHeightGridView;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.booklanguage.BookListsTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreLayoutDisplayFragment extends Fragment implements BookListsTask.BookListsListener {
    private View mRootView;
    private MainAppActivity mActivity;
    private boolean mIsPremium = false;
    private boolean mIsMagazine = false;
    private String mRequestLayout;
    private OnStoreLayoutDisplayFragmentInteractionListener mListener;
    /**
     * Sections to draw. Null means nothing was cached, which makes onResume start a download.
     */
    private Category[] mLayouts;
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    private LinearLayout mContainer;
    /**
     * Latest download task, kept so that onPause can cancel it while it runs.
     */
    private BookListsTask mLoader;

    public StoreLayoutDisplayFragment() {
    }

    public interface OnStoreLayoutDisplayFragmentInteractionListener {
        public void onBookClicked(Book book, ArrayList<Book> booksInItem, int position);
        public void onTitleClicked(Category layout);
    }

    private static final String ARG_PARAM_REQUEST = "request_layout";
    private static final String ARG_PARAM_IS_PREMIUM = "is_premium";
    private static final String ARG_PARAM_IS_MAGAZINE = "is_magazine";

    /**
     * Stores the layout name and both flags in the arguments bundle; onCreate reads them back.
     */
    public static StoreLayoutDisplayFragment newInstance(String layoutToLoad,
                                                          boolean isPremium,
                                                          boolean isMagazine) {
        StoreLayoutDisplayFragment fragment = new StoreLayoutDisplayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_REQUEST, layoutToLoad);
        args.putBoolean(ARG_PARAM_IS_PREMIUM, isPremium);
        args.putBoolean(ARG_PARAM_IS_MAGAZINE, isMagazine);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainAppActivity, for hideProgressBar and for inflating section views.
        mActivity = (MainAppActivity) activity;
        mListener = FragmentUtils.getListener(this,
                                       OnStoreLayoutDisplayFragmentInteractionListener.class);
        if (mListener == null) {
            Log.w("onAttach", "StoreLayoutDisplayFragment:Activity should implement " +
                    "StoreLayoutDisplayFragment.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BookCoverCache cache = BookCoverCache.getInstance();

        if (getArguments() != null) {
            mIsPremium = getArguments().getBoolean(ARG_PARAM_IS_PREMIUM);
            mIsMagazine = getArguments().getBoolean(ARG_PARAM_IS_MAGAZINE);
            mRequestLayout = getArguments().getString(ARG_PARAM_REQUEST);
        }

        // Seeds mLayouts from the cache, keyed only by premium flag and layout name, so the
        // fragment can draw without waiting for the network. The list is copied into a new array,
        // so later changes to the cached list do not alter mLayouts.
        if (cache.getLayouts(mIsPremium, mRequestLayout) != null) {
            ArrayList<Category> cached = cache.getLayouts(mIsPremium, mRequestLayout);
            mLayouts = new Category[cached.size()];
            cached.toArray(mLayouts);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(AppResources.LayoutRes.fragment_store_layout_display,
                                     container, false);

        mProgressBar = (ProgressBar)
                    mRootView.findViewById(AppResources.IdRes.fragment_store_progressbar);
        // The spinner shows only when there is nothing to draw, that is, a null or zero-length
        // array.
        mProgressBar.setVisibility((mLayouts == null || mLayouts.length == 0) ?
                View.VISIBLE : View.GONE);

        mScrollView = (ScrollView)
                mRootView.findViewById(AppResources.IdRes.fragment_store_layout_display_scrollview);
        // Stays hidden until renderLayouts has added the sections.
        mScrollView.setVisibility(View.GONE);
        mContainer = (LinearLayout)
                mRootView.findViewById(AppResources.IdRes.fragment_store_layout_display_item_container);

        return mRootView;
    }

    @Override
    public void onResume() {
        //Load the layouts unless they are already cached
        loadLayouts(mLayouts == null);
        // The activity-wide progress bar is hidden; this fragment uses its own spinner instead.
        mActivity.hideProgressBar();
        super.onResume();
    }

    @Override
    public void onPause() {
        // A download still running is cancelled when the screen pauses, and the spinner is hidden
        // either way; the next onResume decides again whether to load.
        if (isTaskRunning(mLoader)) {
            mLoader.cancelTask();
        }

        mProgressBar.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLists(boolean isPremium, String layout, ArrayList<Category> categories) {
        //Hide progressbar
        mProgressBar.setVisibility(View.GONE);

        //Update layouts only if they differ from the cached ones
        ArrayList<Category> currentLayouts = BookCoverCache.getInstance().getLayouts(isPremium, layout);
        // ArrayList.equals compares element by element, so a result equal to the cached list
        // causes no redraw. When the cache held nothing, currentLayouts is null and the comparison
        // fails, so the result is stored and drawn.
        if (!categories.equals(currentLayouts)) {
            // Stored under the premium flag and layout name that the task reports.
            BookCoverCache.getInstance().putLayouts(isPremium, layout, categories);
            mLayouts = new Category[categories.size()];
            categories.toArray(mLayouts);
            renderLayouts(mLayouts);
        }
    }

    @Override
    public void onNothingFound() {
        //Hide progressbar
        mProgressBar.setVisibility(View.GONE);

        //Display error message
        Toast.makeText(mActivity.getApplicationContext(),
                       mActivity.getResources().getString(AppResources.StringRes.error_no_network),
                       Toast.LENGTH_SHORT).show();
    }

    /**
     * With doLoad true, shows the spinner and starts a new task, kept in mLoader; with doLoad
     * false, draws the layouts already in mLayouts. With no attached activity, nothing is started.
     */
    private void loadLayouts(boolean doLoad) {
        if (doLoad) {
            if (mActivity == null) {
                return;
            }

            mProgressBar.setVisibility(View.VISIBLE);

            mLoader = new BookListsTask(mIsPremium, mIsMagazine, mActivity, this);
            mLoader.executeOnQueue(new String[]{mRequestLayout});
        }
        else {
            renderLayouts(mLayouts);
        }
    }

    /**
     * Rebuilds the container from scratch, adding one section per category and showing the scroll
     * view once all sections are in.
     */
    private void renderLayouts(Category[] layouts) {
        mContainer.removeAllViews();

        for(int i = 0; i < layouts.length; i++) {
            final Category layout = layouts[i];
            final List<Book> books = layout.getBooks();
            //If no books, then "item" is not generated
            if (books != null && books.size() > 0) {
                LayoutInflater inflater = mActivity.getLayoutInflater();
                RelativeLayout item = (RelativeLayout)
                        inflater.inflate(AppResources.LayoutRes.fragment_store_layout_display_item, null);
                ExpandedHeightGridView layoutGrid = (ExpandedHeightGridView)
                        item.findViewById(AppResources.IdRes.fragment_store_layout_display_item_gridview);
                final StoreGridAdapter adapter = new StoreGridAdapter(mActivity, mIsPremium, false);
                // INVISIBLE keeps the section's space while hiding it, until the posted runnable
                // has given the grid a column count and books.
                item.setVisibility(View.INVISIBLE);
                layoutGrid.setAdapter(adapter);
                layoutGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (mListener != null) {
                            // The listener gets the tapped book, a copy of the section's full book
                            // list and the grid position. Since the grid shows a prefix of that
                            // list, the position is also the book's index in it.
                            mListener.onBookClicked((Book) adapterView.getAdapter().getItem(i), new ArrayList<>(books), i);
                        }
                    }
                });

                // Posted so it runs after the section has been laid out and has a width. It
                // returns early if the fragment has lost its activity or been removed meanwhile.
                item.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null) {
                            return;
                        }
                        else if (!isAdded()) {
                            return;
                        }

                        int[] xy = measureItemSize(mActivity.getLayoutInflater(), adapter.getItemLayout());
                        // Columns are the number of measured cells that fit across the section,
                        // rounded down; for example, a 1080-pixel section with 300-pixel cells
                        // gets 3.
                        int numColumns = item.getWidth() / xy[0];
                        if (books != null && books.size() > 0) {
                            // At most two rows are shown: with 3 columns and 10 books the grid
                            // gets the first 6, and with 3 columns and 4 books it gets all 4.
                            int numTwoRows = numColumns * 2;
                            if (numTwoRows > books.size()) {
                                numTwoRows = books.size();
                            }
                            layoutGrid.setNumColumns(numColumns);
                            adapter.setBooks(numColumns != -1 ? books.subList(0, numTwoRows) : null);
                            adapter.notifyDataSetChanged();
                            if (item.getVisibility() != View.VISIBLE) {
                                item.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                TextView title = (TextView)
                        item.findViewById(AppResources.IdRes.fragment_store_layout_display_item_title_text);
                Button titleButton = (Button)
                        item.findViewById(AppResources.IdRes.fragment_store_layout_display_item_title_button);
                // The title button reports the whole category, so the host can open its full list.
                titleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onTitleClicked(layout);
                        }
                    }
                });

                title.setText(layout.getName());
                mContainer.addView(item);
            }
        }

        mScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * True only for a non-null task that is not cancelled and whose AsyncTask status is RUNNING; a
     * pending or finished task counts as not running.
     */
    public boolean isTaskRunning(BaseTask task) {
        return  task != null &&
                !task.isCancelled() &&
                task.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    /**
     * Causes the layout to reload and redo the download
     *
     */
    public void reload() {
        // Clears the sections already drawn, then always starts a download, even when layouts are
        // cached; the container is null before onCreateView.
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        loadLayouts(true);
    }

    /**
     * Inflates one grid cell into a throwaway FrameLayout and measures it to get its natural size,
     * returned as {width, height}; the width divides the section width into columns.
     */
    private int[] measureItemSize(LayoutInflater inflater, int layout) {
        FrameLayout container = new FrameLayout(mActivity);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        View view = inflater.inflate(layout, null);
        container.addView(view, layoutParams);
        view.forceLayout();
        view.measure(1000, 1000);
        int itemWidth = view.getMeasuredWidth();
        int itemHeight = view.getMeasuredHeight();
        // Detaches the measured view so that it and the temporary container can be discarded.
        container.removeAllViews();
        return new int[] {itemWidth, itemHeight};
    }
}
