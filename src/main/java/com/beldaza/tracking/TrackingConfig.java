package com.beldaza.tracking;

/**
 * Immutable settings. The key names the stored entries, pageCount divides page numbers into
 * scores, and the seconds bound how much time a page counts.
 */
public final class TrackingConfig {
    private final String key;
    private final long pageCount;
    private final double minSeconds;
    private final double maxSeconds;

    public TrackingConfig(String key, long pageCount, double minSeconds) {
        // Without an explicit maximum, each page adds at most 300 seconds of active time.
        this(key, pageCount, minSeconds, 300);
    }

    public TrackingConfig(String key, long pageCount, double minSeconds, double maxSeconds) {
        this.key = key;
        this.pageCount = pageCount;
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
    }

    public String getKey() {
        return key;
    }

    public long getPageCount() {
        return pageCount;
    }

    public double getMinSeconds() {
        return minSeconds;
    }

    public double getMaxSeconds() {
        return maxSeconds;
    }
}
