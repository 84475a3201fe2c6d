/*
 * User logout event: both constructors build a user event and set the UserLogout action type; the
 * no-argument one uses an empty email and null custom data and callback.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogout extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserLogout() {
        super("", null, null);
        this.actionType = SMEventActionEnum.UserLogout;
    }

    public SMEventUserLogout(String email, Hashtable<String, String> CustomData, SMCallback Callback) {
        super(email, CustomData, Callback);
        this.actionType = SMEventActionEnum.UserLogout;
    }
}
