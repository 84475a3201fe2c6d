package com.beldaza.reader.core.model;

import com.beldaza.reader.core.view.epubr.locator.PageLocator;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;
import com.beldaza.reader.core.view.epubr.locator.RelativePageLocator;
import com.beldaza.reader.core.view.epubr.locator.StepLocator;

/**
 * A reflowable chapter. The page-calculation view lays it out in columns as wide as a page
 * (layout): its width in pages gives the page count, and the pages per step the step count. Steps
 * are counted from 0, pages inside the chapter from 1. The counts hold for one window size;
 * updateWindowSize forgets them when the window changes.
 */
public class ChapterModel extends LaidOutChapter {

    protected int windowWidth;
    protected int windowHeight;

    public ChapterModel(ChapterLayout layout, Chapter resource) {
        super(layout, resource);
    }

    /**
     * contentWidth is the width of all the chapter's columns, pageWidth the width of one page (a
     * column with its gap), both as the page-calculation view measured them.
     */
    public void layout(int contentWidth, int pageWidth) {
        int pages = pageWidth > 0 ? Math.max(1, Math.round((float) contentWidth / pageWidth)) : 1;
        int pagesPerStep = getPagesPerStep();
        setPageCount(pages, (pages + pagesPerStep - 1) / pagesPerStep);
    }

    /**
     * Records the reading view's size. Returns true when it differs from a size seen before, in
     * which case the page count no longer holds and is forgotten.
     */
    public boolean updateWindowSize(int width, int height) {
        boolean changed = windowWidth != 0 && (width != windowWidth || height != windowHeight);
        windowWidth = width;
        windowHeight = height;
        if (changed) {
            clearPageCount();
        }
        return changed;
    }

    private int lastStep() {
        return Math.max(0, numOfSteps - 1);
    }

    /**
     * The step showing a percent (0 to 100) of the chapter; 0 while the chapter is not counted.
     */
    public int stepForPercent(float percent) {
        // The margin keeps a percent that percentForStep gave, e.g. 33.333332 of 3 steps, on its
        // step despite float rounding.
        int step = (int) Math.floor(percent / 100f * numOfSteps + 0.001f);
        return Math.max(0, Math.min(step, lastStep()));
    }

    public int stepForLayoutPercent(float percent, int width, int height) {
        return stepForPercent(percent);
    }

    /**
     * The step showing a page of the chapter (from 1).
     */
    public int stepForRelativePage(int page) {
        int step = (Math.max(page, 1) - 1) / getPagesPerStep();
        return Math.min(step, lastStep());
    }

    /**
     * The step a page locator points at. displaysSecondPage[0] is set when the locator's page is
     * the second one of its step, so that page is the one shown as current.
     */
    public int stepForLocator(PageLocator locator, boolean[] displaysSecondPage) {
        if (locator instanceof StepLocator) {
            return Math.max(0, Math.min(((StepLocator) locator).getStep(), lastStep()));
        } else if (locator instanceof RelativePageLocator) {
            int page = ((RelativePageLocator) locator).getRelativePage();
            displaysSecondPage[0] = getPagesPerStep() == 2 && page % 2 == 0;
            return stepForRelativePage(page);
        }
        return stepForPercent(((PercentLocator) locator).getPercent());
    }

    /**
     * Percent of the chapter (0 to 100) at the start of a step.
     */
    public float percentForStep(int step) {
        return numOfSteps > 0 ? 100f * step / numOfSteps : 0f;
    }

    /**
     * Book percent at the start of a step.
     */
    public float scrollRatioForStep(int step) {
        return getStartPercent(step);
    }

    /**
     * The page of the chapter (from 1) that a step starts with.
     */
    public int pageCountForStep(int step) {
        return step * getPagesPerStep() + 1;
    }
}
