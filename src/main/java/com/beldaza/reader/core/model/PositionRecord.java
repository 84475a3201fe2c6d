/*
 * A record that spans from a start location and offset to an end location and offset, with a
 * label.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public abstract class PositionRecord extends BaseRecord
{
    protected String startLocation;
    protected int startOffset;
    protected String endLocation;
    protected int endOffset;
    protected String label;

    /**
     * Sets every field in one call. Subclasses expose it under their own names, and PageLocation
     * passes one location for both ends.
     */
    protected void setValues(int id, Date date, String startLocation, int startOffset, String endLocation, int endOffset, String label)
    {
        super.setIdAndDate(id, date);
        this.startLocation = startLocation;
        this.startOffset = startOffset;
        this.endLocation = endLocation;
        this.endOffset = endOffset;
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public String getStartLocation()
    {
        return startLocation;
    }

    public int getStartOffset()
    {
        return startOffset;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    public int getEndOffset()
    {
        return endOffset;
    }

    /**
     * Locations become null and offsets -1, which Highlight.isComplete reads as incomplete; the
     * label keeps its value.
     */
    @Override
    public void reset()
    {
        super.reset();
        startLocation = null;
        startOffset = -1;
        endLocation = null;
        endOffset = -1;
    }
}
