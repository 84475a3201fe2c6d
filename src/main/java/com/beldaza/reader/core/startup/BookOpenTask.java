package com.beldaza.reader.core.startup;

import android.app.Activity;
import android.content.Context;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.sync.MetadataFetchTask;
import com.beldaza.reader.core.util.NetworkUtil;

/*
* Task launched to open a book, fetching its data in the background
* */
public class BookOpenTask {
    // Parameters
    protected Book book;
    protected Runnable completionCallback;
    protected boolean forceReload;
    // Context
    private Activity activity;
    private Runnable successCallback;

    /**
     * Building the task starts the work: it sets the book's state listener and requests the
     * metadata fetch at once. The caller never needs to keep the instance.
     */
    public BookOpenTask(Book book, Runnable successCallback, Runnable completionCallback, boolean forceReload, Activity activity) {
        // Store objects
        this.book = book;
        this.successCallback = successCallback;
        this.completionCallback = completionCallback;
        this.forceReload = forceReload;
        this.activity = activity;
        // Register as loading listener
        book.setDownloadTask(this);
        // Launch metadata fetch
        new MetadataFetchTask(this, activity instanceof EpubReaderActivity).executeOnQueue();
    }

    public Context getContext() {
        return this.activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public Book getBook() {
        return this.book;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    /**
     * Resets the book's download state with the outcome, then runs the completion callback if one
     * was given. The success callback is not run here.
     */
    public void notifyFinished(boolean success) {
        book.resetDownload(success);
        if (completionCallback != null) completionCallback.run();
    }

    /**
     * Opens with no callbacks and no forced reload.
     */
    public static boolean open(Book book, EpubReaderActivity activity) {
        return open(book, null, null, false, activity);
    }

    /**
     * The completion callback runs here only when no task was started. Otherwise it is left to
     * notifyFinished, so it runs once either way. Returns whether a task was started.
     */
    public static boolean open(Book book, Runnable successCallback, Runnable completionCallback, boolean forceReload, Activity activity) {
        // Launch BookOpenTask
        boolean opening = tryOpen(book, successCallback, completionCallback, forceReload, activity);
        if (!opening && completionCallback != null) {
            completionCallback.run();
        }
        // Check if opening task was started
        return opening;
    }

    /**
     * Starts nothing for a null book, for a book that already has an open task, or when the
     * network is unavailable.
     */
    private static boolean tryOpen(Book book, Runnable successCallback, Runnable completionCallback, boolean forceReload, Activity activity) {
        // Open only when the book has no open task and the network is available
        if (book != null && book.getDownloadTask() == null && NetworkUtil.isNetworkAvailable(activity)) {
            new BookOpenTask(book, successCallback, completionCallback, forceReload, activity);
            return true;
        }
        return false;
    }

    public Runnable getSuccessCallback() {
        return successCallback;
    }
}
