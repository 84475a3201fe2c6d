/*
 * Reads a book's cover image file from disk on a background thread and decodes it to a bitmap. On
 * the main thread it puts the bitmap in the shared cover cache, keyed by ISBN, before telling the
 * listener. A missing or undecodable file leads to onNoCover.
 */
package com.beldaza.reader.core.sync.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.BookCoverCache;

import java.io.File;

/**
 * Loads a book's cover from disk and caches it.
 */
public class CoverLoadTask extends AsyncTask {

    private Context context;
    private CoverListener listener;
    private Book book;
    /**
     * Set during the background load and read in deliverCover, so it is only valid after
     * loadCoverInBackground has run.
     */
    private String bookId;

    public CoverLoadTask(Context context, CoverListener callback, Book book) {
        this.listener = callback;
        this.context =  context;
        this.book = book;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return loadCoverInBackground();
    }

    @Override
    protected void onPostExecute(Object arg) {
        // The raw task passes the Bitmap or null as an Object, so the cast holds in both cases.
        deliverCover((Bitmap) arg);
    }

    protected Bitmap loadCoverInBackground(Void... args) {
        bookId = book.getIsbn();
        File coverFile = book.getCoverImageFile(context);
        if (coverFile.exists()) {
            // decodeFile returns null when the file can't be decoded, which deliverCover treats
            // like a missing cover.
            return BitmapFactory.decodeFile(coverFile.getAbsolutePath());
        } else {
            return null;
        }
    }

    protected void deliverCover(Bitmap cover) {
        if (cover != null) {
            BookCoverCache.getInstance().put(bookId, cover);
            if (listener != null) {
                listener.onCoverLoaded(bookId, cover);
            }
        } else if (listener != null) {
            listener.onNoCover();
        }
    }

    public interface CoverListener {
        public void onCoverLoaded(String bookId, Bitmap cover);
        public void onNoCover();
    }
}
