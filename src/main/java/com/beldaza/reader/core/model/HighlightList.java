/*
 * Collects scroll ranges for a book, each a start and end fraction with press and release times.
 * addRange drops invalid input. Otherwise it either lets the last range absorb the new one or
 * appends it. formatRanges and appendRanges turn ranges into text, and extractRangeText takes part
 * of such text back out.
 */
package com.beldaza.reader.core.model;

import java.util.LinkedList;

public class HighlightList
{
    protected LinkedList<ScrollPosition> ranges = new LinkedList<ScrollPosition>();
    protected Book book;

    public HighlightList(Book book)
    {
        this.book = book;
    }

    public Book getBook()
    {
        return book;
    }

    /**
     * Both scroll values must lie in 0..1 with start strictly before end, and both times must be
     * positive with press before release. (0.5, 0.5, 3, 4) fails because the range is empty.
     */
    public static boolean isValidRange(float startScroll, float endScroll, long vPressedTime, long vReleasedTime)
    {
        return (startScroll >= 0 && startScroll <= 1) && (endScroll >= 0 && endScroll <= 1) &&
               (startScroll < endScroll) && (vPressedTime > 0) && (vReleasedTime > 0) && (vPressedTime < vReleasedTime);
    }

    /**
     * Ranges that fail the check are dropped silently. When the list already holds ranges,
     * ScrollPosition.updateIfMatches is tried on the last one first, and only when it returns
     * false is a new ScrollPosition appended.
     */
    public void addRange(float startScroll, float endScroll, long vPressedTime, long vReleasedTime)
    {
        if (!isValidRange(startScroll, endScroll, vPressedTime, vReleasedTime))
        {
            return;
        }
        // Try to merge with last highlight
        if (!ranges.isEmpty() && ScrollPosition.updateIfMatches(ranges.getLast(), startScroll, endScroll, vPressedTime, vReleasedTime))
        {
        }
        // Add new range
        else
        {
            ScrollPosition range = new ScrollPosition(startScroll, endScroll, vPressedTime, vReleasedTime);
            ranges.add(range);
        }
    }

    public LinkedList<ScrollPosition> getRanges()
    {
        return ranges;
    }

    public void clearRanges()
    {
        ranges.clear();
    }

    public boolean hasRanges()
    {
        return !ranges.isEmpty();
    }

    /**
     * Each element is "pressedTime:start..releasedTime:end", and every element after the
     * first gets a leading comma. A range (0.1, 0.2, 5, 9) followed by (0.3, 0.4, 10, 12) gives
     * "5:0.1..9:0.2" and ",10:0.3..12:0.4".
     */
    public static LinkedList<String> formatRanges(LinkedList<ScrollPosition> ranges)
    {
        LinkedList<String> highlights = new LinkedList<String>();
        boolean first = true;
        for (ScrollPosition range : ranges)
        {
            float startScroll = range.getStart();
            float endScroll = range.getEnd();
            long vPressedTime = range.getPressedTime();
            long vReleasedTime = range.getReleasedTime();
            String highlight = (first) ? "" : ",";
            highlights.add(highlight + vPressedTime + ":" + startScroll + ".." + vReleasedTime + ":" + endScroll);
            first = false;
        }
        return highlights;
    }

    /**
     * A null sequence counts as empty, and with no ranges the sequence comes back unchanged. One
     * comma joins the old text to the new, and formatRanges supplies the commas between new
     * ranges: "a" plus (0.3, 0.4, 10, 12) gives "a,10:0.3..12:0.4".
     */
    public static String appendRanges(String sequence, LinkedList<ScrollPosition> ranges)
    {
        StringBuilder builder = new StringBuilder();
        if (sequence != null)
        {
            builder.append(sequence);
        }
        LinkedList<String> highlights = formatRanges(ranges);
        if (!highlights.isEmpty())
        {
            if (builder.length() > 0)
            {
                builder.append(',');
            }
            for (String sc : highlights)
            {
                builder.append(sc);
            }
        }
        return builder.toString();
    }

    /**
     * Example: "ab,cd,ef" has length 8, its second half is "d,ef", and the result is "ef". Without
     * a comma in the second half, indexOf gives -1 and the whole half is returned.
     */
    public static String extractRangeText(String sequence)
    {
        // Text after the first comma of the second half
        String half = sequence.substring(sequence.length()/2);
        int comma = half.indexOf(',');
        return half.substring(comma + 1);
    }
}
