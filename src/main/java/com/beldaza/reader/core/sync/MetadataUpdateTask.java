/*
 * Checks that the device is connected, then posts a metadata JSON under the ISBN passed as the
 * first execute parameter. It then tells the optional callback whether the server's reply carried
 * the exact success message, or that the request failed.
 */
package com.beldaza.reader.core.sync;

import android.content.Context;

import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.api.BookSyncClient;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a book's metadata to the server and reports whether it was accepted.
 */
public class MetadataUpdateTask extends BaseTask<String, Void, Object> {

    protected JSONObject metadata;
    private UpdateCallback callback;
    private Context context;

    public MetadataUpdateTask(Context context, JSONObject metadata, UpdateCallback callback) {
        this.context = context;
        this.metadata = metadata;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        return requestUpdate(params);
    }

    protected Object requestUpdate(String... params) {
        Object result;
        try {
            // Precondition: execute must be given the ISBN as its first parameter.
            String isbn = params[0];

            NetworkUtil.checkConnected(context);
            result = new BookSyncClient(context).postMetadata(isbn, metadata);

        } catch (ConnectionException | HttpException e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (callback != null) {
            if (result instanceof JSONObject) {
                boolean success = false;
                try {
                    // Success needs this exact text. A reply such as {"message":"Book Metadata
                    // updated."}, or one with no message, still calls onUpdated, but with false.
                    if (((JSONObject) result).has("message") &&
                            ((JSONObject) result).getString("message").equals("Book Metadata updated successfully."))
                    {
                        success = true;
                    }
                } catch (JSONException je) {
                    // ignore
                }
                // A JSON read error leaves success false rather than going to onError.
                callback.onUpdated(success);
            } else {
                callback.onError();
            }
        }
    }

    public interface UpdateCallback {
        public void onUpdated(boolean success);
        public void onError();
    }
}
