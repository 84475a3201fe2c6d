/*
 * Saves one bookmark, one highlight with a note, and a timestamp through BookSyncStorage. It then
 * loads them into a fresh BookAnnotations for the same book and expects each checked field back.
 * After loading, items are found by their date in milliseconds through the by-time maps, so dates
 * must survive exactly.
 */
package com.beldaza.reader.core.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** A book's bookmarks and notes saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class BookSyncStorageTest {

    @Test
    public void bookmarksAndNotesSavedAndReloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReaderSettings.getInstance().resetSession();
        Book book = TestBooks.storeBook("9780000000001", "epub");
        BookAnnotations annotations = new BookAnnotations(book);
        Bookmark bookmark = new Bookmark(annotations.nextId());
        // The assertions expect the id given here (2) and the one given to setValues (1).
        bookmark.restore(2, new Date(1000), "/4/2/1", 17);
        annotations.updateBookmark(bookmark);
        Highlight note = new Highlight(annotations.nextId());
        // Arguments are id, date, start location and offset, end location and offset, then the
        // selected text and the note.
        note.setValues(1, new Date(2000), "/4/2", 3, "/4/4", 9, "cold day", "my note");
        annotations.updateHighlight(note);
        annotations.setTimestamp(5000);
        new BookSyncStorage(context).save(annotations);

        BookAnnotations reloaded = new BookAnnotations(book);
        new BookSyncStorage(context).load(reloaded);

        assertEquals(5000, reloaded.getTimestamp());
        // The key must be a long literal: the map's keys are Long, and an int 1000 would box to
        // Integer and find nothing.
        Bookmark bookmarkBack = reloaded.getBookmarksByTime().get(1000L);
        assertEquals(2, bookmarkBack.getId());
        assertEquals("/4/2/1", bookmarkBack.getText());
        assertEquals(17, bookmarkBack.getTextIndex());
        Highlight noteBack = reloaded.getHighlightsByTime().get(2000L);
        assertEquals(1, noteBack.getId());
        assertEquals("/4/4", noteBack.getEndLocation());
        assertEquals(9, noteBack.getEndOffset());
        assertEquals("cold day", noteBack.getLabel());
        assertEquals("my note", noteBack.getNote());
    }
}
