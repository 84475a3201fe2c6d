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

    public static void trackEvent(Context context, ShopConfig config, int categoryRes, int actionRes, int labelRes) {
        trackEvent(context, config, categoryRes, actionRes, context.getString(labelRes));
    }

    public static void trackScreen(Context context, ShopConfig config, int screenRes) {
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        hit.put("&cd", context.getString(screenRes));
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }
}
