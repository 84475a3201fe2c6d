/*
 * Receives layout reports from the page-counting web view's JavaScript. It hands each measured
 * chapter to the UI thread, where its renderer lays the chapter out and the count moves on to the
 * next chapter.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import android.webkit.JavascriptInterface;

import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.EpubJsBridge;
import com.beldaza.reader.core.view.epubr.pagecalc.reflowable.ReflowableChapterPageCalc;

public class PageCalcJsBridge extends EpubJsBridge {
  public PageCalcJsBridge(EpubWebViewToPageCalc webView) {
    super(webView);
  }

  
  public EpubWebViewToPageCalc getEpubWebViewToPageCalc() {
    return (EpubWebViewToPageCalc) webView;
  }

  /**
   * Runs on the WebView's background JavaScript thread, not the UI thread. The layoutId selects
   * the renderer: a null result drops the report, and a chapter index that differs from the
   * renderer's chapter throws.
   */
  @JavascriptInterface
  public void onChapterLayoutToPageCalc(final int layoutId, final int chapterIndex, final int width, final int height) {
    final ChapterRenderer renderer = findCurrentChapter(layoutId);

    if (renderer != null) {
      LaidOutChapter chapter = renderer.getChapter();

      if (chapter.getIndex() != chapterIndex)
        throw new AppException("INTERNAL ERROR");
      
      webView.post(new Runnable() {
        @Override
        public void run() {
          // Rechecked under the shared monitor, because between posting and running the renderer
          // may have been replaced or the count stopped by stopWebViewLoading.
          synchronized (webView.getMonitorUIJSThreads()) {
            ChapterRenderer current = findCurrentChapter(layoutId);

            if (current == renderer) {
              ReflowableChapterPageCalc pageCalc = (ReflowableChapterPageCalc) renderer;
              WebViewPageCalculator calculator = getEpubWebViewToPageCalc().getEpubPageCalculatorWithReflowable();
              
              if(!calculator.loadingAborted)
                pageCalc.layoutChapter(width, height);
            }
          }
        }

      });
    }
  }

}
