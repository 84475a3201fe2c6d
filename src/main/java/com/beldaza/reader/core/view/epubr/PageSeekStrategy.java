package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.view.epubr.target.Target;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

/**
 * Strategy for the different types of EPUB seeks.
 */
public abstract class PageSeekStrategy {

    /**
     * The seek view whose seekbar, animations and activity each strategy drives.
     */
    protected PageSeekContainerView container;

    /**
     * Every strategy works on exactly one container, fixed at construction.
     */
    public PageSeekStrategy(PageSeekContainerView container) {
        this.container = container;
    }

    /**
     * Calculate page seek position weights for chapter display page information calculation.
     */
    public abstract void layoutSeekWeights();

    /**
     * Update seekbar, controlling seekbar bounds.
     */
    public abstract void setupSeekRange();

    /**
     * Update chapter loading animation based on current seek displaying state.
     *
     */
    public abstract void updateLoadingState();

    /**
     * Return the position mapped by the seek bar of the current chapter.
     *
     * @param state        The current reading state.
     * @param seekBlocked  Flags passed on to the reading state.
     *
     * @return The position that represents the current position in the chapter, -1 if not available for any reason.
     */
    public abstract int pageIndexFor(EpubChapterReadState state, boolean[] seekBlocked);

    /**
     * Converts page index into target instance containing target-specific information.
     *
     * @param pageIndex  The page that is going to be represented by the target.
     *
     * @return Target instance with target-specific information.
     */
    public abstract Target createTarget(int pageIndex);

}
