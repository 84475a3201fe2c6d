/*
 * Looks up the book by ISBN in the user's server library. It runs the given callback only when the
 * reply parses to no books; a found book, an error or a non-JSON reply runs nothing.
 */
package com.beldaza.reader.core.sync.lookup;

import android.content.Context;

import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.ServerErrorException;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Checks to see if a book exists.
 */
public class BookLookupTask extends TrackedTask {

    /**
     * Called on the main thread from onPostExecute. It must be non-null whenever the lookup can
     * succeed with an empty list, since it is run without a check.
     */
    protected Runnable onNotFound;
    protected Book book;

    public BookLookupTask(Book book, Context context, Runnable callback) {
        super(context, false);
        this.book = book;
        this.onNotFound = callback;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return lookupInBackground(args);
    }

    protected Object lookupInBackground(Void... args) {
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

        if (result instanceof JSONObject) {
            LinkedList<Book> targ = LibraryService.parseLibraryBooks((JSONObject) result);
            // Only the first parsed book matters. For example, an empty list gives null and
            // triggers onNotFound.
            Book lookup =  (!targ.isEmpty() ? targ.get(0) : null);
            if (lookup == null) {
                onNotFound.run();
            }
        }
    }

    @Override
    protected void handleError(Exception e) {
        // Failures other than UserNotFound are ignored, so an error is never treated as the book
        // being missing.
        if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException) e).getDetail())) {
            super.handleError(e);
        }
        // otherwise do nothing
    }
}
