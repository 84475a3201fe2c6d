/*
 * Holds an email and a pin read from JSON; the constructor throws JSONException when either key is
 * absent.
 */
package com.beldaza.reader.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {

    private String email;
    private String pin;

    public Credentials(JSONObject json) throws JSONException {
        email = json.getString("email");
        pin = json.getString("pin");
    }

}
