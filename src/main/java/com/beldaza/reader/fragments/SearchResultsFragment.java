/*
 * Shows a paged grid of store books for either a text query or a category or language browse,
 * fetched by BookPageTask and delivered back through onPage or onFailure. onResume starts the
 * first load, or repopulates from saved state. The endless scroll listener then requests further
 * pages by item offset. The options menu lets the user pick a sort order, a language and a price
 * range, and each choice clears the list and reloads from offset zero. Facets from the first
 * returned page decide which filter items appear, and the list, sort, filters, facets, currency
 * and grid position are kept across recreation in the saved instance state.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldaza.reader.R;
import com.beldaza.reader.adapters.StoreGridAdapter;
import com.beldaza.reader.components.EndlessScrollListener;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.booklanguage.BookPageTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookTermIndex;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.PriceRange;
import com.beldaza.reader.core.model.TermCounts;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.DisplayUtils;
import com.beldaza.reader.core.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Grid screen that receives page results through BookPageTask.PageListener and reports book clicks
 * and explore requests to the host through OnBookSelectedListener.
 */
public class SearchResultsFragment extends Fragment implements BookPageTask.PageListener {

    /**
     * Packs the creation parameters under the same bundle keys that onCreate reads back.
     * searchQuery is null for a category or language browse, and that null switches menu setup and
     * empty-state handling elsewhere in the class.
     */
    public static SearchResultsFragment newInstance(String searchQuery, Category category, boolean premium,
                                                    boolean magazine,
                                                    String language) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("search_query", searchQuery);
        args.putSerializable("category", category);
        args.putBoolean("is_premium", premium);
        args.putString("language", language);
        args.putBoolean("is_magazine", magazine);
        fragment.setArguments(args);
        return fragment;
    }

    private AppCompatActivity activity;
    private OnBookSelectedListener listener;
    private ProgressBar progressBar;
    private GridView gridView;
    private String searchQuery;
    private Category category;
    private boolean premium;
    private boolean magazine;
    public StoreGridAdapter bookAdapter;
    private LinearLayout emptyLayout;
    private RelativeLayout searchingLayout;
    private BookPageTask searchTask;
    private ArrayList<Book> books;
    private String sortFilter = null;
    private String sortOrder = null;
    /**
     * Saved first visible grid row; -1 means there is nothing to restore.
     */
    private int gridVisiblePosition = -1;
    /**
     * Cleared after the first restore so later page loads do not jump the grid back to the saved
     * row.
     */
    private boolean pendingScrollRestore = true;
    private View loadingBar;
    /**
     * Stays null until a page arrives, and the language menu item is hidden while it is null.
     */
    private TermCounts languageFacet = null;
    /**
     * The value "all" means no filter; loadBooks turns it into a null language argument.
     */
    private String languageFilter = "all";
    /**
     * Stays null until a page arrives; while null, the price menu item is hidden.
     */
    private TermCounts priceFacet = null;
    /**
     * The value "all" means no price filter and is sent to the task as null.
     */
    private String priceFilter = "all";
    private String priceCurrency;
    private String language;
    /**
     * Checked row of the order-by dialog; applySortAndReload maps it to a field and direction, and
     * any unmapped value, including 0, falls back to publish time.
     */
    private int sortOption;
    private Button exploreButton;
    private TextView emptyTitle;
    private TextView emptySubtext;
    /**
     * Kept as fields so the dialog click handlers can map the chosen row index back to the raw
     * key.
     */
    private String[] languageOptions;
    private String[] priceOptionValues;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
        this.listener = FragmentUtils.getCallback(this, OnBookSelectedListener.class);
        if (listener == null)
            Log.w("onAttach", "Activity should implement OnBookSelectedListener.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchQuery = getArguments().getString("search_query");
            category = (Category) getArguments().getSerializable("category");
            premium = getArguments().getBoolean("is_premium");
            // With no category, or a non-premium category whose type is not "special", results
            // sort newest first. Otherwise the category's own sort field and order are used, each
            // falling back to publishTime and desc when null.
            if (category == null || (!premium && !category.getType().equals("special"))) {
                sortFilter = "publishTime";
                sortOrder = "desc";
            } else {
                sortFilter = category.getSortField() != null ? category.getSortField() : "publishTime";
                sortOrder = category.getSortOrder() != null ? category.getSortOrder() : "desc";
            }
            language = getArguments().getString("language");
            magazine = getArguments().getBoolean("is_magazine");
        }

        // Restored state overrides the sort values derived from the arguments; sortOrder keeps the
        // argument value if none was saved.
        if (savedInstanceState != null) {
            books = (ArrayList<Book>) savedInstanceState.getSerializable("book_list");
            sortFilter = savedInstanceState.getString("sort_filter");
            sortOrder = savedInstanceState.getString("sort_order", sortOrder);
            gridVisiblePosition = savedInstanceState.getInt("grid_visible_position");
            languageFacet = (TermCounts) savedInstanceState.getSerializable("language_facet");
            languageFilter = savedInstanceState.getString("language_filter");
            priceFacet = (TermCounts) savedInstanceState.getSerializable("price_facet");
            priceFilter = savedInstanceState.getString("price_filter");
            priceCurrency = savedInstanceState.getString("price_range_currency");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_search_results, container, false);

        emptyLayout = (LinearLayout) v.findViewById(R.id.fragment_store_empty_relativelayout);
        searchingLayout = (RelativeLayout) v.findViewById(R.id.fragment_store_searching_relativelayout);
        emptyTitle = (TextView) v.findViewById(R.id.fragment_store_empty_textview);
        emptySubtext = (TextView) v.findViewById(R.id.fragment_store_empty_subtext_textview);
        exploreButton = (Button) v.findViewById(R.id.fragment_store_empty_explore_button);

        progressBar = (ProgressBar) v.findViewById(R.id.fragment_store_search_results_progressbar);

        gridView = (GridView) v.findViewById(R.id.fragment_store_search_results_gridview);

        bookAdapter = new StoreGridAdapter(activity, premium);
        gridView.setAdapter(bookAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the clicked book together with the whole loaded list and its position.
                // The listener is called without a null check, so the host must implement the
                // interface.
                listener.onBookClicked((Book) gridView.getAdapter().getItem(position), books, position);
            }
        });
        // onLoadMore asks for the next page at the current item count and shows the bottom loading
        // bar. onScroll also hands the visible window to the adapter.
        gridView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int pageIndex, int totalItemsCount) {
                onPageScrolled(pageIndex, totalItemsCount);

                showLoadingAnimation();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // The super call must run first, so the endless-scroll logic still sees every
                // scroll event.
                bookAdapter.cancelTasksOutside(firstVisibleItem, visibleItemCount);
            }
        });

        loadingBar = v.findViewById(R.id.fragment_store_search_loading_bar);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refreshActionBar also starts the first load when no books are held yet.
        refreshActionBar();

        int screenId = R.string.analytics_screen_shop_search_results;

        // Magazine is tested before premium, so a premium magazine search reports the magazine
        // screen.
        if (magazine) {
            screenId = R.string.analytics_screen_shop_premium_magazine_search_results;
        } else if (premium) {
            screenId = R.string.analytics_screen_shop_premium_search_results;
        }

        AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), screenId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_store_search_result_menu, menu);

        MenuItem searchResultMenu = menu.findItem(R.id.fragment_store_search_result_menu);

        if (searchResultMenu != null && searchResultMenu.hasSubMenu()) {
            Menu subMenu = searchResultMenu.getSubMenu();

            MenuItem filterLanguageMenu = subMenu
                    .findItem(R.id.fragment_store_search_result_filter_language);
            MenuItem filterPriceRangeMenu = subMenu
                    .findItem(R.id.fragment_store_search_result_filter_price_range);
            MenuItem sortByMenu = subMenu.findItem(R.id.fragment_store_search_result_sort_by);

            // A null query means a category or language browse, which decides visibility
            // differently from a text search.
            if (searchQuery == null) {
                setupCategoryMenu(searchResultMenu, filterLanguageMenu, sortByMenu);
            } else {
                setupFilterMenu(filterLanguageMenu, sortByMenu);
            }

            // The price filter is offered only in non-premium mode, and only after a price facet
            // has arrived.
            showPriceMenuItem(filterPriceRangeMenu, (priceFacet != null && !premium));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * For text searches, sorting is always offered and the language filter only once its facet
     * exists.
     */
    private void setupFilterMenu(MenuItem languageItem, MenuItem sortByItem) {
        showSortMenuItem(sortByItem, true);
        showLanguageMenuItem(languageItem, languageFacet != null);
    }

    /**
     * Genre categories get sort plus a language filter when a facet exists. Other categories, or a
     * fixed language, get sort only. With neither a category nor a language, the whole filter menu
     * is hidden.
     */
    private void setupCategoryMenu(MenuItem searchResultMenu,
                                   MenuItem languageItem,
                                   MenuItem sortByItem) {
        if (category != null && category.getType().equals("genre")) {
            showSortMenuItem(sortByItem, true);
            showLanguageMenuItem(languageItem, languageFacet != null);
        } else if (category != null || language != null) {
            showSortMenuItem(sortByItem, true);
            showLanguageMenuItem(languageItem, false);
        } else {
            searchResultMenu.setVisible(false);
        }
    }

    private void showSortMenuItem(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void showLanguageMenuItem(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void showPriceMenuItem(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picking a sort order also resets the price filter to "all" before reloading.
        if (item.getItemId() == R.id.fragment_store_search_result_sort_by) {
            String[] orderBySettingOptions = activity.getResources().getStringArray(
                    R.array.fragment_store_order_by_options);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.fragment_library_menu_order_by);
            builder.setSingleChoiceItems(orderBySettingOptions, sortOption,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int setting) {
                            sortOption = setting;
                            priceFilter = "all";
                            applySortAndReload();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.show();
            alertDialog.setCanceledOnTouchOutside(true);
        } else if (item.getItemId() == R.id.fragment_store_search_result_filter_language) {
            // Only languages with a non-zero count are offered, led by an "all" entry. For
            // example, facet terms for two languages give three rows.
            if (languageFacet != null && languageFacet.getNonZeroTerms("term_value_desc").size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.fragment_store_search_results_filter_language));
                LinkedHashMap<String, Integer> langs = languageFacet
                        .getNonZeroTerms("term_value_desc");
                ArrayList languageKeys = new ArrayList();
                languageKeys.add("all");
                languageKeys.addAll(DisplayUtils.getLanguageCodes(langs.keySet()));

                languageOptions = new String[languageKeys.size()];
                languageOptions = (String[]) languageKeys.toArray(languageOptions);
                String[] displayLanguages = DisplayUtils.getLanguageNames(getResources(), languageOptions);

                // A default of -1 leaves no row checked when the current filter is not among the
                // offered codes.
                builder.setSingleChoiceItems(displayLanguages, indexOfOption(languageOptions,
                        languageFilter, -1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the already-active language just closes the dialog, without a
                        // reload.
                        if (!languageFilter.equals(languageOptions[which])) {
                            languageFilter = languageOptions[which];
                            applySortAndReload();
                        }

                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        } else if (item.getItemId() == R.id.fragment_store_search_result_filter_price_range) {
            if (priceFacet != null && priceFacet.getTerms().size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.fragment_store_search_results_filter_price_range));

                LinkedHashMap<String, Integer> priceRanges = priceFacet.getTerms();
                ArrayList priceKeys = new ArrayList();
                priceKeys.add("all");
                priceKeys.addAll(priceRanges.keySet());

                // Every key, "all" included, is wrapped in a PriceRange and sorted, so row order
                // comes from PriceRange's own ordering rather than from the facet.
                ArrayList<PriceRange> ranges = new ArrayList<>();

                for (int i = 0; i < priceKeys.size(); i++) {
                    ranges.add(new PriceRange((String) priceKeys.get(i)));
                }

                Collections.sort(ranges);

                priceOptionValues = new String[ranges.size()];
                String[] priceValues = new String[this.priceOptionValues.length];

                for (int i = 0; i < ranges.size(); i++) {
                    PriceRange range = ranges.get(i);
                    priceOptionValues[i] = range.getKey();
                    // The currency symbol is taken once from the first loaded book, then reused
                    // and saved with the instance state.
                    if (priceCurrency == null) {
                        priceCurrency = books.size() > 0 ? books.get(0).getCurrencySymbol() : null;
                    }
                    priceValues[i] = ranges.get(i).getLabel(getResources(), priceCurrency != null ? priceCurrency : "");
                }

                // A default of 0 checks the first sorted row when the current price filter is not
                // among the keys.
                builder.setSingleChoiceItems(priceValues, indexOfOption(priceOptionValues, priceFilter, 0),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (!priceFilter.equals(priceOptionValues[which])) {
                                    priceFilter = priceOptionValues[which];
                                    // Choosing a price range resets the sort to option 0, which
                                    // applySortAndReload maps to publish time descending.
                                    sortOption = 0;
                                    applySortAndReload();
                                }

                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear search by string equality. With options {"all","en","fr"}, "fr" gives 2, while "de"
     * gives defaultIndex.
     */
    private int indexOfOption(String[] options, String selected, int defaultIndex) {
        int i;

        for (i = 0; i < options.length; i++) {
            if (options[i].equals(selected)) {
                return i;
            }
        }

        return defaultIndex;
    }

    @Override
    public void onPause() {
        // Cancels an in-flight page request when the fragment leaves the foreground. onResume
        // reloads if the list is still empty.
        if (isTaskRunning(searchTask)) {
            searchTask.cancelTask();
        }

        super.onPause();
    }

    /**
     * Clears the list first, so the next onPage sees no books, rebinds the adapter and appends
     * from the start.
     */
    private void applySortAndReload() {
        if (books != null) {
            books.clear();
            bookAdapter.notifyDataSetChanged();
        }

        // Option 1 is weight desc, 2 rating desc, 3 reading score desc (subscription or regular
        // total by mode), 4 author asc and 5 title asc. Anything else is publish time desc.
        switch (sortOption) {
            case 1:
                sortOrder = "desc";
                sortFilter = "weight";
                break;
            case 2:
                sortOrder = "desc";
                sortFilter = "rating";
                break;
            case 3:
                sortOrder = "desc";
                sortFilter = premium ? "readingScoreSubscriptiontotal"
                        : "readingScoreRegulartotal";
                break;
            case 4:
                sortOrder = "asc";
                sortFilter = "author";
                break;
            case 5:
                sortOrder = "asc";
                sortFilter = "title";
                break;
            default:
                // Use publish time sort as default.
                sortOrder = "desc";
                sortFilter = "publishTime";
        }

        // Reloading always starts again at offset 0.
        reloadBooks();
    }

    private void refreshActionBar() {
        // With no books held, a fresh load starts; otherwise the held list, for example one
        // restored after rotation, is shown again without a request.
        if (this.books == null || this.books.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            reloadBooks();
        } else {
            populateGrid(false);
        }

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Title precedence is category name, then the display name of the fixed language, then
            // the formatted "results for" string with the query.
            if (category != null) {
                actionBar.setTitle(category.getName());
            } else {
                if (language != null) {
                    actionBar.setTitle(DisplayUtils.getLanguageName(getResources(), language));
                } else {
                    actionBar.setTitle(String.format(activity.getResources().getString(
                            R.string.fragment_search_results_results_for), searchQuery));
                }
            }
        }

        // Turns off the navigation drawer indicator while these results are shown, when the drawer
        // fragment exists.
        FragmentManager manager = activity.getSupportFragmentManager();
        NavigationDrawerFragment frag = (NavigationDrawerFragment) manager
                .findFragmentById(R.id.activity_mainapp_navigationdrawer);

        if (frag != null) {
            frag.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole loaded list is saved, so pages fetched so far come back without a new request.
        outState.putSerializable("book_list", this.books);
        outState.putString("sort_filter", this.sortFilter);
        outState.putString("sort_order", this.sortOrder);
        // The first visible row is saved only when the grid exists, otherwise -1.
        outState
                .putInt("grid_visible_position", gridView != null ? gridView
                        .getFirstVisiblePosition() : -1);
        outState.putSerializable("language_facet", this.languageFacet);
        outState.putString("language_filter", this.languageFilter);
        outState.putSerializable("price_facet", this.priceFacet);
        outState.putString("price_filter", this.priceFilter);
        outState.putString("price_range_currency", this.priceCurrency);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPage(boolean newSearch, BookTermIndex page, String language, String priceRange) {
        // Delivered by BookPageTask for each page, both for a reload and for a scroll-triggered
        // offset.
        LinkedList<Book> b = page.getBooks();

        // Facets are taken only from the first page after they become null, and the echoed price
        // and language values sync the current filter. invalidateOptionsMenu reruns
        // onCreateOptionsMenu so the filter items can appear.
        if (priceFacet == null) {
            priceFacet = page.getTermCounts().get("price");
            priceFilter = priceRange != null ? priceRange : "all";
            activity.invalidateOptionsMenu();
        }

        if (languageFacet == null) {
            languageFacet = page.getTermCounts().get("language");
            languageFilter = language != null ? language : "all";
            activity.invalidateOptionsMenu();
        }

        // wasBooks is false when the list was null or empty, which makes populateGrid re-set the
        // adapter and updateEmptyState judge the new page alone.
        boolean wasBooks = true;
        if (this.books == null || this.books.size() == 0) {
            this.books = new ArrayList<>();
            wasBooks = false;
        }
        // The list is non-null at this point, so each page's books are appended after those
        // already loaded.
        if (this.books != null) {
            this.books.addAll(b);
        }
        populateGrid(wasBooks);

        progressBar.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.GONE);
        updateEmptyState(wasBooks);

        hideLoadingAnimation();
    }

    private void showLoadingAnimation() {
        // Slides the bar up from 100 pixels below its place to its final position over 500 ms,
        // after it is made visible.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
        anim.setDuration(500);
        loadingBar.startAnimation(anim);
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingAnimation() {
        // Slides the bar down 100 pixels over 500 ms. It is set to GONE only when the animation
        // ends, so it stays visible while moving.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
        anim.setDuration(500);
        loadingBar.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * In premium mode, an empty result shows the explore layout, whose button passes the query to
     * the host; a non-empty result repopulates the grid. A non-premium text search with no books
     * shows the query in the empty state. A category browse shows an untitled empty state only
     * when a loaded list is empty, not when it is null.
     */
    private void updateEmptyState(boolean wasBooks) {
        if (premium) {
            if (books != null && books.size() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);

                populateGrid(wasBooks);
            } else {
                progressBar.setVisibility(View.GONE);

                exploreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onExploreRequested(searchQuery);
                    }
                });
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (searchQuery != null) { // Search result
                if (books != null && books.size() > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    showEmptyState(searchQuery);
                }
            } else { // Category result
                if (books != null && books.size() == 0) {
                    showEmptyState("");
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        }

        // Whatever branch ran, both loading indicators end up hidden.
        progressBar.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.GONE);
    }

    private void showEmptyState(String title) {
        // The explore button and title are hidden, so only the subtext message is shown for this
        // empty state.
        exploreButton.setVisibility(View.GONE);
        emptyTitle.setVisibility(View.GONE);
        // The query is HTML-encoded before it is wrapped in bold quotes, because the result is
        // parsed by Html.fromHtml. For example, a&b becomes  <b>"a&amp;b"</b>. A blank title adds
        // nothing visible.
        if (title != null && !title.trim().equals(""))
            title = " <b>\"" + TextUtils.htmlEncode(title) + "\"</b>";
        if (emptySubtext != null)
            emptySubtext.setText(Html.fromHtml(getResources().getString(
                    R.string.fragment_store_search_no_books_title)
                    + title));
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(activity,
                activity.getResources().getString(R.string.error_no_network), Toast.LENGTH_SHORT)
                .show();

        if (searchQuery != null) {
            updateEmptyState(false);
        }

        hideLoadingAnimation();
    }

    /**
     * The offset sent is the current item count. For example, after 20 books the next request
     * starts at 20.
     */
    private void onPageScrolled(int pageIndex, int totalItemsCount) {
        loadBooks(totalItemsCount);
    }

    /**
     * The adapter is re-set on the grid only for a fresh list. After that, the saved scroll
     * position is restored once, if there is one.
     */
    private void populateGrid(boolean wasBooks) {
        if (!wasBooks) {
            gridView.setAdapter(bookAdapter);
        }

        bookAdapter.setBooks(books);
        bookAdapter.notifyDataSetChanged();

        // Skips the restore when it has already run or when no position was saved.
        if (!pendingScrollRestore || gridVisiblePosition == -1) {
            return;
        }
        // Need to restore scroll position
        pendingScrollRestore = false == pendingScrollRestore;
        gridView.clearFocus();
        // Posting defers setSelection until the grid has processed the new data, after focus is
        // cleared.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridView.setSelection(gridVisiblePosition);
            }
        });
    }

    private void reloadBooks() {
        loadBooks(0);
    }

    /**
     * index is the item offset of the page to fetch. Any earlier task is cancelled first, so a
     * reload supersedes a pending page.
     */
    private void loadBooks(int index) {
        progressBar.setVisibility(View.VISIBLE);

        if (books == null) {
            // The full-screen searching layout is shown only before any list exists.
            searchingLayout.setVisibility(View.VISIBLE);
        }

        if (searchTask != null) {
            searchTask.cancelTask();
        }

        // The taxonomy type is -1 when there is no category.
        int taxonomyType = category != null ? category.getTaxonomyType() : -1;
        String priceRange = priceFilter.equals("all") ? null : priceFilter;
        String filterLanguage;

        // A fixed language from the arguments overrides the user's language filter, and "all"
        // becomes null.
        if (language != null) {
            filterLanguage = language;
        } else {
            filterLanguage = languageFilter.equals("all") ? null : languageFilter;
        }

        searchTask = new BookPageTask(activity, searchQuery, sortFilter, sortOrder,
                taxonomyType, index, filterLanguage, priceRange, -1, premium, magazine, this);
        searchTask.executeOnQueue(new Void[0]);
    }

    /**
     * True only for a non-cancelled task whose status is RUNNING; a task still pending counts as
     * not running.
     */
    public boolean isTaskRunning(BookPageTask task) {
        return task != null && !task.isCancelled()
                && task.getStatus().equals(AsyncTask.Status.RUNNING);
    }

    /**
     * Host callback for book taps and for the explore button on the premium empty state; onAttach
     * only logs a warning when the host lacks it.
     */
    public interface OnBookSelectedListener {
        void onBookClicked(Book book, ArrayList<Book> books, int index);

        void onExploreRequested(String searchTerm);
    }
}
