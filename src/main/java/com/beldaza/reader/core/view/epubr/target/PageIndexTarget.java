/*
 * Target holding a page index; ChapterSeekStrategy builds it from the seekbar position plus one.
 */
package com.beldaza.reader.core.view.epubr.target;

public class PageIndexTarget extends Target{
    protected int pageIndex;

    public PageIndexTarget(int pageIndex){
        this.pageIndex = pageIndex;
    }

    public int getPageIndex(){
        return this.pageIndex;
    }
}
