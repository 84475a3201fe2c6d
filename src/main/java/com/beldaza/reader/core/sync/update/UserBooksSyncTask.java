package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.UserService;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ServerErrorException;

import org.json.JSONObject;

/**
 * Downloads and stores the user's library and sync state, then saves the settings.
 * Fails for anonymous users.
 */
public class UserBooksSyncTask extends TrackedTask {

    private SyncListener listener;

    /**
     * The account callback is passed to the base task and is told about an unknown user or a
     * failure.
     */
    public UserBooksSyncTask(Context context, SyncListener listener, AccountTask.AccountCallback callback) {
        super(context, callback);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return syncBooksInBackground(args);
    }

    protected Object syncBooksInBackground(Void... args) {
        Object result;
        try {
            UserService client = new UserService(context);
            result = client.getUserState();

            // getUserState: index 0 is the user info, index 1 the library.
            if (result instanceof JSONObject[]) {
                JSONObject userInfoJson = ((JSONObject[]) result)[0];
                JSONObject libraryJson = ((JSONObject[]) result)[1];

                ReaderSettings settings = ReaderSettings.getInstance();
                // Checked after the request but before anything is stored. Throwing here means
                // nothing is stored or saved for an anonymous user.
                if (!User.getInstance().isLoggedIn()) {
                    throw new AppException("INTERNAL ERROR");
                }
                client.storeUserInfo(userInfoJson, false);
                client.syncLibrary(libraryJson, false);

                // Settings are saved only after both the user info store and the library sync succeed.
                settings.saveSettings(context, true);
            }

        } catch (Exception e) {
            result =  e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // An exception result has gone to handleError; any other result that is not a JSONObject
        // array reports nothing.
        if (result instanceof  JSONObject[]) {
            if (listener != null) {
                listener.onDone();
            }
        }
    }

    @Override
    protected void handleError(Exception e) {
        // "UserNotFound" goes to base handling. Every other error goes to onFailure, when a
        // callback is set.
        if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException) e).getDetail())) {
            super.handleError(e);
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public interface SyncListener {
        public void onDone();
    }
}
