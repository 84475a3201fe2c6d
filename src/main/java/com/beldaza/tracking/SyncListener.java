/*
 * Callback contract for grouped entries with a start/stop adapter, and for network mode changes.
 */
package com.beldaza.tracking;

import java.util.List;
import java.util.Map;

public interface SyncListener {
    void onEntriesReady(Map<String, List<PageEntry>> entries, ListenerAdapter done);

    boolean onNetworkChanged(boolean onlineMode);

    abstract class ListenerAdapter {
        public void onStop() {
        }

        public void onStart() {
        }
    }
}
