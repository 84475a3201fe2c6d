/*
 * Turns a fetched UpdateInfo into at most one listener callback. Null means error. Otherwise, only
 * when the installed version is older than the new release, it picks forced or optional by the
 * minimum app version, then checks the OS minimum; an app already current gets no callback.
 */
package com.beldaza.reader.b;

public class UpdateDispatcher {
    public static void dispatch(String appVersion, int osVersion, UpdateListener listener, UpdateInfo updateInfo) {
        if (updateInfo == null) {
            listener.onError("JSON can not be reached or malformed");
        } else if (isOlderVersion(appVersion, updateInfo.getNewReleaseVersion())) {
            // Example: when the app version compares below both the release and the minimum, SDK
            // level 21 against a minimum of 16 gives onForcedUpdate, while 15 gives
            // onUpdateIncompatibleOs.
            if (isBelowMinVersion(appVersion, updateInfo.getMinAppVersion())) {
                if (isOsAtLeast(osVersion, updateInfo.getMinOsVersion())) {
                    listener.onForcedUpdate(updateInfo);
                } else {
                    listener.onUpdateIncompatibleOs(updateInfo);
                }
            } else {
                if (isOsAtLeast(osVersion, updateInfo.getMinOsVersion())) {
                    listener.onOptionalUpdate(updateInfo);
                } else {
                    listener.onUnsupported(updateInfo);
                }
            }
        }
    }

    /**
     * Relies on Version.compareTo; a negative result means the first argument is older.
     */
    public static boolean isOlderVersion(String oldVersion, String newVersion) {
        Version oldV = new Version(oldVersion);
        Version newV = new Version(newVersion);
        return oldV.compareTo(newV) < 0;
    }

    private static boolean isOsAtLeast(int currentVersion, int version) {
        return currentVersion >= version;
    }

    private static boolean isBelowMinVersion(String oldVersion, String minVersion) {
        Version oldV = new Version(oldVersion);
        Version minV = new Version(minVersion);
        return oldV.compareTo(minV) < 0;
    }
}
