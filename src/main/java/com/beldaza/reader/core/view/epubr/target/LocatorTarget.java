/*
 * Navigation target pairing a chapter index with a locator inside that chapter; NavigationHistory
 * stores these and replays them on undo.
 */
package com.beldaza.reader.core.view.epubr.target;

import com.beldaza.reader.core.view.epubr.locator.Locator;

public class LocatorTarget extends Target {
    protected int chapterIndex;
    protected Locator locator;
    public LocatorTarget(int chapterIndex, Locator locator){
        this.chapterIndex = chapterIndex;
        this.locator = locator;
    }

    public int getChapterIndex(){
        return this.chapterIndex;
    }

    public Locator getLocator() {
        return locator;
    }
}
