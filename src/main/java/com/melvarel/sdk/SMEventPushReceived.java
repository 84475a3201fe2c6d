/*
 * Records receipt of a push message: the full constructor tags the generic action event with the
 * PushReceived action type and adds no fields or serialized data.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

class SMEventPushReceived extends SMEventAction {
    static final long serialVersionUID = 1L;

    public SMEventPushReceived() {
        super();
    }

    public SMEventPushReceived(String pushId, BaseMessage.LogicalType logicalType, Hashtable<String, String> customData) {
        super(pushId, logicalType, customData);

        this.actionType = SMEventActionEnum.PushReceived;
    }
}
