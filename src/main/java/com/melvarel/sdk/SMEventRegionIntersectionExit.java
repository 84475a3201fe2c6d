/*
 * Event for leaving a region intersection, identified by a region public id held in the base class
 * plus a numeric intersection id. Equality and hashing add the intersection id to the base class
 * checks. The serialized form appends a format version, then the id as a primitive long.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventRegionIntersectionExit extends SMEventRegionTransition
{
    static final long serialVersionUID = 1L;
    double intersectionExitFormatVersion = 1.5d;
    /**
     * Zero until set by the two-argument constructor or by readExternal.
     */
    long   intersectionId;

    public SMEventRegionIntersectionExit()
    {
        super();
    }

    public SMEventRegionIntersectionExit(String publicId, long intersectionId)
    {
        super(publicId);

        this.intersectionId = intersectionId;
        this.actionType = SMEventActionEnum.RegionIntersectionExit;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SMEventRegionIntersectionExit that = (SMEventRegionIntersectionExit) o;

        return intersectionId == that.intersectionId;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does: for id 1L<<32 the high
        // word 1 is xored with the low word 0, giving 1.
        result = 31 * result + (int) (intersectionId ^ (intersectionId >>> 32));
        return result;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        double version = (Double) i.readObject();
        // Read with readLong to match the primitive writeLong entry in writeExternal.
        this.intersectionId = i.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(this.intersectionExitFormatVersion);

        o.writeLong(this.intersectionId);
    }
}
