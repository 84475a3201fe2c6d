/*
 * Shows the categories and subcategories of one requested store layout as a flat list in
 * alphabetical order, and reports a tapped entry to the host. The arguments give the layout name
 * and the premium and magazine flags. Each onResume starts a BookListsTask for that layout and
 * hides the activity's progress bar. The task answers through onLists, which rebuilds the list and
 * the adapter, or through onNothingFound, which shows a no-network toast. The host must be a
 * MainAppActivity.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.booklanguage.BookListsTask;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreCategoriesMagazineFragment extends ListFragment implements BookListsTask.BookListsListener {
    /**
     * Typed as MainAppActivity because onResume calls its hideProgressBar; onAttach casts the host
     * to it.
     */
    private MainAppActivity mActivity;
    private boolean mIsMagazine = false;
    private boolean mIsPremium = false;
    /**
     * Layout name sent to the task as its only parameter.
     */
    private String mRequestLayout;
    private OnStoreCategoriesMagazineFragmentInteractionListener mListener;
    /**
     * Starts empty and is replaced in onLists; row positions index it when a row is clicked.
     */
    private List<Category> mCategories = new ArrayList<Category>();

    public StoreCategoriesMagazineFragment() {
    }

    public interface OnStoreCategoriesMagazineFragmentInteractionListener {
        public void onCategorySelected(Category category);
    }

    private static final String ARG_PARAM_REQUEST = "request_layout";
    private static final String ARG_PARAM_IS_PREMIUM = "is_premium";
    private static final String ARG_PARAM_IS_MAGAZINE = "is_magazine";

    /**
     * Stores the layout name and both flags in the arguments bundle; onCreate reads them back.
     */
    public static StoreCategoriesMagazineFragment newInstance(String requestLayout,
                                                              boolean isPremium,
                                                              boolean isMagazine) {
        StoreCategoriesMagazineFragment fragment = new StoreCategoriesMagazineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_REQUEST, requestLayout);
        args.putBoolean(ARG_PARAM_IS_PREMIUM, isPremium);
        args.putBoolean(ARG_PARAM_IS_MAGAZINE, isMagazine);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsPremium = getArguments().getBoolean(ARG_PARAM_IS_PREMIUM);
            mIsMagazine = getArguments().getBoolean(ARG_PARAM_IS_MAGAZINE);
            mRequestLayout = getArguments().getString(ARG_PARAM_REQUEST);
        }
    }

    @Override
    public void onResume() {
        // Starts a new load on each resume, so returning to the screen fetches the list again.
        loadCategories(mCategories == null);
        // The activity-wide progress bar is hidden at once; this screen shows no loading indicator
        // of its own while the task runs.
        mActivity.hideProgressBar();
        super.onResume();
    }

    private void loadCategories(boolean fullRefresh) {
        // The premium and magazine flags and the activity go through the constructor, and the
        // layout name is the single task parameter.
        new BookListsTask(mIsPremium, mIsMagazine, mActivity, this).executeOnQueue(new String[]{mRequestLayout});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (MainAppActivity) activity;
        mListener = FragmentUtils.getListener(this,
                OnStoreCategoriesMagazineFragmentInteractionListener.class);
        // A missing listener is only logged; clicks are then recorded in analytics but not
        // delivered.
        if (mListener == null) {
            Log.w("onAttach", "StoreCategoriesMagazineFragment:Activity should implement " +
                    "OnStoreCategoriesMagazineFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no reference to the previous host survives detaching.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Records the tapped category's name under the magazine premium screen before notifying
        // the listener.
        AnalyticsTracker.trackEvent(getString(AppResources.StringRes.analytics_screen_magazine_premium),
                                        "open_category",
                                        mCategories.get(position).getName());
        if (mListener != null) {
            mListener.onCategorySelected(mCategories.get(position));
        }
    }

    /**
     * Flattens each category followed by its direct subcategories, sorts the result and sets a new
     * adapter. Replacing mCategories and the adapter together keeps click positions aligned with
     * the rows shown.
     */
    @Override
    public void onLists(boolean isPremium, String layout, ArrayList<Category> categories) {

        //Add subcategories
        mCategories = new ArrayList<Category>();
        // For example, Sports with Football and Tennis gives Sports, Football, Tennis, and the
        // sort then places them among the others.
        for(Category category : categories) {
            mCategories.add(category);
            for(Category subCategory: category.getSubcategories()) {
                mCategories.add(subCategory);
            }
        }

        //Sort them alphabetically
        Collections.sort(mCategories);

        // Category must be Comparable for the sort above; each row shows the item's toString.
        ArrayAdapter<Category> a = new ArrayAdapter<Category>(mActivity,
                AppResources.LayoutRes.fragment_store_category_listview_item,
                AppResources.IdRes.fragment_store_category_listview_item_textview,
                mCategories);
        setListAdapter(a);
    }

    @Override
    public void onNothingFound() {
        // Uses the application context, so the toast does not keep a reference to the activity.
        Toast.makeText(mActivity.getApplicationContext(),
                mActivity.getResources().getString(AppResources.StringRes.error_no_network),
                Toast.LENGTH_SHORT).show();
    }
}
