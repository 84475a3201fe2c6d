package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.ViewUtil;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Checks whether the book is still in the user's library and whether its
 * sample, subscription or lending state changed.
 */
public class BookStatusTask extends TrackedTask {

    protected Book book;
    private StatusListener listener;

    /**
     * listener may be null. Each notification checks for it.
     */
    public BookStatusTask(Context context, Book book, StatusListener listener) {
        super(context);
        this.book = book;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return fetchInBackground(args);
    }

    protected Object fetchInBackground(Void... args) {
        Object result;
        try {
            result = LibraryService.getLibrary(book.getIsbn(), context);

        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // A failed request, returned as an exception, produces no listener call at all.
        if (result instanceof JSONObject) {
            LinkedList<Book> targ = LibraryService.parseLibraryBooks((JSONObject) result);
            Book lookup =  (!targ.isEmpty() ? targ.get(0) : null);

            boolean updated = false;
            // When the book is gone from the library, it is removed locally and the
            // listener is told. The message then depends on the local book's type. Books that are
            // not sample, lending or subscription get no message.
            if (lookup == null) {
                ReaderSettings.getInstance().getSession().removeBook(context, book, true);

                if (listener != null) {
                    listener.onMissing();
                }
                if (book.isSample()) {
                    ViewUtil.showMessage(context, AppResources.StringIds.error_sample_book_deleted);
                } else if (book.isLending() || book.isSubscription()) {
                    ViewUtil.showMessage(context, AppResources.StringIds.error_book_expired);
                }
            } else {
                // updated is true when the server copy has lost the flag the local copy has. For
                // example, a local sample that is now a full copy gives true. The checks run
                // sample, then subscription, then lending, so an owned book always reports false.
                if (book.isSample()) {
                    updated = !lookup.isSample();
                } else if (book.isSubscription()) {
                    updated = !lookup.isSubscription();
                } else if (book.isLending()) {
                    updated = !lookup.isLending();
                }
                if (listener != null) {
                    listener.onChecked(updated);
                }
            }
        }
    }

    public interface StatusListener {
        public void onMissing();
        public void onChecked(boolean updated);
    }
}
