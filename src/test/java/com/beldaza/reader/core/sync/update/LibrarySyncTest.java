/*
 * Runs the library sync and book removal against the ShopServer. sync() starts a BooksSyncTask
 * whose listeners write "done", "failure" or "user not found" into one AtomicReference, then waits
 * on it through TestShop.await. Each test therefore reads the outcome as a string. The context
 * field is set by TestShop.start at the start of each test, before sync() or serverEntry use it.
 * The server is stopped after each test.
 */
package com.beldaza.reader.core.sync.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookLibrary;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The user's library against the shop's stand-in server: sync and remove. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {

    private Context context;

    @After
    public void stop() {
        ShopServer.stop();
    }

    /** The main screen's sync: BooksSyncTask, its outcome in the answer. */
    private String sync() {
        final AtomicReference<String> answer = new AtomicReference<String>();
        new BooksSyncTask(context, null, new BooksSyncTask.SyncDoneListener() {
            public void onDone() {
                answer.set("done");
            }
        }, new AccountTask.AccountCallback() {
            public void onFailure() {
                answer.set("failure");
            }

            public void onUserNotFound() {
                answer.set("user not found");
            }
        }).executeOnQueue();
        return TestShop.await(answer);
    }

    private JSONObject serverEntry(String isbn) throws Exception {
        // optJSONObject returns null when the library has no entry for the ISBN, which the removal
        // test relies on.
        return LibraryService.getLibrary(isbn, context).getJSONObject("library").optJSONObject(isbn);
    }

    @Test
    public void syncBringsTheUserAndTheLibraryIntoBookLibraryAndSavesThem() throws Exception {
        context = TestShop.start(TestShop.EMAIL);

        assertEquals("done", sync());

        assertEquals(TestShop.EMAIL, User.getInstance().getEmail());
        assertTrue(User.getInstance().isLoggedIn());
        BookLibrary library = ReaderSettings.getInstance().getSession();
        // The two books come from the sync: one sample and one purchased.
        assertEquals(2, library.size());
        Book sample = TestShop.find(TestShop.SAMPLE_EPUB);
        assertEquals("Winter Orchard", sample.getTitle());
        assertTrue(sample.isSample());
        assertTrue(TestShop.find(TestShop.FREE_EPUB).isPurchased());
        // After a reset, loading from disk must still find both books, so the sync also saved the
        // library.
        ReaderSettings.getInstance().resetSession();
        ReaderSettings.getInstance().getSession().loadBooks(context);
        assertEquals(2, ReaderSettings.getInstance().getSession().size());
    }

    @Test
    public void removeABookFromTheLibrary() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        sync();
        Book sample = TestShop.find(TestShop.SAMPLE_EPUB);
        final AtomicReference<String> removed = new AtomicReference<String>();

        // The Runnable is expected to run once the book is gone.
        sample.forceUpdateFromServer(true, null, new Runnable() {
            public void run() {
                removed.set("removed");
            }
        }, context);

        assertEquals("removed", TestShop.await(removed));
        assertNull(TestShop.find(TestShop.SAMPLE_EPUB));
        // Removal must reach both sides, and a later sync must not bring the book back.
        assertNull(serverEntry(TestShop.SAMPLE_EPUB));
        assertEquals("done", sync());
        assertEquals(1, ReaderSettings.getInstance().getSession().size());
    }

    @Test
    public void aDeviceThatNoUserRegisteredIsToldUserNotFound() throws Exception {
        // With no email, the device has no registered user. The sync must report that, stay logged
        // out and leave the library empty.
        context = TestShop.start(null);

        assertEquals("user not found", sync());
        assertFalse(User.getInstance().isLoggedIn());
        assertEquals(0, ReaderSettings.getInstance().getSession().size());
    }
}
