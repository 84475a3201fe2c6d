/*
 * Checks the library screen under Robolectric against ShopServer: which books each of the nine
 * tabs lists, list and grid modes, the order dialog, search, the no-books view and the add-books
 * item. The package-level helpers openLibrary, showLibrary, tab and titles are shared with
 * LibraryBookActionsTest. A test logs in, starts the main screen, waits for the sync to fill the
 * session with the expected book count, selects the library, then pages to a tab and reads its
 * titles. Tests that need extra server data add it between AppTestSupport.start and showLibrary,
 * which logs in and waits for the sync.
 */
package com.beldaza.reader.fragments;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The library screen: its nine tabs, grid and list, the orders, search and the no-books view. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * ISBN added in theNineTabsEachShowTheirBooks, where it is listed as "Garden Monthly, May".
     */
    static final String MAGAZINE = "9770000000059";

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** The data user's main screen on the stand-in as it starts, its library shown once the first sync has brought that many books. */
    static LibraryFragment openLibrary(int books) throws Exception {
        // start, then showLibrary; the server then holds only the default data, so callers pass 2.
        AppTestSupport.start();
        return showLibrary(books);
    }

    /** The same on the stand-in already started (and given its data). */
    static LibraryFragment showLibrary(int books) throws Exception {
        AppTestSupport.logIn(TestShop.EMAIL);
        MainAppActivity main = AppTestSupport.startMainScreen();
        // Polls until the session holds exactly that many books; a sync bringing a different count
        // keeps the wait from ending.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == books);
        // Navigation position 1 is the library; the cast fails if another screen is there.
        LibraryFragment library = (LibraryFragment) AppTestSupport.select(main, 1);
        waitFor(() -> library.getView().getVisibility() == View.VISIBLE);
        return library;
    }

    /** The library's tab at that position, shown. */
    static LibraryBooksFragment tab(LibraryFragment library, int position) throws Exception {
        ViewPager pager = library.getView().findViewById(AppResources.IdRes.fragment_library_view_pager);
        // false jumps without smooth scrolling, so no animation frames are needed before the page
        // is current.
        pager.setCurrentItem(position, false);
        // Takes the page's fragment from the pager's adapter and waits until it is resumed, so its
        // view and list exist before callers read them.
        LibraryBooksFragment tab = (LibraryBooksFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
        waitFor(() -> tab.isResumed());
        return tab;
    }

    /** The titles that the fragment's shown list or grid holds ("" for the add-books item). */
    static List<String> titles(Fragment books) {
        AbsListView list = AppTestSupport.shownList(books.getView());
        // A fragment showing no list yields an empty list, so empty tabs compare equal to
        // Arrays.asList(). Otherwise StoreJobsTest reads the titles from the list.
        return list == null ? new ArrayList<String>() : StoreJobsTest.titles(list);
    }

    private static void orderBy(MainAppActivity main, int option) {
        // Opens the order dialog from the menu and clicks the option by index. Options 0 to 4 are
        // title, author, progress, purchase and recent, as the table in
        // eachOrderOfTheDialogSortsTheBooks labels them.
        shadowOf(main).clickMenuItem(AppResources.IdRes.fragment_library_menu_order_by_action);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
    }

    @Test
    public void theNineTabsEachShowTheirBooks() throws Exception {
        AppTestSupport.start();
        ShopServer.subscribe(TestShop.EMAIL);
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.SPANISH_EPUB, "subscription");
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.PDF, "purchase");
        ShopServer.addToLibrary(TestShop.EMAIL, MAGAZINE, "purchase");
        // A reading progress of 100 on the PDF puts "Field Notes on Birds" in tab 3.
        ShopServer.changeMetadata(TestShop.EMAIL, TestShop.PDF, "{timestamp: " + System.currentTimeMillis() + ", readingProgress: 100}");
        AppTestSupport.logIn(TestShop.EMAIL);
        // Filed before showLibrary, so the magazine is listed in tabs 5 and 8 but is missing from
        // tab 0.
        LibraryService.setLibraryFiled(MAGAZINE, true, RuntimeEnvironment.getApplication());
        LibraryFragment library = showLibrary(5);
        // Orders by title, so each tab's expected list below is alphabetical.
        orderBy((MainAppActivity) library.getActivity(), 0);

        // Five books are loaded, but tab 0 shows four plus the "" add-books item, because the
        // filed magazine is left out.
        assertEquals(Arrays.asList("Cuentos del río", "Field Notes on Birds", "The Lighthouse Keeper", "Winter Orchard", ""), titles(tab(library, 0)));
        assertEquals(Arrays.asList("Cuentos del río"), titles(tab(library, 1)));
        assertEquals(Arrays.asList("The Lighthouse Keeper"), titles(tab(library, 2)));
        assertEquals(Arrays.asList("Field Notes on Birds"), titles(tab(library, 3)));
        assertEquals(Arrays.asList("Cuentos del río"), titles(tab(library, 4)));
        assertEquals(Arrays.asList("Field Notes on Birds", "Garden Monthly, May", "The Lighthouse Keeper"), titles(tab(library, 5)));
        assertEquals(Arrays.asList("Winter Orchard"), titles(tab(library, 6)));
        assertEquals(Arrays.asList(), titles(tab(library, 7)));
        assertEquals(Arrays.asList("Garden Monthly, May"), titles(tab(library, 8)));
    }

    @Test
    public void theMenuShowsTheBooksAsAListOrAsAGrid() throws Exception {
        LibraryFragment library = openLibrary(2);
        MainAppActivity main = (MainAppActivity) library.getActivity();

        shadowOf(main).clickMenuItem(AppResources.IdRes.fragment_library_menu_show_as_list_action);
        // Lets the mode switch run before the tab is read again.
        waitFor(() -> true);
        assertTrue(AppTestSupport.shownList(tab(library, 0).getView()) instanceof ListView);
        // Three titles: the two books of openLibrary(2) plus the add-books item, in both list and
        // grid modes.
        assertEquals(3, titles(tab(library, 0)).size());

        shadowOf(main).clickMenuItem(AppResources.IdRes.fragment_library_menu_show_as_grid_action);
        waitFor(() -> true);
        assertTrue(AppTestSupport.shownList(tab(library, 0).getView()) instanceof GridView);
        assertEquals(3, titles(tab(library, 0)).size());
    }

    @Test
    public void eachOrderOfTheDialogSortsTheBooks() throws Exception {
        AppTestSupport.start();
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.SPANISH_EPUB, "purchase");
        // The Spanish book is bought with 30% progress, so progress ordering has one book with a
        // known position.
        ShopServer.changeMetadata(TestShop.EMAIL, TestShop.SPANISH_EPUB, "{timestamp: " + System.currentTimeMillis() + ", readingProgress: 30}");
        LibraryFragment library = showLibrary(3);
        MainAppActivity main = (MainAppActivity) library.getActivity();
        // Last-use dates one and two hours ahead put the free book first and the sample second for
        // the recent order, giving The Lighthouse Keeper, Winter Orchard, Cuentos del río.
        TestShop.find(TestShop.SAMPLE_EPUB).setLastUseDate(new Date(System.currentTimeMillis() + 3600000));
        TestShop.find(TestShop.FREE_EPUB).setLastUseDate(new Date(System.currentTimeMillis() + 7200000));
        String[][] orders = { // title, author, progress, purchase, recent
                {"Cuentos del río", "The Lighthouse Keeper", "Winter Orchard"},
                {"Winter Orchard", "Cuentos del río", "The Lighthouse Keeper"},
                {"The Lighthouse Keeper", "Cuentos del río", "Winter Orchard"},
                {"Cuentos del río", "Winter Orchard", "The Lighthouse Keeper"},
                {"The Lighthouse Keeper", "Winter Orchard", "Cuentos del río"}};

        for (int option = 0; option < orders.length; option++) {
            orderBy(main, option);
            // subList(0, 3) drops the trailing add-books item, so only the three books' order is
            // compared.
            assertEquals("order " + option, Arrays.asList(orders[option]), titles(tab(library, 0)).subList(0, 3));
        }
    }

    @Test
    public void aSearchShowsTheMatchingBooksAndWithNoneOffersTheShopsSearch() throws Exception {
        LibraryFragment library = openLibrary(2);
        MainAppActivity main = (MainAppActivity) library.getActivity();

        // A search arrives as an ACTION_SEARCH intent to the main activity, and the results
        // replace the library's main container.
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "orchard"));
        waitFor(() -> true);
        Fragment results = library.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        // "orchard" matches "Winter Orchard" only, although the title has a capital O.
        assertEquals(Arrays.asList("Winter Orchard"), titles(results));

        // "río" matches neither of the two books openLibrary(2) loads, so the results show the
        // empty view.
        main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "río"));
        waitFor(() -> true);
        Fragment none = library.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        View empty = none.getView().findViewById(AppResources.IdRes.fragment_library_empty_relativelayout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.findViewById(AppResources.IdRes.fragment_library_empty_explore_button).performClick();
        waitFor(() -> true);
        // The explore button switches the main screen to the store, which shows its search results
        // fragment.
        Fragment store = AppTestSupport.shown(main);
        assertTrue(store instanceof StoreFragment);
        Fragment storeResults = store.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container);
        assertTrue(String.valueOf(storeResults), storeResults instanceof SearchResultsFragment);
    }

    @Test
    public void withNoBooksTheLibraryOffersTheShop() throws Exception {
        // A fresh account with nothing in its library, so the no-books view appears.
        MainAppActivity main = AppTestSupport.startMainScreen("new@example.com");
        Fragment library = AppTestSupport.select(main, 1);
        View noBooks = library.getView().findViewById(AppResources.IdRes.fragment_library_no_books);
        waitFor(() -> noBooks.getVisibility() == View.VISIBLE);

        noBooks.findViewById(AppResources.IdRes.fragment_library_no_books_go_to_store).performClick();
        waitFor(() -> true);

        assertTrue(AppTestSupport.shown(main) instanceof StoreFragment);
    }


    @Test
    public void subscriptionBooksCountOnlyWhileTheUserIsSubscribed() throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn("new@example.com");
        ShopServer.addToLibrary("new@example.com", TestShop.SPANISH_EPUB, "subscription");
        MainAppActivity main = AppTestSupport.startMainScreen();
        // The session holds the subscription book, yet the no-books view stays visible while the
        // user is not subscribed.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 1);
        LibraryFragment library = (LibraryFragment) AppTestSupport.select(main, 1);
        View noBooks = library.getView().findViewById(AppResources.IdRes.fragment_library_no_books);
        waitFor(() -> noBooks.getVisibility() == View.VISIBLE);

        ShopServer.subscribe("new@example.com");
        // Taps the drawer's sync entry after subscribing on the server; the waits below show the
        // library picking up the change.
        main.findViewById(com.beldaza.reader.R.id.fragment_navigation_drawer_sync_layout).performClick();

        waitFor(() -> noBooks.getVisibility() == View.GONE);
        // Once subscribed, the book is listed in tab 4, the subscription tab.
        assertEquals(Arrays.asList("Cuentos del río"), titles(tab(library, 4)));
    }

    @Test
    public void theAddBooksItemOpensTheShop() throws Exception {
        LibraryFragment library = openLibrary(2);
        AbsListView books = AppTestSupport.shownList(tab(library, 0).getView());
        // The last adapter item is the add-books item that titles reports as "".
        int last = books.getAdapter().getCount() - 1;

        books.performItemClick(books.getChildAt(last), last, last);
        waitFor(() -> true);

        Fragment shown = AppTestSupport.shown((MainAppActivity) library.getActivity());
        assertTrue(shown instanceof StoreFragment);
    }
}
