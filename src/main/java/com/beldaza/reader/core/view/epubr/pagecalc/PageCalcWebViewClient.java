/*
 * Web view client for the page-counting web view; it adds nothing to BaseWebViewClient.
 */
package com.beldaza.reader.core.view.epubr.pagecalc;

import com.beldaza.reader.core.view.epubr.BaseWebViewClient;

public class PageCalcWebViewClient extends BaseWebViewClient {
  public PageCalcWebViewClient(EpubWebViewToPageCalc webView) {
    super(webView);
  }
}
