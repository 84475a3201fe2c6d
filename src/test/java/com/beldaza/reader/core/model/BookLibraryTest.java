/*
 * Round-trips books through their saved form. The first test builds two store books: the EPUB gets
 * a restored reading session, and the PDF gets a page count and progress. It adds both to the
 * shared library, saves it, resets the ReaderSettings session and loads the saved books into the
 * new one. The second test writes one book's usage state and reads it into a separate instance
 * that shares only its ISBN and format. Both start from the reset made before each test.
 */
package com.beldaza.reader.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.LinkedList;

/** The library, each book's usage state and reading point, saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class BookLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshLibrary() {
        // The same reset is repeated between saving and loading, so the reloaded books must come
        // from what saveBooks wrote, not from objects still held in memory.
        ReaderSettings.getInstance().resetSession();
    }

    @Test
    public void librarySavedAndReloadedWithReadingPoints() throws Exception {
        BookLibrary library = ReaderSettings.getInstance().getSession();
        Book epub = TestBooks.storeBook("9780000000001", "epub");
        // By the assertions below, 3 comes back as the id, "/4/2/1" and 7 as text and text index,
        // 37.5 as current progress and 40 as max progress. The 0.25f, false and 1200 are set but
        // not checked.
        epub.getRenderer().getSession().restoreAll(3, new Date(1700000100000L), 0.25f, "/4/2/1", 7, 37.5f, false, 40f, 1200);
        Book pdf = TestBooks.storeBook("9780000000002", "pdf");
        ((PageProgress) pdf.getPdfRenderer()).setPageCount(12);
        // The page count of 12 is set through the PageProgress cast before this call. It is
        // checked after reload together with the 42.5 progress and this date.
        pdf.getPdfRenderer().update(42.5f, false, new Date(1700000200000L));
        LinkedList<Book> books = new LinkedList<Book>();
        books.add(epub);
        books.add(pdf);
        // The order here is the order the assertions read back: index 0 must be the EPUB and index
        // 1 the PDF, so saving and loading keep insertion order.
        library.addBooks(books, context);
        library.saveBooks(context);

        ReaderSettings.getInstance().resetSession();
        BookLibrary reloaded = ReaderSettings.getInstance().getSession();
        reloaded.loadBooks(context);

        assertEquals(2, reloaded.size());
        Book epubBack = reloaded.get(0);
        assertEquals("Title 9780000000001", epubBack.getTitle());
        assertEquals(1, epubBack.getState());
        ReadingSession point = epubBack.getRenderer().getSession();
        assertEquals(3, point.getId());
        assertEquals("/4/2/1", point.getText());
        assertEquals(7, point.getTextIndex());
        // A delta of 0 demands the exact float back, so the saved form may not round progress
        // values.
        assertEquals(37.5f, point.getCurrentProgress(), 0f);
        assertEquals(40f, point.getMaxProgress(), 0f);
        assertEquals(1700000100000L, point.getLastUpdate().getTime());
        Book pdfBack = reloaded.get(1);
        assertEquals("pdf", pdfBack.getFormat());
        assertEquals(42.5f, pdfBack.getPdfRenderer().getCurrentProgress(), 0f);
        assertEquals(12, ((PageProgress) pdfBack.getPdfRenderer()).getPageCount());
        assertEquals(1700000200000L, pdfBack.getPdfRenderer().getLastUpdate().getTime());
    }

    /** A downloaded book not opened yet ("new") and a filed one keep their state after a restart. */
    @Test
    public void usageStateKeepsNewAndFiled() throws Exception {
        // The book is built directly with the full constructor rather than from store JSON. It is
        // then marked filed before its usage state is written.
        Book downloaded = new Book("9780000000003", "T", "A", "S", "P", "G", new Date(), "spa", "epub", "2.0",
                "", "purchase", 10, 1000L, "ok", 4, null, null, false);
        downloaded.setFiled(true);
        downloaded.writeUsageState(context);

        // Only the ISBN and format match the written book. The state, the filed flag and isReading
        // below can come back only through readUsageState.
        Book reloaded = TestBooks.storeBook("9780000000003", "epub");
        reloaded.readUsageState(context);

        assertEquals(4, reloaded.getState());
        assertEquals(true, reloaded.isFiled());
        assertFalse(reloaded.isReading());
    }
}
