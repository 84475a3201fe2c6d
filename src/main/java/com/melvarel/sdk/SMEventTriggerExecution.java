/*
 * Trigger execution request tied to a region: the base class stores the region public id, and this
 * class adds a trigger id and a payload string. Equality and hashing include both strings.
 * Serialization appends a format version, the trigger id and the payload, in that order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventTriggerExecution extends SMEventRegionTransition
{
    static final long serialVersionUID = 1L;
    double triggerFormatVersion = 1.5d;
    String triggerId;
    String payload;

    public SMEventTriggerExecution()
    {
        super();
    }

    public SMEventTriggerExecution(String triggerId, String regionPublicId, String payload)
    {
        super(regionPublicId);

        this.actionType = SMEventActionEnum.TriggerExecutionRequest;

        this.triggerId = triggerId;
        this.payload = payload;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventTriggerExecution that = (SMEventTriggerExecution) o;

        // triggerId and payload must be non-null, because equals and hashCode dereference them
        // directly.
        if (!triggerId.equals(that.triggerId)) return false;
        return payload.equals(that.payload);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + triggerId.hashCode();
        result = 31 * result + payload.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        // The version entry is read only to reach the two strings, which are then taken in the
        // same order writeExternal wrote them.
        double version = (Double) i.readObject();

        this.triggerId = (String) i.readObject();
        this.payload = (String) i.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(this.triggerFormatVersion);

        o.writeObject(this.triggerId);
        o.writeObject(this.payload);
    }
}
