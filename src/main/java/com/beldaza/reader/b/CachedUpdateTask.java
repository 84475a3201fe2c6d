/*
 * Replays a stored UpdateInfo through the same background-task path as a network fetch, so the
 * listener gets the usual callbacks with no request. App and SDK versions are read fresh when the
 * task is constructed.
 */
package com.beldaza.reader.b;

import android.content.Context;

public class CachedUpdateTask extends UpdateTask {
    private UpdateInfo cachedInfo;

    public CachedUpdateTask(UpdateListener listener, UpdateInfo cachedInfo, Context context) {
        appVersion = AppInfoProvider.getAppVersion(context);
        sdkVersion = AppInfoProvider.getSdkVersion();
        this.listener = listener;
        this.cachedInfo = cachedInfo;
    }

    @Override protected UpdateInfo doInBackground(Void... params) {
        return getCachedInfo(params);
    }

    protected UpdateInfo getCachedInfo(Void... params) {
        return cachedInfo;
    }
}
