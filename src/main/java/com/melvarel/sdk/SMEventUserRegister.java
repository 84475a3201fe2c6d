/*
 * User registration event: both constructors build a user event and set the UserRegistration
 * action type; the no-argument one uses an empty email and null custom data and callback.
 */
package com.melvarel.sdk;

import java.util.Hashtable;

public class SMEventUserRegister extends SMEventUser {
    static final long serialVersionUID = 1L;

    public SMEventUserRegister() {
        super("", null, null);
        this.actionType = SMEventActionEnum.UserRegistration;
    }

    public SMEventUserRegister(String email, Hashtable<String, String> CustomData, SMCallback Callback) {
        super(email, CustomData, Callback);
        this.actionType = SMEventActionEnum.UserRegistration;
    }
}
