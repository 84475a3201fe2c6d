/*
 * Tracks which activities are visible by counting lifecycle start and stop callbacks, and uses the
 * first start after the count reaches zero to fetch in-app contents and messages. On each activity
 * start it also shows a pending Google Play services error dialog once. When geolocation is
 * configured but not yet available, it initialises the Plot library, tags it with the stored
 * unique ID and records the location-enabled state. The static count and current activity are
 * shared by all instances and read through the static getters, while the manager getters create
 * their instances on first use.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.plotprojects.retail.android.Plot;

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Condition to know if the application is shown to the user
     */
    static int startedActivityCount;
    /**
     * Set on every activity start; onActivityStopped leaves it unchanged, so it keeps the last
     * started activity even while in background.
     */
    static Activity currentActivity;

    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null) inAppContentManager = new InAppContentManager();
        return inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager() {
        if (inAppMessageManager == null) inAppMessageManager = new InAppMessageManager();
        return inAppMessageManager;
    }

    StorageManager getStorageManager(Context c) {
        // Built from the application context rather than the activity passed in, so the cached
        // instance does not hold a reference to that activity.
        if (storageManager == null) storageManager = new StorageManager(c.getApplicationContext());
        return storageManager;
    }

    WebServiceManager getWebServiceManager(Context c) {
        if (webServiceManager == null) webServiceManager = new WebServiceManager(c.getApplicationContext());
        return webServiceManager;
    }

    GoogleApiAvailability getApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    /**
     * Check is the application is in foreground mode (an activity is currently shown)
     *
     * @return true if the application is in foreground mode
     */
    public static boolean isForeground() {
        return startedActivityCount > 0;
    }

    /**
     * Check is the application is in background mode (no activity is currently shown)
     *
     * @return true if the application is in background mode
     */
    public static boolean isBackground() {
        return startedActivityCount == 0;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {

        currentActivity = activity;

        if (SMManager.playServicesErrorCode != 0) {
            getApiAvailability().getErrorDialog(activity, SMManager.playServicesErrorCode, 0).show();
            // Reset to 0 so the dialog is shown on one start only, not again on the next activity.
            SMManager.playServicesErrorCode = 0;
        }

        // The count is raised only at the end of this method, so zero here means this is the first
        // visible activity since launch or since all activities stopped.
        if (startedActivityCount == 0) {
            getInAppContentManager().fetchContents(activity);
            getInAppMessageManager().fetchMessages(activity);
        }

        if (SMManager.geolocationConfigured && !SMManager.geolocationAvailable) {
            try {
                // Throws ClassNotFoundException when the Plot library is absent, which the first
                // catch logs as a warning.
                Class.forName("com.plotprojects.retail.android.Plot");
                Plot.init(activity);

                StorageManager storageManager = getStorageManager(activity);
                String melvarelID = storageManager.getPreference("SMUniqueID");

                if (melvarelID != null && !melvarelID.equals("")) {
                    Plot.setStringSegmentationProperty("MelvarelId", melvarelID);
                }

                // Once true, later activity starts skip this whole block.
                SMManager.geolocationAvailable = true;

                // An empty preference means the state has never been recorded, so the set-info
                // event is sent only the first time Plot is found enabled.
                if (storageManager.getPreference("SMLocationEnabled").equals("") && Plot.isEnabled()) {
                    storageManager.putPreference("SMLocationEnabled", "1");
                    SMEventSetInfo smEvent = new SMEventSetInfo();
                    getWebServiceManager(activity).sendEvent(smEvent);
                }
            } catch (ClassNotFoundException e) {
                SMLog.d("SM_SDK", "WARNING: The SDK tried to initialise the geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occured when trying to initialize PlotProjects.", e);
            }
        }

        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

}
