package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Shared fetch throttling. The last fetch time is stored per subclass under inAppType +
 * "LastFetch", for example "SMInAppContentLastFetch".
 */
abstract class InAppManager {
    private WebServiceManager webServiceManager;

    SMManager getManager() {
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager(Context context) {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager(context);
        }
        return webServiceManager;
    }

    StorageManager getStorageManager(Context context) {
        return new StorageManager(context);
    }

    Date getCurrentDate() {
        return new Date();
    }

    Intent newIntent(String action) {
        return new Intent(action);
    }

    LocalBroadcastManager getLocalBroadcastManager(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }

    private String inAppType;
    final long noFetchTime = -1;
    final long initialFetchTime = 0;
    private final String LAST_FETCH = "LastFetch";

    public InAppManager(String inAppType) {
        this.inAppType = inAppType;
    }

    /**
     * When Fetching or Loading in-app contents we need to make sure the last fetched was done at a good time
     *
     * @param context     context of the application
     * @param refreshType how often a fetch may be done
     * @return 0 if no fetch was done yet, the timestamp of the last fetch if a new one is due, -1 if no fetch is needed
     */
    long getFetchTimeIfDue(Context context, SMInAppRefreshType refreshType) {
        // Example for Hourly: last fetch at 1,000,000 ms and now 4,700,000 ms gives a difference
        // of 3,700,000, which exceeds 3,600,000, so 1,000,000 is returned. A difference of exactly
        // 3,600,000 returns noFetchTime.
        if (refreshType == SMInAppRefreshType.None) {
            // Fetching is disabled
            return noFetchTime;
        }

        long minimumDiffRequiredInMilliseconds = 0;
        switch (refreshType) {
            case Minutely:
                minimumDiffRequiredInMilliseconds = DateUtils.MINUTE_IN_MILLIS;
                break;
            case Hourly:
                minimumDiffRequiredInMilliseconds = DateUtils.HOUR_IN_MILLIS;
                break;
            case Daily:
                minimumDiffRequiredInMilliseconds = DateUtils.DAY_IN_MILLIS;
                break;
            // Any other refresh type keeps a minimum of 0, so a fetch is due as soon as any time
            // has passed.
            default:
                break;
        }

        long lastFetch = 0;
        String lastFetchAsStr = getStorageManager(context).getPreference(inAppType + LAST_FETCH);
        if (!TextUtils.isEmpty(lastFetchAsStr)) {
            // The stored value must be numeric. Anything else throws NumberFormatException to the
            // caller.
            lastFetch = Long.parseLong(lastFetchAsStr);
        }

        long fetchTime = 0;

        // A missing or zero preference returns initialFetchTime, which callers treat as "fetch
        // everything".
        if (lastFetch == initialFetchTime) {
            // No previous fetch, make one now
            fetchTime = lastFetch;
        } else if ((getCurrentDate().getTime() - lastFetch) > minimumDiffRequiredInMilliseconds) {
            // Minimum required time is passed
            fetchTime = lastFetch;
        } else {
            // Don't made any fetch
            fetchTime = noFetchTime;
        }

        return fetchTime;
    }

    /**
     * Set the last fetched to timestampOfFetch
     *
     * @param context          context of the application
     * @param timestampOfFetch timestamp of the fetch to store
     */
    void saveLastFetch(Context context, long timestampOfFetch) {
        getStorageManager(context).putPreference(inAppType + LAST_FETCH, String.valueOf(timestampOfFetch));
    }

    /**
     * Send an internal broadcast over all the application
     *
     * @param actionName Name of the broadcast to send
     * @param extraName  Name of the extra
     * @param extra to send over the broadcast
     */
    void sendBroadcast(Context context, String actionName, String extraName, Serializable extra) {
        // The broadcast stays inside the application process. The extra must be Serializable to be
        // put on the intent.
        Intent intent = newIntent(actionName);
        intent.putExtra(extraName, extra);

        SMLog.i("SM_SDK", "Sending broadcast " + actionName);
        getLocalBroadcastManager(context).sendBroadcast(intent);
    }

}
