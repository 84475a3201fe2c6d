/*
 * Broadcast receiver that resumes pending SDK network work once connectivity returns.
 * getIntentFilter builds the filter to register it with, covering the GCM receive action and
 * connectivity changes in the app's package category. On a connectivity change, if the shared
 * SMManager has a reload pending and the active network is connected, it clears the flag. It then
 * retries stored events, or sends the first SetInfo if that has not been sent yet. Other actions,
 * including the GCM receive action, fall through the switch with no effect.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SMForegroundGcmBroadcastReceiver extends BroadcastReceiver {

    private ConnectivityManager connectivityManager;
    private NotificationMessageDisplayer notificationMessageDisplayer;
    private WebServiceManager   webServiceManager;

    private final String  ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    public SMForegroundGcmBroadcastReceiver(Context context) {
        super();

        this.context = context;
    }

    /**
     * Created on first use from the constructor's context and reused afterwards;
     * getConnectivityManager caches the same way.
     */
    WebServiceManager getWebServiceManager() {
        if (this.webServiceManager == null) {
            this.webServiceManager = new WebServiceManager(context);
        }
        return this.webServiceManager;
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    ConnectivityManager getConnectivityManager() {
        if (this.connectivityManager == null) {
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return this.connectivityManager;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addCategory(context.getPackageName());

        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Switching on a null String throws NullPointerException, so intents without an action are
        // dropped first.
        if (action == null) {
            return;
        }

        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                SMManager SM = getSMManager();

                if (SM.reloadPending) {
                    NetworkInfo activeNetwork = getConnectivityManager().getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // Cleared before the send or retry, so later connectivity broadcasts do
                        // nothing until reloadPending is set again.
                        SM.reloadPending = false;

                        if (SMManager.firstSetInfoSent) {
                            getWebServiceManager().retryStoredEvents();
                        } else {
                            SM.sendFirstSetInfo();
                        }
                    }
                }
            break;
        }
    }
}
