/*
 * Builds one sync payload for several local books through the User singleton and posts it. On a
 * JSONObject reply it runs the sync actions that were collected while the payload was built.
 */
package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.api.BookSyncClient.SyncTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.User;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Posts the metadata of a list of local books and runs the resulting sync actions on success.
 */
public class BookListPostTask extends TrackedTask {

    protected LinkedList<SyncTask> callbacks;
    protected JSONObject request;

    public BookListPostTask(Context context, JSONObject request, LinkedList<SyncTask> callbacks) {
        // No dialog is shown for this post.
        super(context, false);
        this.request = request;
        this.callbacks = callbacks;
    }

    /**
     * Returns null when buildSyncPayload yields no request, so callers must check before
     * executing. The callbacks list is filled as a side effect of building the payload.
     */
    public static BookListPostTask create(Context context, LinkedList<Book> localBooks) {
        LinkedList<SyncTask> callbacks = new LinkedList<SyncTask>();

        User user = User.getInstance();
        JSONObject request = user.buildSyncPayload(localBooks, callbacks, context);
        if (request != null) {
            return new BookListPostTask(context, request, callbacks);
        } else {
            return null;
        }
    }

    @Override
    protected Object doInBackground(Void... args) {
        return postInBackground(args);
    }

    protected Object postInBackground(Void... args) {
        registerTask();
        Object result;
        try {
            result = new BookSyncClient(context).postMetadatas(request);

        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result instanceof JSONObject) {
            // Actions run in the order buildSyncPayload added them. On failure none of them run.
            for (SyncTask callback : callbacks) {
                callback.run();
            }
        }
    }
}
