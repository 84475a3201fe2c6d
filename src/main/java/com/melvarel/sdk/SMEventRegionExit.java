/*
 * Region-exit event with the RegionOnLeave action type; after the transition base class data it
 * writes one extra format-version entry.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

class SMEventRegionExit extends SMEventRegionTransition
{
    static final long serialVersionUID = 1L;
    double exitFormatVersion = 1.5d;

    public SMEventRegionExit()
    {
        super();
    }

    public SMEventRegionExit(String regionId)
    {
        super(regionId);
        this.actionType = SMEventActionEnum.RegionOnLeave;
    }

    @Override
    public void readExternal(ObjectInput i) throws IOException, ClassNotFoundException
    {
        super.readExternal(i);

        // The version entry is consumed so the read stays aligned with what writeExternal emitted;
        // no field depends on its value.
        double version = (Double) i.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput o) throws IOException
    {
        super.writeExternal(o);

        o.writeObject(this.exitFormatVersion);
    }
}
