/*
 * Event tied to a message: it adds the triggering push ID and the message's logical type to
 * SMEvent's data. equals and hashCode extend the parent's comparison with these two fields.
 * Serialization appends its own section after the parent's, holding a format version, PushID and
 * the logical type.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventAction extends SMEvent {
    static final long serialVersionUID = 1;
    /**
     * Written ahead of this class's fields so that readers can tell how the logical type was
     * stored.
     */
    double actionFormatVersion = 1.40;
    /**
     * The ID of the event that triggered the in-App message
     *
     */
    public String PushID;
    BaseMessage.LogicalType logicalType = BaseMessage.LogicalType.push;

    public SMEventAction() {
        super();
    }

    /**
     * @param pushID The ID of the event that triggered the in-App message
     * @param logicalType The logical type of the message
     * @param data The Hashtable of data to attach to the event
     */
    public SMEventAction(String pushID, BaseMessage.LogicalType logicalType, Hashtable<String, String> data) {
        super(data,null);
        PushID = pushID;
        this.logicalType = logicalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventAction that = (SMEventAction) o;

        if (logicalType != that.logicalType) return false;
        return PushID != null ? PushID.equals(that.PushID) : that.PushID == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (PushID != null ? PushID.hashCode() : 0);
        result = 31 * result + logicalType.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must follow super.readExternal because the parent's fields come first in the stream.
        // From version 1.4 on, the logical type is stored as the enum. Older data holds a Boolean
        // instead, where true means inAppMessage and false means push. Data written by this class
        // carries 1.40, so it takes the enum branch.
        double version = (Double)in.readObject();
        PushID = (String) in.readObject();
        if (version >= 1.4) {
            logicalType = (BaseMessage.LogicalType) in.readObject();
        } else {
            if ((Boolean) in.readObject()) {
                logicalType = BaseMessage.LogicalType.inAppMessage;
            } else {
                logicalType = BaseMessage.LogicalType.push;
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(actionFormatVersion);
        out.writeObject(PushID);
        out.writeObject(logicalType);
    }
}
