/*
 * Sends the book's filed flag to the server library in the background. When the reply is a
 * JSONObject, it runs onComplete on the main thread.
 */
package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.LibraryService;
import com.beldaza.reader.core.model.Book;

import org.json.JSONObject;

/**
 * Updates the filed state of the book on the server.
 */
public class BookUpdateTask extends TrackedTask {

    protected Runnable onComplete;
    protected Book book;
    protected boolean filed;

    public BookUpdateTask(Context context, Book book, boolean filed, Runnable onComplete) {
        super(context);
        this.book = book;
        this.filed = filed;
        this.onComplete = onComplete;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return updateInBackground(args);
    }

    protected Object updateInBackground(Void... args) {
        registerTask();
        Object result;
        try {
            result = LibraryService.setLibraryFiled(book.getIsbn(), filed, context);

        } catch (Exception e) {
            // Any failure is stored as the result, so onPostExecute skips onComplete.
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result instanceof JSONObject) {
            // Runs without a null check, so a non-null onComplete is required.
            onComplete.run();
        }
    }
}
