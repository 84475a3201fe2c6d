/*
 * Event for entering a region intersection: it reuses the transition base class for the id and
 * sets the RegionIntersectionEnter action type.
 */
package com.melvarel.sdk;

class SMEventRegionIntersectionEnter extends SMEventRegionTransition
{
    static final long serialVersionUID = 1L;
    double intersectionEnterFormatVersion = 1.5d;

    public SMEventRegionIntersectionEnter()
    {
        super();
    }

    public SMEventRegionIntersectionEnter(String regionId)
    {
        super(regionId);
        this.actionType = SMEventActionEnum.RegionIntersectionEnter;
    }
}
