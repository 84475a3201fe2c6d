/*
 * Web view that lays out chapters only to count their pages, not to show them for reading. Its
 * constructor installs the page-counting client and JavaScript bridge. Chapters arrive as
 * ReflowableChapterPageCalc renderers, and the WebViewPageCalculator set on it supplies the reader
 * area manager.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import android.content.Context;
import android.util.AttributeSet;

import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.EpubWebView;
import com.beldaza.reader.core.view.epubr.pagecalc.reflowable.ReflowableChapterPageCalc;

public class EpubWebViewToPageCalc extends EpubWebView {
  /**
   * Stays null until setEpubPageCalculator is called, so getEpubReaderAreaMgr must not run before
   * then.
   */
  protected WebViewPageCalculator calculator;

  public EpubWebViewToPageCalc(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWebViewClient(new PageCalcWebViewClient(this));
    addJavascriptBridge(new PageCalcJsBridge(this));
  }
  
  public WebViewPageCalculator getEpubPageCalculatorWithReflowable() {
    return calculator;
  }

  @Override
  protected ChapterRenderer createChapterRenderer(LaidOutChapter chapter, String key, int layoutRequestId, boolean existingState) {
    // Only fresh renderers for single ChapterModel chapters are supported, and any other request
    // throws. That is what makes the cast in getCurrentEpubChapterInWebViewToPageCalcReflowable
    // hold.
    if (existingState)
      throw new AppException("INTERNARL ERROR");

    if (!(chapter instanceof ChapterModel))
      throw new AppException("INTERNAL ERROR");

    return new ReflowableChapterPageCalc(this, (ChapterModel) chapter, key, layoutRequestId);

  }

  
  public ReflowableChapterPageCalc getCurrentEpubChapterInWebViewToPageCalcReflowable() {
    return (ReflowableChapterPageCalc) getCurrentEpubChapterInWebView();
  }

  public void setEpubPageCalculator(WebViewPageCalculator calculator)  {
    this.calculator = calculator;
  }
  
  @Override
  public ReaderAreaManager getEpubReaderAreaMgr()  {
    return calculator.getHost();
  }
}
