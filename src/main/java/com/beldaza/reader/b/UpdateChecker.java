/*
 * Starts an update check, fetching over the network the first time and reusing the stored answer
 * afterwards. The two static fields are shared by every instance, so once any fetch returns
 * non-null info, all later checks in the process go through CachedUpdateTask instead.
 */
package com.beldaza.reader.b;

import android.content.Context;

import java.util.Locale;

public class UpdateChecker {
    private Context context;
    private String endpoint;
    private String appId = "";
    private String language;
    private UpdateListener listener;
    // The answer of the first check, kept for the checks that follow while the app runs.
    private static UpdateInfo cachedInfo = null;
    private static boolean useCache;

    public UpdateChecker(final String endpoint,
                         final UpdateListener listener,
                         final String appId,
                         final String language,
                         final Context context) {
        this.context = context;
        this.endpoint = endpoint;
        this.appId = appId;
        // The language must not be null; the value system_default is replaced by the device
        // locale's language code.
        this.language = language.equals("system_default") ? Locale.getDefault().getLanguage() : language;
        this.listener = listener;
    }

    public void checkForUpdate() {
        if (useCache) {
            new CachedUpdateTask(listener, cachedInfo, context).execute();
        } else {
            new UpdateInfoFetcher(listener, endpoint, appId, language, context) {
                @Override protected void deliverResult(UpdateInfo updateInfo) {
                    cachedInfo = updateInfo;
                    // A failed fetch leaves useCache false, so the next check tries the network
                    // again.
                    useCache = updateInfo != null;
                    super.deliverResult(updateInfo);
                }
            }.execute();
        }
    }
}
