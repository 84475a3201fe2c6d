/*
 * Checks that reading pages 4 and 5 in order, then jumping to page 9, saves a single span entry
 * for "book". The span's start and end times must differ by 5 s on page 4 plus page 5's 100 s
 * capped at 60 s. Time moves only through the main looper, so the test needs no real waiting.
 */
package com.beldaza.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** How page reading becomes reading spans; the tracker's clock is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.beldaza.tracking")
public class SimplePageTrackerTest {

    /**
     * Idling the main looper for this many seconds moves the Robolectric clock that the tracker
     * reads.
     */
    private static void read(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aSpanRunsOverPagesInOrderCountsEachPageUpToItsMaximumAndEndsAtAJump() {
        SimplePageTracker tracker = new SimplePageTracker(new TrackingConfig("book", 10, 2, 60));
        Map<String, List<PageEntry>> stored = new HashMap<>();

        tracker.startPage(4);
        read(5);
        tracker.startPage(5);
        read(100);
        // Page 9 does not follow page 5, so this start closes the span, and the 1 s on page 9 is
        // not in the one stored entry.
        tracker.startPage(9);
        read(1);
        tracker.saveEntries(new EntryStore() {
            public List<PageEntry> getEntries(String key) { return stored.get(key); }
            public Map<String, List<PageEntry>> getAllEntries() { return stored; }
            public void putEntries(String key, List<PageEntry> entries) { stored.put(key, entries); }
            public boolean isAvailable() { return !stored.isEmpty(); }
        });

        assertEquals(1, stored.get("book").size());
        // From page 4's start (page 3 read, 0.3) to page 5's end (0.5): 5 s, then 60 of page 5's 100 s.
        String[] span = stored.get("book").get(0).getKey().split(":0\\.3\\.\\.|:0\\.5$");
        assertEquals(2, span.length);
        // The gap is in milliseconds: 5000 on page 4 plus 60000 on page 5 gives 65000.
        assertEquals(65000, Long.parseLong(span[1]) - Long.parseLong(span[0]));
    }
}
