package com.melvarel.sdk;

/**
 * How often in-app messages or contents are fetched. The names are stored in the preferences.
 */
public enum SMInAppRefreshType {
    None, Minutely, Hourly, Daily
}
