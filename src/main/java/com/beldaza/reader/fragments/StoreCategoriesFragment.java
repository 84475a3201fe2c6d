/*
 * Lists store categories and their subcategories as one flat list in alphabetical order, and
 * reports a tapped entry to the host. onCreate starts a BookListTask whose single parameter is
 * chosen from the premium flag. The task calls back onLoaded with the categories, or onEmpty,
 * which shows a no-network toast. onLoaded replaces the cached list and the adapter together, so a
 * clicked row position always indexes the list that was drawn.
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
import com.beldaza.reader.core.booklanguage.BookListTask;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StoreCategoriesFragment extends ListFragment implements BookListTask.BookListListener {
    private Activity mActivity;
    private boolean mIsPremium;
    private OnStoreCategoriesFragmentInteractionListener mListener;
    /**
     * Flattened, sorted list that backs the adapter; onListItemClick reads it by row position.
     */
    private List<Category> mCategories = new ArrayList<Category>();  //locally cache

    public StoreCategoriesFragment() {
    }

    public interface OnStoreCategoriesFragmentInteractionListener {
        public void onCategorySelected(Category category);
    }

    private static final String ARG_PARAM_IS_PREMIUM = "is_premium";

    public static StoreCategoriesFragment newInstance(boolean isPremium) {
        StoreCategoriesFragment fragment = new StoreCategoriesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM_IS_PREMIUM, isPremium);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsPremium = getArguments().getBoolean(ARG_PARAM_IS_PREMIUM);
        }

        // A premium store asks for "all", any other for "anyAndSale". getActivity() is non-null
        // here because onAttach runs before onCreate.
        new BookListTask(getActivity().getApplicationContext(), this).executeOnQueue(new String[] {mIsPremium ? "all" : "anyAndSale"});
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
        mListener = FragmentUtils.getListener(this,
                OnStoreCategoriesFragmentInteractionListener.class);
        // With no listener, the warning is only logged, and clicks still reach analytics but go no
        // further.
        if (mListener == null) {
            Log.w("onAttach", "StoreCategoriesFragment:Activity should implement " +
                    "OnStoreCategoriesFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the previous host after detaching.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Records the tapped category's name under the premium books screen before notifying the
        // listener.
        AnalyticsTracker.trackEvent(getString(AppResources.StringRes.analytics_screen_books_premium),
                                                               "open_category",
                                                               mCategories.get(position).getName());
        if (mListener != null) {
            mListener.onCategorySelected(mCategories.get(position));
        }
    }

    @Override
    public void onLoaded(ArrayList<Category> categories) {
        //Add subcategories
        mCategories = new ArrayList<Category>();
        // Each top-level category is followed by its direct subcategories, one level deep; for
        // example, Fiction with Crime and Fantasy gives Fiction, Crime, Fantasy before the sort.
        for(Category category : categories) {
            mCategories.add(category);
            for(Category subCategory: category.getSubcategories()) {
                mCategories.add(subCategory);
            }
        }

        //Sort them alphabetically
        Collections.sort(mCategories);

        // Category must be Comparable for the sort above; the adapter shows each item's toString
        // in the given text view.
        ArrayAdapter<Category> a = new ArrayAdapter<Category>(mActivity,
                                                  AppResources.LayoutRes.fragment_store_category_listview_item,
                                                  AppResources.IdRes.fragment_store_category_listview_item_textview,
                                                  mCategories);
        setListAdapter(a);
    }

    @Override
    public void onEmpty() {
        // Uses the application context, so the toast does not hold on to the activity.
        Toast.makeText(mActivity.getApplicationContext(),
                mActivity.getResources().getString(AppResources.StringRes.error_no_network),
                Toast.LENGTH_SHORT).show();
    }
}
