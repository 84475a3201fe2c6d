/*
 * A position record whose start and end lie at the same location, differing only by offset.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class PageLocation extends PositionRecord
{
    public PageLocation()
    {
    }

    public void setSimpleValues(int id, Date date, String startLocation, int startOffset, int endOffset, String label)
    {
        super.setValues(id, date, startLocation, startOffset, startLocation, endOffset, label);
    }
}
