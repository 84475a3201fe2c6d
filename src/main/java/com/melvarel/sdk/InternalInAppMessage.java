/*
 * Turns the "sm" object of an in-app message JSON string into message fields, and saves and
 * restores those fields through Externalizable in a fixed order. The JSON constructor first
 * applies the no-arg defaults, then parses, then sets the logical type. The logical type is
 * therefore set even when parsing stops part-way. readExternal must read values in exactly the
 * order writeExternal writes them, or the casts fail.
 */
package com.melvarel.sdk;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

class InternalInAppMessage extends BaseMessage implements Externalizable {

    static final long serialVersionUID = 1;

    SMMessageType messageType;
    double version;
    SMNotificationButton[] buttons;
    long timestamp;

    public InternalInAppMessage() {
        // Written as the first value of the stream by writeExternal. readExternal reads it back
        // and discards it.
        this.version = 1.5;
        this.buttons = null;
        this.timestamp = 0;
    }

    InternalInAppMessage(String jsonString) {
        this();

        init(jsonString);

        // Set after init returns, so a failed parse still yields an in-app message, carrying
        // whatever fields were filled before the failure.
        this.logicalType = LogicalType.inAppMessage;
    }

    /**
     * A missing "sm" object or malformed JSON throws, and the exception is only logged. The
     * remaining fields keep their defaults or partial values.
     */
    private void init(String jsonString) {

        final Gson gson = new Gson();

        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonSm = json.getJSONObject("sm");

            if (!jsonSm.isNull("title"))
                this.title = jsonSm.getString("title");

            if (!jsonSm.isNull("body")) {
                this.content = jsonSm.getString("body");
                // For type 4 with a non-empty body, the body is a JSON array decoded into
                // SMMapMarker[], so content holds either a String or a marker array. For example,
                // type 4 with a body array gives markers, while type 1 keeps the raw string.
                if (!jsonSm.getString("body").isEmpty() && !jsonSm.isNull("type") && jsonSm.getInt("type") == 4)
                    this.content = gson.fromJson(jsonSm.getString("body"), SMMapMarker[].class);
            }

            if (!jsonSm.isNull("id"))
                this.messageId = jsonSm.getString("id");

            if (!jsonSm.isNull("type"))
                this.messageType = SMMessageType.fromInteger(jsonSm.getInt("type"));

            if (!jsonSm.isNull("data")) {
                String customData = jsonSm.getString("data");
                // "data" holds a JSON-encoded string, decoded into a string-to-string Hashtable.
                // TextUtils.isEmpty skips both null and "".
                if (!TextUtils.isEmpty(customData))
                    this.customData = gson.fromJson(customData, new TypeToken<Hashtable<String, String>>() {
                    }.getType());
            }

            if (!jsonSm.isNull("btn")) {
                String customBtn = jsonSm.getString("btn");
                if (!TextUtils.isEmpty(customBtn))
                    this.buttons = gson.fromJson(customBtn, SMNotificationButton[].class);
            }

        } catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }

    }

    /**
     * The read order is version, title, content, messageId, messageType, timestamp, buttons,
     * customData, logicalType, which mirrors writeExternal.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stored version is read but not used
        ((Double) in.readObject()).doubleValue();

        this.title = (String) in.readObject();
        this.content = in.readObject();
        this.messageId = (String) in.readObject();
        this.messageType = (SMMessageType) in.readObject();
        // The timestamp was autoboxed to Long when written, so this cast unboxes it.
        this.timestamp = (long) in.readObject();
        this.buttons = (SMNotificationButton[]) in.readObject();
        this.customData = (Hashtable<String, String>) in.readObject();
        this.logicalType = (LogicalType) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.version);
        out.writeObject(this.title);
        out.writeObject(this.content);
        out.writeObject(this.messageId);
        out.writeObject(this.messageType);
        out.writeObject(this.timestamp);
        out.writeObject(this.buttons);
        out.writeObject(this.customData);
        out.writeObject(logicalType);
    }
}
