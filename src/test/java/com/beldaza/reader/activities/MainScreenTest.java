/*
 * Tests the main screen of a logged-in user: the drawer's entries, a sync started from the drawer,
 * and opening books from the library. The tests know a sync has finished by polling the size of
 * the ReaderSettings session. A fresh account syncs two books, and each ShopServer.addToLibrary
 * adds one more. downloadAndOpen holds the tap sequence shared by the book tests. It waits for a
 * given book count, finds the book by ISBN in the library list, taps once to download it, then
 * taps again to open it.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.AppTestSupport.select;
import static com.beldaza.reader.AppTestSupport.shownList;
import static com.beldaza.reader.AppTestSupport.startMainScreen;
import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.TextView;

import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.viewers.epubviewer.activities.EpubActivity;
import com.beldaza.shopserver.ShopServer;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.fragments.HomeFragment;
import com.beldaza.reader.fragments.LibraryFragment;
import com.beldaza.reader.fragments.StoreFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen of a logged-in user and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }


    @Test
    public void theDrawerSwitchesBetweenHomeLibraryPremiumBooksPremiumMagazinesShopAndSettings() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);

        // Drawer positions map as follows: 0 is home, 1 library, 2 premium books, 3 premium
        // magazines, 4 shop, and 5 settings. select returns the fragment shown for that position.
        assertTrue(select(main, 1) instanceof LibraryFragment);
        assertTrue(select(main, 0) instanceof HomeFragment);
        Fragment premiumBooks = select(main, 2);
        // Premium books, premium magazines and the shop all use StoreFragment; only the is_premium
        // and is_magazine arguments tell them apart.
        assertTrue(premiumBooks instanceof StoreFragment);
        assertTrue(premiumBooks.getArguments().getBoolean("is_premium"));
        assertTrue(!premiumBooks.getArguments().getBoolean("is_magazine"));
        Fragment premiumMagazines = select(main, 3);
        assertTrue(premiumMagazines.getArguments().getBoolean("is_magazine"));
        Fragment shop = select(main, 4);
        assertTrue(!shop.getArguments().getBoolean("is_premium"));
        // Position 5 shows no fragment; it starts the settings activity, which the shadow records
        // as the next started activity.
        select(main, 5);
        assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncFromTheDrawerBringsTheBooksAddedOnTheServer() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 2);
        // The book is added only after the first sync has reached two books. That way the third
        // book can come only from the sync the click starts.
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.SPANISH_EPUB, "purchase");

        main.findViewById(R.id.fragment_navigation_drawer_sync_layout).performClick();

        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 3);
        TextView lastSync = main.findViewById(R.id.fragment_navigation_drawer_sync_text);
        // The assertion message is the label text itself, so a failure shows what the drawer
        // actually printed in place of the expected "Synced dd/dd ..." form.
        assertTrue(lastSync.getText().toString(), lastSync.getText().toString().matches("Synced \\d\\d/\\d\\d .*"));
    }

    /** The main screen's library, once the first sync has brought that many books: a tap on the book downloads it, a second opens it. */
    private static Book downloadAndOpen(MainAppActivity main, int books, String isbn) throws Exception {
        // Waiting for the book count first means the library list already holds every book when it
        // is searched.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == books);
        Fragment library = select(main, 1);
        // shownList is null until the fragment's view exists, and then the list may be briefly
        // empty, so both conditions are polled.
        waitFor(() -> shownList(library.getView()) != null && shownList(library.getView()).getCount() > 0);
        AbsListView list = shownList(library.getView());
        int position = 0;
        // The loop has no bound, so the ISBN must be in the adapter. The search does not stop on
        // its own.
        while (!isbn.equals(((Book) list.getAdapter().getItem(position)).getIsbn())) {
            position++;
        }

        // Using getChildAt(position) assumes the list is not scrolled, so that the child index
        // equals the adapter position.
        list.performItemClick(list.getChildAt(position), position, position);
        Book book = TestShop.find(isbn);
        // The first tap only downloads. The second tap must wait until TestShop's Book for this
        // ISBN reports it is downloaded or open, or it would just tap the download again.
        waitFor(() -> book.isDownloadedOrOpen());
        list.performItemClick(list.getChildAt(position), position, position);
        return book;
    }

    @Test
    public void aBookChosenInTheLibraryDownloadsAndOpensInItsReader() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);

        // The fresh account's first sync brings two books, one of which is FREE_EPUB.
        Book book = downloadAndOpen(main, 2, TestShop.FREE_EPUB);

        assertTrue(book.getBookDir(main).exists());
        // The second tap inside downloadAndOpen is what starts the reader activity read back here.
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(EpubActivity.class.getName(), reader.getComponent().getClassName());
    }

    /** pdf_license is empty, so the licence check stops a downloaded PDF with its message and starts no viewer. */
    @Test
    public void aPdfChosenInTheLibraryShowsThatPdfsAreNotSupported() throws Exception {
        AppTestSupport.start();
        // The PDF is added before login, so the first sync brings three books instead of two.
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.PDF, "purchase");
        AppTestSupport.logIn(TestShop.EMAIL);
        MainAppActivity main = AppTestSupport.startMainScreen();

        downloadAndOpen(main, 3, TestShop.PDF);

        // The expected text is the library's format string with the app name filled in, compared
        // with the latest alert dialog's message.
        assertEquals(String.format(getString(R.string.fragment_library_pdf_not_supported), getString(R.string.app_name)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Null here means the shadow recorded no started activity, so no viewer opened.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
