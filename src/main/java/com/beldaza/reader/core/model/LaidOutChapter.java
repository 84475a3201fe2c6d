package com.beldaza.reader.core.model;

/**
 * A chapter as laid out in one orientation: how many pages and animation steps it takes, and the
 * book page it starts at. A step is one screen, which shows one page or two (getColumnCount).
 * Reflowable chapters are ChapterModels, fixed-layout pages ChapterGroups.
 */
public class LaidOutChapter {

    protected ChapterLayout layout;
    protected Chapter resource;
    protected boolean pageCountCalculated;
    protected int numOfPagesReal;
    protected int numOfSteps;
    protected int fromPage;

    public LaidOutChapter(ChapterLayout layout, Chapter resource) {
        this.layout = layout;
        this.resource = resource;
    }

    public Chapter getResource() {
        return resource;
    }

    public Chapter getChapter() {
        return resource;
    }

    public boolean isPageCountCalculated() {
        return pageCountCalculated;
    }

    public int getNumOfPagesReal() {
        return numOfPagesReal;
    }

    public int getNumOfSteps() {
        return numOfSteps;
    }

    public void setPageCount(int numOfPagesReal, int numOfSteps) {
        this.numOfPagesReal = numOfPagesReal;
        this.numOfSteps = numOfSteps;
        this.pageCountCalculated = true;
    }

    /**
     * Forgets the page count and the first page, which are counted again.
     */
    public void clearPageCount() {
        pageCountCalculated = false;
        numOfPagesReal = 0;
        numOfSteps = 0;
        fromPage = 0;
    }

    public int getFromPage() {
        return fromPage;
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }

    /**
     * The book page (from 1) this chapter starts at; 0 while the book is not counted.
     */
    public int getStartPage() {
        return fromPage;
    }

    /**
     * Set as the book is counted; the counts are then saved with the book.
     */
    public void setFirstPageNumber(int pageNumber) {
        this.fromPage = pageNumber;
        getBook().setDirty(true);
    }

    /**
     * Reading-order index, which is also the chapter's id in reading points and annotations.
     */
    public int getIndex() {
        return resource.getIndex();
    }

    public int getId() {
        return getIndex();
    }

    public int getChapterId() {
        return getIndex();
    }

    public int getChapterIndex() {
        return getIndex();
    }

    public ChapterLayout getLayout() {
        return layout;
    }

    public ChapterLayout getPagination() {
        return layout;
    }

    public BookChapter getBook() {
        return layout.getDocument();
    }

    public LaidOutChapter getNext() {
        int next = getIndex() + 1;
        return next < layout.getChapters().size() ? layout.getChapters().get(next) : null;
    }

    public LaidOutChapter getPrevious() {
        int previous = getIndex() - 1;
        return previous >= 0 ? layout.getChapters().get(previous) : null;
    }

    /**
     * Pages shown side by side on one screen: 1, or 2 in two-column mode.
     */
    public int getColumnCount() {
        return layout.getPagesPerStep();
    }

    public int getPagesPerStep() {
        return getColumnCount();
    }

    public int getSpreadMode() {
        return getColumnCount();
    }

    public int getLayoutType() {
        return getColumnCount();
    }

    public boolean isLaidOut() {
        return pageCountCalculated;
    }

    public boolean hasPageLayout() {
        return pageCountCalculated;
    }

    public int getPageCount() {
        return numOfPagesReal;
    }

    /**
     * The length that reading time is spread over: the chapter's pages.
     */
    public int getLength() {
        return numOfPagesReal;
    }

    /**
     * The chapter's document in the book's page map, with its share of the book.
     */
    public BookPage getProgressData() {
        return getBook().getPage(getIndex());
    }

    /**
     * Book percent (0 to 100) at a percent of this chapter, by the chapter's share of the book.
     */
    public float getProgressAt(float chapterPercent) {
        BookPage page = getProgressData();
        return page.getStartPercent() + page.getPercent() * chapterPercent / 100f;
    }

    /**
     * Book percent at the start of a step; the step after the last one gives the chapter's end.
     */
    public float getStartPercent(int step) {
        return getProgressAt(numOfSteps > 0 ? 100f * step / numOfSteps : 0f);
    }

    public float getEndPercent(int step) {
        return getStartPercent(step + 1);
    }

    /**
     * Position in the whole book (0 to 1) at the start of a step, by pages when the book is
     * counted, else by the chapter's share of the book.
     */
    public float getPositionAt(int step) {
        int totalPages = layout.getTotalPages();
        if (totalPages > 0 && fromPage > 0) {
            return Math.min(1f, (fromPage - 1 + step * getColumnCount()) / (float) totalPages);
        }
        return getStartPercent(step) / 100f;
    }
}
