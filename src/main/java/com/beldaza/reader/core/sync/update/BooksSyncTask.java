/*
 * Fetches the user's state from the server, then stores the user info and syncs the library on the
 * background thread. On success it notifies the listener before running onComplete. Errors are
 * sorted into an unknown user or a general failure and passed to the account callback, if one was
 * given.
 */
package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.UserService;
import com.beldaza.reader.core.util.ServerErrorException;

import org.json.JSONObject;

/**
 * Synchronise user's book list with the server.
 */
public class BooksSyncTask extends TrackedTask {

    protected Runnable onComplete;
    private SyncDoneListener listener;

    public BooksSyncTask(Context context, Runnable onComplete, SyncDoneListener listener, AccountTask.AccountCallback callback) {
        // Chains with showDialog false, so this public path never shows a dialog. The listener is
        // set after the chain because the private constructor does not take it.
        this(context, onComplete, false, callback);
        this.listener = listener;
    }

    private BooksSyncTask(Context context, Runnable onComplete, Boolean showDialog, AccountTask.AccountCallback callback) {
        super(context, showDialog, callback);
        this.onComplete = onComplete;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return syncInBackground(args);
    }

    protected Object syncInBackground(Void... args) {
        registerTask();
        Object result;
        try {
            UserService client = new UserService(context);
            result = client.getUserState();

            // The expected result is an array with user info at index 0 and the library at index
            // 1. Any other result is returned untouched, and onPostExecute then reports nothing.
            if (result instanceof JSONObject[]) {
                JSONObject userInfoJson = ((JSONObject[]) result)[0];
                JSONObject libraryJson = ((JSONObject[]) result)[1];

                // The user info is stored before the library is synced. Both pass true.
                client.storeUserInfo(userInfoJson, true);
                client.syncLibrary(libraryJson, true);
            }

        } catch (Exception e) {
            // An exception from storing or syncing also replaces the array, so the listener and
            // onComplete are not run after a partial sync.
            result =  e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result instanceof  JSONObject[]) {
            if (listener != null) {
                listener.onDone();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    @Override
    protected void handleError(Exception e) {
        // The base handleError is not called here, and both branches do nothing when no callback
        // was given.
        if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException) e).getDetail())) {
            if (callback != null) {
                callback.onUserNotFound();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public interface SyncDoneListener {
        public void onDone();
    }
}
