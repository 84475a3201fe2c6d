// Stand-in for Firebase JobDispatcher (firebase-jobdispatcher): when a job runs; NOW is the one the app uses.
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final Trigger NOW = new Trigger();

    private Trigger() {
    }
}
