/*
 * Sends an unlink request for the user in the background and reports through the optional
 * listener. It calls onSuccess for a JSONObject reply, onUserNotFound for a UserNotFound server
 * error and onFailure for any other error.
 */
package com.beldaza.reader.core.sync.update;

import android.content.Context;

import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.api.UserService;
import com.beldaza.reader.core.util.ServerErrorException;

import org.json.JSONObject;

/**
 * Runs a user request and reports success, an unknown user or a failure to the listener.
 */
public class UserBooksTask extends TrackedTask {

    private UserBooksListener listener;

    public UserBooksTask(Context context, UserBooksListener listener, AccountTask.AccountCallback callback) {
        super(context, callback);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... args) {
        return runInBackground(args);
    }

    protected Object runInBackground(Void... args) {
        unregisterTask(this);
        Object result;
        try {
            result = new UserService(context).unlink();

        } catch (Exception e) {
            // The exception is returned as the result, so a failure never reaches onSuccess.
            result =  e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        if (result instanceof  JSONObject && listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    protected void handleError(Exception e) {
        // An unknown user is reported only to the listener, and the base handling is skipped in
        // that case.
        if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException) e).getDetail())) {
            if (listener != null) {
                listener.onUserNotFound();
            }
        } else {
            if (listener != null) {
                listener.onFailure();
            }
            // Other errors also get the base handling after the listener is told, so both run.
            super.handleError(e);
        }
    }

    public interface UserBooksListener {
        public void onSuccess();
        public void onUserNotFound();
        public void onFailure();
    }
}
