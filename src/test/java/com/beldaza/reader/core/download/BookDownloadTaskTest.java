/*
 * Checks a full book download from the shop server. The download helper first syncs the library so
 * the book appears in the session, then starts the download and waits on the book's state
 * listener. The test then checks that the stored file does not contain the plain chapter text. A
 * second download call must hand back the same book at once, and opening it must give the
 * chapters, the table of contents and the text.
 */
package com.beldaza.reader.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.EpubPublication;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.sync.update.BooksSyncTask;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Downloading a book from the shop's stand-in server: decrypted with its cek, kept re-encrypted, then opened. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTaskTest {

    @After
    public void stop() {
        ShopServer.stop();
    }

    /** Syncs the library and downloads the book as a tap in the library does; answers the downloaded book. */
    public static Book download(Context context, String isbn) {
        // The sync must finish before find(), which looks only in the session's book list. If the
        // ISBN is missing, book is null and the next line throws.
        final AtomicReference<String> synced = new AtomicReference<String>();
        new BooksSyncTask(context, null, new BooksSyncTask.SyncDoneListener() {
            public void onDone() {
                synced.set("done");
            }
        }, null).executeOnQueue();
        TestShop.await(synced);
        final Book book = TestShop.find(isbn);
        final AtomicReference<String> downloaded = new AtomicReference<String>();
        // The listener is attached before download starts, so no state change can be missed.
        book.setStateListener(new Book.BookStateListener() {
            public void onStateChanged(Book changed) {
                // Only the downloaded or open states finish the wait. Other changes are ignored,
                // while a reset also ends it, and the caller's state assertion then fails.
                if (changed.isDownloadedOrOpen()) downloaded.set("downloaded");
            }

            public void onStateReset(Book changed) {
                downloaded.set("reset");
            }
        });
        book.download(context, null, null);
        TestShop.await(downloaded);
        return book;
    }

    @Test
    public void downloadDecryptsTheBookStoresItReEncryptedAndOpensIt() throws Exception {
        Context context = TestShop.start(TestShop.EMAIL);

        Book book = download(context, TestShop.FREE_EPUB);

        // The test checks state 4 directly after the download.
        assertEquals(4, book.getState());
        byte[] stored = Files.readAllBytes(book.getContentFile(context).toPath());
        // ISO-8859-1 maps every byte to one character, so any file decodes. If the chapter title
        // is absent, the content is not stored as plain text.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("The Storm"));
        final AtomicReference<Book> ready = new AtomicReference<Book>();
        // For a book that is already downloaded, the callback runs before download returns,
        // because ready is read right away with no wait.
        book.download(context, new Book.BookCallback() {
            public void onBookReady(Book opened) {
                ready.set(opened);
            }
        }, null);
        assertSame(book, ready.get());
        // onOpen parses the book. getFormatInfo is read only after this call.
        book.onOpen(context);
        List<Chapter> chapters = book.getFormatInfo().getChapters();
        assertEquals(2, chapters.size());
        // The table of contents entry at index 1 names the second chapter, whose text is read
        // through the file format by its href.
        assertEquals("The Storm", ((EpubPublication) book.getFormatInfo()).getTocTree().getEntries().get(1).getTitle());
        assertTrue(book.getFileFormat().readText(chapters.get(1).getHref()).contains("Elena kept the lamp burning"));
        assertSame(book, ReaderSettings.getInstance().getCurrentBook());
    }
}
