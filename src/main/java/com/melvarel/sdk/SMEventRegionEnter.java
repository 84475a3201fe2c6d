/*
 * Region-entry event: the region constructor stores the id through the transition base class and
 * sets the RegionOnEnter action type.
 */
package com.melvarel.sdk;

class SMEventRegionEnter extends SMEventRegionTransition
{
    static final long serialVersionUID = 1L;
    double enterFormatVersion = 1.5d;

    public SMEventRegionEnter()
    {
        super();
    }

    public SMEventRegionEnter(String regionId)
    {
        super(regionId);
        this.actionType = SMEventActionEnum.RegionOnEnter;
    }
}
