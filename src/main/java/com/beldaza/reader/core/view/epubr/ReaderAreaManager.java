package com.beldaza.reader.core.view.epubr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.pagecalc.PageCalculator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubReadPager;
import com.beldaza.reader.core.view.epubr.read.EpubSlidePager;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;
import com.beldaza.reader.core.view.epubr.read.PageBitmapListener;
import com.beldaza.reader.core.view.epubr.read.ReaderListener;
import com.beldaza.reader.core.view.epubr.read.StepAnimationCaptureLRView;
import com.beldaza.reader.core.view.epubr.read.StepAnimationCurlView;
import com.beldaza.reader.core.view.epubr.read.StepInfoOverWebView;

/**
 * Manager of the EPUB reader's area, owned by EpubReaderView: it builds the pager over the three
 * reading web views, the page calculator and the overlay and animation views found in the view,
 * and it is the read controller the activity drives (resume, pause, positions, chapters).
 */
public class ReaderAreaManager {

    protected EpubReaderView view;
    protected EpubSlidePager pager;
    protected PageCalculator pageCalculator;
    protected StepInfoOverWebView overlay;
    protected StepAnimationCaptureLRView slideView;
    protected StepAnimationCurlView curlView;
    protected boolean released = false;
    protected ReaderListener listener;

    public ReaderAreaManager(EpubReaderView view) {
        this.view = view;
    }

    /**
     * Builds the pager and the page calculator and hands this manager to the views that need it.
     */
    public void setUp() {
        findViews(view);
        pager = new EpubSlidePager(this);
        pager.initWebViews();
        pageCalculator = PageCalculator.create(this);
        pageCalculator.resume();
        overlay.setReader(this);
        slideView.setReader(this);
        curlView.setReader(this);
    }

    private void findViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof StepInfoOverWebView) {
                overlay = (StepInfoOverWebView) child;
            } else if (child instanceof StepAnimationCaptureLRView) {
                slideView = (StepAnimationCaptureLRView) child;
            } else if (child instanceof StepAnimationCurlView) {
                curlView = (StepAnimationCurlView) child;
            }
        }
    }

    /**
     * Puts the reading point of the book into the reading view.
     */
    public void load(boolean restored) {
        released = false;
        pager.showCurrentPage();
    }

    public EpubReaderActivity getActivity() {
        return view.getEpubReaderActivity();
    }

    public Context getHostContext() {
        return getActivity();
    }

    public Context getReaderContext() {
        return getActivity();
    }

    public EpubReaderView getView() {
        return view;
    }

    public EpubReaderView getRootView() {
        return view;
    }

    public EpubReaderView getReaderView() {
        return view;
    }

    public EpubReadPager getReadPager() {
        return pager;
    }

    public EpubReadPager getPager() {
        return pager;
    }

    public EpubReadPager getAnimationArea() {
        return pager;
    }

    public ReaderAreaManager getReadController() {
        return this;
    }

    public ReaderAreaManager getStyleController() {
        return this;
    }

    public ReaderAreaManager getPageRenderer() {
        return this;
    }

    public ReaderAreaManager getPageCache() {
        return this;
    }

    /**
     * Reading on past the book's last page asks the listener to buy it.
     */
    public void setListener(ReaderListener readerListener) {
        this.listener = readerListener;
        pager.setPageListener(new EpubWebViewToRead.OnNextPageListener() {
            @Override
            public void onEpubFinished() {
                if (listener != null) {
                    listener.onBuyRequested();
                }
            }
        });
    }

    /**
     * The pages take the reading mode's background.
     */
    public void setReadingMode(ReadingMode mode) {
        pager.applyReadingMode(mode);
    }

    /**
     * The overlay drawn over the page is drawn again, e.g. with a new reading mode's bookmark.
     */
    public void invalidate() {
        overlay.onChapterChanged();
    }

    public PageCalculator getPageCalculator() {
        return pageCalculator;
    }

    public StepInfoOverWebView getOverlay() {
        return overlay;
    }

    public StepInfoOverWebView getControls() {
        return overlay;
    }

    public BookAnnotations getBookAnnotations() {
        return getActivity().getBookStats();
    }

    /**
     * The chapter at a reading-order index in the layout of the current orientation; an index
     * past either end gives the nearest chapter.
     */
    public LaidOutChapter getChapterAt(int index) {
        java.util.List<LaidOutChapter> chapters = getActivity().getReaderSettings().getChapters();
        return chapters.get(Math.max(0, Math.min(index, chapters.size() - 1)));
    }

    public String getBookKey() {
        return getActivity().getBook().getIsbnKey();
    }

    /**
     * The settings that change how a chapter is laid out.
     */
    public String getSettingsKey() {
        ReadingSettings settings = User.getInstance().getSettings();
        return settings.getFontFamily() + "." + settings.getFontSizeIndex() + "." + settings.getLineSpacingIndex() + "."
                + settings.getMarginsIndex() + "." + settings.getAlignment() + "." + settings.getColumns();
    }

    /**
     * The view that animates page turns for the page transition setting: none, slide or roll.
     */
    public PageBitmapListener getPageBitmapListener() {
        int transition = User.getInstance().getSettings().getPageTransition();
        if (transition == 1) {
            return slideView;
        } else if (transition == 2) {
            curlView.onStepForward(transition);
            return curlView;
        }
        return null;
    }

    /**
     * A running page-turn animation stops when the transition setting changes.
     */
    public void applyPageTransition() {
        slideView.hideAnimation();
        curlView.hideAnimation();
    }

    /**
     * Lays a chapter out again with the current reading settings, when a view holds it.
     */
    public void applyStyle(ChapterModel chapter) {
        EpubWebViewToRead webView = pager.viewForChapter(chapter);
        if (webView != null && webView.getCurrentEpubChapterInWebViewReadState() != null) {
            webView.getCurrentEpubChapterInWebViewReadState().attachView(null, false);
        }
    }

    /**
     * The page calculator counts the book again from a changed chapter.
     */
    public void updateChapterModel(ChapterModel chapter) {
        pageCalculator.onChapterUpdated(chapter);
    }

    // Read controller

    public void resume() {
        released = false;
        pageCalculator.refresh();
        pager.resume();
    }

    public void pause() {
        pager.pauseCurrent();
    }

    public void savePosition(Book book) {
        pager.loadBook(book);
    }

    public void saveProgress(Book book) {
        pager.loadBookAndRecord(book);
    }

    public LaidOutChapter getCurrentPage() {
        return pager.getCurrentChapter();
    }

    public EpubChapterReadState getReadState() {
        return pager.getCurrentChapterState();
    }

    public void openChapter(int chapterIndex, Locator locator, boolean forced) {
        pager.showPage(chapterIndex, locator, forced);
    }

    public void navigate(PageLocation location) {
        pager.showLocation(location);
    }

    /**
     * A configuration change rebuilds the activity while no chapter is in the reading view yet.
     */
    public boolean requiresRecreate() {
        return pager.getCurrentChapterState() == null;
    }

    // Reader events

    /**
     * A page was shown, or the page numbers of the one shown changed: the overlay follows it and,
     * once the chapter is laid out, the reading speed is worked out from the pages counted and the
     * reading time of the page left is counted.
     */
    public void onPagesUpdated() {
        overlay.onChapterChanged();
        EpubChapterReadState state = pager.getCurrentChapterState();
        if (state != null && state.hasLayout()) {
            pager.startPageFlow();
            pager.stopPageFlow();
        }
    }

    public void onPositionReset() {
        overlay.redraw();
    }

    /**
     * The configuration is changing: counting stops and the views let their chapters go, to lay
     * them out again at the new size.
     */
    public void onSeekBarShown() {
        pageCalculator.stopCalculation();
        pager.refresh();
    }

    /**
     * The reader has its new size: the reading point is shown again and counting goes on.
     */
    public void onSeekBarHidden() {
        pager.reload(false);
        pageCalculator.refresh();
    }

    public void startTracking() {
        pager.startTimer();
    }

    public void stopTracking() {
        pager.pauseFlow();
    }

    public boolean isBusy() {
        return released;
    }

    public boolean isReleased() {
        return released;
    }

    public void removeListeners() {
        pageCalculator.stopCalculation();
    }

    /**
     * Counting stops (saving what is counted) and the views let their chapters go.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        pageCalculator.release();
        pager.refresh();
    }

    public void reset() {
        pager.refresh();
    }

    /**
     * Shows a chapter at a position after release, and counts the book again if it must.
     */
    public void restoreLocation(LaidOutChapter chapter, AnchorPercentLocator locator) {
        released = false;
        pager.navigateTo(chapter, locator);
        pageCalculator.refresh();
    }

    public void destroy() {
        release();
        pageCalculator.suspend();
        pager.destroyViews();
    }
}
