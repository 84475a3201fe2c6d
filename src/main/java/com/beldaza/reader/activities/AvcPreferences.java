/*
 * Stores two values in a private shared-preferences file: an integer status and an incoming
 * version string, each with a static getter and setter, plus a clear method that removes both keys
 * in one edit. Writes use apply(), so they are saved to disk in the background while later reads
 * in the same process already see the new value.
 */
package com.beldaza.reader.activities;

import android.content.Context;
import android.content.SharedPreferences;

public class AvcPreferences {

    private final static String AVC_PREFERENCES = "avc_preferences";
    private static final String AVC_STATUS_GLOBAL = "avc_status";
    private final static String AVC_INCOMING_VERSION = "avc_incoming_version";

    public static void clearAvcPreferences(Context ctx){
        ctx.getSharedPreferences(AVC_PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(AVC_STATUS_GLOBAL)
                .remove(AVC_INCOMING_VERSION)
                .apply();

    }

    public static String getAvcIncomingVersion(Context context){
        // Returns "0.0.0" when nothing was stored or after clearAvcPreferences has run.
        return context.getSharedPreferences(AVC_PREFERENCES, Context.MODE_PRIVATE).getString(AVC_INCOMING_VERSION, "0.0.0");
    }

    public static void setAvcIncomingVersion(String incomingVersion, Context context){
        SharedPreferences.Editor editor;
        editor = context.getSharedPreferences(AVC_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(AVC_INCOMING_VERSION, incomingVersion);
        editor.apply();
    }

    public static void setAvcStatus(int status,Context context){
        SharedPreferences.Editor editor;
        editor = context.getSharedPreferences(AVC_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(AVC_STATUS_GLOBAL, status);
        editor.apply();
    }

    public static int getAvcStatus(Context context){
        // Returns 0 when no status is stored, so a cleared or never-set status reads the same as
        // an explicit 0.
        return context.getSharedPreferences(AVC_PREFERENCES, Context.MODE_PRIVATE).getInt(AVC_STATUS_GLOBAL, 0);
    }

}
