/*
 * Groups consecutive page reads into one entry: startPage with the next page number extends the
 * current entry, while a jump to any other page closes it and opens a new one. finishPage credits
 * each page's elapsed time, capped at maxSeconds, and stopPage turns the entry into a keyed record
 * in the inherited list. saveEntries and loadEntries move that list to and from the store.
 */
package com.beldaza.tracking;

import java.util.List;

/**
 * Records when reading of a page starts and stops, and collects the resulting entries under the key of the config.
 * Tracking is only enabled when the config's minimum seconds are greater than zero.
 */
public class SimplePageTracker extends PageTracker {
    private enum PageState {
        STOPPED,
        PAGE_STARTED,
        PAGE_FINISHED,
    }

    private long lastPage;
    /**
     * PAGE_FINISHED means the page's time is settled but the entry is still open; isRunning counts
     * it as running.
     */
    private PageState state = PageState.STOPPED;
    private boolean enabled = false;
    private PageEntry currentEntry;

    public SimplePageTracker(TrackingConfig config) {
        super(config);
        if (config.getMinSeconds() > 0) {
            this.enabled = true;
        }
    }

    @Override
    public void startPage(long page) {
        if (enabled) {
            // While running, only a move to lastPage + 1 extends the entry. The recursive call
            // takes the else branch, because stopPage leaves the state STOPPED.
            if (isRunning() && page != lastPage + 1) {
                // Jumping through pages
                stopPage();
                startPage(page);
            } else {
                // Settles the previous page's time before lastMillis is reset below.
                if (state == PageState.PAGE_STARTED) {
                    finishPage();
                }
                long now = System.currentTimeMillis();
                // The entry is reused across consecutive pages, and only stopPage drops it.
                if (currentEntry == null) {
                    currentEntry = new PageEntry();
                }
                currentEntry.setLastMillis(now);
                lastPage = page;
                state = PageState.PAGE_STARTED;
            }
        }
    }

    public void finishPage() {
        if (enabled && state == PageState.PAGE_STARTED) {
            state = PageState.PAGE_FINISHED;
            long now = System.currentTimeMillis();
            long start = currentEntry.getLastMillis();
            // Integer division truncates: 2999 ms gives 2, which with minSeconds 2 is not counted
            // because the test is strictly greater.
            long elapsed = (now - start) / 1000;
            double minSeconds = getConfig().getMinSeconds();
            if (elapsed > minSeconds) {
                // A score of zero marks an entry without a key yet, whose start score is the page
                // before. Example: page 5 of 10 pages gives 0.4, then 0.5.
                if (currentEntry.getScore() == 0) {
                    currentEntry.recordEntry(start, (double) (lastPage - 1) / getConfig().getPageCount());
                }
                currentEntry.setScore((double) lastPage / getConfig().getPageCount());
                double maxSeconds = getConfig().getMaxSeconds();
                // Caps one page's credit; e.g. 400 s with the default maxSeconds of 300 adds 300.
                currentEntry.addActiveSeconds(elapsed > maxSeconds ? maxSeconds : elapsed);
            } else if (currentEntry.hasActiveTime()) {
                // A too-short page after counted ones closes the entry. stopPage sees
                // PAGE_FINISHED here, so it does not call back into finishPage.
                stopPage();
            }
        }
    }

    @Override
    public void stopPage() {
        if (enabled && isRunning()) {
            if (state == PageState.PAGE_STARTED) {
                finishPage();
                // finishPage may already have closed and cleared the entry through its short-page
                // branch, leaving nothing to add.
                if (currentEntry == null) {
                    return;
                }
            }
            // An entry without active time loses its key here and is not added.
            currentEntry.updateKey(currentEntry.getScore());
            if (currentEntry.hasKey()) {
                getEntries().add(currentEntry);
            }
            currentEntry = null;
            state = PageState.STOPPED;
        }
    }

    public boolean isRunning() {
        return state != PageState.STOPPED;
    }

    @Override
    public void saveEntries(EntryStore store) {
        // Closing a running page first puts its entry into the list before it is stored.
        if (isRunning()) {
            stopPage();
        }
        if (!getEntries().isEmpty()) {
            // Passes the inherited list itself; nothing is written when it is empty.
            store.putEntries(getConfig().getKey(), getEntries());
        }
    }

    @Override
    public void loadEntries(EntryStore store) {
        List<PageEntry> entries = store.getEntries(getConfig().getKey());
        // A null result keeps the current entries; otherwise the loaded ones replace them.
        if (entries != null) {
            getEntries().clear();
            getEntries().addAll(entries);
        }
    }
}
