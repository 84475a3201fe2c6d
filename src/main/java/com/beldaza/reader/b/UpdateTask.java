/*
 * Base background task for update checks. Subclasses set the listener and versions and return
 * UpdateInfo from doInBackground; on the main thread, onPostExecute passes the result through
 * deliverResult to UpdateDispatcher.
 */
package com.beldaza.reader.b;

import android.os.AsyncTask;
import android.os.Build;

public abstract class UpdateTask extends AsyncTask<Void, Void, UpdateInfo> {
    protected UpdateListener listener;
    protected String url;
    protected String appVersion;
    protected int sdkVersion = Build.VERSION.SDK_INT;

    @Override protected void onPostExecute(UpdateInfo updateInfo) {
        deliverResult(updateInfo);
    }

    protected void deliverResult(UpdateInfo updateInfo) {
        super.onPostExecute(updateInfo);
        UpdateDispatcher.dispatch(appVersion, sdkVersion, listener, updateInfo);
    }
}
