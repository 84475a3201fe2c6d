/*
 * A bookmark on a page. The inherited text serves as its location and textIndex as its offset,
 * joined as "location:offset" for both ends. A stored offset of -1 means it is not yet computed.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class Bookmark extends Annotation
{
    protected int offset = 0;
    protected int pageNumber = 0;

    /**
     * reset() runs first and sets offset to -1, text to null and textIndex to -1, so a new
     * bookmark gives "null:-1" until restore fills it.
     */
    public Bookmark(int pageNumber)
    {
        reset();
        this.pageNumber = pageNumber;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * The bookmarked place as "location:offset", where it starts and ends alike.
     */
    public String getStartPosition()
    {
        return text + ":" + textIndex;
    }

    public String getEndPosition()
    {
        return getStartPosition();
    }

    /**
     * Leaves pageNumber and offset unchanged.
     */
    public void restore(int id, Date date, String text, int textIndex)
    {
        super.setFields(id, date, text, textIndex);
    }

    @Override
    public void reset()
    {
        super.reset();
        resetOffset();
        pageNumber = 0;
    }

    public void resetOffset()
    {
        offset = -1;
    }
}
