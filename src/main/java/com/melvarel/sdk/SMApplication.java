/*
 * Application subclass that, on creation, registers an ApplicationStateHandler for activity
 * lifecycle callbacks and then hands itself to the SMManager singleton.
 */
package com.melvarel.sdk;

import android.app.Application;

public class SMApplication extends Application {

    SMManager getSmManager() {
        return SMManager.getInstance();
    }

    ApplicationStateHandler createApplicationStateHandler() {
        return new ApplicationStateHandler();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.registerActivityLifecycleCallbacks(createApplicationStateHandler());
        SMManager manager = getSmManager();
        manager.setApplication(this);

    }
}
