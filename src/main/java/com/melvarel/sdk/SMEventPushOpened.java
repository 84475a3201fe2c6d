/*
 * Records that a push or in-app content message was opened, extending the generic action event
 * with an optional display mode. The in-app constructor fixes the logical type to inAppContent and
 * stores the mode, while the push constructor leaves the mode null. The serialized form appends a
 * format version and the mode after the superclass data, and reading tolerates streams that lack
 * them.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class SMEventPushOpened extends SMEventAction {
    static final long serialVersionUID = 1L;
    /**
     * Written just before displayMode; readExternal reads the mode only when the stored value is
     * at least 1.4.
     */
    private double                 smVersion  = 1.4;
    SMInAppContent.DisplayMode displayMode;

    public SMEventPushOpened()
    {
        super();
    }

    public SMEventPushOpened(String pushId, BaseMessage.LogicalType logicalType, Hashtable<String, String> customData)
    {
        super(pushId, logicalType, customData);

        this.actionType = SMEventActionEnum.PushOpened;
    }

    public SMEventPushOpened(String pushId, Hashtable<String, String> customData, SMInAppContent.DisplayMode displayMode)
    {
        super(pushId, BaseMessage.LogicalType.inAppContent, customData);

        this.actionType = SMEventActionEnum.PushOpened;
        this.displayMode = displayMode;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventPushOpened that = (SMEventPushOpened) o;

        // Compared by identity, which is exact for enum constants; two null modes count as equal.
        return displayMode == that.displayMode;

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (displayMode != null ? displayMode.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        // A stream with no version entry after the superclass data makes this read throw; the
        // catch logs it and leaves displayMode null, so such events still load.
        try {
            double version = (Double) i.readObject();
            if (version >= 1.4) {
                displayMode = (SMInAppContent.DisplayMode) i.readObject();
            }
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Deserialization of 1.3 event in 1.4");
        }
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(smVersion);
        o.writeObject(displayMode);
    }
}
