/*
 * Builds a push message from a notification Bundle. It splices the Bundle's raw extras into one
 * JSON document, then fills the display fields from "aps" and the top-level keys and the shared
 * fields from "sm". Title and body fall back between the two sources. When "sm" carries an
 * encryption token, it decrypts the text with SMManager.encryptionKey. A failure, or a missing
 * key, replaces the text with a placeholder, and the missing-key case also sets needsDecryption so
 * PushManager can rebuild the message once the key is fetched. Serialization writes a versioned
 * layout, and readExternal uses the version to decide which trailing fields exist.
 */
package com.melvarel.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Push message. notificationTitle, body, badge, sound, media, notificationButtons, mainAction and displayType come from
 * the "aps" and top-level keys, while the inherited fields come from "sm". Both sets are
 * serialized.
 */
class NotificationMessage extends InternalInAppMessage implements Externalizable {
    static final long serialVersionUID = 1;

    /**
     * Written first. readExternal compares it against 1.4 and 1.5 to decide which tail fields
     * follow.
     */
    double notificationFormatVersion;
    String notificationTitle;
    String body;


    int badge;
    String sound;

    String mediaUrl;
    String mediaType;
    SMNotificationButton [] notificationButtons;
    SMNotificationButton mainAction;
    DisplayType displayType;

    /**
     * Set only when a token is present but no key is configured. PushManager uses it to fetch the
     * key or to schedule a job.
     */
    boolean needsDecryption;


    public NotificationMessage() {
        super();

        this.notificationFormatVersion = 1.5;
        this.notificationTitle = "";
        this.body = "";
        this.badge = 0;
        this.sound = "";
        this.mediaUrl = "";
        this.mediaType = "";
        this.needsDecryption = false;
    }

    NotificationMessage(Bundle bundle) {
        this();

        // Each extra is pasted in verbatim, so it must already be JSON text; a missing key becomes
        // the literal null. For example, with "sm" absent the document contains "sm" : null.
        // getJSONObject("sm") then throws before any field is set, so every field keeps its
        // constructor default. btn and mainAction go through bundle.get, so non-String values are
        // converted with toString.
        String jsonToParse = "{ \"aps\" : " + bundle.getString("aps") + ", \"pushType\" : " + bundle.getString("pushType") + ", \"btn\" : " + bundle.get("btn") + ", \"mainAction\" : " + bundle.get("mainAction") + ", \"sm\" : " + bundle.getString("sm") + ", \"media\" : " + bundle.getString("media") + " }";
        init(jsonToParse);

        // Set whether or not init succeeded.
        this.logicalType = LogicalType.push;
    }

    /**
     * This is a separate private init; the parent's never runs, because this class chains to the
     * no-arg constructor.
     */
    private void init(String jsonString) {
        final Gson gson = new Gson();

        try {
            JSONObject json = new JSONObject(jsonString);
            JSONObject jsonAps = json.getJSONObject("aps");
            // aps, aps.alert and sm are all required. If any is missing, the exception is thrown
            // before the first assignment and only logged.
            JSONObject jsonAlert = jsonAps.getJSONObject("alert");
            JSONObject jsonSm = json.getJSONObject("sm");

            if (!jsonAlert.isNull("title"))
                this.notificationTitle = jsonAlert.getString("title");

            if (!jsonAlert.isNull("body"))
                this.body = jsonAlert.getString("body");

            if (!jsonAps.isNull("badge"))
                this.badge = jsonAps.getInt("badge");

            if (!jsonAps.isNull("sound"))
                this.sound = jsonAps.getString("sound");

            if (!json.isNull("btn")) {
                // Using get().toString() accepts btn either as a JSON array or as a string
                // containing one.
                String customBtn = json.get("btn").toString();
                if (!TextUtils.isEmpty(customBtn))
                    this.notificationButtons = gson.fromJson(customBtn, SMNotificationButton[].class);
            }

            if (!json.isNull("media")) {
                JSONObject jsonMedia = json.getJSONObject("media");
                // Once media is present, url and type are both required. A missing one throws and
                // skips everything after it, including mainAction, pushType and all sm fields.
                this.mediaUrl = jsonMedia.getString("url");
                this.mediaType = jsonMedia.getString("type");
            }

            if (!json.isNull("mainAction")) {
                JSONObject jsonMainAction = json.getJSONObject("mainAction");

                // action is required. Only a non-zero value creates a mainAction.
                int actionType = jsonMainAction.getInt("action");
                // 0 means no main action
                if (actionType != 0) {
                    this.mainAction = new SMNotificationButton();
                    // The button id comes from sm.id, not from the mainAction object. optString
                    // gives "" when it is absent.
                    this.mainAction.id = jsonSm.optString("id");

                    this.mainAction.action = actionType;
                    this.mainAction.value = jsonMainAction.getString("value");
                }
            }


            if (!json.isNull("pushType"))
                this.displayType = DisplayType.fromInteger(json.getInt("pushType"));

            if (!jsonSm.isNull("id"))
                this.messageId = jsonSm.getString("id");

            // An sm title takes priority; otherwise a non-empty alert title is copied. For
            // example, sm title null and alert title "Hi" gives title "Hi".
            if (!jsonSm.isNull("title"))
                this.title = jsonSm.getString("title");
            else if (this.notificationTitle != null && !this.notificationTitle.equals(""))
                this.title = this.notificationTitle;

            // This is the reverse fallback. With alert title "" and sm title "News", both end up
            // "News".
            if (!this.title.equals("") && this.notificationTitle != null && this.notificationTitle.equals(""))
                this.notificationTitle = this.title;

            // Same content rules as the parent, plus a fallback to the alert body when sm has
            // none.
            if (!jsonSm.isNull("body")) {
                this.content = jsonSm.getString("body");
                if (!jsonSm.getString("body").isEmpty() && !jsonSm.isNull("type") && jsonSm.getInt("type") == 4)
                    this.content = gson.fromJson(jsonSm.getString("body"), SMMapMarker[].class);
            }
            else if (this.body != null && !this.body.equals(""))
                this.content = this.body;

            if (!jsonSm.isNull("type"))
                this.messageType = SMMessageType.fromInteger(jsonSm.getInt("type"));

            if (!jsonSm.isNull("data")) {
                // Using get().toString() accepts data either as a JSON object or as a string
                // holding one.
                String customData = jsonSm.get("data").toString();
                if (!TextUtils.isEmpty(customData))
                    this.customData = gson.fromJson(customData, new TypeToken<Hashtable<String, String>>() {
                    }.getType());
            }

            if (!jsonSm.isNull("btn")) {
                String customBtn = jsonSm.get("btn").toString();
                if (!TextUtils.isEmpty(customBtn))
                    this.buttons = gson.fromJson(customBtn, SMNotificationButton[].class);
            }

            // Runs after all plain fields are filled, so values copied by the fallbacks are
            // decrypted too.
            if (!jsonSm.isNull("encrypt")) {
                JSONObject jsonCrypt = jsonSm.getJSONObject("encrypt");

                if (!jsonCrypt.isNull("token")) {
                    // Fields are decrypted in place, one after another. If any step throws,
                    // markEncrypted overwrites every text field, including those already
                    // decrypted.
                    if (SMManager.encryptionKey != null && !SMManager.encryptionKey.isEmpty()) {
                        try {
                            CryptographyHelper decrypter = new CryptographyHelper();
                            decrypter.initDecryption(SMManager.encryptionKey, jsonCrypt.getString("token"));

                            this.notificationTitle = decrypter.decrypt(this.notificationTitle);
                            this.body = decrypter.decrypt(this.body);

                            if (this.mainAction != null)
                                this.mainAction.value = decrypter.decrypt(this.mainAction.value);
                            if (notificationButtons != null) {
                                for (SMNotificationButton notificationButton : notificationButtons) {
                                    notificationButton.label = decrypter.decrypt(notificationButton.label);
                                    notificationButton.value = decrypter.decrypt(notificationButton.value);
                                }
                            }

                            this.title = decrypter.decrypt(this.title);
                            // Only String content is decrypted; map-marker content is left as
                            // parsed.
                            if (content instanceof String)
                                this.content = decrypter.decrypt(content.toString());
                            if (buttons != null) {
                                for (SMNotificationButton button : buttons) {
                                    button.label = decrypter.decrypt(button.label);
                                    button.value = decrypter.decrypt(button.value);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Decryption failed: the content is shown as encrypted
                            markEncrypted();
                        }
                    }
                    else {
                        // Both steps are needed: the flag lets the caller retry once the key is
                        // known, and the placeholders keep ciphertext from being shown meanwhile.
                        this.needsDecryption = true;
                        markEncrypted();
                    }
                }
            }

        }
        catch (Exception e) {
            SMLog.e("SM_SDK", e.getMessage(), e);
        }
    }

    /**
     * Only the labels of notificationButtons are replaced, while buttons get both label and value replaced.
     * mainAction is not touched.
     */
    void markEncrypted() {
        // The placeholder text is what the user sees in the notification and in the message
        // screen.
        this.notificationTitle = "(Encrypted)";
        this.body = "(Encrypted)";

        if (this.notificationButtons != null) {
            for (SMNotificationButton notificationButton : notificationButtons) {
                notificationButton.label = "(Encrypted)";
            }
        }

        this.title = "(Encrypted)";
        if (this.content instanceof String)
            this.content = "(Encrypted)";

        if (buttons != null) {
            for (SMNotificationButton button : buttons) {
                button.label = "(Encrypted)";
                button.value = "(Encrypted)";
            }
        }
    }

    /**
     * Every exception is caught and logged. A short or older stream therefore leaves the unread
     * fields at their constructor defaults rather than failing the whole read.
     */
    @Override
    public void readExternal(ObjectInput in) {
        try {
            // The stored value was autoboxed to Double, so the cast unboxes it.
            double fileVersion = (double) in.readObject();

            this.notificationTitle = (String) in.readObject();
            this.body = (String) in.readObject();
            this.title = (String) in.readObject();
            this.content = in.readObject();
            this.messageId = (String) in.readObject();
            this.messageType = (SMMessageType) in.readObject();
            this.timestamp = (long) in.readObject();
            this.buttons = (SMNotificationButton[]) in.readObject();
            this.customData = (Hashtable<String, String>) in.readObject();

            // Streams older than 1.5 hold a Boolean flag at this position. For version 1.3 the
            // flag alone sets logicalType. For 1.4 the flag is read, then overwritten by the
            // LogicalType read below.
            if (fileVersion < 1.5) {
                Boolean isInAppMessage = (Boolean) in.readObject();
                this.logicalType = isInAppMessage ? LogicalType.inAppMessage : LogicalType.push;
            }

            this.sound = (String) in.readObject();
            // The badge was written as a boxed Integer.
            this.badge = (int) in.readObject();

            if (fileVersion >= 1.4)
                this.logicalType = (LogicalType) in.readObject();

            if (fileVersion >= 1.5) {
                this.mediaUrl = (String) in.readObject();
                this.mediaType = (String) in.readObject();
                this.notificationButtons = (SMNotificationButton[]) in.readObject();
                this.mainAction = (SMNotificationButton) in.readObject();
                this.displayType = (DisplayType) in.readObject();
            }

        }
        catch (Exception e) {
            SMLog.e("SM_SDK", "NotificationMessage : error while deserializing", e);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The parent's layout is not written. notificationFormatVersion is what readExternal checks for the
        // optional tail fields.
        out.writeObject(this.notificationFormatVersion);

        out.writeObject(this.notificationTitle);
        out.writeObject(this.body);

        out.writeObject(this.title);
        out.writeObject(this.content);
        out.writeObject(this.messageId);
        out.writeObject(this.messageType);
        out.writeObject(this.timestamp);
        out.writeObject(this.buttons);
        out.writeObject(this.customData);

        out.writeObject(this.sound);
        // The badge is autoboxed to Integer here and unboxed by the (int) cast in readExternal.
        out.writeObject(this.badge);

        out.writeObject(this.logicalType);

        out.writeObject(this.mediaUrl);
        out.writeObject(this.mediaType);
        out.writeObject(this.notificationButtons);
        out.writeObject(this.mainAction);
        out.writeObject(this.displayType);
    }

    /**
     * The ids match the pushType payload values. fromInteger returns null for any other number,
     * and PushManager's checks treat null as neither Hidden nor NotificationOnly.
     */
    enum DisplayType {
        Hidden(-1),
        NotificationOnly(0),
        ShowDialog(1),
        ;

        private final int id;
        DisplayType(int id) { this.id = id; }
        public int getValue() { return id; }

        public static DisplayType fromInteger(int x) {
            switch(x) {
                case -1:
                    return Hidden;
                case 0:
                    return NotificationOnly;
                case 1:
                    return ShowDialog;
            }
            return null;
        }
    }
}
