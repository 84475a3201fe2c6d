package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Button response carrying media as bytes, as a URL, or both. The label is fixed to "Response" and
 * the actionType is MediaEvent.
 */
class SMEventMedia extends SMEventButtonClick {
	static final long serialVersionUID = 1;
	double mediaFormatVersion = 1.30;
	/**
	 * The byte array of the content to upload to the server
	 */
	byte [] mediaData;
	/**
	 * The file name of the media
	 */
	String mediaName = "";
	/**
	 * Set to true when the content is given by an url
	 */
	boolean isUrlContent = false;
    /**
     * When is set, the content will be an url to a raw file (zip, txt, ...)
     */
    String mediaUrl;

	public SMEventMedia(){
		super();
	}
    /**
     * Constructor
     *
     * @param mediaUrl The Url of the content
     * @param btnID The ID that was set for the button
     * @param pushID The ID of the event that triggered the in-App message
     * @param logicalType The logical type of the message
     * @param data The Hashtable of data to attach to the event
     * @param btnData The Hashtable of data attached to the button
     */
	public SMEventMedia(String btnID, String pushID, BaseMessage.LogicalType logicalType,
						Hashtable<String, String> data, Hashtable<String, String> btnData, String mediaUrl) {
		super(btnID, "Response", pushID, logicalType, data, btnData);
		actionType = SMEventActionEnum.MediaEvent;
		this.mediaUrl = mediaUrl;
        // Only this constructor sets isUrlContent; mediaData stays null.
        isUrlContent = true;
	}

    /**
     * Constructor
     *
     * @param mediaData The byte array of the content to upload to the server
     * @param btnID The ID that was set for the button
     * @param pushID The ID of the event that triggered the in-App message
     * @param logicalType The logical type of the message
     * @param data The Hashtable of data to attach to the event
     * @param btnData The Hashtable of data attached to the button
     */
	public SMEventMedia(String btnID, String pushID, BaseMessage.LogicalType logicalType,
						Hashtable<String, String> data, Hashtable<String, String> btnData,
						byte[] mediaData) {
		super(btnID, "Response", pushID, logicalType, data, btnData);
		actionType = SMEventActionEnum.MediaEvent;
		this.mediaData = mediaData;
		// With bytes only, mediaUrl becomes "" and isUrlContent stays false.
		mediaUrl = "";
	}


    /**
     * Constructor
     *
     * @param mediaData The byte array of the content to upload to the server
     * @param mediaUrl The Url of the content
     * @param btnID The ID that was set for the button
     * @param pushID The ID of the event that triggered the in-App message
     * @param logicalType The logical type of the message
     * @param data The Hashtable of data to attach to the event
     * @param btnData The Hashtable of data attached to the button
     */
    public SMEventMedia(String btnID, String pushID, BaseMessage.LogicalType logicalType,
                        Hashtable<String, String> data, Hashtable<String, String> btnData,
                        byte[] mediaData, String mediaUrl) {
        // isUrlContent stays false here even though a URL is given.
        super(btnID, "Response", pushID, logicalType, data, btnData);
        actionType = SMEventActionEnum.MediaEvent;
        this.mediaData = mediaData;
        this.mediaUrl = mediaUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventMedia that = (SMEventMedia) o;

        if (isUrlContent != that.isUrlContent) return false;
        // Arrays.equals compares byte contents; two null arrays count as equal.
        if (!Arrays.equals(mediaData, that.mediaData)) return false;
        if (mediaName != null ? !mediaName.equals(that.mediaName) : that.mediaName != null)
            return false;
        return mediaUrl != null ? mediaUrl.equals(that.mediaUrl) : that.mediaUrl == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mediaData != null ? Arrays.hashCode(mediaData) : 0);
        result = 31 * result + (mediaName != null ? mediaName.hashCode() : 0);
        result = 31 * result + (mediaUrl != null ? mediaUrl.hashCode() : 0);
        result = 31 * result + (isUrlContent ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Read only to advance the stream past mediaFormatVersion.
        double version = (Double)in.readObject();
        mediaData = (byte[])in.readObject();
        mediaName = (String)in.readObject();
        mediaUrl = (String)in.readObject();
        isUrlContent = (Boolean)in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(mediaFormatVersion);
        // The whole byte array is written inline, so the serialized event grows by the media size.
        out.writeObject(mediaData);
        out.writeObject(mediaName);
        out.writeObject(mediaUrl);
        out.writeObject(isUrlContent);
    }
}
