package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Click on a message button, adding the button's id, label and data to the action fields. Its
 * actionType is ClickButton.
 */
class SMEventButtonClick extends SMEventAction {
    static final long serialVersionUID = 1;
    double buttonFormatVersion = 1.30;
    /**
     * The ID that was set for the button
     */
	public String BtnID;
    /**
     * The name given to the button
     */
	public String BtnLabel;
	/**
	 * The Hashtable of data attached to the button
     */
	public Hashtable<String, String> BtnData;
	
	public SMEventButtonClick(){
		super();
	}

    /**
     * Constructor
     *
     * @param btnID The ID that was set for the button
     * @param btnLabel The label given to the button
     * @param pushID The ID of the event that triggered the in-App message
     * @param logicalType The logical type of the message
     * @param data The Hashtable of data to attach to the event
     * @param btnData The Hashtable of data attached to the button
     */
	public SMEventButtonClick(String btnID, String btnLabel, String pushID, BaseMessage.LogicalType logicalType,
							  Hashtable<String, String> data, Hashtable<String, String> btnData) {
		super(pushID, logicalType, data);
		// Set after super() so it replaces the default UserCustomEvent. Subclasses set their own
		// actionType again after this constructor.
		actionType = SMEventActionEnum.ClickButton;
		BtnID = btnID;
		BtnLabel = btnLabel;
		BtnData = btnData;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventButtonClick that = (SMEventButtonClick) o;

        // Button fields are compared null-safely, on top of the parent's timestamp, type, data,
        // PushID and logicalType.
        if (BtnID != null ? !BtnID.equals(that.BtnID) : that.BtnID != null) return false;
        if (BtnLabel != null ? !BtnLabel.equals(that.BtnLabel) : that.BtnLabel != null)
            return false;
        return BtnData != null ? BtnData.equals(that.BtnData) : that.BtnData == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (BtnID != null ? BtnID.hashCode() : 0);
        result = 31 * result + (BtnLabel != null ? BtnLabel.hashCode() : 0);
        result = 31 * result + (BtnData != null ? BtnData.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The version is not used, but it must still be read so the following fields line up with
        // what writeExternal wrote.
        double version = (Double)in.readObject();
        BtnID = (String) in.readObject();
        BtnLabel = (String) in.readObject();
        BtnData = ((Hashtable<String, String>) in.readObject());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Order: parent fields, buttonFormatVersion, BtnID, BtnLabel, BtnData.
        super.writeExternal(out);
        out.writeObject(buttonFormatVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}
