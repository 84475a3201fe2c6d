/*
 * Builds analytics hits as maps of tracker parameters and sends them to the app tracker that
 * ShopConfig supplies. The context-free event goes to the Firebase tracker instead, and
 * transactions go to the tracker passed in. Resource-id overloads resolve their strings with the
 * context and funnel into the string-based trackEvent or trackScreenName, which build the map;
 * track and trackScreen are aliases for these.
 */
package com.beldaza.reader.core.util;

import android.content.Context;

import com.beldaza.reader.core.ShopConfig;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Sends screens and events, named by string resources, to the shop's app tracker.
 */
public class AnalyticsTracker {

    /**
     * Only the action id is checked for 0; the category id is always looked up.
     */
    public static void trackEvent(Context context, ShopConfig config, int categoryRes, int actionRes, String label) {
        // An action id of 0 means none was chosen.
        trackEvent(context, config, context.getString(categoryRes), actionRes == 0 ? "" : context.getString(actionRes), label);
    }

    public static void trackEvent(Context context, ShopConfig config, String category, String action, String label) {
        // A fresh map is built for each hit; "&t" sets the hit type and the other keys carry
        // category, action and label.
        HashMap<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }

    /**
     * An event without a context goes to Firebase as a selected content.
     */
    public static void trackEvent(String category, String action, String label) {
        // Named in full because this class shares the simple name AnalyticsTracker.
        com.beldaza.reader.analytics.AnalyticsTracker.logSelectContent(category, action, label);
    }

    /**
     * A label id of 0 means none was chosen.
     */
    public static void trackEvent(Context context, ShopConfig config, int categoryRes, int actionRes, int labelRes) {
        // Resolves the label here, then goes through the int-action overload, which resolves the
        // category and the action.
        trackEvent(context, config, categoryRes, actionRes, labelRes == 0 ? "" : context.getString(labelRes));
    }

    /**
     * The track overloads with three ids or with a string label are aliases for the matching
     * trackEvent overloads.
     */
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
        // The duration is the plain difference: a start of 1000 and an end of 1250 send "250".
        hit.put("&utt", String.valueOf(endMillis - startMillis));
        config.getTracker(context, ShopConfig.TrackerType.APP_TRACKER).send(hit);
    }

    /**
     * trackScreen by id and trackScreen by name both end in trackScreenName; the id is looked up
     * as a string in the context's current language.
     */
    public static void trackScreen(Context context, ShopConfig config, int screenRes) {
        trackScreenName(context, config, context.getString(screenRes));
    }

    public static void trackScreen(Context context, ShopConfig config, String screenName) {
        trackScreenName(context, config, screenName);
    }

    /**
     * A purchase: the transaction with its totals, then its one item, both to the given tracker.
     */
    public static void trackTransaction(Context context, Tracker tracker, ShopConfig config, double revenue, double tax,
                                        double shipping, String currencyCode, String name, String sku, String category,
                                        double price, long quantity) {
        // The id joins the SKU and the current time, so sku "B12" at 5000 ms gives "B12-5000". It
        // is computed once, so the transaction and item hits carry the same "&ti" and are tied
        // together.
        String transactionId = sku + "-" + System.currentTimeMillis();
        HashMap<String, String> transaction = new HashMap<String, String>();
        transaction.put("&t", "transaction");
        transaction.put("&ti", transactionId);
        transaction.put("&tr", String.valueOf(revenue));
        transaction.put("&tt", String.valueOf(tax));
        transaction.put("&ts", String.valueOf(shipping));
        transaction.put("&cu", currencyCode);
        // The transaction is sent before its item, each as its own hit; config is not read in this
        // method.
        tracker.send(transaction);
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("&t", "item");
        item.put("&ti", transactionId);
        item.put("&in", name);
        item.put("&ic", sku);
        item.put("&iv", category);
        item.put("&ip", String.valueOf(price));
        item.put("&iq", String.valueOf(quantity));
        item.put("&cu", currencyCode);
        tracker.send(item);
    }
}
