/*
 * Splits reading into intervals between page changes and lifecycle events, and passes each
 * interval that is long enough to a subclass. Resume, restart and page loads refresh the subclass
 * rate, and display starts the clock. Pause and stop close the current interval, and a page change
 * closes the previous page's interval before moving on. Nothing is recorded until onPageChanged
 * has set a chapter and a page index.
 */
package com.beldaza.reader.core.view.epubr.read;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;

public abstract class ReadTimeTracker
{
    protected EpubReadPager owner;
    protected EpubChapterReadState currentChapter;
    /**
     * Starts at -1 so that recordElapsed ignores any time before the first onPageChanged.
     */
    protected int currentPage;
    /**
     * Start of the interval currently being timed.
     */
    protected long lastTickMillis = 0;
    /**
     * Milliseconds recorded since onDisplayed or the last takeAccumulatedMillis; subclasses add to
     * it in onTimeSpent.
     */
    protected long accumulatedMillis = 0;

    public ReadTimeTracker(EpubReadPager owner)
    {
        this.owner = owner;
        this.currentPage = -1;
    }

    /**
     * Store books get PagedReadTimeTracker and file books get FileReadTimeTracker. Any other source
     * returns null, so callers must handle null.
     */
    public static ReadTimeTracker create(EpubReadPager owner)
    {
        EpubReaderActivity activity = owner.getActivity();
        Book book = activity.getBook();
        ReadTimeTracker tracker = null;
        if (book.isStoreSource())
        {
            tracker = new PagedReadTimeTracker(owner);
        }
        else if (book.isFileSource())
        {
            tracker = new FileReadTimeTracker(owner);
        }
        return tracker;
    }

    public EpubReaderActivity getReaderActivity()
    {
        return owner.getReaderAreaMgr().getActivity();
    }

    public void onResume()
    {
        this.updateRate();
    }

    public void onRestart()
    {
        this.updateRate();
    }
    public void onPause()
    {
        this.markStop();
    }

    public void onDisplayed()
    {
        this.markStart();
    }

    public void onStop()
    {
        this.markStop();
    }

    public void onPageLoaded()
    {
        this.updateRate();
    }
    public void onPageChanged()
    {
        EpubChapterReadState chapter = owner.getCurrentChapterState();
        int page = chapter.getFirstPageIndex();

        long tick = System.currentTimeMillis();
        // Time is charged to the old page only when a page was tracked and the chapter or page
        // actually changed. The tick is reset in every case, so the new page starts timing now.
        if ((this.currentChapter != null) && ((this.currentChapter != chapter) || (this.currentPage != page)))
        {
            this.recordElapsed(tick);
        }
        this.lastTickMillis = tick;
        this.currentChapter = chapter;
        this.currentPage = page;
    }

    private void markStart()
    {
        // A fresh display drops any total not yet collected and starts timing from now.
        this.accumulatedMillis = 0;
        this.lastTickMillis = System.currentTimeMillis();
    }

    private void markStop()
    {
        long tick = System.currentTimeMillis();
        this.recordElapsed(tick);
        // Moving the tick forward stops a later stop or page change from charging the same time
        // again.
        this.lastTickMillis = tick;
    }

    private void recordElapsed(long tick)
    {
        if ((currentChapter != null) && (currentPage >= 0))
        {
            long millis = tick - this.lastTickMillis;
            // elapsed time is capped at five minutes
            if (millis >= 300000)
            {
                millis = 300000;
            }
            float millisPerWord = this.getReadingSpeed();
            // Intervals shorter than the reading speed value are dropped; with a speed of 250, a
            // 200 ms glance records nothing. A speed that is not positive records nothing at all.
            if ((millisPerWord > 0) && (millis >= millisPerWord))
            {
                this.onTimeSpent(tick, millis);
            }
        }
    }


    public long takeAccumulatedMillis()
    {
        // Reads and clears the total in one call, so each recorded millisecond is handed out only
        // once.
        long taken = this.accumulatedMillis;
        this.accumulatedMillis = 0;
        return taken;
    }

    protected abstract void onTimeSpent(long tick, long spentMillis);
    protected abstract float getReadingSpeed();
    protected abstract void updateRate();
}
