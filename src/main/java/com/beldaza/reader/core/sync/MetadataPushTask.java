/*
 * Second step of the metadata sync that MetadataFetchTask starts. It posts the reconciled JSON
 * under the book's ISBN, and runs the sync actions gathered during reconciliation only when the
 * server answers with a JSONObject. Any other outcome reports a failed finish to the BookOpenTask.
 */
package com.beldaza.reader.core.sync;

import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.api.BookSyncClient.SyncTask;
import com.beldaza.reader.core.startup.BookOpenTask;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Sends reconciled metadata for the book to the server, then runs the pending sync actions.
 */
public class MetadataPushTask extends BookMetadataTask {

    protected JSONObject metadata;
    /**
     * Actions collected by syncFromMetadata. They run only after a successful post.
     */
    protected LinkedList<SyncTask> pendingItems;

    public MetadataPushTask(BookOpenTask callback,  JSONObject metadata, LinkedList<SyncTask> pendingItems) {
        super(callback);
        this.metadata = metadata;
        this.pendingItems = pendingItems;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return pushInBackground(args);
    }

    protected Object pushInBackground(Void... args) {
        registerTask();

        Object result;
        try {
            BookSyncClient client = new BookSyncClient(context);
            result = client.postMetadata(this.openTask.getBook().getIsbn(), this.metadata);

        } catch (Exception e) {
            // The exception becomes the result, so onPostExecute sees a non-JSONObject and reports
            // a failed finish.
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result instanceof JSONObject) {
            BookSyncClient.executeSyncActions(this.openTask, this.pendingItems);
        } else {
            openTask.notifyFinished(false);
        }
    }
}
