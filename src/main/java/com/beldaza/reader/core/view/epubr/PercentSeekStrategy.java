package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.view.epubr.target.PercentTarget;
import com.beldaza.reader.core.view.epubr.target.Target;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

/**
 * Seek strategy that maps the book onto the seekbar by percent: one position per percent.
 *
 */
public class PercentSeekStrategy extends PageSeekStrategy {

    public PercentSeekStrategy(PageSeekContainerView container) {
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
        // Unlike the chapter strategy, the position is used as the percent without shifting.
        return new PercentTarget(pageIndex);
    }

    /**
     * Calculate page seek position weights for chapter display page information calculation.
     */
    @Override
    public void layoutSeekWeights() {
        // Percent seeking needs no page weights, so the calculation animation is just stopped.
        this.container.getAbsPageCalcAnim().stop();
    }

    /**
     * Update seekbar, controlling seekbar bounds.
     */
    @Override
    public void setupSeekRange() {
        // 101 positions, one per percent from 0 to 100, whatever the chapter's page count.
        this.container.getSeekBar().setMax(100);
        this.container.resetToDefault();
    }

    /**
     * Update loading animation based on current seek displaying state.
     *
     */
    @Override
    public void updateLoadingState() {
        // Nothing is loaded before percent seeking can show, so both animations stop.
        this.container.getChapterLoadingAnim().stop();
        this.container.getAbsPageCalcAnim().stop();
    }

    public float percentOf(EpubChapterReadState readState, boolean[] isPartialChapterSeek) {
        // Any negative ratio is reported as -1, meaning not available.
        float chapterPercent = readState.getScrollRatio();
        return chapterPercent < 0 ? -1 : chapterPercent;
    }

    /**
     * Return the current percent as an integer.
     *
     * @param readState             The current reading state.
     * @param isPartialChapterSeek  Not used by this strategy.
     *
     * @return The position that represents the current position in the chapter, -1 if not available for any reason.
     */
    @Override
    public int pageIndexFor(EpubChapterReadState readState, boolean[] isPartialChapterSeek) {
        // The cast truncates, e.g. 42.9 gives 42; -1 stays -1.
        return (int) percentOf(readState, isPartialChapterSeek);
    }
}
