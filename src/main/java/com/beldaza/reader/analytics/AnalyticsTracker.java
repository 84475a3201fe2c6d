/*
 * Sends user properties, screen views and select-content events to Firebase Analytics through
 * static methods that share one FirebaseAnalytics instance and two flags set by init. init must
 * run first, because before it the disabled flag is false and the other calls would reach a null
 * instance. Each logging method writes its message through Analytics.logMessage once: through the
 * debug branch when disabled, and through the normal path when enabled.
 */
package com.beldaza.reader.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.beldaza.reader.c.Analytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsTracker {

    private static boolean analyticsDisabled = false;
    private static boolean debugLogging = false;
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Both flags copy disabled, so debug logging is on exactly when Firebase reporting is off.
     */
    public static void init(FirebaseAnalytics mFirebaseAnalytics, boolean disabled) {
        analyticsDisabled = disabled;
        debugLogging = disabled;
        firebaseAnalytics = mFirebaseAnalytics;

        if (debugLogging)
            Analytics.logMessage("Firebase init");

        if (analyticsDisabled)
            return;

        Analytics.logMessage("Firebase init");
    }

    public static void setUserProperties(String idUser, String preferredLanguage, boolean isPremium, String subscriptionStatus) {

        // The placeholder "system_default" is replaced by the device language code, for example
        // "es" on a Spanish locale; a null preferredLanguage throws here.
        if (preferredLanguage.equals("system_default")) {
            preferredLanguage = Locale.getDefault().getLanguage();
        }

        if (debugLogging)
            Analytics.logMessage("setUserProperty idUser: " + idUser + " preferredLanguage: "+ preferredLanguage + " isPremium: " + isPremium + " subscriptionStatus: "+ subscriptionStatus);

        if (analyticsDisabled)
            return;

        Analytics.logMessage("setUserProperty idUser: " + idUser + " preferredLanguage: "+ preferredLanguage + " isPremium: " + isPremium+ " subscriptionStatus: "+ subscriptionStatus);

        HashMap<String,Object> parameters = buildUserProperties(idUser, preferredLanguage, isPremium, subscriptionStatus);

        // Each value is sent as a string, so isPremium true becomes "true"; a null idUser or
        // subscriptionStatus throws NullPointerException at toString.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            firebaseAnalytics.setUserProperty(entry.getKey(), entry.getValue().toString());
        }
    }

    private static HashMap<String, Object> buildUserProperties(String idUser, String preferredLanguage, boolean isPremium, String subscriptionStatus) {
        final AnalyticsNames names = new AnalyticsNames();
        HashMap<String,Object> parameters = new HashMap<>();
        parameters.put(names.userIdKey, idUser);
        parameters.put(names.preferredLanguageKey, preferredLanguage);
        parameters.put(names.isPremiumKey, isPremium);
        parameters.put(names.subscriptionStatusKey, subscriptionStatus);

        return parameters;
    }

    public static void trackScreen(Activity activity, String screenName, String screenClass) {
        if (analyticsDisabled)
            return;

        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
    }

    public static void logSelectContent(String contentType, String itemId, String itemName) {

        if (debugLogging)
            Analytics.logMessage("category: " + contentType + " eventAction: " + itemId + " eventLabel: "+ itemName );

        if (analyticsDisabled)
            return;

        Analytics.logMessage("category: " + contentType + "eventAction: " + itemId + "eventLabel: "+ itemName );

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        // The item id goes under the literal key "item_list", not the ITEM_ID parameter.
        bundle.putString("item_list", itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
