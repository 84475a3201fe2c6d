// Stand-in for Google Analytics of Play services (play-services-analytics), a client of the Play services app that no
// machine here has: its trackers only write what the app reports to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Context context;
    private final Logger logger = new Logger();

    /** The analytics log level; hits are written to the log at it. */
    public static final class Logger {
        private int logLevel = 1;

        public void setLogLevel(int level) {
            logLevel = level;
        }

        void log(String message) {
            Log.println(logLevel <= 0 ? Log.VERBOSE : logLevel == 1 ? Log.INFO : Log.WARN, "GoogleAnalytics", message);
        }
    }

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A tracker configured by the XML resource whose id is given; its name is the resource's name. */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId), logger);
    }
}
