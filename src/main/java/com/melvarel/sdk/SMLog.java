package com.melvarel.sdk;

import android.util.Log;

/**
 * The SDK's log: debug and info lines only while SMManager.DEBUG is set, errors always. A null
 * message (such as an exception's getMessage()) is logged as "null".
 */
class SMLog {

    static void d(String tag, String message) {
        if (SMManager.DEBUG) Log.d(tag, String.valueOf(message));
    }

    static void i(String tag, String message) {
        if (SMManager.DEBUG) Log.i(tag, String.valueOf(message));
    }

    static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
