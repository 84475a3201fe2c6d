/*
 * Robolectric tests that walk a logged-in user through the main activity's store screens, checked
 * against the titles the test shop serves. Each test starts the main screen and opens a store by
 * its drawer position. It selects a tab of the store's ViewPager, taps rows or grid cells, then
 * waits for the fragment the store puts in its main container. The static helpers share one
 * pattern: read the titles an adapter holds, poll with waitFor until they match, and only then act
 * on the next screen. tearDown finishes the activity after every test, so no screen carries over.
 */
package com.beldaza.reader.fragments;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.DisplayUtils;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's screens as a logged-in user reaches them from the drawer: tabs, search results, book details. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * Drawer positions handed to openStore; each test opens the store it needs by one of them.
     */
    static final int PREMIUM_BOOKS = 2;
    static final int PREMIUM_MAGAZINES = 3;
    static final int SHOP = 4;

    /**
     * JUnit runs this after every test, passed or failed, so the main screen a test started is
     * closed before the next one begins.
     */
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** The store that the drawer item shows: premium books, premium magazines or the shop. */
    static StoreFragment openStore(MainAppActivity main, int position) throws Exception {
        // The cast throws ClassCastException if the drawer item at that position is not a store.
        return (StoreFragment) AppTestSupport.select(main, position);
    }

    /** The screen that the store shows over its tabs, once it is one of that type. */
    static <T extends Fragment> T shown(StoreFragment store, Class<T> type) throws Exception {
        // Fragment transactions land after the call that asks for them, so the container is polled
        // until it holds the wanted type. The lookup is repeated below because the lambda cannot
        // hand the fragment out.
        waitFor(() -> type.isInstance(store.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container)));
        return type.cast(store.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container));
    }

    /** The store's tab at that index, selected as a tap on the tab strip does. */
    static Fragment tab(StoreFragment store, int index) throws Exception {
        ViewPager pager = store.getView().findViewById(AppResources.IdRes.fragment_store_view_pager);
        // setCurrentItem moves the pager as a tap on the strip would; the adapter is then asked
        // for the fragment at the same index.
        pager.setCurrentItem(index);
        Fragment tab = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        // The caller reads widgets from the tab's view, so this returns only once that view
        // exists.
        waitFor(() -> tab.getView() != null);
        return tab;
    }

    /**
     * Lists the labels an AdapterView currently holds: a Book's title, or toString for any other
     * item, such as the plain labels in a dialog's list.
     */
    static List<String> titles(AdapterView<?> list) {
        List<String> titles = new ArrayList<String>();
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty list
        // rather than throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof Book ? ((Book) item).getTitle() : item.toString());
        }
        return titles;
    }

    /** Waits until the list shows these items, in this order. */
    static void assertShows(AdapterView<?> list, String... expected) throws Exception {
        try {
            // Polls because the adapters fill from the shop asynchronously.
            waitFor(() -> titles(list).equals(Arrays.asList(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(Arrays.asList(expected), titles(list));
        }
    }

    static void tap(AdapterView<?> list, String title) throws Exception {
        // indexOf takes the first row with that title; a missing title gives -1 and fails the next
        // assertion with the whole list in its message.
        int position = titles(list).indexOf(title);
        assertTrue(title + " not in " + titles(list), position >= 0);
        // AdapterView children cover only the visible rows, so the child index is the position
        // minus the first visible position; with first visible 3, position 5 is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        waitFor(() -> true);
    }

    static GridView grid(SearchResultsFragment results) {
        return results.getView().findViewById(R.id.fragment_store_search_results_gridview);
    }

    /** What the search box sends when the user submits a query or picks a suggestion. */
    static SearchResultsFragment search(MainAppActivity main, StoreFragment store, String query) throws Exception {
        // Sends the intent the search box would deliver, ACTION_SEARCH with the query extra,
        // straight to the activity.
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return shown(store, SearchResultsFragment.class);
    }

    /** Picks the dialog's item with that label. */
    static void choose(String label) throws Exception {
        // Robolectric keeps the most recently shown AlertDialog; its rows are matched by their
        // toString label through tap.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.getListView(), label);
    }

    /**
     * The highlights tab must show exactly two rows. The first is titled New releases, and its
     * title button opens those same books as search results, with the row's title in the action
     * bar.
     */
    @Test
    public void theHighlightsShowTheShopsRowsAndARowsTitleOpensItsBooks() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);

        ViewGroup rows = tab(shop, 0).getView().findViewById(AppResources.IdRes.fragment_store_layout_display_item_container);
        waitFor(() -> rows.getChildCount() == 2);
        View newReleases = rows.getChildAt(0);
        assertEquals("New releases", ((TextView) newReleases.findViewById(AppResources.IdRes.fragment_store_layout_display_item_title_text)).getText().toString());
        assertShows((GridView) newReleases.findViewById(AppResources.IdRes.fragment_store_layout_display_item_gridview), "Winter Orchard", "Cuentos del río");
        newReleases.findViewById(AppResources.IdRes.fragment_store_layout_display_item_title_button).performClick();

        assertShows(grid(shown(shop, SearchResultsFragment.class)), "Winter Orchard", "Cuentos del río");
        assertEquals("New releases", main.getSupportActionBar().getTitle().toString());
    }

    /**
     * Tab 1 of the shop lists genres, and tab 1 of the premium magazines store lists its own
     * categories; tapping one in either store fills that store's results grid with its books.
     */
    @Test
    public void aCategoryOfBooksOrOfMagazinesListsItsBooks() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        ListView genres = ((StoreCategoriesFragment) tab(shop, 1)).getListView();
        assertShows(genres, "Nature", "Novel", "Short stories");
        tap(genres, "Novel");
        assertShows(grid(shown(shop, SearchResultsFragment.class)), "Winter Orchard", "The Lighthouse Keeper");

        StoreFragment magazines = openStore(main, PREMIUM_MAGAZINES);
        ListView categories = ((StoreCategoriesMagazineFragment) tab(magazines, 1)).getListView();
        assertShows(categories, "Magazines");
        tap(categories, "Magazines");
        assertShows(grid(shown(magazines, SearchResultsFragment.class)), "Garden Monthly, May");
    }

    /**
     * Novel here lists the same two books as in the shop's test above, but in the opposite order,
     * the order the premium genre carries.
     */
    @Test
    public void aPremiumGenreListsItsBooksInTheGenresOwnOrder() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment premium = openStore(main, PREMIUM_BOOKS);
        ListView genres = ((StoreCategoriesFragment) tab(premium, 1)).getListView();
        assertShows(genres, "Nature", "Novel", "Short stories");

        tap(genres, "Novel");

        assertShows(grid(shown(premium, SearchResultsFragment.class)), "The Lighthouse Keeper", "Winter Orchard");
    }

    /**
     * The language row is labelled with the display name from DisplayUtils, so the test builds the
     * same name for spa. It waits for that name to appear because the list may hold more
     * languages.
     */
    @Test
    public void aLanguageListsTheBooksInIt() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        ListView languages = ((StoreLanguagesFragment) tab(shop, 2)).getListView();
        String spanish = DisplayUtils.getLanguageName(main.getResources(), "spa");
        waitFor(() -> titles(languages).contains(spanish));

        tap(languages, spanish);

        assertShows(grid(shown(shop, SearchResultsFragment.class)), "Cuentos del río");
        assertEquals(spanish, main.getSupportActionBar().getTitle().toString());
    }

    /** The language list that the shop's task hands back after the main screen was closed is let go. */
    @Test
    public void languagesThatArriveAfterTheMainScreenClosedAreLetGo() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreLanguagesFragment languages = (StoreLanguagesFragment) tab(openStore(main, SHOP), 2);
        AppTestSupport.finish();
        // Finishing the main screen detaches the tab, which is the state the late result must
        // meet.
        assertFalse(languages.isAdded());

        // The call plays the task's late answer; the test passes as long as it returns without
        // throwing.
        languages.onLoaded(false, new ArrayList<String>(Arrays.asList("spa")));
    }

    /**
     * Opens the search menu item, queries the suggestions provider as the search box does, then
     * submits the one suggestion as a search.
     */
    @Test
    public void aTypedSearchSuggestsTheShopsTitlesAndShowsTheBooksFound() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        shadowOf(main).clickMenuItem(AppResources.IdRes.fragment_store_menu_action_search);

        // The search box asks the searchable's suggestions provider for what the user typed.
        List<String> suggestions = new ArrayList<String>();
        // The path ends in SearchManager.SUGGEST_URI_PATH_QUERY, and the typed text goes in
        // selectionArgs; try-with-resources closes the cursor.
        try (Cursor cursor = main.getContentResolver().query(Uri.parse("content://com.beldaza.reader.suggestions/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {"orch"}, null)) {
            while (cursor.moveToNext()) {
                // Each row's SUGGEST_COLUMN_QUERY value is what a picked suggestion submits, so it
                // is collected and passed to search below.
                suggestions.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        }
        assertEquals(Arrays.asList("Winter Orchard"), suggestions);

        SearchResultsFragment results = search(main, shop, suggestions.get(0));

        assertShows(grid(results), "Winter Orchard");
    }

    @Test
    public void scrollingToTheEndOfTheResultsLoadsTheirNextPage() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        // Adds 120 copies of the free book to the shop, so the search gives more than one page of
        // results.
        ShopServer.copyBook(TestShop.FREE_EPUB, 120);
        StoreFragment shop = openStore(main, SHOP);
        GridView grid = grid(search(main, shop, "lighthouse"));
        waitFor(() -> titles(grid).size() == 100);

        // The first page holds 100 results; selecting the last of them, index 99, reaches the end
        // of the grid, which asks for the next page.
        grid.setSelection(99);

        waitFor(() -> titles(grid).size() == 121);
        // 121 titles with 121 distinct values shows the second page was appended without repeating
        // any title of the first.
        assertEquals(121, new java.util.HashSet<String>(titles(grid)).size());
    }

    /**
     * Results for "o" first come in the shop's order, then are sorted by title. The language
     * filter leaves only the Spanish book, choosing all clears it, and the zero price range leaves
     * only the free book.
     */
    @Test
    public void searchResultsSortAndFilterByLanguageAndPrice() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        GridView grid = grid(search(main, shop, "o"));
        assertShows(grid, "Winter Orchard", "Cuentos del río", "The Lighthouse Keeper", "Field Notes on Birds");

        shadowOf(main).clickMenuItem(R.id.fragment_store_search_result_sort_by);
        choose("Title");
        assertShows(grid, "Cuentos del río", "Field Notes on Birds", "The Lighthouse Keeper", "Winter Orchard");
        shadowOf(main).clickMenuItem(R.id.fragment_store_search_result_filter_language);
        choose(DisplayUtils.getLanguageName(main.getResources(), "spa"));
        assertShows(grid, "Cuentos del río");
        shadowOf(main).clickMenuItem(R.id.fragment_store_search_result_filter_language);
        choose(DisplayUtils.getLanguageName(main.getResources(), "all"));
        shadowOf(main).clickMenuItem(R.id.fragment_store_search_result_filter_price_range);
        choose(main.getString(R.string.fragment_store_search_results_filter_price_range_zero));
        assertShows(grid, "The Lighthouse Keeper");
    }

    /**
     * A premium search with no results shows an explore button. It switches the drawer to the shop
     * and reruns the same words there, where the empty view quotes the query and has no explore
     * button of its own.
     */
    @Test
    public void anEmptyPremiumResultOffersToExploreTheShopForTheSameWords() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment premium = openStore(main, PREMIUM_BOOKS);
        SearchResultsFragment results = search(main, premium, "zeppelin");
        View explore = results.getView().findViewById(R.id.fragment_store_empty_explore_button);
        waitFor(() -> explore.isShown());

        explore.performClick();

        StoreFragment shop = (StoreFragment) AppTestSupport.shown(main);
        // The shop is told apart from the premium store by its is_premium argument.
        assertFalse(shop.getArguments().getBoolean("is_premium"));
        View empty = shown(shop, SearchResultsFragment.class).getView().findViewById(R.id.fragment_store_empty_relativelayout);
        waitFor(() -> empty.isShown());
        assertTrue(AppTestSupport.texts(empty), AppTestSupport.texts(empty).contains("\"zeppelin\""));
        assertFalse(empty.findViewById(R.id.fragment_store_empty_explore_button).isShown());
    }

    /**
     * Tapping a result opens a pager of details over all the results; swiping to page 1 shows the
     * second result, whose related books open a single details screen.
     */
    @Test
    public void bookDetailsSwipeBetweenTheResultsAndOpenARelatedBook() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        GridView grid = grid(search(main, shop, "o"));
        assertShows(grid, "Winter Orchard", "Cuentos del río", "The Lighthouse Keeper", "Field Notes on Birds");

        tap(grid, "Winter Orchard");
        ViewPager pages = shown(shop, StoreBookDetailsHostFragment.class).getView()
                .findViewById(AppResources.IdRes.fragment_store_book_details_host_view_pager);
        waitFor(() -> page(pages).getView() != null);
        assertEquals("Winter Orchard", title(page(pages)));
        assertEquals(4.5f, ((RatingBar) page(pages).getView().findViewById(AppResources.IdRes.fragment_store_book_details_rating)).getRating(), 0f);
        pages.setCurrentItem(1);
        waitFor(() -> page(pages).getView() != null);
        assertEquals("Cuentos del río", title(page(pages)));

        GridView related = page(pages).getView().findViewById(AppResources.IdRes.fragment_store_book_details_related_books);
        assertShows(related, "The Lighthouse Keeper", "Winter Orchard", "Field Notes on Birds");
        assertTrue(related.isShown());
        tap(related, "The Lighthouse Keeper");
        assertEquals("The Lighthouse Keeper", title(shown(shop, StoreBookDetailsFragment.class)));
    }

    static Fragment page(ViewPager pages) {
        // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
        // position, so this reads the page shown without making a new one.
        return (Fragment) ((FragmentStatePagerAdapter) pages.getAdapter()).instantiateItem(pages, pages.getCurrentItem());
    }

    static String title(Fragment details) {
        return ((TextView) details.getView().findViewById(AppResources.IdRes.fragment_store_book_details_title)).getText().toString();
    }
}
