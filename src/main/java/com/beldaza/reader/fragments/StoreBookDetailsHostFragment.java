/*
 * Shows a swipeable pager of store book detail pages, one child page per book in the list passed
 * through the arguments, opening at a chosen index. onCreate reads the arguments, and onCreateView
 * builds the pager and its adapter. onResume clears the action bar title, turns off the drawer
 * indicator and moves to the remembered page, which onPause updates. Each child page reports user
 * actions through the book action callbacks, and these are forwarded unchanged to the listener
 * found at attach time. replaceBook swaps an updated book into both the list and its page.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;

public class StoreBookDetailsHostFragment extends Fragment implements StoreBookDetailsFragment.BookActionListener {
    /**
     * Backing list for the pager: position i shows mBooks.get(i), and replaceBook edits it in
     * place.
     */
    private ArrayList<Book> mBooks;
    private BookListFragmentListener mListener;
    private AppCompatActivity mActivity;
    private ViewPager mViewPager;
    private FragmentStatePagerAdapter mPagerAdapter;
    /**
     * Starts as the index from the arguments. onPause overwrites it with the current page, so a
     * later onResume returns to that page and not to the first one.
     */
    private int mFirstIndexToShow;
    private boolean mIsStorePremium;

    public StoreBookDetailsHostFragment() {
    }

    /**
     * Callbacks for the host found through FragmentUtils; each one mirrors a child-page callback
     * that this fragment receives and forwards.
     */
    public interface BookListFragmentListener {
        public void onBuyRequested(Book book);
        public void onSampleRequested(Book book);
        public void onPremiumRequested(Book book);

        public void onFreeBookRequested(Book book);
        public void onRelatedBookSelected(Book book);
    }

    private static final String ARG_BOOK_LIST = "book_list";
    private static final String ARG_INDEX_TO_SHOW = "first_index_to_show";
    private static final String ARG_IS_PREMIUM = "is_store_premium";

    /**
     * Puts the list, start index and premium flag into the arguments bundle, which the framework
     * keeps across recreation; onCreate reads them back.
     */
    public static StoreBookDetailsHostFragment newInstance(ArrayList<Book> books, int indexToShow, boolean isPremium) {
        StoreBookDetailsHostFragment fragment = new StoreBookDetailsHostFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_BOOK_LIST, books);
        args.putInt(ARG_INDEX_TO_SHOW, indexToShow);
        args.putBoolean(ARG_IS_PREMIUM, isPremium);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an AppCompatActivity, because onResume uses its support action bar and
        // support fragment manager.
        mActivity = (AppCompatActivity) activity;
        mListener = FragmentUtils.getListener(this, BookListFragmentListener.class);
        // A missing listener only logs a warning; every forwarding method checks for null, so
        // actions are then dropped.
        if (mListener == null) {
            Log.w("onAttach", "StoreBookDetailsHostFragment:Activity should implement " +
                    "StoreBookDetailsHostInteractionListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCount and getItem dereference mBooks, so the fragment must be created through
        // newInstance with a non-null list.
        if (getArguments() != null) {
            mBooks = getArguments().getParcelableArrayList(ARG_BOOK_LIST);
            mFirstIndexToShow = getArguments().getInt(ARG_INDEX_TO_SHOW);
            mIsStorePremium = getArguments().getBoolean(ARG_IS_PREMIUM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppResources.LayoutRes.fragment_store_book_details_host,
                container, false);

        mViewPager = (ViewPager)
                view.findViewById(AppResources.IdRes.fragment_store_book_details_host_view_pager);
        // Uses the child fragment manager, so the page fragments belong to this fragment; the
        // state adapter may destroy off-screen pages, keep their saved state and rebuild them
        // through getItem.
        mPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // Each page is built from the book at the same position, with the shared premium
                // flag; for example, position 2 shows mBooks.get(2).
                Book book = mBooks.get(i);
                return StoreBookDetailsFragment.newInstance(book, mIsStorePremium);
            }

            @Override
            public int getCount() {
                return mBooks.size();
            }
        };
        mViewPager.setAdapter(mPagerAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = mActivity.getSupportActionBar();
        // The null check covers an activity with no support action bar; otherwise it gets standard
        // navigation and an empty title.
        if(actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle("");
        }

        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment)mActivity
                        .getSupportFragmentManager()
                        .findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
        // The drawer fragment may be absent from the activity; when it is present, its indicator
        // is switched off while this screen shows.
        if (drawerFragment != null) {
            drawerFragment.setDrawerIndicatorEnabled(false);
        }

        // On first resume this is the index from the arguments; after a pause it is the page that
        // was showing.
        mViewPager.setCurrentItem(mFirstIndexToShow);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFirstIndexToShow = mViewPager.getCurrentItem();
    }

    @Override
    public void onNoNetwork() {
        //Nothing now
    }

    @Override
    public void onBuyRequested(Book book) {
        if(mListener != null) {
            mListener.onBuyRequested(book);
        }
    }

    @Override
    public void onSampleRequested(Book book) {
        if(mListener != null) {
            mListener.onSampleRequested(book);
        }
    }

    @Override
    public void onPremiumRequested(Book book) {
        if(mListener != null) {
            mListener.onPremiumRequested(book);
        }
    }

    @Override
    public void onFreeBookRequested(Book book) {
        if(mListener != null) {
            mListener.onFreeBookRequested(book);
        }
    }

    @Override
    public void onRelatedBookSelected(Book book) {
        if(mListener != null) {
            mListener.onRelatedBookSelected(book);
        }
    }

    /**
     * Finds the first stored book whose title and ISBN both equal the given book's, puts the new
     * object in the list at that position and hands it to that page; a book with no match changes
     * nothing. Stored books need non-null title and ISBN, since equals is called on them.
     */
    public void replaceBook(Book book) {
        for(int i = 0; i < mBooks.size(); i++) {
            Book iBook = mBooks.get(i);
            if (iBook.getTitle().equals(book.getTitle()) &&
                iBook.getIsbn().equals(book.getIsbn())) {
                int position = mBooks.indexOf(iBook);
                mBooks.set(position, book);
                // instantiateItem returns the page fragment the adapter already holds for this
                // position, or creates one through getItem, so the page gets the new book without
                // rebuilding the pager.
                StoreBookDetailsFragment bookDetailsFragment =
                        (StoreBookDetailsFragment) mPagerAdapter.instantiateItem(mViewPager,
                                                                                 position);
                if (bookDetailsFragment != null) {
                    bookDetailsFragment.setBook(book);
                }
                // Stops at the first match, so any later duplicate keeps its old object.
                break;
            }
        }
    }
}
