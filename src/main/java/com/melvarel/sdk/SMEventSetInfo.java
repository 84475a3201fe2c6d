/*
 * SetInfo request event carrying an enabled flag and a persistent flag; each constructor sets the
 * SetInfo action type. Its serialized form adds a version, then enabled as a boxed Boolean and
 * persistent as a primitive, and reading gates each field on the stored version.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventSetInfo extends SMEvent {
    static final long serialVersionUID = 1L;
    double  version   = 1.5d;
    boolean enabled   = false;
    boolean persistent;

    public SMEventSetInfo() {
        super(null, null);
        this.actionType = SMEventActionEnum.SetInfo;
    }

    public SMEventSetInfo(SMCallback callback, boolean persistent) {
        super(null, callback);
        this.actionType = SMEventActionEnum.SetInfo;
        this.persistent = persistent;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventSetInfo that = (SMEventSetInfo) o;

        return enabled == that.enabled && persistent == that.persistent;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (persistent ? 1 : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        try {
            double version = (Double) i.readObject();
            // Version gates: a 1.41 stream supplies enabled only and leaves persistent false, a
            // 1.5 stream supplies both, and below 1.41 neither is read.
            if (version >= 1.41) {
                enabled = (Boolean) i.readObject();
            }

            if (version >= 1.5) {
                persistent = i.readBoolean();
            }
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Deserialization of earlier event in 1.4.1");
        }
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(this.version);
        o.writeObject(this.enabled);
        o.writeBoolean(persistent);
    }
}
