/*
 * In-app content message built from a push JSON payload and persisted through Externalizable. The
 * JSON constructor fills the BaseMessage fields and the content-specific ones from the object
 * under the "sm" key, parsing custom data and links with Gson. writeExternal stores a version
 * followed by every persisted field, and readExternal reads them back in the same order. It takes
 * the download flag and image bytes only from version 1.5 streams. Identity for equals and
 * hashCode is the message id alone.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.json.JSONObject;

public class SMInAppContent extends BaseMessage implements Externalizable {

    static final long serialVersionUID = 1;

    /**
     * Written first in each stream; readExternal reads the download flag and image only when the
     * stored value is at least 1.5.
     */
    private double              smVersion = 1.5;
    String                      category = "";
    SMLink[]                    links = null;

    boolean seen = false;

    /**
     * Not written by writeExternal, so a restored instance starts with it false.
     */
    boolean firstSeenInCurrentSession = false;

    boolean download = false;

    /**
     * transient has no effect on Externalizable output; writeExternal stores the image explicitly
     * as compressed bytes.
     */
    transient Bitmap       image = null;

    SMContentType          type;
    long                   creationDate;
    long                   expirationDate;

    public enum DisplayMode {
        OnlyOnce,
        UntilReplaced
    }

    DisplayMode            displayMode;

    public SMInAppContent() {
        super();
    }

    public SMInAppContent(String jsonContent)
    {
            Gson gson = new Gson();

            // Any exception, such as malformed JSON or a wrong value type, is logged. The object
            // keeps whatever fields were set before it and does not get the inAppContent logical
            // type.
            try {
                JSONObject contentJson = new JSONObject(jsonContent);

                // Each key is applied only when present and not JSON null, so absent keys keep the
                // field defaults; for example, category stays the empty string.
                if (!contentJson.isNull("sm")) {
                    JSONObject smPayload = contentJson.getJSONObject("sm");

                    if (!smPayload.isNull("title")) {
                        this.title = smPayload.getString("title");
                    }
                    if (!smPayload.isNull("body")) {
                        this.content = smPayload.getString("body");
                    }
                    if (!smPayload.isNull("id")) {
                        this.messageId = smPayload.getString("id");
                    }

                    if (!smPayload.isNull("type")) {
                        this.type = SMContentType.fromInteger(smPayload.getInt("type"));
                    }

                    if (!smPayload.isNull("category")) {
                        this.category = smPayload.getString("category");
                    }

                    if (!smPayload.isNull("creation")) {
                        this.creationDate = smPayload.getLong("creation");
                    }

                    if (!smPayload.isNull("expiration")) {
                        this.expirationDate = smPayload.getLong("expiration");
                    }

                    if (!smPayload.isNull("display-mode")) {
                        // Only 0 maps to OnlyOnce; any other integer, such as 1 or 7, gives
                        // UntilReplaced. An absent key leaves displayMode null.
                        switch (smPayload.getInt("display-mode")) {
                            case 0:
                                this.displayMode = DisplayMode.OnlyOnce;
                                break;
                            default:
                                this.displayMode = DisplayMode.UntilReplaced;
                                break;
                        }
                    }

                    if (!smPayload.isNull("data")) {
                        // The value is taken as a string holding JSON and parsed by Gson into a
                        // string-to-string table; an empty string leaves customData unchanged.
                        String data = smPayload.getString("data");
                        if (!TextUtils.isEmpty(data)) {
                            this.customData = gson.fromJson(data, new TypeToken<Hashtable<String, String>>() {}.getType());
                        }
                    }
                    if (!smPayload.isNull("lnks")) {
                        String links = smPayload.getString("lnks");
                        if (!TextUtils.isEmpty(links)) {
                            this.links = gson.fromJson(links, SMLink[].class);
                        }
                    }

                    if (!smPayload.isNull("download")) {
                        // Only the integer 1 enables download; 0 or 2 leave it false.
                        this.download = smPayload.getInt("download") == 1;
                    }

                    // Set last, so it is reached only when every earlier step succeeded.
                    this.logicalType = LogicalType.inAppContent;
                }
            } catch (Exception e) {
                SMLog.e("SM_SDK", e.getMessage(), e);
            }
    }

    BitmapHelper getBitmapHelper() {
        return new BitmapHelper();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMInAppContent that = (SMInAppContent) o;

        // messageId must be non-null, because it is dereferenced here and in hashCode; all other
        // fields are ignored.
        return messageId.equals(that.messageId);
    }

    @Override
    public int hashCode() {
        return messageId.hashCode();
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        // Every read must match the type and position of its write in writeExternal; the dates and
        // flags were written boxed and come back as Long and Boolean objects.
        double version = (Double) i.readObject();

        this.title = (String) i.readObject();
        this.content = i.readObject();
        this.messageId = (String) i.readObject();
        this.type = (SMContentType) i.readObject();
        this.category = (String) i.readObject();
        this.creationDate = (Long) i.readObject();
        this.expirationDate = (Long) i.readObject();
        this.logicalType = (LogicalType) i.readObject();
        this.displayMode = (DisplayMode) i.readObject();
        this.seen = (Boolean) i.readObject();
        this.customData = (Hashtable<String, String>) i.readObject();
        this.links = (SMLink[]) i.readObject();

        // Streams below 1.5 end after the links, so download stays false and image stays null.
        if (version >= 1.5) {
            this.download = (Boolean) i.readObject();
            // The image bytes are always written from 1.5 and are decoded only when present.
            byte[] imageBytes = (byte[]) i.readObject();
            if (imageBytes != null) {
                this.image = getBitmapHelper().decodeBitmap(imageBytes);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        o.writeObject(this.smVersion);

        o.writeObject(this.title);
        o.writeObject(this.content);
        o.writeObject(this.messageId);
        o.writeObject(this.type);

        o.writeObject(this.category);
        o.writeObject(this.creationDate);
        o.writeObject(this.expirationDate);
        o.writeObject(this.logicalType);
        o.writeObject(this.displayMode);
        o.writeObject(this.seen);
        o.writeObject(this.customData);
        o.writeObject(this.links);
        o.writeObject(this.download);
        o.writeObject(getBitmapHelper().compressToBytes(this.image));
    }

    public String getId() {
        return this.messageId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getBody() {
        return (String) this.content;
    }

    public SMLink[] getLinks() {
        return this.links;
    }

    public SMContentType getType() {
        return this.type;
    }

    public String getCategory() {
        return this.category;
    }

    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    public long getCreationDate() {
        return this.creationDate;
    }

    public long getExpirationDate() {
        return this.expirationDate;
    }

    public boolean hasBeenSeen() {
        return this.seen;
    }

    public boolean hasBeenFirstSeenInCurrentSession() {
        return this.firstSeenInCurrentSession;
    }

    /**
     * Null when the restored stream predates 1.5 or carried no image bytes.
     */
    @Nullable
    public Bitmap getImage() {
        return this.image;
    }
}
