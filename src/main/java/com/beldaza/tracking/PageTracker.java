/*
 * Base for page trackers: it holds the config and a mutable entry list that subclasses fill as
 * pages start and stop, then save to or load from an EntryStore.
 */
package com.beldaza.tracking;

import java.util.ArrayList;
import java.util.List;

public abstract class PageTracker {

    private final List<PageEntry> entries = new ArrayList<PageEntry>();
    private final TrackingConfig config;

    public PageTracker(TrackingConfig config) {
        this.config = config;
    }

    protected TrackingConfig getConfig() {
        return config;
    }

    /**
     * Returns the list itself, so subclass changes go straight into what is saved.
     */
    protected List<PageEntry> getEntries() {
        return entries;
    }

    abstract public void startPage(long page);

    abstract public void saveEntries(EntryStore store);

    abstract public void loadEntries(EntryStore store);

    abstract public void stopPage();
}
