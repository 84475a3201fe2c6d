package com.beldaza.reader.core.model;

/**
 * A chapter as laid out in one orientation: how many pages and animation steps it takes, and the
 * book page it starts at.
 */
public class Chapter2 {

    protected Chapter resource;
    protected boolean pageCountCalculated;
    protected int numOfPagesReal;
    protected int numOfSteps;
    protected int fromPage;

    public Chapter2(Chapter resource) {
        this.resource = resource;
    }

    public Chapter getResource() {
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

    public int getFromPage() {
        return fromPage;
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }
}
