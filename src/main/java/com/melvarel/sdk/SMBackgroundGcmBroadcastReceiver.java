/*
 * Receives push broadcasts and, unless the static SMManager.doNotListenToPush flag is set, passes
 * each intent and its context to a new PushManager for handling.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SMBackgroundGcmBroadcastReceiver extends BroadcastReceiver {

    PushManager createPushManager() {
        return new PushManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SMManager.doNotListenToPush) {
            PushManager pushManager = createPushManager();
            pushManager.handlePush(intent, context);
        }
    }
}
