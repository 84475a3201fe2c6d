/*
 * Renderer that turns a JavaScript layout report into page numbers. It lays out its ChapterModel
 * at the reported size unless the chapter is already laid out. It then records the chapter's pages
 * through the calculator and asks the calculator to continue from the next chapter.
 */
package com.beldaza.reader.core.view.epubr.pagecalc.reflowable;

import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.view.epubr.pagecalc.ChapterPageCalc;
import com.beldaza.reader.core.view.epubr.pagecalc.EpubWebViewToPageCalc;
import com.beldaza.reader.core.view.epubr.pagecalc.WebViewPageCalculator;

public class ReflowableChapterPageCalc extends ChapterPageCalc {
  public ReflowableChapterPageCalc(EpubWebViewToPageCalc webView, ChapterModel chapter, String key, int layoutRequestId) {
    super(webView, chapter, key, layoutRequestId);
  }

  public ChapterModel getChapterModel() {
    return (ChapterModel) chapter;
  }

  public void layoutChapter(int width, int height) {
    ChapterModel chapter= getChapterModel();
    
    // A chapter laid out earlier keeps its existing layout and is only counted.
    if(!chapter.isLaidOut())
      chapter.layout(width, height);
    
    WebViewPageCalculator c=  getCalc().getEpubPageCalculatorWithReflowable();
    c.addPage(chapter);
    LaidOutChapter next = chapter.getNext();
    c.loadChain(next);
  }
}
