/*
 * Holds the reading state of one chapter shown in the reading web view: whether it is loaded,
 * rendered and being read, and which actions wait for its layout. Layout completion arrives
 * through onChapterLaidOut, which refreshes the reader UI, runs queued actions, marks the chapter
 * loaded and shows or hides the web view. Page, progress and position queries combine layout data
 * from abstract methods that subclasses supply, and several of them require the chapter to be
 * readable or loaded first. saveProgress and the note methods write the current location into
 * sessions and bookmarks, or remove notes from the book's annotation store.
 */
package com.beldaza.reader.core.view.epubr.read;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Annotation;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;

import java.util.Date;
import java.util.LinkedList;

public abstract class EpubChapterReadState extends ChapterRenderer {

    /**
     * Time of the last UI refresh made by updateReaderUi; saveProgress stamps reading sessions
     * with it. It stays zero until the first refresh.
     */
    protected long lastUpdateMillis = 0;
    /**
     * Actions deferred by runWhenLoaded. The list is null until the first action is queued and is
     * set back to null after onChapterLaidOut runs them.
     */
    protected LinkedList<Runnable> pendingActions;
    /**
     * The layout callback in the JS bridge checks this flag and returns -1 instead of laying the
     * chapter out again while it is true.
     */
    protected boolean rendered = false;
    /**
     * Starts from the constructor argument and is forced to true when the chapter loads.
     */
    protected boolean reading = false;
    protected boolean loaded = false;


    @Override
    protected boolean canSwipePages() {
        return true;
    }

    public EpubChapterReadState(EpubWebViewToRead webView, LaidOutChapter chapter, String key, int layoutRequestId, boolean reading) {
        super(webView, chapter, key, layoutRequestId);
        this.reading = reading;
    }

    public boolean isReading() {
        return reading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void markLoaded() {
        loaded = true;
        // Loading implies reading, so a chapter created with reading set to false switches to
        // reading here.
        if (!reading)
            reading = true;
    }

    public void onChapterLaidOut(final int initialStep, final float stepWidth, final int width, final int height, final int locatorType, final float percent, final int nodeOffset) {
        updateReaderUi(initialStep, null);

        // Each queued action runs once, in the order runWhenLoaded added it, and the list is then
        // dropped.
        if (pendingActions != null)
            for (Runnable runnable : pendingActions)
                runnable.run();
        pendingActions = null;

        markLoaded();

        final EpubWebViewToRead webView = getEpubWebView();
        // If the web view can navigate, it is shown and asked to preload with this chapter as the
        // argument; otherwise it is hidden.
        if (webView.canNavigate()) {
            webView.show();
            webView.preloadChapterOf(this);
        } else
            webView.hide();


    }

    public EpubWebViewToRead getEpubWebView() {
        return (EpubWebViewToRead) view;
    }




    public boolean isRendered() {
        return rendered;
    }

    public void markRendered() {
        rendered = true;
    }



    /**
     * Readable means the subclass reports a layout and the page map is ready; page-number and
     * progress queries depend on this.
     */
    public boolean isReadable() {
        return hasLayout() && pages.isReady();
    }

    /**
     * Maps the first visible page index to a page number through the page map, and throws when the
     * chapter is not readable.
     */
    public int getCurrentPageNumber() {
        if (!isReadable())
            throw new AppException("INTERNAL ERROR");
        return pages.getPageNumber(getFirstPageIndex());
    }


    /**
     * When displayedState is non-null and its first element is true, one is added, so page 4
     * becomes 5. A null array leaves the number unchanged.
     */
    public int getDisplayedPageNumber(boolean[] displayedState) {

        int currentPageNumber = getCurrentPageNumber();
        if (displayedState != null && displayedState[0])
            currentPageNumber += 1;

        return currentPageNumber;
    }

    public boolean isCurrentChapterInWebView() {
        final EpubWebViewToRead webView = getEpubWebView();
        // True only if the web view can navigate and its current chapter state is this very
        // object, compared by identity.
        return webView.canNavigate() && webView.getCurrentEpubChapterInWebViewReadState() == this;
    }

    /**
     * Stamps the refresh time, then runs the notification at once on the calling thread; the
     * activity hears of changed pages only if this chapter is current in the web view and laid
     * out.
     */
    protected void updateReaderUi(final int page, final boolean[] displayed) {

        lastUpdateMillis = System.currentTimeMillis();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final EpubReaderActivity activity = getActivity();
                if (isCurrentChapterInWebView() && hasLayout()) {
                    activity.onPagesChanged(displayed);
                }
            }
        };

        runnable.run();
    }

    @Override
    public void onRecycle(Locator position) {
        // The view is cleared before the base recycle runs. Afterwards the reader controls are
        // told the chapter changed, but only if this is still the current chapter.
        this.view.clearView();
        super.onRecycle(position);
        if (isCurrentChapterInWebView())
            getPager().getEpubReaderAreaMgr().getControls().onChapterChanged();
    }

    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    /**
     * Runs the action at once if the chapter is loaded, otherwise queues it. The check and the
     * queueing both happen while holding the view's UI/JS monitor.
     */
    public void runWhenLoaded(Runnable runnable) {

        synchronized (view.getMonitorUIJSThreads()) {
            if (isLoaded())
                runnable.run();
            else {
                // queued actions run once the chapter has been laid out
                if (pendingActions == null)
                    pendingActions = new LinkedList<Runnable>();

                pendingActions.add(runnable);
            }
        }

    }

    /**
     * Precondition for page navigation: the chapter must be loaded and must be the web view's
     * current chapter, otherwise an AppException is thrown.
     */
    public void checkReadyState() {
        if (!isLoaded())
            throw new AppException("INTERNAL ERROR");

        if (!isCurrentChapterInWebView())
            throw new AppException("INTERNAL ERROR");
    }

    public abstract void reset();

    protected abstract int layoutChapterContent(float stepWidth, int width, int height, int locatorType, int step, float percent, int relativePage, int nodeOffset, int layoutId);

    public void goToPage(int page) {
        goToPageChecked(page, null);
    }

    public void goToPageChecked(int page, boolean[] updateState) {
        checkReadyState();
        updateReaderUi(page, updateState);
    }

    public abstract float getScrollRatio();

    public abstract int getPreviousStepIndex();

    public abstract int getNextStepIndex();

    public abstract void applySettings(ReadingMode settings);

    public abstract void applyState(PageLocation state);

    public abstract void attachView(Locator position, boolean preserveSelection);

    public abstract void addBookmarks(LinkedList<Highlight> selection);

    public abstract void removeBookmarks(LinkedList<Highlight> selections);

    public abstract boolean isSelectionEnabled();

    public abstract void detachView(Locator position);

    public abstract boolean hasLayout();

    public abstract float getScrollPosition();

    public abstract int getPageCount();

    public abstract int getFirstPageIndex();

    public abstract String getChapterLocation();

    public abstract int getChapterPageOffset();

    public void addNotes(LinkedList<Bookmark> items) {
        getActivity().getBookStats().removeBookmarks(items);
        final EpubWebViewToRead webView = getEpubWebView();
        webView.getEpubReaderAreaMgr().getControls().onWebViewReloaded(webView);
    }

    public abstract int getPendingStepIndex();

    public abstract Bookmark getPendingNote();

    /**
     * Returns false without writing anything when a session is saved before load or a bookmark has
     * no location, and returns true after writing. Any other annotation type throws.
     */
    public boolean saveProgress(Annotation annotation) {

        boolean completed = false;
        final LaidOutChapter chapter = getChapter();
        final int chapterId = chapter.getId();
        final String location = getChapterLocation();
        final int offset = getChapterPageOffset();

        float progressPercent;
        if (annotation instanceof ReadingSession) {
            if (!isLoaded())
                return completed;

            final ReadingSession session = (ReadingSession) annotation;
            float scrollPosition = getScrollPosition();

            progressPercent = chapter.getProgressAt(scrollPosition);

            // A result of -1 from the chapter means there is no progress for this scroll position.
            // The session's stored value is then reused, values under 1 become 0 (0.6 gives 0, 3.5
            // stays 3.5), and the session is restored with completed set.
            if(progressPercent==-1f)
            {
                // fall back to the progress stored in the session
                progressPercent = session.getSessionProgress();

                if(progressPercent<1f)
                    progressPercent = 0;
                completed = true;
            }
            else
                session.setSessionProgress(progressPercent);


            // The session is timestamped with the last UI refresh, not with the current time.
            final long progressMillis = getLastUpdateMillis();

            session.restore(chapterId, new Date(progressMillis), scrollPosition, location, offset, progressPercent, completed);

        }
        else if (annotation instanceof Bookmark) {
            if (location == null)
                return completed;

            final Bookmark bookmark = (Bookmark) annotation;
            // The bookmark takes the current time, and its offset is set to the pending step index
            // after restore has run.
            final int bookmarkOffset = getPendingStepIndex();
            final long progressMillis = System.currentTimeMillis();
            bookmark.restore(chapterId, new Date(progressMillis), location, offset);
            bookmark.setOffset(bookmarkOffset);

        } else
            throw new AppException("INTERNAL ERROR");

        return true;
    }

    /**
     * Builds a locator from the chapter location, page offset and scroll position, with no
     * readiness check.
     */
    public AnchorPercentLocator getReadingPosition() {
        final String selector = getChapterLocation();
        final int selectorIndex = getChapterPageOffset();
        final float scrollPercent = getScrollPosition();
        return new AnchorPercentLocator(selector, selectorIndex, scrollPercent);
    }

    public void redrawView(Locator position) {
        getEpubWebView().show();
        detachView(position);
    }

    public void removeNote(Bookmark item) {
        final int chapterId = getChapter().getId();
        // A bookmark whose id differs from this chapter's id is rejected with an exception before
        // anything is removed.
        if (item.getId() != chapterId)
            throw new AppException("INTERNAL ERROR");
        getActivity().getBookStats().removeBookmark(item);
    }

    public LinkedList<Bookmark> getChapterNotes() {
        return getActivity().getBookStats().getBookmarksAt(getChapter().getId());
    }


    public boolean hasPendingNote() {
        return getPendingNote() != null;
    }

    public abstract void applyNotes(LinkedList<Bookmark> selectorItems);

    /**
     * Removes pending notes one at a time until getPendingNote returns null. Returns false if
     * there was none at the start, and true otherwise.
     */
    public boolean drainPendingNotes()
    {
        Bookmark bookmark = getPendingNote();

        if(bookmark==null)
            return false;

        final BookAnnotations bookStats = getActivity().getBookStats();
        do
        {
            bookStats.removeBookmark(bookmark);
            bookmark = getPendingNote();
        }
        while(bookmark!=null);

        return true;
    }

    /**
     * Returns -1 when the pagination has zero pages or the chapter is not readable; otherwise
     * returns the current page as a percent of the total.
     */
    public float getProgressPercent() {

        float progress = -1;

        LaidOutChapter chapter = getChapter();

       int wordCount = chapter.getPagination().getTotalPages();

        if(wordCount==0 || !isReadable())
            return progress;

        int pagesRead = getCurrentPageNumber();
        int totalPages= wordCount;

        // For layout type 2 the second-to-last page counts as the last: with 10 pages, page 9
        // reports 100 rather than 90.
        if(chapter.getLayoutType()==2 && pagesRead==totalPages-1)
            pagesRead = totalPages;


        progress = (100f * pagesRead) / totalPages;
        return progress;
    }

    /**
     * A negative index from the subclass means there is no previous step.
     */
    public boolean hasPreviousStep() {
        return getPreviousStepIndex() >= 0;
    }

    /**
     * Likewise, a negative index means there is no next step.
     */
    public boolean hasNextStep() {
        return getNextStepIndex() >= 0;
    }
}
