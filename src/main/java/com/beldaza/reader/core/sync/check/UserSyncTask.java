/*
 * Runs the account sync in the background and returns null on success or the thrown exception.
 */
package com.beldaza.reader.core.sync.check;

import android.content.Context;

import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.ApiClient;
import com.beldaza.reader.core.util.ServerErrorException;

/**
 * Runs the account sync call in the background.
 */
public class UserSyncTask extends TrackedTask {

    public UserSyncTask(Context context, boolean showDialog) {
        super(context, showDialog);
    }

    @Override
    protected Object doInBackground(Void... args) {
        return syncInBackground(args);
    }

    protected Object syncInBackground(Void... args) {
        Exception result;
        try {
            ApiClient.syncUser(context);

            result = null;

        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
    }

    @Override
    protected void handleError(Exception e) {
        // Only a server error with detail UserNotFound reaches the base handling. Every other
        // failure, including network errors, is dropped without any message to the user.
        if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException) e).getDetail())) {
            super.handleError(e);
        }
        // otherwise do nothing
    }
}
