/*
 * Runs the store's background tasks against the shop server in the way the screens use them. Each
 * test links a user with TestShop.start and queues a task with executeOnQueue. The task's listener
 * stores its result in an AtomicReference, and TestShop.await runs the main looper until that
 * reference is set, then the test asserts on it. The helpers ownership, addSample, buy and pin
 * wrap these steps. They all use the context field, so a test must set it before calling them.
 */
package com.beldaza.reader.core.booklanguage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookTermIndex;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.Credentials;
import com.beldaza.reader.core.model.Rating;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The store's tasks against the shop's stand-in server, each run as the store's screens run it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTasksTest {

    /**
     * Set by each test from TestShop.start and shared with the helper methods.
     */
    private Context context;

    @After
    public void stop() {
        // Stops the server the test started, even if the test failed.
        ShopServer.stop();
    }

    private static List<String> titles(List<Book> books) {
        List<String> titles = new ArrayList<String>();
        for (Book book : books) titles.add(book.getTitle());
        return titles;
    }

    private String ownership(String isbn) throws Exception {
        // optJSONObject returns null when the ISBN is not in the user's library, so null means
        // "not owned". getString throws if an entry has no ownership field.
        JSONObject entry = LibraryService.getLibrary(isbn, context).getJSONObject("library").optJSONObject(isbn);
        return entry == null ? null : entry.getString("ownership");
    }

    @Test
    public void searchWithALanguageFilterAndATitleSort() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        final AtomicReference<BookTermIndex> answer = new AtomicReference<BookTermIndex>();

        // Sorts by title in descending order and filters the language to "eng". onFailure sets
        // nothing, so a failed search ends as the "timed out" assertion in TestShop.waitFor.
        new BookPageTask(context, null, "title", "desc", -1, 0, "eng", null, -1, false, false, new BookPageTask.PageListener() {
            public void onPage(boolean withCover, BookTermIndex page, String filterType, String filterValue) {
                answer.set(page);
            }

            public void onFailure() {
            }
        }).executeOnQueue();

        BookTermIndex page = TestShop.await(answer);
        // Descending by title: "Winter" > "The" > "Field".
        assertEquals(Arrays.asList("Winter Orchard", "The Lighthouse Keeper", "Field Notes on Birds"), titles(page.getBooks()));
        // Term counts are grouped by facet name, then by term. Three English books match, and one
        // of them has the "0price" term.
        assertEquals(Integer.valueOf(3), page.getTermCounts().get("language").getTerms().get("eng"));
        assertEquals(Integer.valueOf(1), page.getTermCounts().get("price").getTerms().get("0price"));
    }

    @Test
    public void categoriesAndALayoutWithTheirBooks() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        final AtomicReference<ArrayList<Category>> genres = new AtomicReference<ArrayList<Category>>();
        final AtomicReference<ArrayList<Category>> home = new AtomicReference<ArrayList<Category>>();

        // Both tasks go on the same queue and run in order. The genre list is requested with
        // "anyAndSale", the home layout with "device.home".
        new BookListTask(context, new BookListTask.BookListListener() {
            public void onLoaded(ArrayList<Category> categories) {
                genres.set(categories);
            }

            public void onEmpty() {
            }
        }).executeOnQueue(new String[] {"anyAndSale"});
        new BookListsTask(false, false, context, new BookListsTask.BookListsListener() {
            public void onLists(boolean allBooks, String layoutName, ArrayList<Category> categories) {
                home.set(categories);
            }

            public void onNothingFound() {
            }
        }).executeOnQueue(new String[] {"device.home"});

        // The genre categories come back in the server's order, and the first one has id "101".
        assertEquals(3, TestShop.await(genres).size());
        assertEquals("101", genres.get().get(0).getId());
        ArrayList<Category> lists = TestShop.await(home);
        assertEquals(2, lists.size());
        assertEquals("202", lists.get(0).getId());
        // Each category in the layout carries its own books. The first list has two books and the
        // second has one.
        assertEquals(Arrays.asList("Winter Orchard", "Cuentos del río"), titles(lists.get(0).getBooks()));
        assertEquals(Arrays.asList("The Lighthouse Keeper"), titles(lists.get(1).getBooks()));
    }

    @Test
    public void bookDetailsWithRecommendations() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        final AtomicReference<Book> answer = new AtomicReference<Book>();

        new BookLoadTask(context, new BookLoadTask.BookLoadListener() {
            public void onLoaded(Book book) {
                answer.set(book);
            }

            public void onFailure() {
            }
        }).executeOnQueue(new String[] {TestShop.SAMPLE_EPUB});

        Book book = TestShop.await(answer);
        assertEquals("Winter Orchard", book.getTitle());
        assertEquals("sample", book.getOwnership());
        // Recommendations arrive with the book details from a single load.
        assertEquals(Arrays.asList("The Lighthouse Keeper", "Cuentos del río", "Field Notes on Birds"), titles(book.getRecommendations()));
    }

    /**
     * Turns the three listener outcomes into one string: the server's error detail, "failure", or
     * "added".
     */
    private String addSample(String isbn) {
        final AtomicReference<String> answer = new AtomicReference<String>();
        new JsonFetchTask(context, new JsonFetchTask.JsonFetchListener() {
            public void onServerError(String detail) {
                answer.set(detail);
            }

            public void onFailure() {
                answer.set("failure");
            }

            public void onSuccess() {
                answer.set("added");
            }
        }).executeOnQueue(isbn);
        return TestShop.await(answer);
    }

    @Test
    public void addASample() throws Exception {
        context = TestShop.start(TestShop.EMAIL);

        // After the add succeeds, the server library records the Spanish book as a sample.
        assertEquals("added", addSample(TestShop.SPANISH_EPUB));

        assertEquals("sample", ownership(TestShop.SPANISH_EPUB));
        // A second add for the free book comes back through onServerError with the detail
        // "BookAlreadyPurchased".
        assertEquals("BookAlreadyPurchased", addSample(TestShop.FREE_EPUB));
    }

    @Test
    public void withoutNetworkASampleIsNotAdded() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        // The network info is saved so it can be restored before ownership() calls the server
        // directly.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals("failure", addSample(TestShop.SPANISH_EPUB));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // No library entry exists, so the add with no network never reached the server.
        assertNull(ownership(TestShop.SPANISH_EPUB));
    }

    /** The store's purchase: PurchaseTask with the book's isbn, the PIN and the price, as StoreFragment passes them. */
    private String buy(String isbn, String pin, String price) {
        // Holds "bought" on success, or the error code the purchase listener receives.
        final AtomicReference<String> answer = new AtomicReference<String>();
        new PurchaseTask(context, false, new PurchaseTask.PurchaseListener() {
            public void onPurchased(boolean subscribed, JSONObject result) {
                answer.set("bought");
            }

            public void onPurchaseError(String errorCode) {
                answer.set(errorCode);
            }
        }).executeOnQueue(isbn, pin, price);
        return TestShop.await(answer);
    }

    @Test
    public void aPaidPurchaseIsRefusedByBilling() throws Exception {
        context = TestShop.start(TestShop.EMAIL);

        // Paying for the Spanish book at 2.99 with PIN "1234" ends with PAYMENT_REFUSED, and the
        // book is not added to the library.
        assertEquals(PurchaseTask.PAYMENT_REFUSED, buy(TestShop.SPANISH_EPUB, "1234", "2.99"));

        assertNull(ownership(TestShop.SPANISH_EPUB));
    }

    @Test
    public void rateABookThenReadTheRatingBack() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        final AtomicReference<Boolean> verified = new AtomicReference<Boolean>();
        final AtomicReference<Rating> rating = new AtomicReference<Rating>();

        // Rates the free book with "4". The test waits for the verify result before starting the
        // read-back, so the rating is stored first.
        new VerifyTask(context, new VerifyTask.VerifyListener() {
            public void onVerified(boolean ok) {
                verified.set(ok);
            }

            public void onFailure() {
            }
        }).executeOnQueue(new String[] {TestShop.FREE_EPUB, "4"});
        assertEquals(Boolean.TRUE, TestShop.await(verified));
        new RecordTask(context, new RecordTask.RecordListener() {
            public void onLoaded(Rating loaded) {
                rating.set(loaded);
            }

            public void onFailure() {
            }
        }).executeOnQueue(new String[] {TestShop.FREE_EPUB});

        // The rating read back equals the "4" that was sent.
        assertEquals(4, TestShop.await(rating).getRating());
    }

    /**
     * Wraps the outcome in an array so that a null Credentials still counts as an answer. await
     * only stops waiting on a non-null reference.
     */
    private Object[] pin() {
        final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        new SettingsTask(context, new SettingsTask.SettingsListener() {
            public void onSettings(Credentials settings) {
                answer.set(new Object[] {settings});
            }

            public void onError(String errorCode) {
                answer.set(new Object[] {errorCode});
            }
        }).executeOnQueue();
        return TestShop.await(answer);
    }

    @Test
    public void setAPinThenGetIt() throws Exception {
        // A new email makes a user with no PIN yet.
        context = TestShop.start("new.reader@example.com");
        // The first element is null, so the new user has no credentials yet.
        assertNull(pin()[0]);
        final AtomicReference<JSONObject> set = new AtomicReference<JSONObject>();

        // JsonTask with "4321" sets the PIN. Any non-null JSON reply counts as success.
        new JsonTask(context, new JsonTask.JsonResultListener() {
            public void onResult(JSONObject json) {
                set.set(json);
            }
        }).executeOnQueue("4321");

        assertNotNull(TestShop.await(set));
        // Once the PIN is set, the settings call returns a Credentials object instead of an error
        // code.
        assertSame(Credentials.class, pin()[0].getClass());
        // Even with the new PIN accepted, billing still refuses the paid purchase.
        assertEquals(PurchaseTask.PAYMENT_REFUSED, buy(TestShop.SPANISH_EPUB, "4321", "2.99"));
    }
}
