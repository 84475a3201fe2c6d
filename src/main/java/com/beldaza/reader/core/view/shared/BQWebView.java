package com.beldaza.reader.core.view.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView, the base of the reader's chapter views and of the search parser's page view.
 */
public class BQWebView extends WebView {

    public BQWebView(Context context) {
        super(context);
    }

    public BQWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
