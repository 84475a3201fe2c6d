/*
 * Decides whether the device can receive push notifications and keeps its registration ID in sync.
 * register() picks one of two Google Play Services checks by an integer resource value, then
 * either starts SMRegistrationIntentService or tells the SMManager singleton to disable
 * notifications. storeRegistrationId() saves the ID through StorageManager and, when the ID is
 * new, sends an SMEventSetInfo through WebServiceManager and broadcasts the token locally. Most
 * collaborators come from the package-private create and get methods, so those are where
 * dependencies are obtained.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

class RegistrationManager {
    /**
     * Request code handed to the Play Services error dialog in both check methods.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Used for resources, storage, broadcasts and starting the service. Both check methods cast it
     * to Activity to show a dialog, so it must be an Activity whenever a user-recoverable error
     * can occur.
     */
    private final Context context;


    /**
     * Constructor
     *
     * @param context The context in which the instance will live (cant be <code>null</code>)
     */
    public RegistrationManager(Context context) {
        this.context = context;
    }

    SMManager getSmManager() {
        return SMManager.getInstance();
    }

    StorageManager createStorageManager() {
        return new StorageManager(context);
    }

    WebServiceManager createWebServiceManager() {
        return new WebServiceManager(context);
    }

    LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    GoogleApiAvailability getGooglePlayServices() {
        return GoogleApiAvailability.getInstance();
    }

    Intent createIntent(Context packageContext, Class<?> cls) {
        return new Intent(packageContext, cls);
    }

    Intent createEmptyIntent() {
        return new Intent();
    }

    /**
     * Registers the device for notifications if possible, or disable notifications if appropriate
     */
    public void register() {
        int playServicesVersion = context.getResources().getInteger(R.integer.google_play_services_version);
        // A resource value of 7500000 or more runs only checkPlayServices(), and anything below
        // runs only checkPlayServicesLegacy(). For example, 8000000 uses the GoogleApiAvailability
        // path. A false result from either check disables notifications.
        if ((playServicesVersion >= 7500000 && checkPlayServices()) || (playServicesVersion < 7500000 && checkPlayServicesLegacy())) {
            startRegistrationService();
        } else {
            SMLog.d("SM_SDK", "Cannot use Google Play Services, notifications are disabled");
            getSmManager().disableNotifications();
        }
    }

    int getPlayServicesStatus() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-recoverable code it also shows
     * the Play Services error dialog but still returns false, so register() disables notifications
     * on this call.
     */
    boolean checkPlayServicesLegacy() {
        //Check to see that the device contains the right version of Google Play Services:
        int resultCode = getPlayServicesStatus();
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                //This device is not supported.
                SMLog.d("SM_SDK", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Gives the same result as checkPlayServicesLegacy(), but through the GoogleApiAvailability
     * instance. Its getErrorDialog takes the activity first and the result code second.
     */
    boolean checkPlayServices() {
        GoogleApiAvailability instance = getGooglePlayServices();
        //Check to see that the device contains the right version of Google Play Services:
        final int resultCode = instance.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (instance.isUserRecoverableError(resultCode)) {
                SMLog.d("SM_SDK", "Google Play Services APK not available, user asked to download/activate it.");
                instance.getErrorDialog((Activity) context,resultCode,PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                //This device is not supported.
                SMLog.d("SM_SDK", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    void startRegistrationService() {
        // The registration work itself is done by SMRegistrationIntentService; this only starts it
        // with an explicit intent.
        Intent intent = createIntent(context, SMRegistrationIntentService.class);
        context.startService(intent);
    }

    /**
     * Stores the cloud service registration ID on the disk.
     *
     * @param registrationId the registration ID to store
     */
    public void storeRegistrationId(String registrationId) {
        // An empty NotificationEnabled value marks the first call. In that case the ID is stored
        // and NotificationEnabled is set to "true" without comparing against the old ID. Later
        // calls act only when the ID differs. For example, with "A" stored, an incoming "A" does
        // nothing, while "B" is stored, reported with a new SMEventSetInfo and broadcast.
        StorageManager storageManager = createStorageManager();
        String oldId = storageManager.getPreference("RegistrationID");
        String notificationsEnabled = storageManager.getPreference("NotificationEnabled");
        //If first time
        if (notificationsEnabled.equals("")) {
            storageManager.putPreference("RegistrationID", registrationId);
            storageManager.putPreference("NotificationEnabled", "true");
            //We should send an update on the webservice
            WebServiceManager webServiceManager = createWebServiceManager();
            SMEvent ev = new SMEventSetInfo();
            webServiceManager.sendEvent(ev);
            broadcastRegistrationId(registrationId);
        } else {
            if (!oldId.equals(registrationId)) {
                storageManager.putPreference("RegistrationID", registrationId);
                //We should send an update on the webservice
                WebServiceManager webServiceManager = createWebServiceManager();
                SMEvent ev = new SMEventSetInfo();
                webServiceManager.sendEvent(ev);
                broadcastRegistrationId(registrationId);
            }
        }
    }

    /**
     * Delivers the token only to receivers in this process via LocalBroadcastManager, under action
     * SMReceivedGCMToken with the ID in extra SMDataGCMToken.
     */
    void broadcastRegistrationId(String registrationId) {
        Intent intent = createEmptyIntent();
        intent.setAction("SMReceivedGCMToken");
        intent.putExtra("SMDataGCMToken", registrationId);
        SMLog.i("SM_SDK", "Sending broadcast SMReceivedGCMToken");
        LocalBroadcastManager localBroadcastManager = getLocalBroadcastManager();
        localBroadcastManager.sendBroadcast(intent);
    }
}
