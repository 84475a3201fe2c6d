// Stand-in for Firebase JobDispatcher (firebase-jobdispatcher): the driver. The library's own driver hands jobs to the
// Play services app, which no device here has; this one starts the job's service on this device.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Runs the job now (Trigger.NOW is the only trigger): its JobService gets it as a start command. */
    void schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.service);
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        if (job.extras != null) intent.putExtra(JobService.EXTRA_EXTRAS, job.extras);
        if (context.startService(intent) == null) {
            throw new FirebaseJobDispatcher.ScheduleFailedException("No service for " + job.service.getName());
        }
    }
}
