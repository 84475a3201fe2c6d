/*
 * Base activity that connects its subclasses to the SDK's notification flow. On creation it lets
 * SMManager show any message carried by the launching intent, and records itself as
 * SMManager.NOTIFICATION_ACTIVITY while remembering the previous value. onNewIntent runs the same
 * message check for later intents. Between onStart and onStop a foreground push receiver is
 * registered and device registration is requested. On destroy the earlier notification activity is
 * put back.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

public class SMBaseActivity extends AppCompatActivity {

    /**
     * The NOTIFICATION_ACTIVITY value that this activity replaced; restoreNotificationActivity
     * puts it back.
     */
    Class previousNotificationActivity;
    private SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver;
    private WebServiceManager webServiceManager;

    WebServiceManager getWebServiceManager () {
        if(webServiceManager == null) webServiceManager = new WebServiceManager(this);
        return webServiceManager;
    }

    SMForegroundGcmBroadcastReceiver getForegroundGcmBroadcastReceiver() {
        // Created once and then reused, so unregisterReceiver in onStop gets the same instance
        // that onStart registered.
        if(foregroundGcmBroadcastReceiver == null) foregroundGcmBroadcastReceiver = new SMForegroundGcmBroadcastReceiver(this);
        return foregroundGcmBroadcastReceiver;
    }

    SMManager getSmManager() {
        return SMManager.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sell_base);
        handleNotificationIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sell_base, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerForNotifications();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterNotificationReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        restoreNotificationActivity();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SMManager smManager = getSmManager();
        smManager.checkAndDisplayMessage(intent, this);
    }

    void handleNotificationIntent() {
        SMManager smManager = getSmManager();
        smManager.checkAndDisplayMessage(getIntent(), this);
        previousNotificationActivity = SMManager.NOTIFICATION_ACTIVITY;
        SMManager.NOTIFICATION_ACTIVITY = this.getClass();
    }

    void registerForNotifications() {
        SMForegroundGcmBroadcastReceiver foregroundGcmBroadcastReceiver = getForegroundGcmBroadcastReceiver();
        registerReceiver(foregroundGcmBroadcastReceiver, foregroundGcmBroadcastReceiver.getIntentFilter());
        SMManager smManager = getSmManager();
        smManager.registerDevice(this);
    }

    void unregisterNotificationReceiver() {
        unregisterReceiver(getForegroundGcmBroadcastReceiver());
    }

    void restoreNotificationActivity() {
        //We restore the previous notification activity as required.
        if (SMManager.NOTIFICATION_ACTIVITY == this.getClass()) {
            SMManager.NOTIFICATION_ACTIVITY = previousNotificationActivity;
        }
    }
}
