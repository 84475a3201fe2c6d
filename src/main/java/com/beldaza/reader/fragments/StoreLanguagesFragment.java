/*
 * Lists the store's book languages by display name and reports the tapped language's raw value to
 * the host. Each onResume starts a BookLanguagesTask for the premium or regular store. onLoaded
 * sorts the returned values, keeps them in mLanguages and shows their localized names, and
 * onFailure shows a no-network toast. Row positions index mLanguages, so the names shown must stay
 * in the same order as the raw values.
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
import com.beldaza.reader.core.booklanguage.BookLanguagesTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.DisplayUtils;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreLanguagesFragment extends ListFragment implements BookLanguagesTask.LanguagesCallback {
    private MainAppActivity mActivity;
    private boolean mIsPremium = false;
    private OnStoreLanguagesFragmentInteractionListener mListener;
    /**
     * Sorted raw language values, which row positions index; the adapter holds their localized
     * names in the same order.
     */
    private List<String> mLanguages = new ArrayList<String>();

    public StoreLanguagesFragment() {
    }

    public interface OnStoreLanguagesFragmentInteractionListener {
        public void onLanguageSelected(String language);
    }

    private static final String ARG_PARAM_IS_PREMIUM = "is_premium";

    public static StoreLanguagesFragment newInstance(boolean isPremium) {
        StoreLanguagesFragment fragment = new StoreLanguagesFragment();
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
    }

    @Override
    public void onResume() {
        // Fetches again on every resume; the activity's progress bar is hidden, and this screen
        // shows no indicator of its own.
        loadLanguages();
        mActivity.hideProgressBar();
        super.onResume();
    }

    private void loadLanguages() {
        BookLanguagesTask languagesTask = new BookLanguagesTask(mIsPremium, mActivity, this);
        // The task takes no parameters; the premium flag and the activity go in through the
        // constructor.
        languagesTask.executeOnQueue(new String[0]);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainAppActivity, because onResume calls its hideProgressBar.
        mActivity = (MainAppActivity) activity;
        mListener = FragmentUtils.getListener(this,
                OnStoreLanguagesFragmentInteractionListener.class);
        if (mListener == null) {
            Log.w("onAttach", "StoreCategoriesMagazineFragment:Activity should implement " +
                    "OnStoreCategoriesMagazineFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the previous host is not referenced after detaching.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Records the event under a fixed screen name, using the raw language value as the label,
        // not the localized name.
        AnalyticsTracker.trackEvent("Magazine Premium",
                "open_languages",
                mLanguages.get(position));
        if (mListener != null) {
            // The listener gets the raw value, not the localized name shown in the row.
            mListener.onLanguageSelected(mLanguages.get(position));
        }
    }

    @Override
    public void onLoaded(boolean isPremium, ArrayList<String> languages) {
        // Click handling relies on localizedLanguages[i] naming mLanguages.get(i), so the names
        // are built from the sorted list and not from the task's original order.
        mLanguages = DisplayUtils.sortLanguages(languages);
        String[] localizedLanguages = DisplayUtils.getLanguageNames(mActivity.getResources(), mLanguages);
        ArrayAdapter<String> a = new ArrayAdapter<String>(mActivity,
                                                  AppResources.LayoutRes.fragment_store_category_listview_item,
                                                  AppResources.IdRes.fragment_store_category_listview_item_textview,
                                                  localizedLanguages);
        setListAdapter(a);
    }

    @Override
    public void onFailure() {
        // Uses the application context, so the toast does not hold on to the activity.
        Toast.makeText(mActivity.getApplicationContext(),
                mActivity.getResources().getString(AppResources.StringRes.error_no_network),
                Toast.LENGTH_SHORT).show();
    }
}
