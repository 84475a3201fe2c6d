/*
 * Tracks reading time for paged chapters and turns each recorded interval into a position range
 * stored in the book's data store. updateRate caches a per-page rate from the book's total reading
 * time and the layout page count, and getReadingSpeed returns it. Without that rate, paging mode 0
 * falls back to a per-word figure computed from the current chapter. The base class uses that
 * speed as the shortest interval worth recording, then calls onTimeSpent, which adds to the
 * accumulated total and reports the page's start and end positions.
 */
package com.beldaza.reader.core.view.epubr.read;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.model.User;

public class PagedReadTimeTracker extends ReadTimeTracker
{
    /**
     * Per-page rate from the last updateRate. A value of -1 means there is no rate, and
     * getReadingSpeed then falls back to the chapter-based figure.
     */
    protected float cachedRate = -1f;

    public PagedReadTimeTracker(EpubReadPager owner)
    {
        super(owner);
    }

    private int currentPagingMode()
    {
        EpubReaderActivity activity = this.getReaderActivity();
        return User.getInstance().getSettings().getLayoutMode();
    }

    @Override
    protected void updateRate()
    {
        // Reset first so that a book without a total reading time, or a layout with no pages,
        // leaves no stale rate from an earlier layout.
        this.cachedRate = -1f;

        EpubReaderActivity activity = this.getReaderActivity();
        Book book = activity.getBook();
        float totalRS = book.getTotalReadingTime();
        if (totalRS > 0) {
            ChapterLayout pageLayout = this.getReaderActivity().getReaderSettings();
            int columnsPerPage = pageLayout.getTotalPages();

            // The rate is cached only in paging modes 0 and 1, and only when the layout reports at
            // least one page; other modes keep -1.
            int pagingMode = this.currentPagingMode();
            if (pagingMode == 1) {
                if (columnsPerPage > 0) {
                    this.cachedRate = this.computeRate(totalRS, pageLayout);
                }
            }
            else if (pagingMode == 0) {
                if (columnsPerPage > 0) {
                    this.cachedRate = this.computeRate(totalRS, pageLayout);
                }
            }
        }
    }

    private float computeRate(float totalRS, ChapterLayout pageLayout) {
        // Spreads the total reading time, scaled by 1000, evenly over the layout's pages; for
        // example, 120 over 60 pages gives 2000. Callers check first that the page count is
        // positive.
        float rate = (totalRS * 1000f) / pageLayout.getTotalPages();
        return rate;
    }


    @Override
    protected void onTimeSpent(long tick, long spentMillis)
    {
        ChapterLayout pageLayout = this.getReaderActivity().getReaderSettings();
        int columnsPerPage = pageLayout.getTotalPages();
        // When the layout has pages, the range runs from the position of the current page to the
        // position of the next one.
        if (columnsPerPage > 0) {
            // add the accumulate time
            this.accumulatedMillis += spentMillis;
            LaidOutChapter chapter = this.currentChapter.getChapter();
            this.reportRange(tick, spentMillis, chapter.getPositionAt(this.currentPage), chapter.getPositionAt(this.currentPage + 1));
        }
        else
        {
            int pagingMode = this.currentPagingMode();
            if (pagingMode == 1) {
            }
            else if (pagingMode == 0) {
                // Without page counts, mode 0 reports the page's start and end percentages scaled
                // to fractions; for example, 25 becomes 0.25.
                this.accumulatedMillis += spentMillis;
                LaidOutChapter chapter = this.currentChapter.getChapter();
                this.reportRange(tick, spentMillis, 0.01f * chapter.getStartPercent(this.currentPage), 0.01f * chapter.getEndPercent(this.currentPage));
            }
        }

    }

    private void reportRange(long tick, long spentMillis, float startPosition, float endPosition)
    {
        EpubReaderActivity activity = this.getReaderActivity();
        long from = this.lastTickMillis;
        // recordElapsed caps spentMillis at 300000, so a capped interval ends five minutes after
        // the last tick instead of at the current tick. For example, a last tick of 1,000,000 and
        // a tick of 1,500,000 give the range 1,000,000 to 1,300,000.
        long to = (spentMillis < 300000) ? tick : this.lastTickMillis + 300000;
        activity.getBook().getDataStore().addRange(startPosition, endPosition, from, to);
    }

    @Override
    protected float getReadingSpeed()
    {
        float millisPerWord = (float)-1f;

        // A positive cached rate wins. Otherwise the result stays -1 unless the mode 0 chapter
        // computation below applies, and -1 stops recordElapsed from recording anything.
        if (this.cachedRate > 0) {
            millisPerWord = this.cachedRate;
        }
        else
        {
            int pagingMode = this.currentPagingMode();
            if (pagingMode == 1) {
            }
            else if (pagingMode == 0) {
                LaidOutChapter chapter = this.currentChapter.getChapter();
                if (chapter.hasPageLayout())
                {
                    int words = chapter.getLength();
                    EpubReaderActivity activity = this.getReaderActivity();
                    float totalRS = activity.getBook().getTotalReadingTime();
                    if (totalRS > 0)
                    {
                        // Takes the chapter's share of the book's scaled total and divides it by
                        // the chapter's word count. For example, 10 percent of 600 scaled by 1000
                        // is 60000, which over 3000 words gives 20.
                        float chapterRS = (chapter.getProgressData().getPercent() / 100f) * (1000f * totalRS);
                        millisPerWord = chapterRS / words;
                    }
                }
            }
        }
        return millisPerWord;
    }
}
