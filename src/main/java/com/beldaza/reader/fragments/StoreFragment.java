/*
 * Hosts the store screen: a tab pager of store sections, plus a main container where search
 * results, book details, payment and card-setup fragments are pushed as children, and it
 * implements their callback interfaces. The premium and magazine flags from the arguments choose
 * titles, analytics labels, the drawer item and which price field a book is charged by. A paid
 * purchase runs as a chain of queued tasks: AccountTask fetches the card, SettingsTask fetches
 * credentials, the payment fragment is shown, and payWithPin runs PurchaseTask and, once the host
 * has synced, refreshes the shown book and the layout tabs. A static progress dialog and its
 * showing flag are shared across these steps and across instances. onPause hides the dialog but
 * keeps the flag, so onResume can show it again.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.BuyPremiumSubscriptionActivity;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.adapters.StorePagerAdapter;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.booklanguage.AccountTask;
import com.beldaza.reader.core.booklanguage.JsonFetchTask;
import com.beldaza.reader.core.booklanguage.JsonTask;
import com.beldaza.reader.core.booklanguage.PurchaseTask;
import com.beldaza.reader.core.booklanguage.SettingsTask;
import com.beldaza.reader.core.booklanguage.TokenTask;
import com.beldaza.reader.core.components.BQPagerTabStrip;
import com.beldaza.reader.core.components.DisabledViewPager;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.Credentials;
import com.beldaza.reader.core.model.CreditCard;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.prov.SearchSuggestionsProvider;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.core.util.FragmentNavigator;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class StoreFragment extends Fragment implements FragmentManager.OnBackStackChangedListener,
        BackPressHandler,
        StoreBookDetailsFragment.BookActionListener,
        StoreBookDetailsHostFragment.BookListFragmentListener,
        StoreCategoriesFragment.OnStoreCategoriesFragmentInteractionListener,
        StoreCategoriesMagazineFragment.OnStoreCategoriesMagazineFragmentInteractionListener,
        StoreConfigurePaymentFragment.OnStoreConfigurePaymentFragmentInteractionListener,
        StoreLanguagesFragment.OnStoreLanguagesFragmentInteractionListener,
        StoreLayoutDisplayFragment.OnStoreLayoutDisplayFragmentInteractionListener,
        StorePaymentProcessFragment.PaymentProcessListener,
        SearchResultsFragment.OnBookSelectedListener {

    // Static fields
    private static ProgressDialog progressDialog;
    /**
     * Both dialog fields are static, so every StoreFragment instance shares them. The flag means
     * the dialog should be visible: dismissProgressDialog(true) leaves it set, onResume re-shows
     * the dialog while it is set, and it is saved to and restored from instance state.
     */
    private static boolean progressDialogShowing = false;

    // The activity
    private MainAppActivity activity;

    // The listener
    private StoreFragmentListener listener;

    // The hosted views
    private View rootView;
    /**
     * A DisabledViewPager that shows the tab fragments supplied by pagerAdapter; tabStrip drives
     * it and reports page changes for screen tracking.
     */
    private DisabledViewPager viewPager;
    private BQPagerTabStrip tabStrip;
    /**
     * Built in onCreateView with the child fragment manager, so the tab fragments are nested
     * children of this fragment; payWithPin walks it to reload layout tabs.
     */
    private StorePagerAdapter pagerAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why showSearchResults checks it before
     * collapsing the search view.
     */
    private MenuItem searchMenuItem;

    // Initialisation booleans
    private boolean isPremium = false;
    /**
     * Both default to false and are read from the arguments in onCreate. In the three-way choices
     * for title, screen names, analytics categories and drawer item, isMagazine is tested before
     * isPremium, so a fragment with both flags behaves as the magazine store.
     */
    private boolean isMagazine = false;

    // Some configuration booleans
    private boolean shouldSyncOnResume = false;

    // IBiblio-only fields
    private WebView webView;

    // The store data objects
    private ArrayList<Category> categories;
    /**
     * The card most recently returned by an AccountTask. It is kept in instance state and passed
     * on to the payment fragment through requestPurchase.
     */
    private CreditCard paymentCard;

    // The last click time
    private long lastClickTime = 0;


    /**
     * Callbacks into the host, found through FragmentUtils in onAttach. runWhenSynced takes a
     * Runnable that is run after a sync, or null when only a sync is wanted; it is used after
     * purchases, samples, subscriptions and network loss.
     */
    public interface StoreFragmentListener {
        public void onCategorySelected(String categoryName);
        public void onBookAcquired(Book book);
        public void runWhenSynced(Runnable onSynced);
        public void onBookOpened(Book book);
    }

    /**
     * The flags go into the arguments so they survive re-creation. They are also pushed into
     * SearchSuggestionsProvider's static setters, so the provider follows the most recently
     * created store fragment.
     */
    public static StoreFragment newInstance(boolean premium, boolean magazine) {
        StoreFragment fragment = new StoreFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_premium", premium);
        args.putBoolean("is_magazine", magazine);
        fragment.setArguments(args);

        SearchSuggestionsProvider.setPremium(premium);
        SearchSuggestionsProvider.setMagazine(magazine);

        return fragment;
    }

    public StoreFragment() {
        // Required empty public constructor
    }

    /**
     * The cast requires the host activity to be a MainAppActivity. A missing listener only logs a
     * warning and attaching goes on, leaving listener null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainAppActivity) activity;
        listener = FragmentUtils.findListener(this, StoreFragmentListener.class);
        if (listener == null) {
            String msg = "Activity should implement StoreFragmentListener.";
            Log.w("StoreFragment:onAttach", msg);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listening on the child manager lets onBackStackChanged reset the action bar and hide the
        // keyboard each time a pushed store fragment is added or popped.
        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Without arguments both flags keep their false defaults, which gives the regular store.
        if (getArguments() != null) {
            isPremium = getArguments().getBoolean("is_premium");
            isMagazine = getArguments().getBoolean("is_magazine");
        }

        // Restores the state written in onSaveInstanceState. The dialog flag goes back into the
        // static field, so onResume re-shows the dialog after re-creation.
        if (savedInstanceState != null) {
            categories = (ArrayList<Category>) savedInstanceState.get("category_list");
            shouldSyncOnResume = savedInstanceState.getBoolean("should_sync_on_resume");
            paymentCard = (CreditCard) savedInstanceState.get("payment_card");
            progressDialogShowing = savedInstanceState.getBoolean("progress_dialog_showing");
        }

        // Needed for onCreateOptionsMenu to be called, which inflates the search action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.LayoutRes.fragment_store, container, false);
        viewPager = (DisabledViewPager) rootView.findViewById(AppResources.IdRes.fragment_store_view_pager);
        // The adapter gets the same flags as this fragment, and onPageSelected later reads them
        // back from it.
        pagerAdapter = new StorePagerAdapter(getActivity(), getChildFragmentManager(), isPremium, isMagazine);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = (BQPagerTabStrip) rootView.findViewById(AppResources.IdRes.fragment_store_bq_reader_tab_strip);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Track screens
                String screenName;
                // Page index i indexes straight into a string array chosen by the adapter's flags,
                // so each array needs at least as many entries as the pager has pages. Example: in
                // the premium store, selecting page 2 tracks the third entry of the premium tabs
                // array.
                if (pagerAdapter.isMagazine()) {
                    screenName = activity.getResources().getStringArray(AppResources.ArrayRes.analytics_screen_shop_premium_magazine_tabs)[i];
                }
                else if (pagerAdapter.isPremium()) {
                    screenName = activity.getResources().getStringArray(AppResources.ArrayRes.analytics_screen_shop_premium_tabs)[i];
                }
                else {
                    screenName = activity.getResources().getStringArray(AppResources.ArrayRes.analytics_screen_shop_tabs)[i];
                }
                AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), screenName);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings back a dialog that onPause hid, or one recorded in the saved state, while a task
        // is still running.
        if (progressDialogShowing){
            showProgressDialog();
        }
        updateActionBar();
        // Called after updateActionBar; it runs a sync only when shouldSyncOnResume was set, for
        // example restored from saved state.
        syncOnResume();

        // Track screens
        if (isMagazine) {
            // Each resume records the highlights screen of the current store variant; later tab
            // switches are tracked by onPageSelected.
            AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), AppResources.StringRes.analytics_screen_shop_premium_magazine_highlights);
        }
        else if (isPremium) {
            AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), AppResources.StringRes.analytics_screen_shop_premium_highlights);
        }
        else {
            AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), AppResources.StringRes.analytics_screen_shop_highlights);
        }
    }

    @Override
    public void onPause() {
        // Passing true hides the dialog window but keeps progressDialogShowing set, so the
        // matching onResume shows it again.
        dismissProgressDialog(true);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here are the ones onCreate reads back; renaming one on either side drops that
        // value on restore.
        outState.putSerializable("category_list", categories);
        outState.putSerializable("should_sync_on_resume", shouldSyncOnResume);
        outState.putSerializable("payment_card", paymentCard);
        outState.putSerializable("progress_dialog_showing", progressDialogShowing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.MenuRes.fragment_store_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(AppResources.IdRes.fragment_store_menu_action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The large max width lets the expanded SearchView use the width the action bar has,
        // instead of its default cap.
        searchView.setMaxWidth(4000);
        // Submitted queries are handled by the host activity's searchable configuration, which is
        // expected to call showSearchResults.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Answers the BuyPremiumSubscriptionActivity started from onBuyRequested with the SHOP
        // request code. Only an OK result whose extra marks the subscription complete triggers a
        // sync, so a cancelled flow changes nothing.
        if (requestCode == MainAppActivity.RequestCode.SHOP.ordinal()) {
            if (resultCode == Activity.RESULT_OK){
                if (data != null) {
                    boolean subscriptionCompletion = data.getBooleanExtra("subscription_complete", false);
                    if (subscriptionCompletion) {
                        listener.runWhenSynced(null);
                    }
                }
            }
        }
    }

    // BackStack listener
    @Override
    public void onBackStackChanged() {
        // Update the action bar
        if (getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container) == null) {
            // An empty main container means every pushed fragment has been popped and the tabs
            // show again, so the store title and drawer item are restored.
            updateActionBar();
        }

        // Should we force the keyboard to be hidden?
        hideKeyboard();
    }

    /**
     * First step of a paid purchase. It shows the progress dialog, which stays up until
     * showPurchaseDetails or an error callback dismisses it.
     */
    public void fetchPaymentCard(final Book book) {
        showProgressDialog();
        AccountTask accountTask = new AccountTask(activity, new AccountTask.AccountListener() {
            @Override
            public void onAccount(CreditCard account) {
                paymentCard = account;
                // Passes false, so the payment fragment is added without a back-stack name;
                // onPaymentResult uses true instead after a card has been configured.
                requestPurchase(false, book, paymentCard);
            }

            @Override
            public void onError(String error) {
                // An account error only ends the progress dialog, with no message, and the
                // purchase stops.
                dismissProgressDialog(false);
            }
        });
        accountTask.executeOnQueue();
    }

    /**
     * Second step: fetches Credentials through SettingsTask and hands them, with the book and
     * card, to showPurchaseDetails. Errors only dismiss the dialog.
     */
    private void requestPurchase(final boolean shouldAddBackStackEnabled,
                                 final Book book,
                                 final CreditCard paymentCard) {
        SettingsTask setupTask = new SettingsTask(activity, new SettingsTask.SettingsListener() {
            @Override
            public void onSettings(Credentials settings) {
                // The card used is the parameter passed in, not the field, though both callers
                // pass the field's current value.
                showPurchaseDetails(settings, shouldAddBackStackEnabled, book, paymentCard);
            }

            @Override
            public void onError(String error) {
                dismissProgressDialog(false);
            }
        });
        setupTask.executeOnQueue();
    }

    /**
     * Last step before paying. The progress dialog started in fetchPaymentCard ends here, and the
     * payment fragment then drives the next call back through payWithPin, savePinAndPay or
     * configureQuickPayment.
     */
    private void showPurchaseDetails(Credentials settings, boolean shouldUseBackStack, Book book, CreditCard paymentCard) {
        dismissProgressDialog(false);
        StorePaymentProcessFragment paymentFragment =
                StorePaymentProcessFragment.newInstance(book, paymentCard, settings, isPremium);
        if (!shouldUseBackStack)
            paymentFragment.setBackStackEnabled(false);
        else {
            paymentFragment.setBackStackEnabled(true);
            // Same tag that onBookClicked uses for the details host and that payWithPin pops back
            // to.
            paymentFragment.setBackStackName("book_details_transaction_tag");
        }
        FragmentNavigator.getInstance().navigate(activity,
                1,
                AppResources.IdRes.fragment_store_main_container,
                paymentFragment,
                true,
                null);
    }

    /**
     * Used when no card could be found for onPaymentResult. It shows the not-configured message
     * and then pushes the book details again in search mode.
     */
    private void showCardSetup(Book book) {
        ViewUtil.showMessage(activity,
                getString(AppResources.StringRes.fragment_store_payment_process_credit_card_not_configured_error_title),
                getString(AppResources.StringRes.fragment_store_payment_process_credit_card_not_configured_error_description));
        StoreBookDetailsFragment bookDetailsFragment =
                StoreBookDetailsFragment.newInstance(book, isPremium);
        bookDetailsFragment.setSearchMode(true);
        bookDetailsFragment.onSearchQueryChanged("book_details_transaction_tag");
        FragmentNavigator.getInstance().navigate(activity,
                1, AppResources.IdRes.fragment_store_main_container,
                bookDetailsFragment, true, null);
    }

    /**
     * Collapses the search action, then swaps the main container to a results fragment for the
     * query, with the store and magazine flags and no category or language.
     */
    public void showSearchResults(String query) {
        // Collapse the SearchView
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }

        //
        // Fragment
        //

        // Get the new fragment
        SearchResultsFragment fragment = SearchResultsFragment.newInstance(query, null, isPremium, isMagazine, null);

        // Replace fragment
        getChildFragmentManager().beginTransaction()
                .replace(AppResources.IdRes.fragment_store_main_container, fragment)
                .addToBackStack("store_search_results_transaction_tag")
                .commitAllowingStateLoss();
        // commitAllowingStateLoss lets the transaction commit after state has been saved.
        // Executing at once makes the new fragment current before this method returns.
        getChildFragmentManager().executePendingTransactions();

        // Track search event
        int categoryResId = isMagazine ? AppResources.StringRes.analytics_event_premium_shop_magazine
                : isPremium ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;
        // The event category follows the same magazine, then premium, then regular order as the
        // title, and the query is the label.
        AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryResId,
                AppResources.StringRes.analytics_event_shop_search, query);
    }

    /**
     * Pushes a search-mode details fragment for one book. payWithPin uses it when no details
     * fragment exists to return to.
     */
    public void replaceBook(Book book) {
        StoreBookDetailsFragment bookDetailsFragment = StoreBookDetailsFragment.newInstance(book, isPremium);
        bookDetailsFragment.setSearchMode(true);
        FragmentNavigator.getInstance().navigate(activity, 1,
                AppResources.IdRes.fragment_store_main_container, bookDetailsFragment, true, null);
    }

    /**
     * Restores the store title and drawer state. It is called on resume and whenever the child
     * back stack empties.
     */
    private void updateActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(isMagazine ? getResources().getString(AppResources.StringRes.fragment_store_premium_magazine_title) :
            isPremium ? getResources().getString(AppResources.StringRes.fragment_store_premium_title) :
                    getResources().getString(AppResources.StringRes.fragment_store_title));
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        NavigationDrawerFragment navigationDrawer = (NavigationDrawerFragment) fragmentManager.
                findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);

        if (navigationDrawer != null) {
            navigationDrawer.setDrawerIndicatorEnabled(true);
            // Selects the drawer entry for this variant, magazine first, then premium books, then
            // the regular store.
            navigationDrawer.selectItem(isMagazine ? NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES : (isPremium ? NavigationDrawerFragment.FRAGMENT_STORE_BOOKS : NavigationDrawerFragment.FRAGMENT_STORE));
        }
    }

    // Show/hide the progress dialog
    private void showProgressDialog() {
        // Each call builds a new dialog and overwrites the static reference, so a dialog already
        // showing is no longer reachable through it. setCancelable(false) keeps back presses from
        // closing it while a task runs.
        progressDialog = new ProgressDialog(activity, AppResources.StyleRes.TransparentDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialogShowing = true;
    }

    /**
     * Passing true only hides the window (onPause). Passing false also clears the flag, meaning
     * the task is over and onResume must not show it again.
     */
    private void dismissProgressDialog(boolean retainProgressDialogShowing) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!retainProgressDialogShowing) {
            progressDialogShowing = false;
        }
    }

    /**
     * One-shot: the flag is cleared whether or not a listener exists, so at most one sync per set.
     */
    private void syncOnResume() {
        if (shouldSyncOnResume) {
            if (listener != null) {
                listener.runWhenSynced(null);
            }
            shouldSyncOnResume = false;
        }
    }

    private void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if (activity.getCurrentFocus() == null)
            return;

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Sends the payment result event, and on success the e-commerce transaction. Premium books are
     * charged by their price text and others by their store price, matching the price sent to
     * PurchaseTask.
     */
    private void trackPurchase(Book book, boolean success) {
        // Get the shop configuration
        final ShopConfig config = ShopConfig.getInstance(activity);

        // The price string must parse as a number; for example "4.99" gives 4.99, which is sent
        // both as revenue and as the item price.
        double price=Double.parseDouble(isPremium?book.getStorePriceText():book.getStorePrice());
        String currencyCode=book.getCurrency().getCurrencyCode();
        // Uses the first category, or a fixed "not available" label when the list
        // is empty.
        String itemCategory=book.getCategories().size() > 0 ? book.getCategories().get(0) : getString(AppResources.StringRes.analytics_ecommerce_item_category_not_available);

        // Same magazine, then premium, then regular event category as elsewhere.
        int categoryNameRes = isMagazine ? AppResources.StringRes.analytics_event_premium_shop_magazine
                : isPremium ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;

        // Track the payment result event
        if (success) {
            AnalyticsTracker.trackEvent(activity, config, categoryNameRes,
                    AppResources.StringRes.analytics_event_shop_pay_succeed,
                    AppResources.StringRes.analytics_event_shop_pay_succeed_true);
        }else{
            AnalyticsTracker.trackEvent(activity, config, categoryNameRes,
                    AppResources.StringRes.analytics_event_shop_pay_succeed,
                    AppResources.StringRes.analytics_event_shop_pay_succeed_false);
        }
        // The transaction has zero tax and zero shipping and quantity 1, so revenue equals the
        // single item price.
        if(success) {
            // Send ecommerce tracking through the app tracker
            final com.google.android.gms.analytics.Tracker appTracker = ShopConfig.getInstance(activity).getTracker(activity, ShopConfig.TrackerType.APP_TRACKER);
            // Track ecommerce data

            AnalyticsTracker.trackTransaction(activity, appTracker, config, price, 0.0, 0.0,
                    currencyCode,
                    book.getTitle(),
                    book.getIsbn(),
                    itemCategory,
                    price, 1L);
            // The client tracker also gets the transaction only when the config is not debuggable,
            // ApiUrls reports the test server and the store is not premium.
            try {
                if (!config.isDebuggable()) {
                    // Send ecommerce tracking through the client tracker
                    if (ApiUrls.isTestServer() && !isPremium) {
                        final com.google.android.gms.analytics.Tracker clientTracker = ShopConfig.getInstance(activity).getTracker(activity, ShopConfig.TrackerType.CLIENT_TRACKER);
                        AnalyticsTracker.trackTransaction(activity, clientTracker, config, price, 0.0, 0.0,
                                currencyCode,
                                book.getTitle(),
                                book.getIsbn(),
                                itemCategory,
                                price, 1L);
                    }
                }
            } catch (Exception ex) {
                // Report client tracker failures
                HashMap<String, Object> errorParams = new HashMap<String, Object>();
                errorParams.put("title", book.getTitle());
                errorParams.put("ISBN", book.getIsbn());
                errorParams.put("price", String.valueOf(price));
                errorParams.put("currencyCode", currencyCode);
                errorParams.put("itemCategory", itemCategory);
                errorParams.put("errorClientTracker", true);

                // Only exceptions from the client-tracker block are caught and reported with the
                // book's fields. The app-tracker call above sits outside the try, so its
                // exceptions propagate.
                ErrorReporter.report(errorParams, ex);
            }

        }
    }

    private void showAlreadyPurchasedError() {
        // Uses the application context so the toast does not hold onto the activity.
        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(AppResources.StringRes.fragment_store_book_details_error_type_bookalreadypurchased), Toast.LENGTH_SHORT).show();
    }

    //
    // Fragment callbacks
    //

    @Override
    public void onBookClicked(Book book, ArrayList<Book> books, int index) {
        // The host gets the whole list and the clicked index so details can move between the
        // list's books. The tag is the one payWithPin and showPurchaseDetails rely on to return
        // here.
        StoreBookDetailsHostFragment hostFragment = StoreBookDetailsHostFragment.newInstance(books, index, isPremium);
        FragmentNavigator.getInstance().navigate(activity,
                1,
                AppResources.IdRes.fragment_store_main_container,
                hostFragment,
                true,
                "book_details_transaction_tag");
    }

    @Override
    public void onExploreRequested(String searchTerm) {
        // Passes the search term straight to the host's category handler; there is no null check
        // on listener here.
        listener.onCategorySelected(searchTerm);
    }

    @Override
    public void onTitleClicked(Category category) {

        // Tracks a "see more" event with the category name, then opens that category's results
        // under the search-results back-stack tag.
        int categoryResId = isMagazine ? AppResources.StringRes.analytics_event_premium_shop_magazine
                : isPremium ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;

        AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryResId,
                AppResources.StringRes.analytics_event_see_more, category.getName());

        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(null, category, isPremium, isMagazine, null);
        FragmentNavigator.getInstance().navigate(activity,
                1,
                AppResources.IdRes.fragment_store_main_container,
                searchResultsFragment,
                true,
                "store_search_results_transaction_tag");
    }

    @Override
    public void onCategorySelected(Category category) {
        // Same navigation as onTitleClicked but without the analytics event.
        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(null, category, isPremium, isMagazine, null);
        FragmentNavigator.getInstance().navigate(activity,
                1,
                AppResources.IdRes.fragment_store_main_container,
                searchResultsFragment,
                true,
                "store_search_results_transaction_tag");
    }

    @Override
    public void onLanguageSelected(String isoCode) {
        // Results filtered only by language: the query and category are null and the ISO code is
        // passed as the last argument.
        SearchResultsFragment searchResultsFragment = SearchResultsFragment.newInstance(null, null, isPremium, isMagazine, isoCode);
        FragmentNavigator.getInstance().navigate(activity,
                1,
                AppResources.IdRes.fragment_store_main_container,
                searchResultsFragment,
                true,
                "store_search_results_transaction_tag");
    }

    // Book details callbacks
    @Override
    public void onBuyRequested(final Book book) {

        // Debounces taps for one second. Example: a tap at 5000 ms stores 5000; a tap at 5600 ms
        // is ignored (600 < 1000), while one at 6100 ms goes through. lastClickTime is shared with
        // onSampleRequested, so buy and sample taps also block each other.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // Subscription status comes from the User singleton; it matters only in the premium store.
        boolean isSubscribed = User.getInstance().isSubscribed();
        String price = isPremium ? book.getStorePriceText() : book.getStorePrice();
        if (isPremium) {
            if (isSubscribed) {
                // Any price above zero goes through the card and credentials chain. A price like
                // "0" skips it and buys at once with a null PIN.
                if (Float.parseFloat(price) > 0) {
                    fetchPaymentCard(book);
                } else {
                    payWithPin(book, null);
                }
            }
            else {
                // Started from the fragment, so the result returns to this fragment's
                // onActivityResult, which syncs after a completed subscription.
                Runnable subscribeNow = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, BuyPremiumSubscriptionActivity.class);
                            startActivityForResult(intent, MainAppActivity.RequestCode.SHOP.ordinal());
                        }
                };
                // Offers to subscribe; the non-subscribed attempt is also tracked with the book's
                // ISBN and title as the label.
                ViewUtil.showFourButtonMessage(
                        activity,
                        AppResources.StringRes.fragment_store_premium_account_needed_title,
                        AppResources.StringRes.fragment_store_premium_account_needed_description,
                        AppResources.StringRes.fragment_store_premium_suscribe_now,
                        AppResources.StringRes.cancel,
                        subscribeNow);

                // Track event
                AnalyticsTracker.trackEvent(getActivity(), ShopConfig.getInstance(getActivity()),
                        AppResources.StringRes.analytics_event_premium_shop,
                        AppResources.StringRes.analytics_event_premium_shop_add_to_library_fails_user_not_premium,
                        book.getIsbn() + " - " + book.getTitle());
            }
        } else {
            // The regular store makes the same zero-or-paid choice without checking any
            // subscription.
            if (Float.parseFloat(price) > 0) {
                fetchPaymentCard(book);
            } else {
                payWithPin(book, null);
            }
        }
    }

    @Override
    public void onFreeBookRequested(Book book) {
        // Free books skip every payment step and go straight to the host.
        if (listener != null) {
            listener.onBookAcquired(book);
        }
    }

    @Override
    public void onRelatedBookSelected(Book book) {
        // Unlike replaceBook, the related book's details are not put in search mode.
        StoreBookDetailsFragment bookDetailsFragment = StoreBookDetailsFragment.newInstance(book, isPremium);
        FragmentNavigator.getInstance().navigate(activity, 1,
                AppResources.IdRes.fragment_store_main_container, bookDetailsFragment, true, null);
    }

    @Override
    public void onSampleRequested(final Book book) {
        // Same one-second debounce, sharing lastClickTime with onBuyRequested.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // Fetches the sample's data for the ISBN. The progress dialog is shown only once the fetch
        // has succeeded, and it covers the wait for the host's sync.
        JsonFetchTask jsonFetchingTask = new JsonFetchTask(activity.getApplicationContext(), new JsonFetchTask.JsonFetchListener() {
            @Override
            public void onSuccess() {
                showProgressDialog();
                if (listener != null) {
                    listener.runWhenSynced(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog(false);
                            // Cached covers are cleared so the newly acquired sample shows a fresh
                            // cover before the host receives the book.
                            BookCoverCache.getInstance().clear();

                            listener.onBookAcquired(book);
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                // onFailure is treated as a network problem and only shows a short toast.
                Toast.makeText(activity.getApplicationContext(),
                        activity.getResources().getString(AppResources.StringRes.error_no_network),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onServerError(String error) {
                // Handles two server error strings; any other error string shows nothing.
                if (error.equals(PurchaseTask.BOOK_ALREADY_PURCHASED)) {
                    showAlreadyPurchasedError();
                } else if (error.equals(PurchaseTask.IP_ADDRESS_NOT_ALLOWED)) {
                    ViewUtil.showThreeButtonMessage(activity,
                            AppResources.StringRes.fragment_store_payment_process_ip_address_not_allowed_title,
                            AppResources.StringRes.fragment_store_payment_process_ip_address_not_allowed_message,
                            AppResources.StringRes.ok);

                    // Always filed under the regular shop category, with a label that marks it as
                    // a sample attempt for the title.
                    int categoryRes = AppResources.StringRes.analytics_event_shop;
                    AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryRes, AppResources.StringRes.analytics_event_shop_ip_geoblocking, "sample |-| " + book.getTitle());
                }
            }
        });
        jsonFetchingTask.executeOnQueue(book.getIsbn());
    }

    @Override
    public void onPremiumRequested(final Book book) {
        if (listener != null) {
            // Hands the book to the host to open; nothing is bought here.
            listener.onBookOpened(book);
        }
    }

    @Override
    public void onNoNetwork() {
        // Only asks the host to sync, with no follow-up action; listener is not null-checked here.
        listener.runWhenSynced(null);
    }

    @Override
    public void configureQuickPayment(final Book book) {
        // Gets a token first and then builds form-style post parameters from the token and the app
        // key for the card configuration fragment. Its outcome comes back through onPaymentResult.
        TokenTask tokenTask = new TokenTask(activity) {

            @Override
            public void onTokenReceived(String token) {
                String postParams = "token=" + token + "&serial=" + ShopConfig.getInstance(activity).getAppKey();
                StoreConfigurePaymentFragment paymentFragment = StoreConfigurePaymentFragment.newInstance(postParams, book);
                FragmentNavigator.getInstance().navigate(activity,
                        1,
                        AppResources.IdRes.fragment_store_main_container,
                        paymentFragment,
                        true,
                        null);
            }
        };
        tokenTask.executeOnQueue();
    }

    @Override
    public void savePinAndPay(final Book book, final String pin) {
        // Stores the PIN through JsonTask and then pays. The JSON result is not inspected, so
        // payWithPin runs for any delivered result.
        showProgressDialog();
        JsonTask jsonTask = new JsonTask(activity, new JsonTask.JsonResultListener() {
            @Override
            public void onResult(JSONObject jsonObject) {
                dismissProgressDialog(false);
                payWithPin(book, pin);
            }
        });
        jsonTask.executeOnQueue(pin);
    }

    @Override
    public void payWithPin(final Book book, String pin) {
        // Checks whether any details fragment is among the child fragments; that decides below
        // whether to pop back to it or push a new one.
        boolean detailsFragmentPresent = false;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof StoreBookDetailsHostFragment ||
                    fragment instanceof StoreBookDetailsFragment) {
                detailsFragmentPresent = true;
                break;
            }
        }

        // Pop back stack if needed
        Fragment mainFragment = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container);
        // Done only while the payment fragment fills the main container. Flag 0 pops every entry
        // above the named book-details entry but keeps that entry, so the details screen shows
        // under the dialog.
        if (mainFragment != null && mainFragment instanceof StorePaymentProcessFragment) {
            if (detailsFragmentPresent) {
                getChildFragmentManager().popBackStackImmediate("book_details_transaction_tag", 0);
            } else {
                replaceBook(book);
                // Runs the navigation at once, so the details fragment is present when the
                // purchase callback later looks it up.
                getChildFragmentManager().executePendingTransactions();
            }
        }

        // Hide keyboard
        hideKeyboard();

        // Buy
        final String price = isPremium ? book.getStorePriceText() : book.getStorePrice();
        // Shown for the whole purchase; success dismisses it only inside the sync callback, errors
        // dismiss it at once.
        showProgressDialog();
        PurchaseTask purchaseTask = new PurchaseTask(activity, isPremium, new PurchaseTask.PurchaseListener() {
            @Override
            public void onPurchased(final boolean isSubscription, JSONObject jsonObject) {
                // The ownership value depends on whether the server reported a subscription, and
                // the updated book is then shown in the details views.
                trackPurchase(book, true);
                book.setOwnership(isSubscription ? "subscription" : "purchase");
                if (listener != null) {
                    listener.runWhenSynced(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the host's sync, so the refreshed views reflect the
                            // synced library.
                            dismissProgressDialog(false);

                            // Clear cached book covers
                            BookCoverCache.getInstance().clear();

                            // Update new book in details view
                            Fragment mainFragment = getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container);
                            if (mainFragment != null) {
                                // The main container is looked up again here, since it may have
                                // changed while the purchase and sync were running.
                                if (mainFragment instanceof StoreBookDetailsHostFragment) {
                                    ((StoreBookDetailsHostFragment) mainFragment).replaceBook(book);
                                } else if (mainFragment instanceof StoreBookDetailsFragment) {
                                    ((StoreBookDetailsFragment) mainFragment).setBook(book);
                                }
                            }

                            // Update book display in layout
                            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                                // Each tab fragment the adapter returns that is a
                                // StoreLayoutDisplayFragment is reloaded, so it shows the new
                                // ownership.
                                Fragment fragment = pagerAdapter.getItem(i);
                                if (fragment instanceof StoreLayoutDisplayFragment) {
                                    ((StoreLayoutDisplayFragment) fragment).reload();
                                }
                            }

                        }
                    });
                }
            }

            @Override
            public void onPurchaseError(String error) {
                // Every error dismisses the dialog and tracks a failed payment before choosing a
                // message; an error string not matched below shows no message.
                dismissProgressDialog(false);
                trackPurchase(book, false);

                if (error.equals(PurchaseTask.WRONG_PIN)) {
                    ViewUtil.showMessage(activity,
                            getString(AppResources.StringRes.fragment_store_payment_process_wrong_pin_title),
                            getString(AppResources.StringRes.fragment_store_payment_process_wrong_pin_message));

                } else if (error.equals(PurchaseTask.BOOK_ALREADY_PURCHASED)) {
                    showAlreadyPurchasedError();

                } else if (error.equals(PurchaseTask.PAYMENT_REFUSED)) {
                    ViewUtil.showMessage(activity,
                            getString(AppResources.StringRes.fragment_store_payment_process_payment_refused_title),
                            getString(AppResources.StringRes.fragment_store_payment_process_payment_refused_message));

                } else if (error.equals(PurchaseTask.SUBSCRIPTION_NOT_ALLOWED)) {
                    // Resync and show error
                    if (listener != null) {
                        // Syncs first, so local subscription state catches up with the server's
                        // refusal, then explains the refusal.
                        listener.runWhenSynced(null);
                    }
                    ViewUtil.showMessage(activity,
                            getString(AppResources.StringRes.fragment_store_payment_process_subscription_operation_not_allowed_title),
                            getString(AppResources.StringRes.fragment_store_payment_process_subscription_operation_not_allowed_message));
                } else if (error.equals(PurchaseTask.IP_ADDRESS_NOT_ALLOWED)) {
                    // Premium and regular stores get different geoblocking messages.
                    ViewUtil.showThreeButtonMessage(activity,
                            AppResources.StringRes.fragment_store_payment_process_ip_address_not_allowed_title,
                            isPremium ? AppResources.StringRes.fragment_store_payment_process_ip_address_not_allowed_premium_message : AppResources.StringRes.fragment_store_payment_process_ip_address_not_allowed_message,
                            AppResources.StringRes.ok);

                    int categoryRes = (isPremium) ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;
                    String price = (isPremium) ? book.getStorePriceText() : book.getStorePrice();
                    // The event label joins the price string and the title, for example "4.99 |-|
                    // Title".
                    AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryRes, AppResources.StringRes.analytics_event_shop_ip_geoblocking, price+" |-| "+book.getTitle());
                }
                else if (error.equals(PurchaseTask.MAX_SUBSCRIPTION_BOOKS_REACHED)) {
                    // Only the message and a premium-shop event; no sync follows.
                    ViewUtil.showMessage(activity, getString(AppResources.StringRes.error_book_unfile_max_subscriptions_reached));
                    AnalyticsTracker.trackEvent(getActivity(), ShopConfig.getInstance(getActivity()),
                            AppResources.StringRes.analytics_event_premium_shop,
                            AppResources.StringRes.analytics_event_premium_shop_add_to_library_fails_max_premium_books_reached,
                            getString(AppResources.StringRes.analytics_event_premium_shop_add_to_library_fails_max_premium_books_reached_msg));
                }
            }
        });
        // pin is null for zero-price books paid straight from onBuyRequested; the price string is
        // the same field that trackPurchase parses.
        purchaseTask.executeOnQueue(book.getIsbn(), pin, price);
    }

    // Payment fragment callbacks
    @Override
    public void onPaymentResult(int result, final Book book) {
        // Result 10 or 30 fetches the card again, 20 pops one child back-stack entry, and any
        // other value pops and shows the card configuration error.
        switch (result) {
            case 10:
            case 30:
                // Create card
                AccountTask accountTask = new AccountTask(activity, new AccountTask.AccountListener() {
                    @Override
                    public void onAccount(CreditCard account) {
                        // A null account or an error means no usable card, so the user is sent
                        // back to the book details with the not-configured message.
                        if (account == null) {
                            showCardSetup(book);
                        } else {
                            paymentCard = account;
                            // Passes true, so the payment fragment gets the book-details
                            // back-stack name this time.
                            requestPurchase(true, book, paymentCard);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showCardSetup(book);
                    }
                });
                accountTask.executeOnQueue();
                break;
            case 20:
                FragmentManager fragmentManager = getChildFragmentManager();
                fragmentManager.popBackStackImmediate();
                break;
            default:
                // Error while configuring card
                fragmentManager = getChildFragmentManager();
                fragmentManager.popBackStackImmediate();
                ViewUtil.showMessage(activity,
                        getString(AppResources.StringRes.fragment_store_payment_process_card_configuration_title),
                        getString(AppResources.StringRes.fragment_store_payment_process_card_configuration_description));
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only builds whose isIBiblio resource is true handle back presses here, by stepping back
        // in the web view's history. Returning false leaves the press to the caller.
        if (getResources().getBoolean(AppResources.BoolRes.isIBiblio)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }
}
