/*
 * Holds one reading span: a last-seen time, a score, and a text key built from the start time and
 * scores. recordEntry sets a "start:score" key, addActiveSeconds accumulates time, and updateKey
 * appends "..end:score" or clears the key when no time was added. mergeEntries folds several
 * entries into one whose key joins theirs with commas.
 */
package com.beldaza.tracking;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PageEntry {

    /**
     * startMillis and activeSeconds only feed the key; mergeEntries reads lastMillis, score and
     * key.
     */
    private long lastMillis;
    private double score;
    private String key;
    private double activeSeconds;
    private long startMillis;

    public long getLastMillis() {
        return lastMillis;
    }

    public void setLastMillis(long lastMillis) {
        this.lastMillis = lastMillis;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Remembers start for updateKey; e.g. 1000 and 0.4 give the key "1000:0.4".
     */
    public void recordEntry(long start, double score) {
        startMillis = start;
        setKey(startMillis + ":" + score);
    }

    public void updateKey(double score) {
        if (hasActiveTime()) {
            // Example: start 1000 ms with 2.5 active seconds gives end 3500, and with score 0.5
            // the key becomes "1000:0.4..3500:0.5".
            long end = (long)(startMillis + 1000.0 * activeSeconds);
            setKey(key + ".." + end + ":" + score);
        } else {
            // A null key makes hasKey false, which is how callers drop spans with no time.
            setKey(null);
        }
    }

    public void addActiveSeconds(double seconds) {
        activeSeconds += seconds;
    }

    public boolean hasKey() {
        return key != null;
    }

    public boolean hasActiveTime() {
        return activeSeconds > 0;
    }

    /**
     * Needs a non-empty list, because get(size - 1) and Collections.max both throw on an empty
     * one. lastMillis is the largest in the list, score is the last element's, and the key joins
     * all keys in list order.
     */
    public static PageEntry mergeEntries(List<PageEntry> entries) {
        PageEntry entry = new PageEntry();
        entry.setLastMillis(maxLastMillis(entries));
        entry.setScore(entries.get(entries.size() - 1).score);
        entry.setKey(joinKeys(entries));
        return entry;
    }

    private static String joinKeys(List<PageEntry> entries) {
        StringBuilder builder = new StringBuilder();
        for (PageEntry entry : entries) {
            // Each key is followed by a comma; a null key appends the text "null".
            builder.append(entry.getKey()).append(',');
        }
        // Drops the trailing comma, so keys "a" and "b" give "a,b".
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    private static long maxLastMillis(List<PageEntry> entries) {
        PageEntry max = (PageEntry) Collections.max(entries, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareLastMillis((PageEntry) o1, (PageEntry) o2);
            }

            public int compareLastMillis(PageEntry o1, PageEntry o2) {
                return Double.compare(o1.getLastMillis(), o2.getLastMillis());
            }
        });
        return max.getLastMillis();
    }
}
