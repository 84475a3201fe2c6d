/*
 * For the "book-downloaded-event" action, reads the Book parcelable stored under "book-parcelable"
 * in the extras and hands it to the listener given at construction. Other actions are ignored, as
 * are events that arrive while the listener is null.
 */
package com.beldaza.reader.viewers.baseviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldaza.reader.core.model.Book;

/**
 * This BroadcastReceiver will notify that a Book download has finished.
 */
public class BookDownloadedBroadcastReceiver extends BroadcastReceiver {

    private BookDownloadedListener listener;

    public BookDownloadedBroadcastReceiver(BookDownloadedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Calling equals on the action requires each delivered intent to carry a non-null action.
        if (action.equals("book-downloaded-event")) {
            if (listener != null) {
                Bundle extras = intent.getExtras();
                // getParcelable returns null when the key is absent, and that null is passed on to
                // the listener unchanged.
                Book book = extras.getParcelable("book-parcelable");
                listener.onBookDownloaded(book);
            }
        }
    }

    /**
     * Listener for Book Download action.
     */
    public interface BookDownloadedListener {
        public void onBookDownloaded(Book book);
    }
}
