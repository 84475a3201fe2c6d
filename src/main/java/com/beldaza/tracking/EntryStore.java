/*
 * Keyed storage for lists of page entries, plus a check that storage is usable.
 */
package com.beldaza.tracking;

import java.util.List;
import java.util.Map;

public interface EntryStore {
    List<PageEntry> getEntries(String key);

    Map<String, List<PageEntry>> getAllEntries();

    void putEntries(String key, List<PageEntry> entries);

    boolean isAvailable();
}
