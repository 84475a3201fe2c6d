/*
 * Checks how annotation locations are written and read back. Node paths are written with each
 * index one higher and read back zero-based, with the character offset after a colon. Locations
 * are compared by node index, then by offset.
 */
package com.beldaza.reader.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Annotation paths as the server keeps them: one-based node indexes, read back zero-based. */
public class BaseRecordTest {

    @Test
    public void pointAndHighlightPathsRoundTrip() {
        // Each index is raised by one, so "/3/0/5" becomes "/4/1/6", and the offset 7 follows the
        // colon.
        String point = BaseRecord.buildPointLocation("OEBPS/Text/ch1.xhtml", "/3/0/5", 7);
        assertEquals("OEBPS/Text/ch1.xhtml#point(/4/1/6:7)", point);
        String[] chapter = new String[1], location = new String[1];
        int[] offset = new int[1];
        BaseRecord.parsePointLocation(point, chapter, location, offset);
        assertEquals("OEBPS/Text/ch1.xhtml", chapter[0]);
        assertEquals("/3/0/5", location[0]);
        assertEquals(7, offset[0]);

        // A highlight holds a start and an end. parseHighlight reads the start, "/1/0" at offset
        // 2.
        String highlight = BaseRecord.buildHighlightLocation("c", "/1/0", 2, "c", "/1/4", 9);
        BaseRecord.parseHighlight(highlight, chapter, location, offset);
        assertEquals("/1/0", location[0]);
        assertEquals(2, offset[0]);
        // parseBookmark on the same string reads the end, "/1/4" at offset 9.
        BaseRecord.parseBookmark(highlight, chapter, location, offset);
        assertEquals("/1/4", location[0]);
        assertEquals(9, offset[0]);
    }

    @Test
    public void locationsCompareByNodeIndexThenOffset() {
        // Indexes compare as numbers: 9 < 10, even though the text "9" sorts after "10".
        assertTrue(BaseRecord.compareLocations("/0/9", 0, "/0/10", 0) < 0);
        // With equal paths the offset decides, and 5 > 2 gives a positive result.
        assertTrue(BaseRecord.compareLocations("/0/3/1", 5, "/0/3/1", 2) > 0);
        assertEquals(0, BaseRecord.compareLocations("/0/3", 4, "/0/3", 4));
    }
}
