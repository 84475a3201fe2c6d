package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.model.BookPage;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.view.epubr.target.PageIndexTarget;
import com.beldaza.reader.core.view.epubr.target.Target;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

import java.util.ArrayList;

/**
 * Seek strategy where each seekbar position is a page; position 0 is page 1.
 *
 */
public class ChapterSeekStrategy extends PageSeekStrategy {

    public ChapterSeekStrategy(PageSeekContainerView container) {
        super(container);
    }

    /**
     * Converts page index into target instance containing target-specific information.
     *
     * @param pageIndex  The page that is going to be represented by the target.
     *
     * @return Target instance with target-specific information.
     */
    @Override
    public Target createTarget(int pageIndex) {
        // Seek positions are zero-based, page targets one-based: position 0 becomes page 1.
        pageIndex = nextIndex(pageIndex);
        return new PageIndexTarget(pageIndex);
    }

    private static int nextIndex(int pageIndex) {
        return pageIndex + 1;
    }

    private static int previousIndex(int pageIndex) {
        return pageIndex - 1;
    }

    /**
     * Calculate page seek position weights for chapter display page information calculation.
     */
    @Override
    public void layoutSeekWeights() {
        // Weights are only needed while the chapter's page count is still unknown.
        ChapterLayout chapterLayout = this.container.getEpubReaderActivity().getReaderSettings();

        // page count already known
        if (chapterLayout.getTotalPages() > 0) {
            // Count is known, so the absolute page calculation animation has nothing left to
            // estimate.
            this.container.getAbsPageCalcAnim().stop();
            return;
        }

        // weight each item by its size
        ArrayList<BookPage> pages = chapterLayout.getDocument().getPages();
        // One weight per document page, by byte size; an empty page list gives no weights and a
        // total of 0.
        long[] seekWeights = new long[pages.size()];
        boolean useEqualSizedSections = false;
        long totalWeight = 0;
        for (int i = 0; i < pages.size(); i++) {
            long sizeBytes = pages.get(i).getSize();
            // A single unknown or zero size discards byte weighting for every page.
            if (sizeBytes <= 0) {
                useEqualSizedSections = true;
                break;
            }
            seekWeights[i] = sizeBytes;
            totalWeight += sizeBytes;
        }
        if (useEqualSizedSections) {
            // Equal shares of 10000, e.g. 3 pages get 3333 each; integer division leaves the sum
            // up to one share short of the total.
            totalWeight = 10000L;
            for (int i = 0; i < seekWeights.length; i++) {
                seekWeights[i] = 10000L / seekWeights.length;
            }
        }
        this.container.getAbsPageCalcAnim().start(seekWeights,
                totalWeight);
    }

    /**
     * Update seekbar, controlling seekbar bounds.
     */
    @Override
    public void setupSeekRange() {
        int pageCount = this.container.getEpubReaderActivity().getReaderSettings().
                getTotalPages();
        if (pageCount > 0) {
           // Max is the last zero-based position, e.g. 12 pages give positions 0..11.
           this.container.getSeekBar().setMax(previousIndex(pageCount));
           this.container.resetToDefault();
        } else {
            // No page count yet, so no position can be shown.
            this.container.clearPosition();
        }
    }

    /**
     * Update loading animation based on current seek displaying state.
     *
     */
    @Override
    public void updateLoadingState() {
        int pageCount = this.container.getEpubReaderActivity().getReaderSettings().getTotalPages();
        if (pageCount > 0) {
            this.container.getChapterLoadingAnim().stop();
            this.container.getAbsPageCalcAnim().stop();
        } else {
            // Loading animation runs until the page count is known.
            this.container.getChapterLoadingAnim().start();
        }
    }

    /**
     * Return the position mapped by the seek bar of the current chapter.
     *
     * @param readState             The current reading state.
     * @param isPartialChapterSeek  Flags passed on to the reading state.
     *
     * @return The position that represents the current position in the chapter, -1 if not available for any reason.
     */
    @Override
    public int pageIndexFor(EpubChapterReadState readState, boolean[] isPartialChapterSeek) {
        int seekIndex = seekIndexOf(readState, isPartialChapterSeek);
        if (seekIndex != -1){
            // The displayed page number is one-based; shifted back to a seek position, while -1
            // passes through unchanged.
            seekIndex = previousIndex(seekIndex);
        }
        return seekIndex;
    }

    private int seekIndexOf(EpubChapterReadState readState, boolean[] isPartialChapterSeek) {
        int seekIndex;
        if (!hasChapterPages(readState)) {
            // no page number available
            seekIndex = -1;
        } else {
            seekIndex = readState.getDisplayedPageNumber(isPartialChapterSeek);
        }
        return seekIndex;
    }

    private boolean hasChapterPages(EpubChapterReadState readState) {
        // A page number exists only when the chapter has pages and the read state is paginated.
        return this.container.getEpubReaderActivity().getReaderSettings().getTotalPages() != 0
           && readState.isReadable();
    }

}
