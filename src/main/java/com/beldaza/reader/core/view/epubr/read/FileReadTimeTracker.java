/*
 * Adds each spent interval to the accumulated total; rate updates do nothing, and the reading
 * speed is fixed at 10000.
 */
package com.beldaza.reader.core.view.epubr.read;

public class FileReadTimeTracker extends ReadTimeTracker {

    public FileReadTimeTracker(EpubReadPager pager) {
        super(pager);
    }

    @Override
    protected void updateRate() {
    }

    @Override
    protected void onTimeSpent(long start, long interval) {
        accumulatedMillis += interval;
    }

    @Override
    protected float getReadingSpeed() {
        return 10000;
    }
}
