// Stand-in for Firebase JobDispatcher (firebase-jobdispatcher): a job, the service that runs it and its extras.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Keeps a job's service, tag and extras; the builder drops its trigger, so every job runs at once.
 */
public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        private Trigger trigger = Trigger.NOW;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
