package com.beldaza.reader.b;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The installed app's version name and the device's OS level, for the version check.
 */
public class AppInfoProvider {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
