package com.beldaza.reader.core.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.beldaza.reader.c.Analytics;
import com.beldaza.reader.core.model.Book;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends an error with what is known about it to the crash log (c.Analytics).
 */
public class ErrorReporter {

    /**
     * Starts the crash log and the Firebase tracker; on a debuggable build both write to the local
     * log only.
     */
    public static void init(Application application, FirebaseAnalytics analytics) {
        boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Analytics.init(application, debuggable);
        com.beldaza.reader.analytics.AnalyticsTracker.init(analytics, debuggable);
    }

    /**
     * Reports go out as they are made, so none is left waiting here.
     */
    public static void flush() {
    }

    public static void report(Map<String, ?> attributes, Exception e) {
        Analytics.logMessage(attributes.toString());
        Analytics.logException(e);
    }

    public static void report(Book book, Exception e, boolean fatal, boolean userVisible) {
        Analytics.logMessage("book " + book.getIsbn() + " (" + book.getFormat() + ")"
                + (fatal ? ", fatal" : "") + (userVisible ? ", shown to the user" : ""));
        Analytics.logException(e);
    }

    /**
     * A message about what happened on the given screen, with no exception.
     */
    public static void report(Context context, String message) {
        Analytics.logMessage(message);
    }
}
