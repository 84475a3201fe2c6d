/*
 * Shows search results for the current book inside the reader. The query arrives as the
 * search_terms argument, and each resume sets the action bar title and runs the search again.
 * performSearch cancels any running parser, puts the list back into its loading state and hands
 * over to runSearch. runSearch strips the query and, on the UI thread, builds either a
 * SkipSearchParser or a TextSearchParser over the current book's epub session. The parser reports
 * matches for each chapter, which are added under a chapter header, and reports finished pages,
 * which show the no-results view while the adapter is still empty. Tapping a match sends it to the
 * SearchListener found on attach and cancels the parser.
 */
package com.beldaza.reader.viewers.baseviewer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.startup.search.SearchParser;
import com.beldaza.reader.core.startup.search.SearchResult;
import com.beldaza.reader.core.startup.search.SkipSearchParser;
import com.beldaza.reader.core.startup.search.TextSearchParser;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.TextHighlighter;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.adapters.SearchMetadataAdapter;

/**
 * Fragment to display search results while reading an epub publication.<br>
 */
public class SearchFragment extends Fragment {
    /**
     * Last query searched. performSearch overwrites it, so onResume runs the latest search again
     * rather than only the one from the argument.
     */
    private String query;
    private AppCompatActivity activity;
    private SearchListener listener;
    private ListView resultsList;
    private View loadingView;
    private View noResultsView;
    /**
     * At most one parser is kept. Every path that starts a search cancels and clears the previous
     * one first.
     */
    private SearchParser searcher;
    private SearchMetadataAdapter resultsAdapter;

    public interface SearchListener {
        void onResultSelected(SearchResult.Match result);
    }

    /**
     * Prepare an instance of SearchFragment by setting the query parameter.
     * @param query The string which should be used when searching the book.
     * @return The fragment with the query argument.
     */
    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();

        Bundle bundle = new Bundle();
        bundle.putString("search_terms", query);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity; runSearch also casts it to EpubReaderActivity.
        this.activity = (AppCompatActivity) activity;

        // May stay null. Every use checks it first, and a missing listener only logs a warning.
        listener = FragmentUtils.findListener(this, SearchListener.class);

        if (listener == null)
            Log.w("onAttach", "ViewerSearchFragment:Activity or fragment should implement ViewerSearchInteractionListener.");

        // Immersive reading mode is left when search attaches, so the system bars are shown while
        // results are listed.
        ViewUtil.exitImmersiveMode(activity.getWindow());
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            query =  getArguments().getString("search_terms");
        }
        // Needed for onPrepareOptionsMenu to be called, which hides the reader's metadata and
        // settings items while searching.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ViewerResources.Layout.fragment_viewer_search, container, false);
        resultsList = (ListView) view.findViewById(ViewerResources.Id.fragment_viewer_search_results_list);
        loadingView = view.findViewById(ViewerResources.Id.fragment_viewer_search_results_list_loading);
        noResultsView = view.findViewById(ViewerResources.Id.fragment_viewer_search_results_no_results);
        resultsAdapter = new SearchMetadataAdapter(activity.getApplicationContext());
        resultsList.setAdapter(resultsAdapter);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Any row whose item is not a Match is ignored.
                if (item instanceof  SearchResult.Match) {
                    SearchResult.Match match  = (SearchResult.Match) item;
                    if (listener != null) {
                        listener.onResultSelected(match);
                    }
                    // Cancelling after a selection stops the parser once the user has picked where
                    // to go.
                    searcher.cancel();
                }
            }
        });

        return view;
    }

    @Override public void onResume() {
        super.onResume();
        // An empty query selects the parser that takes no query. For example, "" gives true and a
        // SkipSearchParser, while "cat" gives false and a TextSearchParser with the stripped text.
        boolean skipSanitizeQuery = query.isEmpty();
        updateTitle(query);
        performSearch(query, skipSanitizeQuery);

        // TRACK- Searching a publication
        AnalyticsTracker.track(activity, ShopConfig.getInstance(activity), ViewerResources.StringIds.analytics_screen_reader_epub_search);
    }

    private void updateTitle(String searchQuery) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The results_for string is a format with one placeholder, and it receives the raw,
            // unstripped query.
            String title = String.format(getResources().getString(ViewerResources.StringIds.fragment_search_results_results_for), searchQuery);
            actionBar.setTitle(title);
        }
    }

    @Override public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_metadata);
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_settings);
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Perform a search in the publication for the given query and display the results.
     * @param searchQuery The query string to search for within the publication.
     * @param skipSanitizeQuery If true, search with the parser that takes no query, even when the sanitized query is empty.
     */
    public void performSearch(String searchQuery, boolean skipSanitizeQuery) {
        if (searcher != null) {
            searcher.cancel();
        }
        // Stays null until the Runnable posted by runSearch builds the new parser.
        searcher = null;

        query = searchQuery; // Make sure the fragment can re-run the search with this query
        if (activity != null) {
            // Rebuilds the options menu so onPrepareOptionsMenu hides the metadata and settings
            // items again.
            activity.invalidateOptionsMenu();
        }
        loadingView.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.GONE);
        // The loading view serves as the list's empty view until a page finishes, when onPageDone
        // may swap in the no-results view.
        resultsList.setEmptyView(loadingView);
        resultsAdapter.clear();

        runSearch(query, skipSanitizeQuery);
    }

    @Override public void onPause() {
        super.onPause();

        if (searcher != null) {
            searcher.cancel();
        }

        // Leaving search is tracked as a return to the main reader screen. The screen name depends
        // on whether the current book is fixed layout or reflowable.
        int mainScreenString = ReaderSettings.getInstance().getCurrentBook().isFixedLayout() ?
                ViewerResources.StringIds.analytics_screen_reader_fixedlayout_main :
                ViewerResources.StringIds.analytics_screen_reader_epub_main;
        AnalyticsTracker.track(activity, ShopConfig.getInstance(activity), mainScreenString);
    }

    @Override public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment no longer calls back into its old host.
        listener = null;
    }

    private void runSearch(final String query, final boolean skipSanitizeQueryString) {
        if (searcher != null) {
            searcher.cancel();
        }
        searcher = null;

        // If stripping leaves nothing and skipSanitizeQueryString is false, no parser is built and
        // the views keep the loading state set by performSearch.
        final String sanitizedQuery = TextHighlighter.strip(query);
        if (!sanitizedQuery.isEmpty() || skipSanitizeQueryString) {
            // Building the parser and calling parseFirstPage are posted to the UI thread, so the
            // searcher field is assigned there.
            this.activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    AppCompatActivity activity = SearchFragment.this.activity;
                    EpubReaderActivity readerActivity = (EpubReaderActivity) SearchFragment.this.activity;
                    BookChapter publication = ReaderSettings.getInstance().getCurrentBook().getEpubSession();
                    searcher = skipSanitizeQueryString ?
                            new SkipSearchParser(activity, publication, readerActivity, BookCoverCache.getCache()) :
                            new TextSearchParser(activity, publication, readerActivity, sanitizedQuery, BookCoverCache.getCache())   ;
                    searcher.setListener(new SearchParser.ParseListener() {
                        @Override public void onResultsFound(SearchResult results) {
                            // A result with no matches adds nothing, so chapters without hits get
                            // no header.
                            if (results.getMatches().size() > 0) {
                                String title = results.getPage().getChapter().getTitle();
                                if (title == null) {
                                    title = SearchFragment.this.getResources().getString(ViewerResources.StringIds.untitled);
                                }
                                resultsAdapter.addHeader(title);
                                for (SearchResult.Match match : results.getMatches()) {
                                    resultsAdapter.addItem(match);
                                }
                            }
                        }

                        @Override public void onPageDone() {
                            // Called after each page, but it only switches to the no-results view
                            // while the adapter has no rows. Once any header or match is added,
                            // the count is above zero and the views are left as they are.
                            if (resultsAdapter.getCount() == 0) {
                                loadingView.setVisibility(View.GONE);
                                noResultsView.setVisibility(View.VISIBLE);
                                resultsList.setEmptyView(noResultsView);
                                resultsAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                    // Starts parsing from the first page; the listener set above receives its
                    // results and page-done calls.
                    searcher.parseFirstPage();
                }
            });
        }
    }
}
