/*
 * Supplies the load step for EpubReadPager by rotating the three view references, so a chapter
 * already loaded in a neighbour becomes current without being reloaded. Moving forward, prev takes
 * the old current view, current takes the old next view, and next takes the old prev view, which
 * now holds a stale chapter; moving back mirrors this. After the rotation, the locator is applied
 * to the new current view. When that succeeds, the stale view is refreshed and cleared; when it
 * fails, the neighbours are reloaded around the chapter through preloadAdjacent. A chapter held by
 * no view is loaded into the current view directly, with no rotation.
 */
package com.beldaza.reader.core.view.epubr.read;

import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.locator.Locator;

public class EpubSlidePager extends EpubReadPager {

    public EpubSlidePager(ReaderAreaManager readerAreaMgr) {
        super(readerAreaMgr);
    }

    @Override
    protected void loadIntoView(EpubWebViewToRead target, LaidOutChapter chapter, Locator locator) {

        if (target == prevView) {
            // load into PREV
            if (hasNextView()) {
                EpubWebViewToRead oldNext = nextView;
                nextView = currView;
                currView = prevView;
                prevView = oldNext;
            } else {
                EpubWebViewToRead oldCurr = currView;
                currView = prevView;
                prevView = oldCurr;
            }
            // On success only the stale view is cleared and nothing is preloaded around the
            // chapter; on failure the neighbours of the chapter are loaded.
            if (currView.navigateToLocator(locator)) {
                prevView.refreshChapter();
                prevView.clearView();
            } else {
                preloadAdjacent(chapter);
            }
        } else if (target == nextView) {
            // load into NEXT
            if (hasPrevView()) {
                EpubWebViewToRead oldPrev = prevView;
                prevView = currView;
                currView = nextView;
                nextView = oldPrev;
            } else {
                EpubWebViewToRead oldCurr = currView;
                currView = nextView;
                nextView = oldCurr;
            }
            // The same success or failure handling as above, this time applied to the stale next
            // view.
            if (currView.navigateToLocator(locator)) {
                nextView.refreshChapter();
                nextView.clearView();
            } else {
                preloadAdjacent(chapter);
            }
        } else if (target == currView) {
            // load into CURRENT
            if (!currView.navigateToLocator(locator)) {
                preloadAdjacent(chapter);
            }
        } else {
            // chapter is held by none of the views: load it into the current one
            currView.navigateToChapter(chapter, locator);
        }
    }

    /**
     * Each neighbour is loaded only when the chapter has a neighbour on that side and the view
     * does not already show it, so repeated calls do not reload views. The view receives the
     * current chapter and steps from it.
     */
    public void preloadAdjacent(LaidOutChapter chapter) {

        if (hasPrevView()) {

            LaidOutChapter prevFile = chapter.getPrevious();
            if (prevFile != null && !prevView.isShowingChapter(prevFile)) {

                prevView.goToPreviousChapter(chapter);
            }
        }

        if (hasNextView()) {

            LaidOutChapter nextFile = chapter.getNext();
            if (nextFile != null && !nextView.isShowingChapter(nextFile)) {

                nextView.goToNextChapter(chapter);
            }
        }
    }

    @Override
    public void pauseCurrent() {
        // Besides hiding and pausing the current view, both neighbours are refreshed and cleared,
        // so after a resume they have to be preloaded again.
        super.pauseCurrent();
        if (hasPrevView()) {
            prevView.refreshChapter();
            prevView.clearView();
        }
        if (hasNextView()) {
            nextView.refreshChapter();
            nextView.clearView();
        }
    }

    @Override
    protected void updateChapterView(LaidOutChapter chapter, Locator locator) {
        super.updateChapterView(chapter, locator);
    }

    @Override
    public void preloadChapter(LaidOutChapter chapter) {
        preloadAdjacent(chapter);
    }
}
