package com.beldaza.reader.core.sync;

import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.api.BookSyncClient.SyncTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.startup.BookOpenTask;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Retrieve the current metadata settings for the specified book on the server
 * then reconcile them with the local database and push the result back.
 */
public class MetadataFetchTask extends BookMetadataTask {

    protected Book book;
    protected boolean force;

    /**
     * ignoreStatus is kept as force and is passed on to the reconcile step.
     */
    public MetadataFetchTask(BookOpenTask callback, boolean ignoreStatus) {
        super(callback);
        this.book = callback.getBook();
        this.force = ignoreStatus;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return requestInBackground(args);
    }

    /**
     * Any exception becomes the result instead of being thrown, so onPostExecute can branch on the
     * result type.
     */
    protected Object requestInBackground(Void... args) {
        registerTask();

        Object result;
        try {
            result = new BookSyncClient(context).fetchMetadata(book.getIsbn());

        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // A result that is not a JSONObject, including a caught exception, ends the open as
        // failed.
        if (result instanceof JSONObject) {
            // first reconcile with the local copy, then sync back to ensure changes are noted
            LinkedList<SyncTask> pendingItems = new LinkedList<SyncTask>();
            // syncFromMetadata fills pendingItems while reconciling. A null replacement ends the
            // open as failed. Otherwise the reconciled copy is pushed together with those items.
            JSONObject replacement = new BookSyncClient(context)
                            .syncFromMetadata(openTask, (JSONObject) result, force, pendingItems);
            if (replacement != null) {
                new MetadataPushTask(openTask, replacement, pendingItems).executeOnQueue();
            } else {
                openTask.notifyFinished(false);
            }
        } else {
            openTask.notifyFinished(false);
        }
    }
}
