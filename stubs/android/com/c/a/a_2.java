// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), under the name that com.beldaza.reader.c.Analytics
// imports: the crash reporting service cannot be had here, so what the app reports is written to the log.
package com.c.a;

import android.util.Log;

public class a_2 {

    private static final String TAG = "Crashlytics";

    /** log(String) */
    public static void a(String message) {
        Log.i(TAG, message);
    }

    /** logException(Throwable) */
    public static void a(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    /** setUserIdentifier(String) */
    public static void b(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    /** setUserName(String) */
    public static void c(String name) {
        Log.i(TAG, "user name: " + name);
    }
}
