/*
 * Base for region-related events: it keeps a region id and serializes it after the generic event
 * data, preceded by a format version. Equality and hashing extend the base checks with the region
 * id, so equal subclass instances must also share it.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventRegionTransition extends SMEvent
{
    static final long serialVersionUID = 1L;
    double version = 1.5d;

    public String regionId;

    public SMEventRegionTransition()
    {
        super();
    }

    public SMEventRegionTransition(String regionId)
    {
        // Passes null for both base constructor arguments.
        super(null, null);
        this.regionId = regionId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventRegionTransition that = (SMEventRegionTransition) o;

        // regionId must be non-null here and in hashCode, because both dereference it directly.
        return regionId.equals(that.regionId);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + regionId.hashCode();
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        // This local shadows the field: the stored version is consumed to keep the stream aligned,
        // and the field keeps its initial 1.5.
        double version = (Double) i.readObject();
        this.regionId = (String) i.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(this.version);
        o.writeObject(this.regionId);
    }
}
