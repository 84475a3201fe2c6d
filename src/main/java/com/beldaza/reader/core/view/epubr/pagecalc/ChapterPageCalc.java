/*
 * Base renderer for chapters loaded into the page-counting web view: it is built with that web
 * view as its host, returns it through getCalc, and turns paging off.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;

public abstract class ChapterPageCalc extends ChapterRenderer {
  public ChapterPageCalc(EpubWebViewToPageCalc webView, LaidOutChapter chapter, String key, int layoutRequestId) {
    super(webView, chapter, key, layoutRequestId);
  }
  
  public EpubWebViewToPageCalc getCalc()  {
    return (EpubWebViewToPageCalc) host;
  }

  /**
   * disable paging
   * */
  @Override
  protected boolean isPagingEnabled() {
    return false;
  }
}
