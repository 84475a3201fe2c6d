/*
 * User login event: both constructors build a user event and set the UserLogin action type; the
 * no-argument one uses an empty email and null custom data and callback.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserLogin extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserLogin() {
        super("", null, null);
        this.actionType = SMEventActionEnum.UserLogin;
    }

    public SMEventUserLogin(String email, Hashtable<String, String> CustomData, SMCallback Callback) {
        super(email, CustomData, Callback);
        this.actionType = SMEventActionEnum.UserLogin;
    }
}
