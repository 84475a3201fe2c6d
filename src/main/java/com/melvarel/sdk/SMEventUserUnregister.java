/*
 * User unregistration event: both constructors build a user event and set the UserUnregistration
 * action type; the no-argument one uses an empty email and null custom data and callback.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserUnregister extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserUnregister() {
        super("", null, null);
        this.actionType = SMEventActionEnum.UserUnregistration;
    }

    public SMEventUserUnregister(String email, Hashtable<String, String> CustomData, SMCallback Callback) {
        super(email, CustomData, Callback);
        this.actionType = SMEventActionEnum.UserUnregistration;
    }
}
