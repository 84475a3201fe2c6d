/*
 * Holds the previous, current and next chapter web views from the reader layout and turns
 * navigation requests into a chapter plus a Locator. Page indexes, percentages, targets and
 * chapter steps all pass through showPage and showChapter to the abstract loadIntoView, which
 * subclasses use to decide which view shows the chapter. It also forwards refresh, reading mode
 * and lifecycle calls to the views. A ReadTimeTracker, driven by the start, stop, pause and resume
 * methods, supplies the milliseconds that recordReadingTime adds to the book's reading session.
 * Note and bookmark updates go to the view that currently holds the chapter; when no view does,
 * the replace methods remove the items through the activity's book stats.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.graphics.Bitmap;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookPage;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.model.SessionProgress;
import com.beldaza.reader.core.view.epubr.EpubReaderView;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.target.LocatorTarget;
import com.beldaza.reader.core.view.epubr.target.PageIndexTarget;
import com.beldaza.reader.core.view.epubr.target.PercentTarget;
import com.beldaza.reader.core.view.epubr.target.Target;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;
import com.beldaza.reader.core.view.epubr.locator.RelativePageLocator;

import java.util.LinkedList;

public abstract class EpubReadPager {

    protected ReaderAreaManager readerAreaMgr;
    protected ReadTimeTracker readTimeTracker;

    /**
     * A subclass may swap these three references inside loadIntoView, so a view that is the
     * previous one now can become the current one later. Read getCurrView again after navigating
     * instead of caching it.
     */
    protected EpubWebViewToRead prevView;
    protected EpubWebViewToRead currView;
    protected EpubWebViewToRead nextView;

    public EpubReadPager(ReaderAreaManager readerAreaMgr) {
        this.readerAreaMgr = readerAreaMgr;

        // The tracker receives this pager; the flow and lifecycle methods below drive it.
        readTimeTracker = ReadTimeTracker.create(this);


        EpubReaderView view = readerAreaMgr.getView();
        prevView = (EpubWebViewToRead) view.findViewById(AppResources.ViewIds.epubr_viewer_webview_prev);
        currView = (EpubWebViewToRead) view.findViewById(AppResources.ViewIds.epubr_viewer_webview_curr);
        nextView = (EpubWebViewToRead) view.findViewById(AppResources.ViewIds.epubr_viewer_webview_next);
    }

    /**
     * Always true in this class, so the hasPrevView/hasNextView checks throughout skip a view only
     * when an override returns false.
     */
    public boolean hasPrevView() {
        return true;
    }

    public boolean hasNextView() {
        return true;
    }

    public void initWebViews() {

        // Attach pager
        prevView.setMgr(this);
        // Each view gets a back-reference to this pager. Neighbours that this pager does not use
        // are then hidden.
        currView.setMgr(this);
        nextView.setMgr(this);


        if (!hasPrevView())
            prevView.gone();
        if (!hasNextView())
            nextView.gone();
    }

    public void setPageListener(EpubWebViewToRead.OnNextPageListener pageListener) {
        prevView.setOnUserGoNextPageAndEpubIsFinishedListener(pageListener);
        currView.setOnUserGoNextPageAndEpubIsFinishedListener(pageListener);
        nextView.setOnUserGoNextPageAndEpubIsFinishedListener(pageListener);
    }

    /**
     * Resumes the time tracker, then shows the page stored in the session. forced only affects how
     * the Locator is built, because showCurrentPageState always forces the load.
     */
    public void reload(boolean forced) {
        readTimeTracker.onResume();
        showCurrentPageState(forced);
    }

    public void pauseCurrent() {
        currView.hide();
        currView.onPause();
    }

    public void resume() {
        readTimeTracker.onRestart();

        // Reloads the session's position straight into the current view, without the view rotation
        // done by loadIntoView.
        restoreCurrentPage();
    }

    public EpubWebViewToRead getPrevView() {
        return prevView;
    }

    public EpubWebViewToRead getCurrView() {
        return currView;
    }

    public EpubWebViewToRead getNextView() {
        return nextView;
    }

    public EpubReaderActivity getActivity() {
        return readerAreaMgr.getActivity();
    }

    public boolean isCurrViewReady() {
        return currView.hasSelectCallback();
    }

    public void refresh() {
        // Stops the time tracker first, then reloads the chapter of each active view, current view
        // first.
        readTimeTracker.onStop();
        currView.refreshChapter();

        if (hasPrevView())
            prevView.refreshChapter();

        if (hasNextView())
            nextView.refreshChapter();

    }

    // Start page flow
    public void startPageFlow() {
        readTimeTracker.onPageLoaded();

    }

    // stop page flow
    public void stopPageFlow() {
        readTimeTracker.onPageChanged();
    }

    public void pauseFlow() {
        readTimeTracker.onPause();
    }

    public void destroyViews() {
        prevView.destroy();
        currView.destroy();
        nextView.destroy();
    }

    public ReaderAreaManager getReaderAreaMgr() {
        return readerAreaMgr;
    }

    public SessionProgress getBookModel() {
        return getActivity().getBook().getRenderer();
    }

    public EpubChapterReadState getCurrentChapterState() {
        return currView.getCurrentEpubChapterInWebViewReadState();
    }

    public LaidOutChapter getCurrentChapter() {
        return getCurrentChapterState().getChapter();
    }

    public void showCurrentPage() {
        showCurrentPageState(false);
    }

    public void startTimer() {
        readTimeTracker.onDisplayed();
    }

    public void updateReadingTime() {
        recordReadingTime();
    }

    private LaidOutChapter getPrevChapter() {
        return getCurrentChapter().getPrevious();
    }

    private LaidOutChapter getNextChapter() {
        return getCurrentChapter().getNext();
    }


    // record reading time
    private void recordReadingTime() {
        readerAreaMgr.getActivity();
        // The accumulated milliseconds are added as they are.
        getActivity().getBook().getRenderer().getSession().addElapsedMillis(readTimeTracker.takeAccumulatedMillis());
    }

    private void restoreCurrentPage() {
        SessionProgress bookModel = getBookModel();

        ReadingSession session = bookModel.getSession();
        // The session id is used as the chapter index for getChapterAt, and the locator comes from
        // the session's header segment.
        Locator locator = Locator.fromHeaderSegment(session, true);
        int pageIndex = session.getId();

        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);

        updateChapterView(chapter, locator);
    }

    /**
     * showChapter calls this with the result of viewForChapter, which is null when no view holds
     * the chapter, so implementations must handle null.
     */
    protected abstract void loadIntoView(EpubWebViewToRead webView, LaidOutChapter chapter, Locator locator);

    // ---- Book and chapter handling -------------------------------------

    public void loadBook(Book book) {
        // The current view's state is first written into the book's session; only then are the
        // book's state listeners notified.
        applyPage(book.getRenderer().getSession());

        book.notifyStateChanged();
    }

    public boolean isCurrView(EpubWebViewToRead webView) {
        return currView == webView;
    }

    /**
     * A page index is clamped to the book's page count: page 312 of a 300-page book goes to 300.
     * Nothing happens while the pages are not counted. Unknown target types are ignored.
     */
    public void navigateToTarget(Target target, boolean forced) {
        if (target instanceof PageIndexTarget) {
            int pageIndex = ((PageIndexTarget) target).getPageIndex();
            int totalPages = getActivity().getReaderSettings().getTotalPages();
            if (totalPages > 0) {
                // navigateToPage then splits this book-wide index into a chapter index and a page
                // within that chapter.
                navigateToPage(Math.min(pageIndex, totalPages), forced);
            }
        } else if (target instanceof PercentTarget) {
            navigateToPercent(((PercentTarget) target).getPercent(), forced);
        } else if (target instanceof LocatorTarget) {
            showPage(((LocatorTarget) target).getChapterIndex(),
                    ((LocatorTarget) target).getLocator(),
                    forced);
        }
    }

    public void applyReadingMode(ReadingMode mode) {
        currView.applyReadingMode(mode);

        if (hasPrevView())
            prevView.applyReadingMode(mode);

        if (hasNextView())
            nextView.applyReadingMode(mode);
    }

    /**
     * percent is a book-wide position. It selects a page, then percentWithin turns it into a
     * position inside that page. The page number depends on orientation.
     */
    public void navigateToPercent(float percent, boolean forced) {
        EpubReaderActivity activity = getActivity();

        BookPage bookPage = getActivity().getBook().getEpubSession().getPageAt(percent);

        float percentPageInChapter = bookPage.percentWithin(percent);
        PercentLocator locator = new PercentLocator(percentPageInChapter);
        // The page number is looked up for the current orientation, and the within-page percentage
        // becomes a PercentLocator for that chapter.
        showPage(bookPage.getPageNumber(ShopConfig.isLandscape(activity)), locator, forced);
    }

    /**
     * Returns false, with the session left as it was, when the current view has no chapter state
     * yet; otherwise the state saves its progress into the session.
     */
    public boolean applyPage(ReadingSession session) {

        EpubChapterReadState currState = getCurrentChapterState();
        if (currState == null)
            return false;

        currState.saveProgress(session);

        return true;
    }

    public void showLocation(PageLocation loc) {
        // The load is forced. currView is read again afterwards because loadIntoView may have made
        // a different view current.
        Locator locator = Locator.fromModelPosition(loc);
        showPage(loc.getId(), locator, true);

        EpubChapterReadState currState = currView.getCurrentEpubChapterInWebViewReadState();
        currState.applyState(loc);
    }

    /**
     * The bookmarks go to the state's addNotes only when some view holds the chapter; otherwise
     * nothing is done with them.
     */
    public void addHighlights(int pageIndex, LinkedList<Bookmark> list) {
        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);
        EpubWebViewToRead webView = viewForChapter(chapter);
        if (webView != null) {
            EpubChapterReadState state = webView.getCurrentEpubChapterInWebViewReadState();
            state.addNotes(list);
        }
    }

    /**
     * When no view holds the chapter, the list is instead removed from the activity's book stats.
     */
    public void replaceHighlights(int pageIndex, LinkedList<Bookmark> list) {
        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);
        EpubWebViewToRead webView = viewForChapter(chapter);
        if (webView != null) {
            EpubChapterReadState state = webView.getCurrentEpubChapterInWebViewReadState();
            state.applyNotes(list);
        } else {
            getReaderAreaMgr().getActivity().getBookStats().removeBookmarks(list);
        }
    }

    public void addNotes(int pageIndex, LinkedList<Highlight> list) {
        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);
        EpubWebViewToRead webView = viewForChapter(chapter);
        if (webView != null) {
            EpubChapterReadState state = webView.getCurrentEpubChapterInWebViewReadState();
            state.addBookmarks(list);
        }
    }

    /**
     * The holding view's state gets removeBookmarks with this highlight list; with no holding
     * view, the highlights are removed from the book stats.
     */
    public void replaceNotes(int pageIndex, LinkedList<Highlight> list) {
        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);
        EpubWebViewToRead webView = viewForChapter(chapter);
        if (webView != null) {
            EpubChapterReadState state = webView.getCurrentEpubChapterInWebViewReadState();
            state.removeBookmarks(list);
        } else {
            getReaderAreaMgr().getActivity().getBookStats().removeHighlights(list);
        }
    }

    public void loadBookAndRecord(Book book) {
        loadBook(book);
        // loadBook runs first so the session holds the current position before the elapsed time is
        // added.
        recordReadingTime();
    }

    public abstract void preloadChapter(LaidOutChapter chapter);

    /**
     * False only when the target is the current view and that view has no chapter content; a null
     * target (no view holds the chapter) counts as needing a load.
     */
    private boolean needsRefresh(EpubWebViewToRead webView) {
        return webView != currView || currView.hasChapterContent();
    }

    public boolean goPrevChapter(boolean forced) {
        LaidOutChapter chapter = getPrevChapter();
        // The previous chapter opens at its END so reading continues from its last page. Returns
        // false at the first chapter or when nothing was loaded.
        return chapter == null ?
                false :
                showChapter(chapter, PercentLocator.END, forced);
    }

    public boolean goNextChapter(boolean forced) {
        LaidOutChapter chapter = getNextChapter();
        return chapter == null ?
                false :
                showChapter(chapter, PercentLocator.START, forced);
    }

    /**
     * Checks the previous view first, then the next, then the current one, so if two views show
     * the same chapter the previous view wins. Returns null when none does.
     */
    public EpubWebViewToRead viewForChapter(LaidOutChapter chapter) {
        if (hasPrevView() && prevView.isShowingChapter(chapter))
            return prevView;
        if (hasNextView() && nextView.isShowingChapter(chapter))
            return nextView;
        return currView.isShowingChapter(chapter) ? currView : null;
    }

    public void showCurrentPageState(boolean forced) {
        SessionProgress bookModel = getBookModel();
        ReadingSession session = bookModel.getSession();
        // forced only shapes the locator; the page is always shown with forced set to true.
        Locator locator = Locator.fromHeaderSegment(session, forced);
        showPage(session.getId(), locator, true);
    }

    private boolean showChapter(LaidOutChapter chapter, Locator locator, boolean forced) {
        EpubWebViewToRead webView = viewForChapter(chapter);
        if (forced || needsRefresh(webView)) {
            // After the load both neighbours are hidden. The return value tells whether a load
            // happened at all.
            loadIntoView(webView, chapter, locator);
            if (hasPrevView())
                prevView.hide();
            if (hasNextView())
                nextView.hide();
            return true;
        } else {
            return false;
        }
    }

    public void showPage(int pageIndex, Locator locator, boolean forced) {
        LaidOutChapter chapter = readerAreaMgr.getChapterAt(pageIndex);
        showChapter(chapter, locator, forced);
    }

    public void navigateToPage(int pageIndex, boolean forced) {
        ChapterLayout settings = getActivity().getReaderSettings();
        // A single-element array serves as an out-parameter: findChapterIndex returns the chapter
        // index and writes the page number inside that chapter into slot 0.
        int[] relativePageRet = new int[1];
        int index = settings.findChapterIndex(getActivity().getBook().getIsbn(), pageIndex, relativePageRet);
        showPage(index, new RelativePageLocator(relativePageRet[0]), forced);
    }

    public void navigateTo(LaidOutChapter chapter, AnchorPercentLocator anchorLoc) {
        showChapter(chapter, anchorLoc, true);
    }

    protected void updateChapterView(LaidOutChapter chapter, Locator locator) {
        // The load is serialised with the web view's JavaScript-side threads through that view's
        // own monitor object.
        synchronized (currView.getMonitorUIJSThreads()) {
            currView.loadChapter(chapter, locator);
        }
    }

    public void deliverBitmap(PageBitmapListener listener, EpubChapterReadState state, Bitmap bitmap, boolean back) {
        // Null input of any kind is ignored silently. The boolean passed on is true when the
        // chapter is laid out in one column.
        if (listener == null || state == null || bitmap == null)
            return;
        int pageCount = state.getChapter().getColumnCount();
        if (back)
            listener.onBackPageReady(bitmap, pageCount == 1);
        else
            listener.onPageReady(bitmap, pageCount == 1);
    }
}
