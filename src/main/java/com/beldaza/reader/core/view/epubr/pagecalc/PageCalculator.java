/*
 * Base for counting a book's total pages. begin and refresh count only while the reader settings
 * report zero total pages, while reset and onChapterUpdated always recount. Subclasses supply
 * performCalculation, which feeds each chapter in order to addPage, and addPage assigns
 * consecutive page numbers.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

public abstract class PageCalculator {
  /**
   * Running total of pages counted so far, which is also the last page number assigned.
   */
  public int pageNumber = 0;
  protected ReaderAreaManager calcHost;

  public PageCalculator(ReaderAreaManager host) {
    calcHost = host;
  }

  /**
   * Reflowable books are counted in the hidden web view; fixed-layout pages are counted without
   * rendering.
   */
  public static PageCalculator create(ReaderAreaManager host) {
    boolean reflowable = !host.getActivity().getBook().getFormatInfo().isFixedLayout();

    return reflowable ? new WebViewPageCalculator(host) : new HeadlessPageCalculator(host);
  }

  public ReaderAreaManager getHost() {
    return calcHost;
  }

  public void begin() {
    calculateIfNeeded();
  }

  public abstract void suspend();

  public abstract void resume();

  public abstract void release();

  public abstract void stopCalculation();

  public abstract void clear();

  public void refresh() {
    calculateIfNeeded();
  }

  public void reset() {
    performCalculation();
  }
  
  /**
   * Numbers the chapter right after the running total, then moves the activity to that chapter.
   * For example, a total of 10 and a 4-page chapter give a first page of 11 and a new total of 14.
   */
  public void addPage(LaidOutChapter chapter) {
    chapter.setFirstPageNumber(pageNumber + 1);
    pageNumber += chapter.getPageCount();
    getActivity().goToPosition(chapter);
  }

  protected void calculateIfNeeded() {
    if (needsCalculation())
      performCalculation();
  }

  protected boolean needsCalculation() {
    return getActivity().getReaderSettings().getTotalPages() == 0;
  }

  protected abstract void performCalculation();
  
  public void onChapterUpdated(ChapterModel chapterModel) {
    performCalculation();
  }

  public EpubReaderActivity getActivity() {
    return getHost().getActivity();
  }

}
