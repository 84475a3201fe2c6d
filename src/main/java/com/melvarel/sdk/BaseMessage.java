/*
 * Holds fields shared by SDK messages, defaulting to empty strings, no custom data and the push
 * type.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

abstract class BaseMessage {

    enum LogicalType {
        push, inAppMessage, inAppContent
    }

    String title = "";
    Object content = "";
    String messageId = "";
    Hashtable<String, String> customData = null;
    LogicalType logicalType = LogicalType.push;

}
