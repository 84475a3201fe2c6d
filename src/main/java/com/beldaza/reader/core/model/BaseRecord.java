/*
 * Base for persisted records that hold an id and a date, plus static helpers for location strings.
 * compareLocations orders slash-separated paths and then their offsets. The parse methods turn
 * "name#point(/a/b:off)" strings into a name, a path and an offset, lowering every path index by
 * one. The build methods raise each index by one, so parsing a built string gives back the same
 * path. collectTimes and collectTimeList gather the millisecond dates of records.
 */
package com.beldaza.reader.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

public abstract class BaseRecord implements Serializable
{
    private static final int COMPARE_EQUALS = 0;
    private static final int COMPARE_LESSTHAN = -1;
    private static final int COMPARE_GREATERTHAN = 1;

    protected int id;
    /**
     * The epoch date marks a record with no date yet; reset puts it back.
     */
    protected Date date = new Date(0);

    public int getId()
    {
        return id;
    }

    public Date getDate()
    {
        return date;
    }

    public void updateDate()
    {
        date = new Date();
    }

    protected void setIdAndDate(int id, Date date)
    {
        this.id = id;
        this.date = date;
    }

    public void reset()
    {
        id = 0;
        date = new Date(0);
    }

    /**
     * Returns negative, zero or positive. Only the part from the first "/0" onward is compared. A
     * location without it sorts before one that has it, and two without it are equal whatever
     * their offsets.
     */
    public static int compareLocations(String loc1, int off1, String loc2, int off2)
    {
        int compare, i1, i2;

        compare = COMPARE_EQUALS;

        i1 = loc1.indexOf("/0");
        i2 = loc2.indexOf("/0");

        if (i1 == -1 && i2 == -1)
        {
            compare = COMPARE_EQUALS;
        }
        else if (i1 == -1)
        {
            compare = COMPARE_LESSTHAN;
        }
        else if (i2 == -1)
        {
            compare = COMPARE_GREATERTHAN;
        }
        else if (i1 != i2)
        {
            compare = COMPARE_LESSTHAN;
        }
        else
        {
            // Walks both strings from the shared "/0" index to the first differing character; if
            // none differs over the shorter length, the offsets decide.
            for (;i1 < loc1.length() && i1 < loc2.length(); i1++)
            {
                if (loc1.charAt(i1) != loc2.charAt(i1))
                {
                    // At a difference, the segment that runs further to the next '/' counts as
                    // greater, so numeric indices compare by size: "x/0/3/12" against "x/0/3/9"
                    // differs at index 6, the segments end at 8 and 7, and the result is greater.
                    int j1 = loc1.indexOf('/', i1);
                    if (j1 == -1)
                    {
                        j1 = loc1.length();
                    }
                    int j2 = loc2.indexOf('/', i1);
                    if (j2 == -1)
                    {
                        j2 = loc2.length();
                    }
                    if (j1 < j2)
                    {
                        compare = COMPARE_LESSTHAN;
                    }
                    else if (j1 > j2)
                    {
                        compare = COMPARE_GREATERTHAN;
                    }
                    else
                    {
                        // Segments of the same length compare as strings, which matches numeric
                        // order for equal digit counts; String.compareTo may return values other
                        // than -1 and 1.
                        String t1 = loc1.substring(i1, j1);
                        String t2 = loc2.substring(i1, j2);
                        compare = t1.compareTo(t2);
                    }
                    return compare;
                }
            }
            if (off1 < off2)
            {
                compare = COMPARE_LESSTHAN;
            }
            else if (off1 > off2)
            {
                compare = COMPARE_GREATERTHAN;
            }
            else
            {
                compare = COMPARE_EQUALS;
            }
        }
        return compare;
    }
    // Mark-1: #HL|#point(/4/1/502/98/72/5:0)|#point(/4/1/504/20/34/10:39)

    public static void parseHighlight(String loc, String[] names, String[] locations, int[] offsets)
    {
        parseLocation(true, loc, names, locations, offsets);
    }

    public static void parseBookmark(String loc, String[] names, String[] locations, int[] offsets)
    {
        parseLocation(false, loc, names, locations, offsets);
    }

    /**
     * For a highlight the first point sits between the "#HL|" prefix and the last '|'; for a
     * bookmark the point is whatever follows the last '|'.
     */
    private static void parseLocation(boolean highlight, String location, String[] names, String[] locations, int[] offsets)
    {
        location = location.trim();
        int sepIndex = location.lastIndexOf('|');
        String point = (highlight) ? location.substring("#HL|".length(), sepIndex) :  location.substring(sepIndex + 1);
        parsePointLocation(point, names, locations, offsets);
    }

    /**
     * Writes into index 0 of each output array. Example: "book#point(/5/2:10)" gives name "book",
     * path "/4/1" and offset 10; the last ':' splits path from offset, and the final character,
     * the closing parenthesis, is dropped.
     */
    public static void parsePointLocation(String loc, String[] names, String[] locations, int[] offsets)
    {
        loc = loc.trim();
        int index0 = loc.indexOf('#');
        names[0] = loc.substring(0, index0);
        String point = "#point(";
        index0 += point.length();
        int index = loc.lastIndexOf(':');
        locations[0] = loc.substring(index0, index);
        locations[0] = decrementPathIndices(locations[0]);
        offsets[0] = Integer.parseInt(loc.substring(index + 1, loc.length() - 1));
    }

    private static String decrementPathIndices(String loc)
    {
        loc = loc.trim();
        StringBuilder builder = new StringBuilder();
        // Splitting "/5/2" yields an empty first token, so the loop starts at 1; a non-numeric
        // segment makes Integer.parseInt throw NumberFormatException.
        String[] tokens = loc.split("/");
        for (int i = 1; i < tokens.length; i++)
        {
            int n = Integer.parseInt(tokens[i]);
            builder.append("/" + (n - 1));
        }
        return builder.toString();
    }

    public static String buildHighlightLocation(String book1, String loc1, int off1, String book2, String loc2, int off2)
    {
        return "#HL|" + buildPointLocation(book1, loc1, off1) + "|" + buildPointLocation(book2, loc2, off2);
    }

    /**
     * Example: "book", "/4/1" and 10 give "book#point(/5/2:10)".
     */
    public static String buildPointLocation(String book, String path, int off)
    {
        String point = "#point(";
        path = incrementPathIndices(path);
        String offset = ":" + off;
        return book + point + path + offset + ")";
    }

    private static String incrementPathIndices(String loc)
    {
        loc = loc.trim();
        StringBuilder builder = new StringBuilder();
        String[] tokens = loc.split("/");
        for (int i = 1; i < tokens.length; i++)
        {
            int n = Integer.parseInt(tokens[i]);
            builder.append("/" + (n + 1));
        }
        return builder.toString();
    }

    /**
     * With a null or empty list the given set comes back as is, possibly null; otherwise a null
     * set is replaced by a new one. Equal times collapse into one entry.
     */
    public static HashSet<Long> collectTimes(LinkedList<? extends BaseRecord> list, HashSet<Long> times)
    {
        if (list == null || list.isEmpty())
        {
            return times;
        }
        if (times == null)
        {
            times = new HashSet<Long>();
        }
        for (BaseRecord base : list)
        {
            times.add(base.getDate().getTime());
        }
        return times;
    }

    /**
     * Same contract as collectTimes, but the list keeps duplicate times, in iteration order.
     */
    public static LinkedList<Long> collectTimeList(LinkedList<? extends BaseRecord> list, LinkedList<Long> times)
    {
        if (list == null || list.isEmpty())
        {
            return times;
        }
        if (times == null)
        {
            times = new LinkedList<Long>();
        }
        for (BaseRecord base : list)
        {
            times.add(base.getDate().getTime());
        }
        return times;
    }
}
