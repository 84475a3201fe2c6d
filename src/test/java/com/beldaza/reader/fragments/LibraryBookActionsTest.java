/*
 * Drives a library book's long-press menu and its details screen under Robolectric, against
 * ShopServer. Each test opens the library through LibraryJobsTest's helpers. It then calls either
 * longPress, which finds the book's row by ISBN and reads the labels of the dialog that opens, or
 * choose, which taps one of those labels and lets queued work run. Outcomes are checked in three
 * places: the app's model (TestShop.find and Book state), the server (LibraryService,
 * BookSyncClient, ShopService) and which of the nine tabs lists the title. download and confirm
 * wrap the two steps several tests share.
 */
package com.beldaza.reader.fragments;

import static com.beldaza.reader.core.TestShop.waitFor;
import static com.beldaza.reader.fragments.LibraryJobsTest.openLibrary;
import static com.beldaza.reader.fragments.LibraryJobsTest.showLibrary;
import static com.beldaza.reader.fragments.LibraryJobsTest.tab;
import static com.beldaza.reader.fragments.LibraryJobsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.storage.BookSyncStorage;
import com.beldaza.reader.viewers.epubviewer.activities.EpubActivity;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONObject;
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

/** A library book's long-press menu and its details screen. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBookActionsTest {

    /**
     * JUnit runs this after every test, passing or failing, so AppTestSupport's setup is always
     * closed before the next test starts.
     */
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** Long-presses the book in the library's tab at that position; answers the labels of the menu shown. */
    private static List<String> longPress(LibraryFragment library, int tabPosition, String isbn) throws Exception {
        // tab has already paged to the tab and waited for it to resume, so its view holds the list
        // or grid now on screen.
        AbsListView list = AppTestSupport.shownList(tab(library, tabPosition).getView());
        int position = 0;
        // Scans the adapter items in order, casting each to Book until the ISBN matches. The book
        // must therefore be listed before any item of another type, such as the trailing add-books
        // item.
        while (!isbn.equals(((Book) list.getAdapter().getItem(position)).getIsbn())) {
            position++;
        }
        // Calls the long-click listener directly rather than simulating a touch. Child index
        // equals adapter position only while the first row is at the top, which holds for the few
        // books these tests load.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // The menu is the latest AlertDialog Robolectric recorded; its list adapter gives the
        // labels in the order offered, which theMenuOffersWhatTheBookAndItsTabAllow compares
        // exactly.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getItem(i).toString());
        }
        return labels;
    }

    /** Long-presses the book in the library's tab at that position and taps the menu item with that label. */
    private static void choose(LibraryFragment library, int tabPosition, String isbn, int label) throws Exception {
        // Resolves the label through the fragment's resources, so it matches the menu text in the
        // current locale. indexOf gives -1 when the menu lacks that label, and the assertion names
        // the missing label.
        int item = longPress(library, tabPosition, isbn).indexOf(library.getString(label));
        assertTrue(library.getString(label) + " is not offered", item >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The condition is already true, so this only gives waitFor its pass over pending work.
        // The chosen action may still be running, so callers then wait on its own result.
        waitFor(() -> true);
    }

    /**
     * Taps the positive button of the most recent dialog, which is the confirmation that the
     * delete and remove items raise.
     */
    private static void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /**
     * Uses Read on tab 0, the tab that lists every book. It returns once the book counts as
     * downloaded or open and the session holds no entry for it, so a second Read afterwards opens
     * the reader.
     */
    private static Book download(LibraryFragment library, String isbn) throws Exception {
        choose(library, 0, isbn, AppResources.StringRes.fragment_library_long_press_menu_item_read);
        Book book = TestShop.find(isbn);
        waitFor(() -> book.isDownloadedOrOpen() && !ReaderSettings.getInstance().getSession().hasSessionForBook(book));
        return book;
    }

    /**
     * The server's view of the user's library, keyed by ISBN; the tests read a book's "filed" flag
     * from it or check with has whether the book is still there.
     */
    private static JSONObject serverLibrary(Context context) throws Exception {
        return LibraryService.getLibrary(null, context).getJSONObject("library");
    }

    @Test
    public void readDownloadsTheBookThenOpensIt() throws Exception {
        // openLibrary(2) waits for the first sync to bring two books, then shows the library.
        LibraryFragment library = openLibrary(2);

        // Grid mode, so rows carry the grid item's progress bar and status icon that are checked
        // below.
        shadowOf(library.getActivity()).clickMenuItem(AppResources.IdRes.fragment_library_menu_show_as_grid_action);
        Book book = download(library, TestShop.FREE_EPUB);
        AbsListView grid = AppTestSupport.shownList(tab(library, 0).getView());
        // Finds the row by the title's index in the same tab; visible child order matches title
        // order for this short grid.
        View row = grid.getChildAt(titles(tab(library, 0)).indexOf("The Lighthouse Keeper"));
        // shown as downloaded: neither the download icon nor a progress bar
        assertEquals(View.INVISIBLE, row.findViewById(AppResources.IdRes.fragment_library_gridview_item_progressbar).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(AppResources.IdRes.fragment_library_gridview_item_bookstatusicon_imageview).getVisibility());
        assertTrue(book.getContentFile(library.getActivity()).exists());
        // The book is already downloaded, so this Read starts the reader instead of another
        // download.
        choose(library, 0, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_read);

        // Robolectric records started activities instead of launching them; the next one is the
        // reader's intent.
        Intent reader = shadowOf(library.getActivity()).getNextStartedActivity();
        assertEquals(EpubActivity.class.getName(), reader.getComponent().getClassName());
    }

    @Test
    public void markAsReadSendsTheEndToTheServerAndMovesTheBookToRead() throws Exception {
        LibraryFragment library = openLibrary(2);
        // Before the change the book appears only in tab 2 of these two books.
        assertEquals(Arrays.asList("The Lighthouse Keeper"), titles(tab(library, 2)));

        choose(library, 2, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_mark_read);

        // Asks the server for the book's synced metadata, independently of the app's own state.
        BookSyncClient server = new BookSyncClient(library.getActivity());
        // Polls the server's readingPercentage until it is exactly 100.0 and tab 2 is empty. The
        // upload and the list refresh finish separately, so both are waited for.
        waitFor(() -> server.fetchMetadata(TestShop.FREE_EPUB).getJSONObject("metadata")
                .getJSONObject(TestShop.FREE_EPUB).getDouble("readingPercentage") == 100.0
                && titles(tab(library, 2)).isEmpty());
        assertEquals(Arrays.asList("The Lighthouse Keeper"), titles(tab(library, 3)));
        assertFalse(titles(tab(library, 1)).contains("The Lighthouse Keeper"));
    }

    @Test
    public void fileAndUnfileMoveTheBookOnTheServerAndBetweenTheTabs() throws Exception {
        LibraryFragment library = openLibrary(2);

        // Files the book from tab 0; the local flag is awaited before the server is read.
        choose(library, 0, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_file_book);

        waitFor(() -> TestShop.find(TestShop.FREE_EPUB).isFiled());
        assertTrue(serverLibrary(library.getActivity()).getJSONObject(TestShop.FREE_EPUB).getBoolean("filed"));
        assertFalse(titles(tab(library, 0)).contains("The Lighthouse Keeper"));
        // Tab 8 lists filed books. In theNineTabsEachShowTheirBooks, the filed magazine appears in
        // tab 8 and not in tab 0.
        assertEquals(Arrays.asList("The Lighthouse Keeper"), titles(tab(library, 8)));

        choose(library, 8, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_unfile_book);

        waitFor(() -> !TestShop.find(TestShop.FREE_EPUB).isFiled());
        assertFalse(serverLibrary(library.getActivity()).getJSONObject(TestShop.FREE_EPUB).getBoolean("filed"));
        // Arrays.asList() with no arguments is an empty list, which is what titles returns for a
        // tab with nothing shown.
        assertEquals(Arrays.asList(), titles(tab(library, 8)));
        assertTrue(titles(tab(library, 0)).contains("The Lighthouse Keeper"));
    }

    @Test
    public void theRatingDialogPostsTheStarsToTheServer() throws Exception {
        LibraryFragment library = openLibrary(2);

        choose(library, 0, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_rate);

        // The rating dialog is a child fragment of the library; this takes the first
        // DialogFragment found, expecting no other to be attached.
        DialogFragment rating = (DialogFragment) library.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        AlertDialog dialog = (AlertDialog) rating.getDialog();
        RatingBar stars = dialog.findViewById(com.beldaza.reader.core.AppResources.ViewIds.dialog_rating_bar);
        // Stars are set only once the bar is enabled, so the value typed is the one the dialog
        // sends.
        waitFor(() -> stars.isEnabled());
        stars.setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        // Reads the rating back from the shop server rather than from the dialog.
        assertEquals(4, ShopService.getUserRating(library.getActivity(), TestShop.FREE_EPUB).getRating());
    }

    @Test
    public void deleteFromDeviceRemovesTheDownloadedFiles() throws Exception {
        LibraryFragment library = openLibrary(2);
        // The book is downloaded first, so the menu offers Delete from device.
        Book book = download(library, TestShop.FREE_EPUB);

        choose(library, 0, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_delete);
        confirm();

        assertFalse(book.isDownloadedOrOpen());
        assertFalse(book.getContentFile(library.getActivity()).exists());
        // Tab 7 ends empty, as it is in theNineTabsEachShowTheirBooks, where nothing has been
        // downloaded.
        assertEquals(Arrays.asList(), titles(tab(library, 7)));
    }

    @Test
    public void removeFromLibraryTakesASubscriptionBookOffTheServerAndTheScreen() throws Exception {
        // Starts separately from showLibrary, so the subscription and the library entry exist on
        // the server before the first sync. showLibrary(3) then expects the two default books plus
        // this one.
        AppTestSupport.start();
        ShopServer.subscribe(TestShop.EMAIL);
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.SPANISH_EPUB, "subscription");
        LibraryFragment library = showLibrary(3);
        // A subscription book is listed in tab 4.
        assertTrue(titles(tab(library, 4)).contains("Cuentos del río"));

        choose(library, 4, TestShop.SPANISH_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_remove_book);
        confirm();

        // find gives null once the book has left the local library; the server and tab checks
        // follow.
        waitFor(() -> TestShop.find(TestShop.SPANISH_EPUB) == null);
        assertFalse(serverLibrary(library.getActivity()).has(TestShop.SPANISH_EPUB));
        assertEquals(Arrays.asList(), titles(tab(library, 4)));
    }

    @Test
    public void theDetailsShowTheBooksMetadataAndCountsAndSaveTheUsersStars() throws Exception {
        LibraryFragment library = openLibrary(2);
        Book book = download(library, TestShop.FREE_EPUB);
        // Builds the counts checked below: one bookmark and three highlights, whose notes are "",
        // "a note" and "another".
        BookAnnotations annotations = new BookAnnotations(book);
        Bookmark bookmark = new Bookmark(annotations.nextId());
        bookmark.restore(0, new Date(), "/1/0", 2);
        annotations.updateBookmark(bookmark);
        // With these notes the details show 2 notes and 1 highlight, so a highlight with non-empty
        // text counts as a note.
        for (String note : new String[]{"", "a note", "another"}) {
            Highlight highlight = new Highlight(annotations.nextId());
            highlight.setValues(0, new Date(), "/1/2", 0, "/1/2", 5, "", note);
            annotations.updateHighlight(highlight);
        }
        // Saved locally before the details open, so the screen reads these annotations when it is
        // built.
        new BookSyncStorage(library.getActivity()).save(annotations);

        choose(library, 0, TestShop.FREE_EPUB, AppResources.StringRes.fragment_library_long_press_menu_item_details);

        // The details replace the library's main container, so the fragment is looked up there.
        Fragment details = library.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        assertTrue(details instanceof LibraryBookDetailsFragment);
        String texts = AppTestSupport.texts(details.getView());
        // Title and author appear as consecutive lines of the view texts that AppTestSupport
        // collects.
        assertTrue(texts, texts.contains("The Lighthouse Keeper\nMarta Solis\n"));
        assertTrue(texts, texts.contains("Harbour Press"));
        assertEquals("1", ((TextView) details.getView().findViewById(AppResources.IdRes.fragment_library_book_details_bookmarks_text)).getText().toString());
        assertEquals("2", ((TextView) details.getView().findViewById(AppResources.IdRes.fragment_library_book_details_notes_text)).getText().toString());
        assertEquals("1", ((TextView) details.getView().findViewById(AppResources.IdRes.fragment_library_book_details_highlights_text)).getText().toString());
        RatingBar stars = details.getView().findViewById(AppResources.IdRes.fragment_library_book_details_user_rating);
        waitFor(() -> stars.isEnabled());
        stars.setRating(3);

        // Leaves the details screen; the rating is checked on the server only after the fragment
        // is removed.
        library.getActivity().onBackPressed();
        waitFor(() -> !details.isAdded());

        // Waits rather than asserting at once, because the rating reaches the server later than
        // the screen closes.
        waitFor(() -> ShopService.getUserRating(library.getActivity(), TestShop.FREE_EPUB).getRating() == 3);
    }

    @Test
    public void theMenuOffersWhatTheBookAndItsTabAllow() throws Exception {
        AppTestSupport.start();
        ShopServer.subscribe(TestShop.EMAIL);
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.SPANISH_EPUB, "subscription");
        // A purchased PDF with readingProgress 100 is listed in tab 3.
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.PDF, "purchase");
        ShopServer.changeMetadata(TestShop.EMAIL, TestShop.PDF, "{timestamp: " + System.currentTimeMillis() + ", readingProgress: 100}");
        AppTestSupport.logIn(TestShop.EMAIL);
        // Filed through the app's service once logged in, so the Spanish subscription book appears
        // in tab 8.
        LibraryService.setLibraryFiled(TestShop.SPANISH_EPUB, true, RuntimeEnvironment.getApplication());
        LibraryFragment library = showLibrary(4);
        // showLibrary(4) loads the free, sample, Spanish and PDF books. Downloading the free one
        // adds Delete from device to its menu.
        download(library, TestShop.FREE_EPUB);

        assertEquals(Arrays.asList("Details", "Read", "Mark as read", "Rate", "File", "Delete from device"),
                longPress(library, 0, TestShop.FREE_EPUB));
        // A sample's menu lacks Rate and Mark as read and offers File sample in place of File.
        assertEquals(Arrays.asList("Details", "Read", "File sample"), longPress(library, 0, TestShop.SAMPLE_EPUB));
        assertEquals(Arrays.asList("Details", "Read", "Rate", "File"), longPress(library, 3, TestShop.PDF));
        // A filed subscription book offers Unfile and Remove from library instead of Read.
        assertEquals(Arrays.asList("Details", "Unfile", "Remove from library"), longPress(library, 8, TestShop.SPANISH_EPUB));
    }
}
