// Stand-in for Firebase JobDispatcher (firebase-jobdispatcher): the job a JobService runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {
    final String tag;
    final Bundle extras;
    final int startId;

    JobParameters(String tag, Bundle extras, int startId) {
        this.tag = tag;
        this.extras = extras;
        this.startId = startId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
