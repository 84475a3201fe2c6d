/*
 * Shows the logged-in user's books as a tabbed pager of child fragments. It swaps in a store
 * prompt when the library is empty, or a loading view while no user is logged in. onAttach caches
 * the host activity and its listener, and onCreate restores the book to select plus the view style
 * and sort order. onCreateView builds the pager, registers this fragment as state listener on each
 * session book when a user is logged in, and posts selectBook. The shared bookViewStyle and
 * bookSortOrder values are pushed to each tab and to whatever fragment sits in the main container,
 * while menuHidden, set by setViewsVisibility, decides whether the options menu is inflated.
 * Long-pressing a book builds a menu of label strings and dispatches on the chosen label, and
 * server-backed actions end by calling refreshFragments.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.activities.RatingsActivity;
import com.beldaza.reader.adapters.LibraryPagerAdapter;
import com.beldaza.reader.core.booklanguage.VerifyTask;
import com.beldaza.reader.core.components.BQPagerTabStrip;
import com.beldaza.reader.core.components.DisabledViewPager;
import com.beldaza.reader.core.components.RatingDialogFragment;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Rating;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.sync.MetadataUpdateTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentNavigator;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.ShopConfig;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Library screen: groups the user's books in tabs of {@link com.beldaza.reader.fragments.LibraryBooksFragment}
 * instances.<br/>
 * If the user has no books, a view leading to the store is shown instead; while the user
 * is not logged in, a loading view is shown.
 */
public class LibraryFragment extends BaseBookViewFragment implements FragmentManager.OnBackStackChangedListener, Book.BookStateListener,
        LibraryBookDetailsFragment.OnLibraryBookDetailsInteractionListener, LibraryBooksFragment.LibraryBooksInteractionListener {

    /***
     * This listener defines minimum behaviour for {@link LibraryFragment} host components
     */
    public interface OnAllBooksPlusIconListener {

        /**
         * Open the shop.
         */
        void onShopSelected();

        /**
         * Show search results
         *
         * @param query the search query
         */
        void onSearchTabOpened(String query);

        /**
         * Called whenever the library is shown again, so the host can retry retrieving the books from server
         */
        public void onRetryRequested();
    }

    /**
     * Pager holding one child fragment per tab; setViewsVisibility hides it while the user is
     * logged out or the library is empty.
     */
    private DisabledViewPager viewPager;
    /**
     * Created in onCreateView; its getItemId(position) supplies the suffix of the tag used to look
     * up each tab's child fragment.
     */
    private FragmentPagerAdapter pagerAdapter;
    private BQPagerTabStrip tabStrip;
    /**
     * Shown only when a user is logged in and isLibraryEmpty reports no books.
     */
    private View noBooksView;
    /**
     * Shown only while no user is logged in; it then replaces the pager, the tab strip and the
     * no-books view.
     */
    private View loadingView;
    /**
     * Lives inside noBooksView; its colours switch between the main style when the network is
     * available and the message style when it is not.
     */
    private Button goToStoreButton;
    /**
     * Set in onAttach by casting, so attaching this fragment to any other activity type throws
     * ClassCastException.
     */
    private MainAppActivity activity;
    private View rootView;
    /**
     * At most one rating task is kept; rateBook cancels the previous one before starting a new
     * one.
     */
    private VerifyTask ratingTask;
    /**
     * Book to highlight, first read from the "book_to_select" argument and later overwritten by
     * the runnable posted in selectBook; may be null.
     */
    private Book book;
    /**
     * Null when FragmentUtils.getListener returns none, in which case onAttach only logs a
     * warning.
     */
    private OnAllBooksPlusIconListener listener;
    /**
     * True when no user is logged in, the library is empty or the isIBiblio flag is set; while
     * true the options menu is neither inflated nor prepared.
     */
    private boolean menuHidden;
    /**
     * Kept so showSearchResults can collapse the search field; stays null until the menu has been
     * inflated with menuHidden false.
     */
    private MenuItem searchMenuItem;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Cached because dialogs, toasts, analytics, the action bar and the progress bar all use
        // the MainAppActivity API.
        this.activity = (MainAppActivity) activity;

        listener = FragmentUtils.getListener(this, OnAllBooksPlusIconListener.class);
        if(listener == null) {
            Log.w("onAttach", "LibraryFragment:Activity should implement OnAllBooksPlusIconListener.");
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibraryFragment() {
    }

    /***
     * Create a new fragment.
     */
    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    /***
     * Create a fragment that selects the given book once shown.
     * @param b the book to select.
     */
    public static LibraryFragment newInstanceForBook(Book b) {
        // The book travels in the arguments bundle under "book_to_select", the same key onCreate
        // reads, so the selection survives the framework recreating the fragment.
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putParcelable("book_to_select", b);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Monitor back stack changes to ensure the action bar shows the proper
        // view.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Arguments exist only for fragments built by newInstanceForBook; newInstance leaves book
        // null.
        if (getArguments() != null) {
            book = getArguments().getParcelable("book_to_select");
        }

        // Keys must match those written in onSaveInstanceState. "book_sort_filter" carries
        // bookSortOrder, which is used as the selected index of the order-by dialog.
        if (savedInstanceState != null) {
            bookViewStyle = savedInstanceState.getInt("book_view_style");
            bookSortOrder = savedInstanceState.getInt("book_sort_filter");
        }

        // Without this call the framework never invokes onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_library, container, false);

        viewPager = (DisabledViewPager) rootView.findViewById(AppResources.IdRes.fragment_library_view_pager);
        // The adapter uses the child fragment manager, so tab fragments are children of this
        // fragment and can only be found through getChildFragmentManager.
        pagerAdapter = new LibraryPagerAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (BQPagerTabStrip) rootView.findViewById(AppResources.IdRes.fragment_library_bq_reader_tab_strip);
        tabStrip.setViewPager(viewPager);
        // The page listener exists only for analytics; scrolling callbacks are ignored.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // do nothing
            }

            @Override
            public void onPageSelected(int i) {
                // The page index is used directly as an index into the category array, so that
                // array needs at least as many entries as there are pages, or this throws
                // ArrayIndexOutOfBoundsException.
                String category = activity.getResources().getStringArray(AppResources.ArrayRes.analytics_event_category_selector_types)[i];
                //Analytics Event
                AnalyticsTracker.trackEvent(activity,
                        ShopConfig.getInstance(activity),
                        activity.getString(AppResources.StringRes.analytics_event_library), //Category
                        activity.getString(AppResources.StringRes.analytics_event_library_category_selector), //Action
                        category); //Optional - Label

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // do nothing
            }
        });

        noBooksView = rootView.findViewById(AppResources.IdRes.fragment_library_no_books);
        loadingView = rootView.findViewById(AppResources.IdRes.fragment_library_loading_books);

        goToStoreButton = (Button)noBooksView.findViewById(AppResources.IdRes.fragment_library_no_books_go_to_store);
        goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network availability is checked again on each click: with a connection the host
                // is asked to open the shop, and without one the button only switches to the
                // message style and nothing opens.
                if(NetworkUtil.isNetworkAvailable(activity)) {
                    applyMainButtonStyle(goToStoreButton);
                    if(listener != null) {
                        listener.onShopSelected();
                    }
                } else {
                    applyMessageButtonStyle(goToStoreButton);
                }
            }
        });

        // Sets the initial button style from the network state at view creation; the click handler
        // updates it later.
        if(!NetworkUtil.isNetworkAvailable(activity)) {
            applyMessageButtonStyle(goToStoreButton);
        } else {
            applyMainButtonStyle(goToStoreButton);
        }

        // Listeners are registered before the view is shown, so book state changes reach
        // onStateChanged from the start.
        reloadBooks();
        // The root stays invisible until selectBook's posted runnable runs, so the pager is not
        // seen on the wrong tab before it switches to the filed tab.
        rootView.setVisibility(View.INVISIBLE);
        // A null book is accepted; the posted runnable then only makes the root visible.
        selectBook(book);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers again through reloadBooks
        for (Book book : ReaderSettings.getInstance().getSession()) {
            // Detaching avoids callbacks into onStateChanged, which reads viewPager, after the
            // views are gone.
            book.setStateListener(null);
        }
        super.onDestroyView();
    }

    public void selectBook(final Book book) {
        // The work is posted to the root view's message queue so it runs after the current
        // UI-thread work, giving the pager a chance to create its fragments before the tag lookup
        // below.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                LibraryFragment.this.book = book;
                if(LibraryFragment.this.book != null) {

                    // first: switch to the filed tab when the book is filed
                    if(LibraryFragment.this.book.isFiled()) {
                        // Position 8 is used as the filed tab; the tab is switched first so the
                        // lookup below finds the fragment for that tab.
                        viewPager.setCurrentItem(8, true);
                    }

                    // second: let the current tab select the book
                    Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:"
                            + viewPager.getId() + ":" + pagerAdapter.getItemId(viewPager.getCurrentItem()));
                    // Only a resumed tab fragment receives the selection; if the tab is not
                    // resumed yet, the selection is dropped without error.
                    if(f != null && f instanceof LibraryBooksFragment && f.isResumed()) {
                        ((LibraryBooksFragment)f).selectBook(LibraryFragment.this.book);
                    }
                }

                // Runs whether or not a book was selected, so the root hidden in onCreateView
                // always becomes visible.
                rootView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void applyMainButtonStyle(Button btn) {
        // Main style, used when a network connection is available.
        btn.setBackgroundColor(getResources().getColor(AppResources.ColorRes.main_color));
        btn.setTextColor(getResources().getColor(android.R.color.white));
    }

    private void applyMessageButtonStyle(Button btn) {
        // Message style, used when no network is available.
        btn.setBackgroundColor(getResources().getColor(AppResources.ColorRes.message_color));
        btn.setTextColor(getResources().getColor(AppResources.ColorRes.tab_bar_background));
    }

    /**
     * Updates the layout and reloads the current and neighbouring tabs
     */
    private void refreshFragments() {
        // The adapter is notified first so tab contents match the current session. Only the
        // current tab and its two neighbours are reloaded, because those are the pages the pager
        // normally keeps alive; positions that have no fragment return null and are skipped.
        pagerAdapter.notifyDataSetChanged();

        boolean userLogged = User.getInstance().isLoggedIn();
        boolean empty = isLibraryEmpty(userLogged);
        setViewsVisibility(userLogged, empty, getResources().getBoolean(AppResources.BoolRes.isIBiblio));

        // Reloads are skipped when the library is empty, since the pager is hidden then.
        if(!empty) {
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            int cur = viewPager.getCurrentItem();
            Fragment fragment = getFragmentAt(cur);
            // The current fragment is added even when null; the null check in the loop below
            // filters it out.
            fragments.add(fragment);
            fragment = getFragmentAt(cur - 1);
            if(fragment != null) {
                fragments.add(fragment);
            }
            fragment = getFragmentAt(cur + 1);
            if(fragment != null) {
                fragments.add(fragment);
            }

            for (Fragment f : fragments) {
                if(f != null && f instanceof LibraryBooksFragment) {
                    ((LibraryBooksFragment)f).restartLoad();
                }
            }
            fragments.clear();
        }

    }

    /**
     * Same visibility update as refreshFragments but without notifying the adapter or restarting
     * loads; used on resume, where only login state or session size may have changed.
     */
    private void updateLayout() {
        boolean userLogged = User.getInstance().isLoggedIn();
        boolean empty = isLibraryEmpty(userLogged);
        setViewsVisibility(userLogged, empty, getResources().getBoolean(AppResources.BoolRes.isIBiblio));
    }

    private void setViewsVisibility(boolean userLogged, boolean empty, boolean isEB) {

        // menuHidden is computed before the views change, and activity.invalidateOptionsMenu at
        // the end re-runs the menu callbacks so the new value takes effect. For example, logged in
        // with books and isEB false gives false; any one of logged out, empty or isEB gives true.
        menuHidden = !userLogged || empty || isEB;

        if(userLogged) {
            // Example: logged in, empty and isEB true shows noBooksView with the catalog label on
            // the button and hides the loading view.
            if(empty) {
                viewPager.setVisibility(View.GONE);
                tabStrip.setVisibility(View.GONE);
                noBooksView.setVisibility(View.VISIBLE);

                if(isEB) {
                    goToStoreButton.setText(getString(AppResources.StringRes.fragment_library_no_books_ebiblio_see_catalog));
                }

                loadingView.setVisibility(View.GONE);
                // The activity's progress bar is hidden only in the empty case.
                activity.hideProgressBar();
            } else {
                viewPager.setVisibility(View.VISIBLE);
                tabStrip.setVisibility(View.VISIBLE);
                noBooksView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }
        } else {
            // Logged out: only the loading view is visible, whatever the empty flag says.
            viewPager.setVisibility(View.GONE);
            tabStrip.setVisibility(View.GONE);
            noBooksView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        //refresh onPrepareOptionsMenu()
        activity.invalidateOptionsMenu();
    }

    private boolean isLibraryEmpty(boolean userLogged) {
        // Starts as true so a logged-out user always counts as having an empty library.
        boolean empty = true;

        if(userLogged) {
            // Subscribed users count every session book, while others count only visible books.
            // Example: a non-subscriber whose session holds 3 books, none visible, is treated as
            // empty.
            if (User.getInstance().isSubscribed()) {
                empty = ReaderSettings.getInstance().getSession().size() < 1;
            } else {
                empty = ReaderSettings.getInstance().getSession().getVisibleBooks().size() < 1;
            }
        }

        return empty;
    }

    /***
     * Applies the current book view style to the tab at the given position and to the
     * fragment in the main container.
     */
    private void applyViewStyle(int position) {
        // The tab at the position gets the style only if its fragment already exists. The
        // main-container fragment is updated on every call, so applyViewStyleToAll updates it once
        // per tab.
        Fragment f = getFragmentAt(position);
        if(f != null && f instanceof BaseBookViewFragment) {
            ((BaseBookViewFragment)f).onStyleChanged(bookViewStyle);
        }

        f = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        if(f != null && f instanceof BaseBookViewFragment) {
            ((BaseBookViewFragment)f).onStyleChanged(bookViewStyle);
        }
    }

    private void applySortFilter(int position) {
        // Mirrors applyViewStyle for the sort order: the existing tab fragment and the
        // main-container fragment both receive bookSortOrder.
        Fragment f = getFragmentAt(position);
        if(f != null && f instanceof BaseBookViewFragment) {
            ((BaseBookViewFragment)f).onSortFilterChanged(bookSortOrder);
        }

        f = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        if(f != null && f instanceof BaseBookViewFragment) {
            ((BaseBookViewFragment)f).onSortFilterChanged(bookSortOrder);
        }
    }

    @Override
    public void onResume() {
        // On every resume the action bar title and drawer item are restored, the visible views are
        // recomputed from login state and analytics records the screen. The host listener's
        // onRetryRequested is then called directly, so the host must provide that listener.
        super.onResume();

        resetActionBar();
        updateLayout();
        trackScreen();

        // ask the host to retry retrieving the books
        listener.onRetryRequested();
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones onCreate reads back.
        outState.putInt("book_view_style", bookViewStyle);
        outState.putInt("book_sort_filter", bookSortOrder);

        super.onSaveInstanceState(outState);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // findItem would return null for these items when menuHidden is true, because
        // onCreateOptionsMenu did not inflate the menu then.
        if(!menuHidden) {
            MenuItem showAsGridAction = menu
                    .findItem(AppResources.IdRes.fragment_library_menu_show_as_grid_action);

            MenuItem showAsListActionMenuItem = menu
                    .findItem(AppResources.IdRes.fragment_library_menu_show_as_list_action);

            // Style 0 is what the grid action sets and 1 is what the list action sets; the item
            // shown is the one that switches away from the current style, except that style 0 with
            // a single-column layout shows the grid action.
            switch (bookViewStyle) {
                case 0:
                    if (shouldUseSingleColumn()) {
                        showAsGridAction.setVisible(true);
                        showAsListActionMenuItem.setVisible(false);
                    } else {
                        showAsGridAction.setVisible(false);
                        showAsListActionMenuItem.setVisible(true);
                    }
                    break;
                case 1:
                    showAsGridAction.setVisible(true);
                    showAsListActionMenuItem.setVisible(false);
                    break;
                // Any other stored style leaves both items in their inflated visibility and logs a
                // warning.
                default:
                    // Invalid value
                    Log.w("onPrepareOptionsMenu", "LibraryFragment:Wrong book view style constant");
                    break;
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only when menuHidden is false, so the search item and
        // searchMenuItem are not set up otherwise.
        if(!menuHidden) {
            inflater.inflate(AppResources.MenuRes.fragment_library_menu, menu);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            searchMenuItem = menu
                    .findItem(AppResources.IdRes.fragment_library_menu_action_search);

            SearchView sView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // Raises the search field's width cap so the expanded field is not limited to its
            // default maximum width.
            sView.setMaxWidth(4000);
            // Binds the field to the host activity's searchable configuration, so submitted
            // queries go to that activity's search handling.
            sView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == AppResources.IdRes.fragment_library_menu_show_as_grid_action) {
            // Order: store the style, rebuild the menu so the opposite action appears, persist the
            // choice, push it to all tabs, then log analytics.
            bookViewStyle = 0;
            getActivity().invalidateOptionsMenu();
            // save preference
            saveViewStyle(bookViewStyle, firstTimeViewStyle);
            // Pushes the new style to every tab fragment that already exists and to the
            // main-container fragment.
            applyViewStyleToAll();

            //Analytics
            trackScreen();
            AnalyticsTracker.trackEvent(activity,
                    ShopConfig.getInstance(activity),
                    AppResources.StringRes.analytics_event_library, //Category
                    AppResources.StringRes.analytics_event_library_change_visualization, //Action
                    AppResources.StringRes.analytics_event_library_change_visualization_grid); //Label
        } else if(item.getItemId() == AppResources.IdRes.fragment_library_menu_show_as_list_action) {
            // Same sequence as the grid branch, with style 1.
            bookViewStyle = 1;
            getActivity().invalidateOptionsMenu();
            // save preference
            saveViewStyle(bookViewStyle, firstTimeViewStyle);
            applyViewStyleToAll();

            //Analytics
            trackScreen();
            AnalyticsTracker.trackEvent(activity,
                    ShopConfig.getInstance(activity),
                    AppResources.StringRes.analytics_event_library, //Category
                    AppResources.StringRes.analytics_event_library_change_visualization, //Action
                    AppResources.StringRes.analytics_event_library_change_visualization_list); //Label
        } else if(item.getItemId() == AppResources.IdRes.fragment_library_menu_order_by_action) {
            // The option order must match trackOrderSelection: indices 0 to 3 map to title,
            // author, percent and purchase, and any other index maps to recent.
            String[] data = activity.getResources().getStringArray(AppResources.ArrayRes.fragment_library_order_by_options);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Cancelling the dialog, including by touching outside it, records the library screen
            // again.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    trackScreen();
                }
            });

            builder.setTitle(AppResources.StringRes.fragment_library_menu_order_by);
            // bookSortOrder is the preselected option index, so it must lie within the order-by
            // options array.
            builder.setSingleChoiceItems(data, bookSortOrder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The chosen index is stored before it is applied, so the tabs and later saved
                    // state both see the new order.
                    bookSortOrder = i;
                    applySortFilterToAll();
                    dialog.dismiss();

                    //Analytics
                    trackOrderSelection(i);
                    trackScreen();
                }
            });
            // show() returns the created dialog; touching outside it cancels it and triggers the
            // cancel listener above.
            builder.show().setCanceledOnTouchOutside(true);

            //Analytics
            AnalyticsTracker.trackScreen(activity,
                    ShopConfig.getInstance(activity),
                    AppResources.StringRes.analytics_screen_library_order_selector); //Screen

        }
        // Handled items still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the style is persisted; the first-time flag is always written as false. commit writes
     * synchronously.
     */
    private void saveViewStyle(int gridStyle, boolean first) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("library_book_view_style", gridStyle);
        editor.putBoolean("library_book_view_style_first_time", false);
        editor.commit();
    }

    private void applySortFilterToAll() {
        // Covers every adapter position; positions with no fragment yet are skipped inside
        // applySortFilter.
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            applySortFilter(i);
        }
    }

    private void applyViewStyleToAll() {
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            applyViewStyle(i);
        }
    }

    private void markBookAsRead(Book b) {
        // The renderer is touched and updated with 100 before its last-update time is copied to
        // the book's last-use date, so both values come from the same update.
        b.getPdfRenderer().touch();
        b.getPdfRenderer().update(100f, false, b.getPdfRenderer().getLastUpdate());

        b.setLastUseDate(b.getPdfRenderer().getLastUpdate());
        // The book is saved locally before any server call, so the local change stays even if the
        // later request fails.
        b.saveAll(activity);

        // The ratings screen may be launched only for downloaded or open books when the user's
        // show-percentage setting is off.
        if(b.isDownloadedOrOpen() && !User.getInstance().getSettings().isShowPercentage() ) {
            RatingsActivity.launchIfEligible(getActivity());
        }
    }

    private JSONObject buildMarkReadJson(Book b) throws JSONException {
        // Must be called after markBookAsRead, because it reads the progress and last-use date
        // that method sets. timestamp is Date.getTime(), in milliseconds since the epoch, and both
        // progress values are rounded through NumberUtils.round.
        JSONObject object = new JSONObject();
        JsonUtils.putValue(object, "readingProgress", NumberUtils.round(b.getPdfRenderer().getProgress()));
        JsonUtils.putValue(object, "timestamp", b.getLastUseDate().getTime());
        JsonUtils.putValue(object, "readingPercentage", NumberUtils.round(b.getPdfRenderer().getCurrentProgress()));

        return object;
    }

    /***
     * Reloads the books and refreshes the tabs.
     */
    public void refresh() {
        // Listeners are re-registered first, so books newly present in the session report state
        // changes to this fragment before the tabs reload.
        reloadBooks();
        refreshFragments();
    }

    private void reloadBooks() {
        // Logged-out users and a null or empty session leave all listeners unchanged.
        boolean isLogged = User.getInstance().isLoggedIn();

        if (isLogged) {
            LinkedList<Book> books = ReaderSettings.getInstance().getSession();
            if (books != null && books.size() > 0) {
                for (Book book : books) {
                    // Each session book gets this fragment as its state listener; onDestroyView
                    // later clears them.
                    book.setStateListener(LibraryFragment.this);
                }
            }
        }
    }

    private void openBookDetails(Book b) {
        LibraryBookDetailsFragment fragment = LibraryBookDetailsFragment.newInstance(b, activity.getApplicationContext());

        // The details fragment goes into the main container that onBackStackChanged and the state
        // callbacks also inspect.
        FragmentNavigator.getInstance().showFragment(activity, 1, AppResources.IdRes.fragment_library_main_container, fragment, true, null);
    }

    private void resetActionBar() {

        // Switches the bar to standard navigation with the library title, and then marks the
        // library entry in the navigation drawer. Runs on resume and whenever the main container
        // becomes empty.
        ActionBar ab = activity.getSupportActionBar();

        if(ab != null) {
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ab.setTitle(getResources().getString(AppResources.StringRes.fragment_library_title));
        }

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);

        if(drawer != null) {
            drawer.setDrawerIndicatorEnabled(true);
            drawer.selectItem(NavigationDrawerFragment.FRAGMENT_LIBRARY);
        }
    }

    private Fragment getFragmentAt(int position) {
        // Rebuilds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" plus the
        // pager id, a colon and the item id; it returns null if that page's fragment has not been
        // created.
        return getChildFragmentManager().findFragmentByTag("android:switcher:"
                + viewPager.getId() + ":" + pagerAdapter.getItemId(position));
    }

    /***
     * Show the search results in the main container and add the transaction to the back stack
     * @param query the search query
     */
    public void showSearchResults(String query) {
        // The search field is collapsed first so the action bar does not keep the query open over
        // the results.
        if(searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
        LibraryBooksFragment f = LibraryBooksFragment.newInstance(0, query);
        // Style and sort order are set before the fragment is added, so the results match the
        // tabs.
        f.onStyleChanged(bookViewStyle);
        f.onSortFilterChanged(bookSortOrder);
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of losing it on restore. The back-stack entry lets Back remove the results, after
        // which onBackStackChanged finds an empty container and resets the action bar.
        getChildFragmentManager()
                .beginTransaction()
                .replace(AppResources.IdRes.fragment_library_main_container, f)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void rateBook(String isbn, int rate, final boolean showRateMessage) {

        // A previous rating still running is cancelled, so only the latest rating reports back.
        if(ratingTask != null && !ratingTask.isCancelled()) {
            ratingTask.cancelTask();
        }

        // Toasts appear only when showRateMessage is true: one message when the verify result is
        // false, another when true, and a no-connection message on failure.
        ratingTask = new VerifyTask(activity, new VerifyTask.VerifyListener() {
            @Override
            public void onVerified(boolean hasRated) {
                if(showRateMessage) {

                    if (!hasRated) {

                        Toast.makeText(activity, AppResources.StringRes.dialog_rating_rate_nok, Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(activity, AppResources.StringRes.dialog_rating_rate_ok, Toast.LENGTH_LONG).show();
                    }

                }
            }

            @Override
            public void onFailure() {
                if(showRateMessage) {
                    Toast.makeText(activity, AppResources.StringRes.dialog_rating_rate_nok_noconnection, Toast.LENGTH_LONG).show();
                }
            }

        });

        // The task receives the ISBN and the rating as strings, in that order.
        String[] params = {isbn, String.valueOf(rate)};

        ratingTask.executeOnQueue(params);
    }

    private void trackScreen() {
        int screenId;

        // The grid screen is reported only for style 0 outside the isIBiblio build. Example: style
        // 1 gives the list screen, and so does style 0 when isIBiblio is true.
        if (bookViewStyle == 0 && (!getResources().getBoolean(AppResources.BoolRes.isIBiblio))) {
            screenId = AppResources.StringRes.analytics_screen_library_main_grid;
        } else {
            screenId = AppResources.StringRes.analytics_screen_library_main_list;
        }

        AnalyticsTracker.trackScreen(activity,
                ShopConfig.getInstance(activity),
                screenId);
    }

    private void trackOrderSelection(int position) {
        String optional;

        // Index 4 or any unlisted index falls to the default and is reported as the recent
        // ordering.
        switch (position) {
            case 0:
                optional = activity.getString(AppResources.StringRes.analytics_event_order_selector_title);
                break;
            case 1:
                optional = activity.getString(AppResources.StringRes.analytics_event_order_selector_author);
                break;
            case 2:
                optional = activity.getString(AppResources.StringRes.analytics_event_order_selector_percent);
                break;
            case 3:
                optional = activity.getString(AppResources.StringRes.analytics_event_order_selector_purchase);
                break;
            default:
                optional = activity.getString(AppResources.StringRes.analytics_event_order_selector_recent);
        }

        AnalyticsTracker.trackEvent(activity,
                ShopConfig.getInstance(activity),
                AppResources.StringRes.analytics_event_library, //Category
                AppResources.StringRes.analytics_event_library_order_selector,  //Action
                optional);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onBookClicked(Book book) {

        // A subscription book opens the shop only when a listener exists and the network is up,
        // and otherwise shows a network error toast. With a null listener, a subscription book
        // falls through to the later branches.
        if(book.isFromSubscription() && listener != null) {

            if (NetworkUtil.isNetworkAvailable(activity)) {
                listener.onShopSelected();
            } else {
                Toast.makeText(activity.getApplicationContext(), getResources().getString(AppResources.StringRes.error_no_network), Toast.LENGTH_SHORT).show();
            }

        } else if (book.isPublishedAfterCatalog()) {

            // Books published after the catalog open their details instead of downloading.
            openBookDetails(book);

        } else {
            // Every other book starts a download, with the activity passed for all three
            // arguments.
            book.download(activity, activity, activity);
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onBookLongClicked(final Book book) {

        // Subscription books return before any analytics or dialog, so a long press on them does
        // nothing.
        if(book.isFromSubscription()) {
            // subscription books get no contextual menu
            return;
        }

        AnalyticsTracker.trackScreen(activity,
                ShopConfig.getInstance(activity),
                AppResources.StringRes.analytics_screen_library_book_information);

        final ArrayList<String> items = new ArrayList<String>();
        // The menu depends on the current tab's filter; if that tab's fragment is missing or is
        // not a LibraryBooksFragment, the list stays empty and the dialog shows only the title.
        addBookMenuItems(book, items, getFragmentAt(viewPager.getCurrentItem()));
        final String[] list = new String[items.size()];
        items.toArray(list);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                trackScreen();
            }
        });
        builder.setTitle(book.getTitle());
        builder.setItems(list,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicks are matched by comparing the chosen label with each resource
                        // string in turn, so the labels must be distinct; if two were equal, the
                        // first matching branch would always win.
                        if (!(dialog instanceof AlertDialog)) {
                            return;
                        }
                        ListView lv = ((AlertDialog) dialog).getListView();
                        String item = lv.getItemAtPosition(which).toString();
                        if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_read))) {
                            book.download(activity, activity, activity);

                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_details))) {
                            AnalyticsTracker.trackEvent(activity,
                                    ShopConfig.getInstance(activity),
                                    AppResources.StringRes.analytics_event_library, //Category
                                    AppResources.StringRes.analytics_event_library_show_book_information, //Action
                                    AppResources.StringRes.analytics_event_library_show_book_details); //Label
                            openBookDetails(book);
                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_mark_read))) {
                            //Action analytics
                            String title = book.getIsbn() + " |-| " + book.getTitle();
                            AnalyticsTracker.trackEvent(activity,
                                    ShopConfig.getInstance(activity),
                                    AppResources.StringRes.analytics_event_library, //Category
                                    AppResources.StringRes.analytics_event_library_mark_book_as_read, //Action
                                    title); //Label
                            // The book is marked locally first, so the JSON built next carries the
                            // updated progress and last-use date.
                            markBookAsRead(book);
                            JSONObject object = null;
                            try {
                                object = buildMarkReadJson(book);
                                // The update is queued with the book's ISBN; onUpdated shows the
                                // marked-as-read toast and reloads the visible tabs, and onError
                                // shows a network error.
                                MetadataUpdateTask task = new MetadataUpdateTask(activity.getApplicationContext(), object, new MetadataUpdateTask.UpdateCallback() {
                                    @Override
                                    public void onUpdated(boolean success) {
                                        Toast.makeText(activity.getApplicationContext(), String.format(getResources().getString(AppResources.StringRes.fragment_library_book_marked_as_read),
                                                book.getTitle()), Toast.LENGTH_SHORT).show();

                                        refreshFragments();
                                    }

                                    @Override
                                    public void onError() {
                                        Toast.makeText(activity.getApplicationContext(), getResources().getString(AppResources.StringRes.error_no_network), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                task.executeOnQueue(new String[]{book.getIsbn()});
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            trackScreen();

                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_file_book)) ||
                                item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_file_sample_book))) {
                            // Archiving goes through the book's server update, and the tabs
                            // refresh through the Runnable passed to setBookArchived.
                            setBookArchived(book, true);

                            // The analytics label puts the title before the ISBN, the reverse of
                            // the mark-as-read label.
                            String title = book.getTitle() + " |-| " + book.getIsbn();
                            if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_file_sample_book))) {
                                //Analytics
                                AnalyticsTracker.trackEvent(activity,
                                        ShopConfig.getInstance(activity),
                                        AppResources.StringRes.analytics_event_library, //Category
                                        AppResources.StringRes.analytics_event_library_delete_sample, //Action
                                        title); //Label
                            } else {
                                AnalyticsTracker.trackEvent(activity,
                                        ShopConfig.getInstance(activity),
                                        AppResources.StringRes.analytics_event_library, //Category
                                        AppResources.StringRes.analytics_event_library_archive_book, //Action
                                        title); //Label
                            }

                            trackScreen();

                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_unfile_book))) {
                            setBookArchived(book, false);

                            //Analytics
                            String title = book.getTitle() + " |-| " + book.getIsbn();
                            AnalyticsTracker.trackEvent(activity,
                                    ShopConfig.getInstance(activity),
                                    AppResources.StringRes.analytics_event_library, //Category
                                    AppResources.StringRes.analytics_event_library_unarchive_book, //Action
                                    title); //Label

                            trackScreen();

                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_delete))) {
                            // Deletion runs only after the user confirms. onStateChanged is called
                            // directly afterwards, so the visible item refreshes even without a
                            // listener callback.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {

                                    book.setState(1, false, activity);

                                    onStateChanged(book);
                                }
                            };

                            ViewUtil.showConfirmDialog(activity, AppResources.StringRes.delete_content_from_device, r);


                            // Screen tracking happens when the confirm dialog opens, not after the
                            // user confirms.
                            trackScreen();

                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_rate))) {
                            String isbn = book.getIsbn();

                            RatingDialogFragment ratingFragment = RatingDialogFragment.newInstance(isbn);
                            // The rating dialog is shown through the child fragment manager with
                            // no tag.
                            ratingFragment.show(getChildFragmentManager(), null);


                        } else if (item.equals(getString(AppResources.StringRes.fragment_library_long_press_menu_item_remove_book))) {

                            // Removal and its analytics event run only after confirmation.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    removeBook(book);

                                    //Analytics action
                                    String title = book.getTitle() + " |-| " + book.getIsbn();
                                    AnalyticsTracker.trackEvent(activity,
                                            ShopConfig.getInstance(activity),
                                            AppResources.StringRes.analytics_event_library, //Category
                                            AppResources.StringRes.analytics_event_library_remove_book, //Action
                                            title); //Label
                                }
                            };

                            ViewUtil.showConfirmDialog(activity, AppResources.StringRes.delete_content_from_my_library, r);

                            trackScreen();

                        }
                    }
                });
        builder.show().setCanceledOnTouchOutside(true);
    }

    /***
     * Remove book from user library.
     * @param book the book to remove
     */
    private void removeBook(Book book) {
        // Forces a server update with true; the Runnable passed along calls refreshFragments.
        book.forceUpdateFromServer(true, activity, new Runnable() {
            @Override
            public void run() {

                refreshFragments();

            }
        }, activity);
    }

    private void setBookArchived(Book book, boolean archived) {
        // The archived flag is passed to the book's server update, and the Runnable passed along
        // reloads the visible tabs.
        book.updateFromServer(archived, activity, new Runnable() {
            @Override
            public void run() {
                refreshFragments();
            }
        }, activity);
    }

    private void addBookMenuItems(Book book, ArrayList<String> items, Fragment fragment) {

        // Menu order: details first; in the filed tab (filter 8) only unfile follows. Otherwise
        // books not published after the catalog get read, mark read, then file-sample for samples
        // or rate and file for other books, then delete. Example: a downloaded, non-sample book in
        // filter 0, not downloading or almost complete, with ratings enabled, gets details, read,
        // mark read, rate, file and delete.
        if(fragment instanceof LibraryBooksFragment) {
            int filter = ((LibraryBooksFragment) fragment).getBookStateFilter();

            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_details));

            if(filter == 8) {
                items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_unfile_book));
            } else {

                if (!book.isPublishedAfterCatalog()) {

                    addReadItem(book, items);

                    addMarkReadItem(book, items, filter);

                    if (book.isSample()) {
                        items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_file_sample_book));
                    } else {

                        addRateItem(items);

                        addFileItem(book, items, filter);

                    }

                    addDeleteItem(book, items);

                }
            }

            // Remove appears in every tab, but only for books that are neither samples nor
            // purchased.
            if (!book.isSample() && !book.isPurchased()) {
                items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_remove_book));
            }
        }

    }

    private void addReadItem(Book book, ArrayList<String> items) {

        // Read is hidden while the book is downloading.
        if (!book.isDownloading()) {

            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_read));
        }
    }

    private void addMarkReadItem(Book book, ArrayList<String> items, int filter) {
        // Mark read is left out in the tab with filter 3, for samples and for almost-complete
        // books.
        if ((filter != 3) && !book.isSample() && !book.isAlmostComplete()) {
            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_mark_read));
        }
    }

    private void addRateItem(ArrayList<String> items) {
        // Rate appears only when ratings are enabled in the shop configuration.
        if(ShopConfig.isRatingsEnabled(getResources())) {
            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_rate));
        }
    }

    private void addFileItem(Book book, ArrayList<String> items, int filter) {
        // In the tab with filter 5, a filed book gets unfile instead of file; everywhere else file
        // is offered.
        if (filter == 5 && book.isFiled()) {
            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_unfile_book));
        } else {
            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_file_book));
        }
    }

    private void addDeleteItem(Book book, ArrayList<String> items) {
        // Delete is offered only for books that are downloaded or open.
        if (book.isDownloadedOrOpen()) {
            items.add(getString(AppResources.StringRes.fragment_library_long_press_menu_item_delete));
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onExploreSearch(String query) {
        // The query is passed to the host without a null check, so the host must provide the
        // listener.
        listener.onSearchTabOpened(query);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onStateChanged(final Book book) {
        // The isAdded check skips callbacks that arrive while the fragment is detached. The
        // current tab refreshes the item only when resumed, while the main-container fragment
        // refreshes it whenever it is a LibraryBooksFragment.
        if (isAdded()) {
            Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:"
                    + viewPager.getId() + ":" + pagerAdapter.getItemId(viewPager.getCurrentItem()));
            if(f != null && f instanceof LibraryBooksFragment && f.isResumed()) {
                ((LibraryBooksFragment)f).refreshBookItem(book);
            }

            f = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
            if(f != null && f instanceof LibraryBooksFragment) {
                ((LibraryBooksFragment)f).refreshBookItem(book);
            }

        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onStateReset(Book book) {
        // Same lookups as onStateChanged, but the whole list is reloaded instead of a single item.
        if (!isAdded()) {
            return;
        }
        Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:"
                + viewPager.getId() + ":" + pagerAdapter.getItemId(viewPager.getCurrentItem()));
        if(f != null && f instanceof LibraryBooksFragment && f.isResumed()) {
            ((LibraryBooksFragment)f).restartLoad();
        }

        f = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        if(f != null && f instanceof LibraryBooksFragment) {
            ((LibraryBooksFragment)f).restartLoad();
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onBackStackChanged() {

        // An empty main container means the user is back on the tabs, so the action bar is reset.
        // A LibraryBooksFragment in the container gets the current style, since the style may have
        // changed while it was on the back stack.
        Fragment f = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        if(f == null) {
            resetActionBar();
        } else if(f instanceof  LibraryBooksFragment) {
            ((LibraryBooksFragment)f).onStyleChanged(bookViewStyle);
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void saveRating(String isbn, Rating rating) {
        // Ratings coming in through this callback are sent with showRateMessage false, so no toast
        // is shown.
        rateBook(isbn, rating.getRating(), false);
    }
}
