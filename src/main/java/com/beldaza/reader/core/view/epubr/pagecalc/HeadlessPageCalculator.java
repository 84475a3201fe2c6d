/*
 * Counts pages without rendering. It walks the chapter chain from chapter 0 in one synchronous
 * loop and adds each chapter through addPage, which sums the page counts. Its lifecycle hooks have
 * no work to do, because nothing is left running after performCalculation returns.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.ChapterGroup;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

public class HeadlessPageCalculator extends PageCalculator {
  public HeadlessPageCalculator(ReaderAreaManager host) {
    super(host);
  }

  @Override
  public void suspend() {

  }

  @Override
  public void resume() {

  }

  @Override
  public void release() {

  }

  @Override
  public void stopCalculation() {

  }

  @Override
  public void clear() {

  }

  @Override
  protected void performCalculation() {
    if (!needsCalculation())
      return;

    pageNumber = 0;
    EpubReaderActivity r = getActivity();
    r.applyPreference(0);
    ReaderAreaManager view = getHost();
    // Assumes chapter 0 and every chapter linked after it are ChapterGroup; any other type fails
    // the cast.
    ChapterGroup t = (ChapterGroup) view.getChapterAt(0);

    calculateChain(t);
    r.applyPreference(pageNumber);
  }

  private void calculateChain(ChapterGroup next) {
    while (next != null) {
      addPage(next);

      next = (ChapterGroup) next.getNext();
    }
  }
}
