// Stand-in for the Tracker of Google Analytics (play-services-analytics): it keeps the fields set on it and writes
// each hit sent to the log.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String name;
    private final GoogleAnalytics.Logger logger;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String name, GoogleAnalytics.Logger logger) {
        this.name = name;
        this.logger = logger;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        logger.log(name + " " + all);
    }
}
