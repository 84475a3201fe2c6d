/*
 * Web view that shows book chapters for reading and turns pages within and across them. Each
 * chapter gets a state object that answers step, selection and redraw questions: StepReadChapter
 * for a ChapterModel, SinglePageController for a ChapterGroup. Moves between chapters go through
 * the EpubReadPager set by setMgr, which must be set before any navigation. A page turn can
 * capture a bitmap of the page being left for a listener, and text selection pauses the reader
 * while its callback wrapper is set. Work on the current chapter state is guarded by the monitor
 * shared with the JavaScript thread.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterGroup;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.EpubReaderView;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.EpubWebView;
import com.beldaza.reader.core.view.epubr.locator.IdLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;
import com.beldaza.reader.core.view.epubr.read.annotation.StepReadChapter;
import com.beldaza.reader.core.view.epubr.read.annotation.TextSelectionCallback;
import com.beldaza.reader.core.view.epubr.read.annotation.TextSelectionCallbackWrapper;
import com.beldaza.reader.core.view.epubr.read.a.SinglePageController;
import com.beldaza.reader.core.view.epubr.read.a.ZoomScrollHandler;
import com.beldaza.reader.core.view.epubr.target.LocatorTarget;

public class EpubWebViewToRead extends EpubWebView {
  protected EpubReadPager mgr;
  protected EpubTouchHandler touchListener = new EpubTouchHandler(this);
  protected boolean initialized = false;
  /**
   * Tracks window attachment through onAttachedToWindow and onDetachedFromWindow.
   */
  protected boolean attached = false;
  protected ZoomScrollHandler scrollProcessor = new ZoomScrollHandler(this);
  protected EpubWebViewClient webViewClient = new EpubWebViewClient(this);
  /**
   * Scale read once in the constructor, before any chapter loads.
   */
  protected float initialScale;
  /**
   * Told when the reader tries to go forward past the last chapter.
   */
  private OnNextPageListener nextPageListener;

  /**
   * While this is set, the reader is paused and horizontal scrolling is pinned.
   */
  protected TextSelectionCallbackWrapper selectCallbackWrapper;

  public EpubWebViewToRead(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWebViewClient(webViewClient);

    WebSettings s = getSettings();
    s.setRenderPriority(WebSettings.RenderPriority.HIGH);
    setOnTouchListener(touchListener);

    addJavascriptBridge(new EpubJavascriptInterface(this));
    setDrawingCacheEnabled(true);

    initialScale = getScale();
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
  }
  
  public ZoomScrollHandler getPrePagedScrollAndZoomProcessor() {
    return scrollProcessor;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    attached = false;
  }
  
  public boolean isAttached() {
    return attached;
  }
  
  public void show() {
    setVisibility(View.VISIBLE);
  }

  public void hide() {
    setVisibility(View.INVISIBLE);
  }

  public void gone() {
    setVisibility(View.GONE);
  }
  
  
  public boolean hasChapterContent() {
    // True only when a chapter state exists and has finished loading.
    EpubChapterReadState c = getCurrentEpubChapterInWebViewReadState();
    return c != null && c.isLoaded();
  }

  public float getInitialScale() {
    return initialScale;
  }

  public EpubWebViewClient getEpubWebViewClientToRead() {
    return webViewClient;
  }

  public TextSelectionCallbackWrapper getSelectActionModeCallbackWrapper() {
    return selectCallbackWrapper;
  }

  public void setSelectActionModeCallbackWrapper(TextSelectionCallbackWrapper selectActionModeCallbackWrapper) {
    // Compares against the old field before assigning. Going from no wrapper to a wrapper pauses
    // the reader, going from a wrapper to none resumes it, and replacing one wrapper with another
    // changes nothing.
    if (!hasSelectCallback() && selectActionModeCallbackWrapper != null)
      enableSelectActionBar();
    else if (hasSelectCallback() && selectActionModeCallbackWrapper == null)
      disableSelectActionBar();

    this.selectCallbackWrapper = selectActionModeCallbackWrapper;
  }

  public boolean hasSelectCallback() {
    return selectCallbackWrapper != null;
  }

  public void enableSelectActionBar() {
    EpubReaderActivity ea = getEpubReaderActivity();
    ea.pauseReader();
  }

  public void disableSelectActionBar() {
    EpubReaderActivity ea = getEpubReaderActivity();
    ea.resumeReader();
  }

  @Override
  public ActionMode startActionMode(ActionMode.Callback callback) {
    ActionMode mode = null;

    // If create gives no wrapper, no action mode starts and null is returned.
    TextSelectionCallbackWrapper wrapper = TextSelectionCallbackWrapper.create(getCurrentEpubChapterInWebViewReadState(), callback);

    if(wrapper != null)
      mode = super.startActionMode(wrapper);

    return mode;
  }

  public void setMgr(EpubReadPager epubWebViewMgrToRead) {
    this.mgr = epubWebViewMgrToRead;
  }

  @Override
  public void skipNextLayout() {
    super.skipNextLayout();
    // invalidateChapter runs first, so the current state is marked rendered before it is reset or
    // dropped.
    invalidateChapter();

    EpubChapterReadState s = getCurrentEpubChapterInWebViewReadState();
    // A state that is being read is reset and kept; any other state is dropped and the view
    // blanked.
    if (s != null && s.isReading()) {
      s.reset();
    } else {
      clearCurrentChapter();
      clearView();
    }
    touchListener.resetGesture();
  }

  public void refreshChapter() {
    clearCurrentChapter();
  }

  public void invalidateChapter() {
    synchronized (getMonitorUIJSThreads()) {
      // Raises the layout request counter under the monitor shared with the JavaScript thread.
      layoutRequestCount += 1;
      EpubChapterReadState s = getCurrentEpubChapterInWebViewReadState();
      if (s != null)
        s.markRendered();
    }
  }

  public EpubChapterReadState getCurrentEpubChapterInWebViewReadState() {
    return (EpubChapterReadState) getCurrentEpubChapterInWebView();
  }

  public EpubTouchHandler getEpubWebViewToReadTouchListener() {
    return touchListener;
  }

  public boolean canNavigate() {
    // Only the view that the pager reports as current may navigate.
    return mgr.isCurrView(this);
  }

  @Override
  protected ChapterRenderer createChapterRenderer(LaidOutChapter chapter, String key, int layoutRequestId, boolean existingState) {
    EpubChapterReadState state;
    // ChapterModel chapters page in steps and ChapterGroup chapters use a single-page controller;
    // any other type throws.
    if (chapter instanceof ChapterModel)
      state = new StepReadChapter(this, (ChapterModel) chapter, key, layoutRequestId, existingState);
    else if (chapter instanceof ChapterGroup)
      state = new SinglePageController(this, (ChapterGroup) chapter, key, layoutRequestId, existingState);
    else
      throw new AppException("INTERNAL ERROR");
    return state;
  }
  
  public EpubReadPager getEpubWebViewMgrToRead() {
    return mgr;
  }

  @Override
  public ReaderAreaManager getEpubReaderAreaMgr() {
    // The reader area manager comes from the pager, so setMgr must have been called first.
    return mgr.getReaderAreaMgr();
  }


  public boolean navigateToLocator(final Locator locator) {
    boolean loading = false;

    // Expects a current chapter state. A loaded state is redrawn in place at the locator and false
    // is returned; otherwise the chapter is reloaded and true is returned.
    synchronized (getMonitorUIJSThreads()) {
      EpubChapterReadState s = getCurrentEpubChapterInWebViewReadState();

      if (s.isLoaded()) {
        s.redrawView(locator);
      } else {
        LaidOutChapter chapter = s.getChapter();
        // Reloads into the same state only when that state is being read with selection enabled;
        // otherwise a fresh state loads behind a hidden view.
        if (s.isReading() && s.isSelectionEnabled())
          loadChapterInState(chapter, s, locator);
        else
          hideAndLoadChapter(chapter, locator);

        loading = true;
      }
    }
    return loading;
  }

  /**
   * Returns false only when there is no current chapter, no layout, or the step check throws.
   * Otherwise it returns true, even when no page was left to turn.
   */
  public boolean navigatePage(boolean next) {
    boolean navigated = false;
    EpubReadPager mgr = getEpubWebViewMgrToRead();
    EpubChapterReadState currentChapter = getCurrentEpubChapterInWebViewReadState();

    if (currentChapter == null)
      return false;

    if (!hasPage())
      return navigated;

    ReaderAreaManager rootView = mgr.getReaderAreaMgr();

    PageBitmapListener l = rootView.getPageBitmapListener();
    android.graphics.Bitmap bitmap = null;

    // The page being left is captured before stepping, and only if a listener will receive it.
    if(l != null)
      bitmap = currentChapter.getEpubWebView().captureBitmap();

    boolean hasStep;
    try {
      hasStep = next ? currentChapter.hasNextStep() : currentChapter.hasPreviousStep();
    } catch (AppException e) {
      return navigated;
    }

    if (!hasStep) {
      // no step left in this chapter: move to the adjacent chapter
      if (next)
        hasStep = mgr.goNextChapter(false);
      else
        hasStep = mgr.goPrevChapter(false);
    }
    
    // The bitmap goes out only after a real move. Failing to move forward past the last chapter
    // notifies the finish listener, while failing to move back does nothing.
    if(hasStep)
      mgr.deliverBitmap(l, currentChapter, bitmap, next);
    else if(next && nextPageListener != null) {
      nextPageListener.onEpubFinished();
    }

    navigated = true;

    return navigated;
  }

  public boolean hasPage() {
    EpubChapterReadState c = getCurrentEpubChapterInWebViewReadState();
    // No current chapter counts as no page.
    return c == null ? false : c.hasLayout();
  }

  public void scrollToBottom() {
    if (canScrollVertically(1)) {
      // The maximum offset is range minus extent; for example, a range of 3000 and an extent of
      // 800 scroll to 2200.
      int offVertical = computeVerticalScrollRange() - computeVerticalScrollExtent();
      scrollTo(getScrollX(), offVertical);
    }
  }

  public void applyReadingMode(ReadingMode mode) {
    EpubChapterReadState c = getCurrentEpubChapterInWebViewReadState();
    if(c != null)
      c.applySettings(mode);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    // While a selection is active, horizontal scrolling is pinned to the wrapper's saved X, and
    // vertical scrolling stays free.
    if (hasSelectCallback()) {
      TextSelectionCallbackWrapper wrapper = getSelectActionModeCallbackWrapper();
      int scrollX = wrapper.getSavedScrollX();
      if (scrollX != l)
        scrollTo(scrollX, getScrollY());
    }
  }

  public float getCurrentScale() {
    return getScale();
  }

  public void hideAndLoadChapter(LaidOutChapter next, Locator locator) {
    hide();
    loadChapter(next, locator);
  }

  public void navigateToChapter(LaidOutChapter chapter, Locator locator) {
    // Reuses the current state when possible and otherwise loads fresh; both paths hide the view
    // first.
    EpubChapterReadState s = findReusableChapter(chapter);
    if (s != null)
      loadChapterInState(chapter,s, locator);
    else
      hideAndLoadChapter(chapter, locator);
  }

  /**
   * Unlike navigateToChapter, this does not hide the view before loading, and a null neighbour
   * clears the current chapter.
   */
  private void loadAdjacentChapter(LaidOutChapter chapter, Locator locator) {
    if (chapter != null) {
      EpubChapterReadState s = findReusableChapter(chapter);
      if (s != null)
        loadExistingChapter(chapter, s, locator);
      else
        loadChapter(chapter, locator);
    } else
      clearCurrentChapter();
  }

  public void goToNextChapter(LaidOutChapter chapter) {
    LaidOutChapter next = chapter.getNext();
    // The next chapter opens at its start; the previous one, below, opens at its end.
    loadAdjacentChapter(next, PercentLocator.START);
  }
  
  public void goToPreviousChapter(LaidOutChapter chapter) {
    LaidOutChapter prev = chapter.getPrevious();
    loadAdjacentChapter(prev, PercentLocator.END);
  }

  public boolean isShowingChapter(LaidOutChapter chapter) {
    boolean is = false;
    ChapterRenderer d = getCurrentEpubChapterInWebView();

    if (d != null) {
      // Identity comparison, unlike findReusableChapter, which matches by index.
      LaidOutChapter current = d.getChapter();
      is = current == chapter;
    }

    return is;
  }

  public void loadChapterInState(LaidOutChapter chapter, EpubChapterReadState state, Locator locator) {
    hide();
    loadExistingChapter(chapter, state, locator);
  }

  public void loadExistingChapter(LaidOutChapter chapter, EpubChapterReadState state, Locator locator) {
    // A null state throws; the fresh-load paths call loadChapter instead.
    if (state == null)
      throw new AppException("INTERNAL ERROR");

    loadChapterInternal(chapter, locator, state);
  }
  
  public EpubChapterReadState findReusableChapter(LaidOutChapter next) {
    EpubChapterReadState s = null;

    EpubChapterReadState c = getCurrentEpubChapterInWebViewReadState();
    
    // The current state is reusable only when it exists, has selection enabled, is being read and
    // shows a chapter with the same index as next; otherwise null is returned.
    if(c != null) {
      if (c.isSelectionEnabled()) {
        if (c.isReading()) {
          LaidOutChapter chapter = c.getChapter();
          int index1 = chapter.getIndex();
          int index2 = next.getIndex();

          if (index1 == index2)
            s = c;
        }
      }
    }

    return s;
  }

  public void preloadChapterOf(EpubChapterReadState state) {
    LaidOutChapter next = state.getChapter();
    mgr.preloadChapter(next);
  }

  public interface OnNextPageListener {
    void onEpubFinished();
  }

  public android.graphics.Bitmap captureBitmap() {
    // The current scrollbar and drawing-cache settings are saved so that finally restores only
    // what was changed, even when the capture returns early.
    boolean h = isHorizontalScrollBarEnabled();
    boolean dc = isDrawingCacheEnabled();

    try {
      if (h)
        setHorizontalScrollBarEnabled(false);
      if (!dc)
        setDrawingCacheEnabled(true);

      android.graphics.Bitmap cache = getDrawingCache(true);

      // A null cache gives a null bitmap, which navigatePage still passes to deliverBitmap.
      if (cache == null)
        return null;

      int width = cache.getWidth();
      int height = cache.getHeight();
      return android.graphics.Bitmap.createBitmap(cache, 0, 0, width, height, null, false);
    } finally {
      if (!dc)
        setDrawingCacheEnabled(false);

      if (h)
        setHorizontalScrollBarEnabled(true);
    }
  }

  public void navigateToPosition(Chapter toc, String hash) {
    // A hash targets an element id; without one, the chapter opens at its start.
    Locator locator =  (hash != null) ? new IdLocator(hash) : PercentLocator.START;

    EpubReadPager mgr = getEpubWebViewMgrToRead();
    
    ReaderAreaManager rootView = mgr.getReaderAreaMgr();
    EpubReaderView view = rootView.getRootView();
    
    LocatorTarget target = view.getEpubReaderBottomBar().getPageSeekContainerView().buildSeekTarget(null);
    // The current seek position, when there is one, is pushed onto the previous-position history
    // before the jump.
    if(target != null) {
      view.getPreviousPositionManager().push(target);
    }
    
    view.toggleActionBar();
    
    mgr.showPage(toc.getIndex(), locator, true);
  }

  public void setOnUserGoNextPageAndEpubIsFinishedListener(OnNextPageListener l) {
    nextPageListener = l;
  }
  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public ActionMode startActionMode(ActionMode.Callback callback, int type) {
    // On API 23 and later, the passed callback and type are ignored. The current state supplies
    // the callback and the mode always starts as primary; if the state supplies none, no mode
    // starts.
    ActionMode.Callback2 callback2 = getCallback2();
    if(callback2 != null)
      return super.startActionMode(callback2, ActionMode.TYPE_PRIMARY);
    else
      return null;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Nullable
  private ActionMode.Callback2 getCallback2() {
    EpubChapterReadState s = getCurrentEpubChapterInWebViewReadState();
    return TextSelectionCallback.create(s);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Page keys turn a page forward or back, and the event still reaches the default handling.
    if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
      EpubTouchHandler touchListener = getEpubWebViewToReadTouchListener();
      touchListener.turnPage(1);
    } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
      EpubTouchHandler touchListener = getEpubWebViewToReadTouchListener();
      touchListener.turnPage(-1);
    }

    return super.onKeyDown(keyCode, event);
  }
}
