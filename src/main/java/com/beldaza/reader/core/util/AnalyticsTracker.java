package com.beldaza.reader.core.util;

import android.content.Context;

import com.beldaza.reader.core.ShopConfig;

import java.util.HashMap;

/**
 * Sends screens and events, named by string resources, to the shop's app tracker.
 */
public class AnalyticsTracker {

    public static void trackEvent(Context context, ShopConfig config, int categoryRes, int actionRes, String label) {
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "event");
        hit.put("&ec", context.getString(categoryRes));
        // An action id of 0 means none was chosen.
        hit.put("&ea", actionRes == 0 ? "" : context.getString(actionRes));
        hit.put("&el", label);
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }

    /**
     * A label id of 0 means none was chosen.
     */
    public static void trackEvent(Context context, ShopConfig config, int categoryRes, int actionRes, int labelRes) {
        trackEvent(context, config, categoryRes, actionRes, labelRes == 0 ? "" : context.getString(labelRes));
    }

    public static void track(Context context, ShopConfig config, int categoryRes, int actionRes, int labelRes) {
        trackEvent(context, config, categoryRes, actionRes, labelRes);
    }

    public static void track(Context context, ShopConfig config, int categoryRes, int actionRes, String label) {
        trackEvent(context, config, categoryRes, actionRes, label);
    }

    public static void track(Context context, ShopConfig config, int screenRes) {
        trackScreen(context, config, screenRes);
    }

    /**
     * A screen named by text rather than by a string resource.
     */
    public static void trackScreenName(Context context, ShopConfig config, String screenName) {
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        hit.put("&cd", screenName);
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }

    /**
     * The time spent between two instants, in milliseconds, under a name.
     */
    public static void trackTiming(Context context, ShopConfig config, String name, long startMillis, long endMillis) {
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "timing");
        hit.put("&utv", name);
        hit.put("&utt", String.valueOf(endMillis - startMillis));
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }

    public static void trackScreen(Context context, ShopConfig config, int screenRes) {
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        hit.put("&cd", context.getString(screenRes));
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }
}
