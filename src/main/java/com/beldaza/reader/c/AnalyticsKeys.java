/*
 * Constant log tag, event name, attribute keys and value read by Analytics.
 */
package com.beldaza.reader.c;

class AnalyticsKeys {
    final String tag = "Tracelog";
    final String loginEvent = "Login";
    final String userKey = "User";
    final String actionKey = "Action";
    final String sectionKey = "Section";
    final String accessValue = "Access";
}
