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

  @JavascriptInterface
  public void onChapterLayoutToPageCalc(final int chapterIndex, final int index, final int width, final int height) {
    final ChapterRenderer renderer = findCurrentChapter(chapterIndex);

    if (renderer != null) {
      LaidOutChapter chapter = renderer.getChapter();

      // Both indices from JavaScript must match the renderer's chapter; a mismatch throws.
      if (chapter.getIndex() != index)
        throw new AppException("INTERNAL ERROR");
      
      webView.post(new Runnable() {
        @Override
        public void run() {
          synchronized (webView.getMonitorUIJSThreads()) {
            // Re-checked on the UI thread: if another chapter replaced this renderer meanwhile,
            // the stale layout is dropped.
            ChapterRenderer current = findCurrentChapter(chapterIndex);

            if (current == renderer) {
              // EpubWebViewToPageCalc only creates ReflowableChapterPageCalc, so this cast holds.
              ReflowableChapterPageCalc removable = (ReflowableChapterPageCalc) renderer;
              EpubWebViewToPageCalc  wb=  getEpubWebViewToPageCalc();
              WebViewPageCalculator c = wb .getEpubPageCalculatorWithReflowable();
              
              // Skipped after stopWebViewLoading aborted the chain; the next performCalculation
              // clears the flag.
              if(!c.loadingAborted)
                removable.layoutChapter(width, height);
            }
          }
        }

      });
    }
  }

}
