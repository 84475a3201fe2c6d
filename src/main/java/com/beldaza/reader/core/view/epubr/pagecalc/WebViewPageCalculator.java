/*
 * Counts the pages of reflowable books by loading each chapter that is not yet laid out into a
 * hidden web view. loadChain adds every already laid-out chapter at once and loads the first one
 * that is not. The JavaScript bridge then reports that chapter's size, ReflowableChapterPageCalc
 * lays it out and calls loadChain again. So the count advances one web view load at a time until
 * the chain ends, and at the end the total is passed to the activity.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;

public class WebViewPageCalculator extends PageCalculator {
  protected EpubWebViewToPageCalc webView;
  /**
   * True while a count is in progress; set false once the chain ends.
   */
  protected boolean pending = true;
  /**
   * Set when loading is stopped, so that a layout report still queued for the UI thread is
   * ignored.
   */
  public boolean loadingAborted = false;

  public WebViewPageCalculator(ReaderAreaManager host) {
    super(host);
    this.webView = (EpubWebViewToPageCalc) host.getRootView().findViewById(AppResources.ViewIds.epubr_viewer_webview_pagecalc);
  }

  @Override
  public void suspend() {
    webView.destroy();
  }

  @Override
  public void resume() {
    webView.setEpubPageCalculator(this);
  }

  @Override
  public void release() {
    // Read before stopWebViewLoading, which clears the web view's chapter. Progress is saved only
    // when a count was in progress.
    boolean hasLoadedChapter = hasLoadedChapter();
    stopWebViewLoading();

    if(hasLoadedChapter)
      getActivity().saveProgress();
  }

  @Override
  public void stopCalculation() {
    stopWebViewLoading();
  }

  @Override
  public void clear() {
    stopWebViewLoading();
  }

  @Override
  protected boolean needsCalculation() {
    boolean n = super.needsCalculation();
    // Counting also requires layout mode 1; with any other mode nothing is calculated.
    n = n && User.getInstance().getSettings().getLayoutMode() == 1;
    return n;
  }

  @Override
  protected void performCalculation() {
    synchronized (webView.getMonitorUIJSThreads()) {
      stopWebViewLoading();

      pending = true;
      loadingAborted = false;

      pageNumber = 0;
      getActivity().applyPreference(0);

      if (User.getInstance().getSettings().getLayoutMode() == 1) {
        ReaderAreaManager host = getHost();
        LaidOutChapter chapter = host.getChapterAt(0);

        loadChain(chapter);
      }
    }
  }

  private void stopWebViewLoading() {
    synchronized (webView.getMonitorUIJSThreads()) {
      // Acts only while a chapter is loaded and the count is pending; after the chain has ended,
      // stopping does nothing.
      if (hasLoadedChapter()) {
        // aborta
        loadingAborted = true;
        webView.clearCurrentChapter();
        webView.stopLoading();
        webView.clearView();
      }
    }
  }

  public void loadChain(LaidOutChapter next) {
    while (next != null && next.isLaidOut()) {
      addPage(next);

      next = next.getNext();
    }

    if (next != null) {
      ChapterModel next1 = (ChapterModel) next;

      // save progress every 50 chapters while calculating
      if ((next1.getIndex() % 50) == 0)
        getActivity().saveProgress();

      webView.loadChapter(next1, PercentLocator.START);
    } else {
      getHost().getActivity().applyPreference(pageNumber);
      pending = false;
      webView.clearView();
    }
  }

  @Override
  public void addPage(LaidOutChapter chapter) {
    super.addPage(chapter);

    if (chapter instanceof ChapterModel) {
      ReaderAreaManager host = getHost();
      LaidOutChapter currentChapter = host.getPager().getCurrentChapter();

      if (chapter == currentChapter)
        host.onPagesUpdated();
    }
  }

  public boolean hasLoadedChapter() {
    return webView.getCurrentEpubChapterInWebViewToPageCalcReflowable() != null && pending;
  }
}
