/*
 * Exercises the metadata exchange that opening a store book runs, against the ShopServer started
 * by TestShop. The test sets a local reading position and one bookmark, opens the book, and reads
 * the server's copy through BookSyncClient. It then gives the server a later timestamp and
 * different data, opens again, and expects the server's position and bookmarks to replace the
 * local ones. The server is stopped after each test.
 */
package com.beldaza.reader.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.download.BookDownloadTaskTest;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Reading position and bookmarks synced with the shop's stand-in server when a book is opened. */
@RunWith(RobolectricTestRunner.class)
public class MetadataSyncTest {

    @After
    public void stop() {
        ShopServer.stop();
    }

    /** Opens the book from the main screen: BookOpenTask fetches, merges and pushes the metadata. */
    private static void open(Book book, Activity activity) {
        // TestShop.await is handed the reference that only the completion Runnable sets.
        final AtomicReference<String> finished = new AtomicReference<String>();
        book.openInStore(null, new Runnable() {
            public void run() {
                finished.set("finished");
            }
        }, activity);
        TestShop.await(finished);
    }

    @Test
    public void pushesPositionAndBookmarkThenMergesTheServersNewerOnes() throws Exception {
        Context context = TestShop.start(TestShop.EMAIL);
        Book book = BookDownloadTaskTest.download(context, TestShop.FREE_EPUB);
        book.onOpen(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long now = System.currentTimeMillis();
        ReadingSession session = book.getRenderer().getSession();
        // Local chapter id 1 with path "/1/1" and offset 4 must reach the server as chapter2 with
        // "/2/2:4". The id picks the chapter, each path step is one higher on the server, and the
        // offset is kept.
        session.restore(1, new Date(now), 0f, "/1/1", 4, 60f, false);
        BookAnnotations annotations = book.getUserData();
        Bookmark bookmark = new Bookmark(annotations.nextId());
        // The same mapping turns id 0, "/1/0" and offset 2 into chapter1 with "/2/1:2".
        bookmark.restore(0, new Date(now - 1000), "/1/0", 2);
        annotations.updateBookmark(bookmark);

        open(book, activity);

        JSONObject server = new BookSyncClient(context).fetchMetadata(TestShop.FREE_EPUB)
                .getJSONObject("metadata").getJSONObject(TestShop.FREE_EPUB);
        assertEquals("OEBPS/chapter2.xhtml#point(/2/2:4)", server.getString("lastLinkRead"));
        assertEquals(60.0, server.getDouble("readingPercentage"), 0.001);
        JSONArray bookmarks = server.getJSONArray("bookmarks");
        // The server holds two bookmarks, one more than was set locally, and the local annotations
        // also hold two. The first open therefore both pushes and pulls.
        assertEquals(2, bookmarks.length());
        assertTrue(bookmarks.toString().contains("\"OEBPS\\/chapter1.xhtml#point(\\/2\\/1:2)\""));
        assertEquals(2, annotations.getBookmarksByTime().size());

        // The timestamp is a minute after the local session's date, so the server's metadata is
        // the newer.
        ShopServer.changeMetadata(TestShop.EMAIL, TestShop.FREE_EPUB, "{timestamp: " + (now + 60000)
                + ", lastLinkRead: 'OEBPS/chapter1.xhtml#point(/2/3:7)', readingProgress: 20,"
                + " bookmarks: [{lastUpdated: " + (now + 30000) + ", path: 'OEBPS/chapter2.xhtml#point(/2/1:0)'}]}");

        open(book, activity);

        // Server chapter1 "/2/3:7" comes back as local id 0, "/1/2" and offset 7. Only the
        // server's bookmark remains, keyed by its lastUpdated and holding id 1 for chapter2.
        assertEquals(0, session.getId());
        assertEquals("/1/2", session.getText());
        assertEquals(7, session.getTextIndex());
        assertEquals(20f, session.getCurrentProgress(), 0.001);
        Map<Long, Bookmark> local = annotations.getBookmarksByTime();
        assertEquals(Collections.singleton(now + 30000), local.keySet());
        assertEquals(1, local.get(now + 30000).getId());
    }
}
