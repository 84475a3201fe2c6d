/*
 * Reading state that treats a chapter as one unscrollable page. The page count is 1 and the first
 * index 0. No next or previous step exists (-1), selection is off and layoutChapterContent does no
 * work. After layout, and on detach, the view's zoom processor zooms back to the initial scale.
 * Settings, state, bookmark and note hooks do nothing, and attachView throws.
 */
package com.beldaza.reader.core.view.epubr.read.a;

import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.ChapterGroup;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import java.util.LinkedList;

/**
 * 单页面模式控制器
 */
public class SinglePageController extends EpubChapterReadState {
    public SinglePageController(EpubWebViewToRead epubWebViewToRead, ChapterGroup model, String key,
                                int layoutRequestId,
                                boolean reading) {
        super(epubWebViewToRead, model, key, layoutRequestId, reading);
    }

    /**
     * Ignores every argument and returns 0 without laying anything out.
     */
    @Override
    public int layoutChapterContent(float stepWidth, int width, int height, int locatorType,
                                    int step, float percent, int relativePage,
                                    int nodeOffset, int layoutId) {
        return 0;
    }

    /**
     * 布局完成后重置缩放
     */
    @Override
    public void onChapterLaidOut(final int initialStep, float stepWidth, int width, int height, int locatorType, float percent, int nodeOffset) {
        // The zoom reset is posted 100 ms later, while the base handling below runs now, so the
        // reset lands after it; null means no follow-up.
        final EpubWebViewToRead view = getEpubWebView();
        //100毫秒后再重置缩放
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.getPrePagedScrollAndZoomProcessor().zoomOutToInitial(null);
            }
        }, 100);
        super.onChapterLaidOut(initialStep, stepWidth, width, height, locatorType, percent, nodeOffset);
    }


    /**
     * Locator is ignored; zoom-out starts immediately, then the state returns to page 0.
     */
    @Override
    public void detachView(Locator locator) {
        final EpubWebViewToRead view = getEpubWebView();
        view.getPrePagedScrollAndZoomProcessor().zoomOutToInitial(null);
        goToPage(0);
    }

    public ChapterGroup getPageModel() {
        return (ChapterGroup) getModel();
    }

    @Override
    public int getFirstPageIndex() {
        return 0;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    /**
     * 单页模式下只有第0页
     */
    @Override
    protected void updateReaderUi(int currentPage, boolean[] columnPages) {
        // Base update runs first; any page other than 0 then throws AppException.
        super.updateReaderUi(currentPage, columnPages);
        if (currentPage != 0) {
            throw new AppException("INTERNAL ERROR");
        }
    }

    @Override
    public void attachView(Locator pLocator, boolean isRecForced) {
        // Always throws; this state cannot be attached through this path.
        throw new AppException("INTERNAL ERROR");
    }

    @Override
    public float getScrollPosition() {
        return 0f;
    }

    @Override
    public void reset() {

    }

    @Override
    public void applyState(PageLocation pState) {
    }

    @Override
    public void applySettings(ReadingMode settings) {
    }

    @Override
    public void addBookmarks(LinkedList<Highlight> highlights) {

    }

    @Override
    public void removeBookmarks(LinkedList<Highlight> highlights) {

    }

    @Override
    public Bookmark getPendingNote() {
        // First chapter note, or null when the list is null or empty.
        LinkedList<Bookmark> notes = getChapterNotes();
        return (notes != null && !notes.isEmpty()) ? notes.getFirst() : null;
    }

    @Override
    public void addNotes(LinkedList<Bookmark> bookmarks) {

    }

    @Override
    public void applyNotes(LinkedList<Bookmark> bookmarks) {

    }

    @Override
    public int getPendingStepIndex() {
        return 0;
    }

    @Override
    public int getNextStepIndex() {
        // -1 for both neighbours, since a single page has no other step.
        return -1;
    }

    @Override
    public int getPreviousStepIndex() {
        return -1;
    }

    @Override
    public int getChapterPageOffset() {
        return 0;
    }

    @Override
    public String getChapterLocation() {
        // Fixed location string, independent of any state.
        return "/0/3";
    }

    @Override
    public float getScrollRatio() {
        // Progress of page 0 from the model.
        return getPageModel().getPageProgress(0);
    }

    @Override
    public boolean hasLayout() {
        // Always reports a layout, so callers never wait for one.
        return true;
    }


}
