/*
 * Checks how a server library is merged into the device library. Two stored books are saved
 * locally, then syncLibrary receives a server library that keeps one of them with a new title and
 * adds a third. The test checks the in-memory result and the deleted directory, then reloads a
 * fresh session to prove the merged list was saved.
 */
package com.beldaza.reader.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookLibrary;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.TestBooks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

/** How a library from the server is merged into the one on the device. */
@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

    @Test
    public void syncDropsGoneBooksUpdatesKeptOnesAddsNewOnesAndSavesTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starts from an empty session, so size() counts only the books added here.
        ReaderSettings.getInstance().resetSession();
        BookLibrary library = ReaderSettings.getInstance().getSession();
        // Stored books are used because the test later checks that the dropped book's directory is
        // gone.
        Book gone = TestBooks.storeBook("111", "epub");
        Book kept = TestBooks.storeBook("222", "epub");
        LinkedList<Book> local = new LinkedList<Book>();
        local.add(gone);
        local.add(kept);
        library.addBooks(local, context);
        // Saving first means the reload at the end only shows two books if the sync saved again.
        library.saveBooks(context);
        // Keyed by ISBN: "222" stays with a new title, "333" is new, and "111" is absent, so it
        // should be removed.
        JSONObject fromServer = new JSONObject().put("library", new JSONObject()
                .put("222", bookJson("222", "Renamed"))
                .put("333", bookJson("333", "Added")));

        new UserService(context).syncLibrary(fromServer, true);

        // Works out to 2: "111" dropped, "222" kept, "333" added.
        assertEquals(2, library.size());
        // The kept Book object itself carries the new title, so the sync updates matching books in
        // place rather than replacing them.
        assertEquals("Renamed", kept.getTitle());
        assertFalse(gone.getBookDir(context).exists());
        // A fresh session read from storage must show the same two books, with the kept book first
        // and the added one second.
        ReaderSettings.getInstance().resetSession();
        BookLibrary reloaded = ReaderSettings.getInstance().getSession();
        reloaded.loadBooks(context);
        assertEquals(2, reloaded.size());
        assertEquals("Renamed", reloaded.get(0).getTitle());
        assertEquals("Added", reloaded.get(1).getTitle());
    }

    /**
     * Supplies every field the sync reads for one server book. Only the title differs between
     * calls.
     */
    private static JSONObject bookJson(String isbn, String title) throws Exception {
        return new JSONObject().put("title", title).put("author", "Ana Gil, Luis Paz").put("publisher", "Pub")
                .put("synopsis", "Syn").put("language", "spa").put("format", "epub").put("ownership", "purchase")
                .put("dateTimestamp", 1700000000000L).put("publishTimeTimestamp", 1600000000000L);
    }
}
