/*
 * A highlighted range with a note, a layout position and anchor, and an order fixed at
 * construction. Ranges are compared as "location:offset" strings, by start and then by end,
 * through BaseRecord.compareLocations.
 */
package com.beldaza.reader.core.model;

import java.util.Date;

public class Highlight extends PositionRecord
{
    protected String note;
    protected int position = 0;
    protected int anchor = -1;
    protected int order = 0;

    /**
     * reset() sets position 0, anchor -1 and order 0 before the given order is stored, so order
     * stays 0 only when 0 is passed; BookAnnotations.updateHighlight refuses such highlights.
     */
    public Highlight(int order)
    {
        reset();
        this.order = order;
    }

    public void setValues(int id, Date date, String startLocation, int startOffset, String endLocation, int endOffset,
                          String label, String note)
    {
        super.setValues(id, date, startLocation, startOffset, endLocation, endOffset, label);
        this.note = note;
    }

    /**
     * A null note and an empty string both count as empty.
     */
    public boolean isNoteEmpty()
    {
        return note == null || note.isEmpty();
    }

    public String getNote()
    {
        return note;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getAnchor()
    {
        return anchor;
    }

    public void setAnchor(int anchor)
    {
        this.anchor = anchor;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * Where the highlight starts and ends, as "location:offset".
     */
    public String getStartPosition()
    {
        return startLocation + ":" + startOffset;
    }

    public String getEndPosition()
    {
        return endLocation + ":" + endOffset;
    }

    /**
     * A highlight whose both ends are known.
     */
    public boolean isComplete()
    {
        return startLocation != null && endLocation != null;
    }

    /**
     * Orders two ranges ("location:offset" positions) by where they start in the chapter, then by
     * where they end.
     */
    public static int compareRanges(String start1, String end1, String start2, String end2)
    {
        int compare = comparePositions(start1, start2);
        return compare != 0 ? compare : comparePositions(end1, end2);
    }

    /**
     * The last ':' splits each position, so "x/0/4:12" becomes location "x/0/4" and offset 12. A
     * position without ':' makes substring throw.
     */
    private static int comparePositions(String position1, String position2)
    {
        int colon1 = position1.lastIndexOf(':');
        int colon2 = position2.lastIndexOf(':');
        return compareLocations(position1.substring(0, colon1), Integer.parseInt(position1.substring(colon1 + 1)),
                position2.substring(0, colon2), Integer.parseInt(position2.substring(colon2 + 1)));
    }

    /**
     * Also clears the inherited id, date, locations and offsets through super.reset(), and returns
     * order to 0.
     */
    @Override
    public void reset()
    {
        super.reset();
        note = null;
        resetPosition();
        order = 0;
    }

    /**
     * Clears only layout values; locations and the note are kept.
     */
    public void resetPosition()
    {
        position = 0;
        anchor = -1;
    }
}
