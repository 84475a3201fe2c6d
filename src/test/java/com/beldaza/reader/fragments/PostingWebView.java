package com.beldaza.reader.fragments;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view with postUrl kept, as loadUrl is: Robolectric has no web engine to send it. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    String postedUrl;
    String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }
}
