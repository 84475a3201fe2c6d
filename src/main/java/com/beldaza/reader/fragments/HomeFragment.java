/*
 * Builds the home screen from two parts: a ViewPager of reading-book pages for the logged-in
 * user's session books, and a child StoreRecommendationsFragment placed in a container.
 * loadContent runs from onCreateView and again on refresh, book reset or book selection. It
 * replaces the recommendations child, rebuilds the pager adapter, switches between the pager and
 * an empty "explore" layout, and registers this fragment as state listener on every session book.
 * Book state changes then reach onStateChanged, which passes them on to the ReadingBookFragment
 * pages. Recommendation clicks and the explore button are forwarded to a HomeFragmentListener
 * found in onAttach, and the recommendations child's state survives recreation through
 * onSaveInstanceState and onCreate.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.adapters.MainPagerAdapter;
import com.beldaza.reader.components.ViewPagerListener;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.NetworkUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Home screen
 */
public class HomeFragment extends Fragment implements Book.BookStateListener, ReadingBookFragment.ReadingBookListener, StoreRecommendationsFragment.StoreRecommendationsListener {

    /**
     * Set in onCreateView; loadContent and onStateChanged both use it, so both need the view to
     * exist.
     */
    private ViewPager viewPager;
    /**
     * The host is cast in onAttach, so attaching to an activity that is not an AppCompatActivity
     * throws ClassCastException there.
     */
    private AppCompatActivity activity;
    private View rootView;
    /**
     * Recreated on every loadContent; onStateChanged reads item ids from it to find the current
     * page.
     */
    private MainPagerAdapter adapter;
    private ViewPagerListener circlePageIndicator=null;
    private RelativeLayout keepReadingLayout;
    private RelativeLayout emptyKeepReadingLayout;
    /**
     * Created once per onCreate and reused by every loadContent, so repeated replace transactions
     * put this same instance back into the container rather than a new one.
     */
    private StoreRecommendationsFragment storeRecommendationsFragment;
    /**
     * May be null when no enclosing fragment or activity implements the interface;
     * onRecommendationClicked checks it before forwarding.
     */
    private HomeFragmentListener listener;


    public HomeFragment() {
    }

    /**
     * The arguments bundle is empty; it is attached so the framework can recreate the fragment
     * through the no-argument constructor.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;

        // FragmentUtils.findListener is asked for a HomeFragmentListener; a missing one only logs
        // a warning, and the fragment still attaches.
        listener = FragmentUtils.findListener(this, HomeFragmentListener.class);
        if (listener == null) {
            Log.w("HomeFragment:onAttach", "Activity should implement HomeFragmentInteractionListener.");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh child is built on each onCreate. When the fragment is recreated, the state saved
        // under "store_recommendations_state" is applied with setInitialSavedState. That call must
        // happen before the child is added, which loadContent does later from onCreateView.
        storeRecommendationsFragment = StoreRecommendationsFragment.newInstance();
        if (savedInstanceState != null) {
            Fragment.SavedState recommendationsSavedState
                    = savedInstanceState.getParcelable("store_recommendations_state");
            storeRecommendationsFragment.setInitialSavedState(recommendationsSavedState);
        }

        // Needed so that onCreateOptionsMenu is called to add the home menu.
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_home, container, false);
        viewPager = (ViewPager) rootView.findViewById(AppResources.IdRes.fragment_home_viewpager);
        circlePageIndicator = (ViewPagerListener) rootView.findViewById(AppResources.IdRes.fragment_home_circle_page_indicator);
        // loadContent reads rootView and viewPager, so it can run only after both are assigned.
        loadContent();

        // Declared final so the click listener can restyle this same button.
        final Button exploreButton = (Button) rootView.findViewById(AppResources.IdRes.fragment_home_keepreading_empty_explore_button);
        exploreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked again on each click. A button styled active at creation
                // turns inactive and does nothing if the network has dropped since.
                if (NetworkUtil.isNetworkAvailable(activity)) {
                    styleActiveButton(exploreButton);
                    listener.onExploreClicked();
                } else {
                    styleInactiveButton(exploreButton);
                }
            }
        });

        // Style buttons
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            styleInactiveButton(exploreButton);
        } else {
            styleActiveButton(exploreButton);
        }

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The action bar may be absent, so the title and navigation mode are set only when one
        // exists.
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(getResources().getString(AppResources.StringRes.fragment_home_title));
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The drawer is found by id in the activity's fragment manager. When it is present, the
        // home entry is selected again on every resume so the drawer matches the screen shown.
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.setDrawerIndicatorEnabled(true);
            navigationDrawerFragment.selectItem(NavigationDrawerFragment.FRAGMENT_HOME);
        }

        // Track screen view
        AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity),AppResources.StringRes.analytics_screen_home);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The child is looked up in its container rather than taken from the field, so state is
        // saved only when the child is actually attached. The key matches the one read in
        // onCreate.
        StoreRecommendationsFragment storeRecommendationsFragment = (StoreRecommendationsFragment) getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_home_store_recommendations_container);
        if (storeRecommendationsFragment != null) {
            Fragment.SavedState recommendationsSavedState
                    = getChildFragmentManager().saveFragmentInstanceState(storeRecommendationsFragment);
            outState.putParcelable("store_recommendations_state", recommendationsSavedState);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroyView() {
        // onCreateView registers again through loadContent
        for (Book book : ReaderSettings.getInstance().getSession()) {
            // Detaches from each session book so that no state callback reaches this fragment
            // while it has no views.
            book.setStateListener(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menuDisplay, MenuInflater menuInflater) {
        menuInflater.inflate(AppResources.MenuRes.fragment_home_menu, menuDisplay);
        super.onCreateOptionsMenu(menuDisplay, menuInflater);
    }


    /**
     * The active and inactive styles differ only in background and text colours; the click handler
     * switches between them.
     */
    private void styleActiveButton(Button buttonActive) {
        buttonActive.setBackgroundColor(getResources().getColor(AppResources.ColorRes.main_color));
        buttonActive.setTextColor(getResources().getColor(android.R.color.white));
    }


    private void styleInactiveButton(Button buttonInactive) {
        buttonInactive.setBackgroundColor(getResources().getColor(AppResources.ColorRes.message_color));
        buttonInactive.setTextColor(getResources().getColor(AppResources.ColorRes.tab_bar_background));
    }


    public interface HomeFragmentListener {
        void onBookClicked(Book book, ArrayList<Book> books, int index);

        void onExploreClicked();
    }


    /**
     * Public entry point for a full reload; it needs the view to have been created, because
     * loadContent reads rootView.
     */
    public void refresh() {
        loadContent();
    }


    /**
     * Loads content according to logged state
     */
    public void loadContent() {
        // commitAllowingStateLoss lets the replace run even after state has been saved.
        // executePendingTransactions applies it at once, so the child is in the container before
        // the rest of the method runs.
        getChildFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.fragment_home_store_recommendations_container, storeRecommendationsFragment)
                .commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        keepReadingLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.fragment_home_keepreading_relativelayout);
        emptyKeepReadingLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.fragment_home_keepreading_empty_relativelayout);

        // Stays 0 when logged out, so a logged-out user always gets the empty layout whatever the
        // session holds.
        int booksSize = 0;
        if (User.getInstance().isLoggedIn()) {
            booksSize = ReaderSettings.getInstance().getSession().size();
        }

        adapter = new MainPagerAdapter(getChildFragmentManager(), this);
        // MainPagerAdapter.pageCount is static and shared by all adapters. With 1 to 3 books it
        // becomes the book count, so 2 books give 2. Otherwise it becomes 4 only if it is smaller
        // than the book count: 6 books with a count of 2 give 4. With 0 books the previous value
        // stays in place.
        if(booksSize!=0 && booksSize<4){
            MainPagerAdapter.pageCount=booksSize;
        }else if (MainPagerAdapter.pageCount < booksSize) {
            MainPagerAdapter.pageCount = 4;
        }

        // The adapter is set after pageCount is adjusted, so the pager reads the new count.
        viewPager.setAdapter(adapter);

        // Set the page indicator title
        TextView keepReadingTextView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_keepreading_textview);
        keepReadingTextView.setText(getResources().getString(AppResources.StringRes.fragment_home_keepreading_title));

        // Empty message and "explore" button
        if (booksSize == 0) {
            if (keepReadingLayout != null)
                keepReadingLayout.setVisibility(View.GONE);
            if (emptyKeepReadingLayout != null)
                emptyKeepReadingLayout.setVisibility(View.VISIBLE);
        } else {
            // The indicator is bound to the pager only when there are pages to show.
            circlePageIndicator.setViewPager(viewPager);
            if (keepReadingLayout != null)
                keepReadingLayout.setVisibility(View.VISIBLE);
            if (emptyKeepReadingLayout != null)
                emptyKeepReadingLayout.setVisibility(View.GONE);
        }


        // Registration comes last, after the pager and layouts reflect the current session.
        registerBookListeners();

    }

    /**
     * Called from outside; it does nothing until onCreate has created the child.
     */
    public void refreshRecommendations() {
        if (storeRecommendationsFragment != null) {
            storeRecommendationsFragment.loadRecommendations();
        }
    }

    @Override
    public void onRecommendationClicked(Book book, ArrayList<Book> books, int index) {
        if (listener != null) {
            listener.onBookClicked(book, books, index);
        }
    }


    /**
     * Registers book listeners
     */
    private void registerBookListeners() {
        if(User.getInstance().isLoggedIn()) {
            LinkedList<Book> books = ReaderSettings.getInstance().getSession();
            if(books!=null && books.size()>0) {
                for (Book book : books) {
                    book.setStateListener(this);
                }
            }
        }
    }


    @Override
    public void onStateReset(Book book) {
        // Skips the reload while detached or without views, since loadContent needs rootView.
        if (!isAdded() || getView() == null)
            return;
        loadContent();
    }


    @Override
    public void onStateChanged(Book book) {

        // Only isAdded is checked here, so this relies on viewPager and adapter having been set by
        // loadContent.
        if (!isAdded())
            return;


        // Update derivated fragment shown in the viewpager
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + adapter.getItemId(viewPager.getCurrentItem()));
        // The tag above is built from the pager's view id and the current item's id. That is the
        // format the support library's FragmentPagerAdapter uses for its pages, so only the page
        // now on screen is found. A null or non-ReadingBookFragment result is skipped.
        if(fragment!=null && fragment instanceof ReadingBookFragment) {
            ((ReadingBookFragment) fragment).onBookChanged(book);
        }

        // Update book in library
        Fragment pagerFragment = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_home_viewpager);
        // A second lookup uses the pager's id in the child fragment manager, and a
        // ReadingBookFragment found there also gets the change. ReadingBookFragment.onBookChanged
        // ignores books whose title differs from its own.
        if(pagerFragment!=null && pagerFragment instanceof ReadingBookFragment) {
            ((ReadingBookFragment) pagerFragment).onBookChanged(book);
        }

    }


    @Override
    public void onBookSelected() {
        // A click on a page reports a selection, and the whole home content is rebuilt.
        refresh();
    }
}
