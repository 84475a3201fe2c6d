package com.beldaza.reader.core.model;

/**
 * A page of a fixed-layout book: one page, one step, laid out as it is.
 */
public class ChapterGroup extends LaidOutChapter {

    public ChapterGroup(ChapterLayout layout, Chapter resource) {
        super(layout, resource);
        setPageCount(1, 1);
    }

    @Override
    public void clearPageCount() {
        super.clearPageCount();
        setPageCount(1, 1);
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    /**
     * Book percent at a page of the group.
     */
    public float getPageProgress(int page) {
        return getStartPercent(page);
    }
}
