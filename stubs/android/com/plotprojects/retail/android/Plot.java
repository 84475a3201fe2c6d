// Stand-in for the Plot geolocation library (plot-android), a location service that cannot be had here: it keeps its
// enabled switch and segmentation properties and never raises a geofence notification.
package com.plotprojects.retail.android;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public final class Plot {
    private static boolean enabled;
    private static final Map<String, String> segmentation = new HashMap<>();

    private Plot() {
    }

    public static void init(Activity activity) {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static void setStringSegmentationProperty(String property, String value) {
        segmentation.put(property, value);
    }
}
