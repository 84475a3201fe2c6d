/*
 * Handles link clicks and page-load events for the reading web view. A clicked link goes to the
 * default handling when overriding is disabled or no chapter is current. If isSameChapterLink
 * accepts the link, it is resolved against the current chapter's href, looked up in the book's
 * spine and opened at its fragment; otherwise an absolute URL is handed to another app through
 * ACTION_VIEW. After a page finishes loading, the reader controls are told the chapter changed.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.EpubBaseWebViewClient;

public class EpubWebViewClient extends EpubBaseWebViewClient {

    public EpubWebViewClient(EpubWebViewToRead webView) {
        super(webView);
    }

    public EpubWebViewToRead getEpubWebView() {
        return (EpubWebViewToRead) webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        synchronized (webView.getMonitorUIJSThreads()) {

            if (isOverrideDisabled())
                return super.shouldOverrideUrlLoading(view, url);

            final ChapterRenderer currentEpubChapterInWebViewState = webView.getCurrentEpubChapterInWebView();

            if (currentEpubChapterInWebViewState == null)
                return super.shouldOverrideUrlLoading(view, url);
            final String href = currentEpubChapterInWebViewState.getHref();
            if (isSameChapterLink(href, url)) {
                final String link = resolveLink(href, url, false);
                final Chapter chapter = currentEpubChapterInWebViewState.getChapter().getBook().getSpine().findChapter(link);
                if (chapter != null) {
                    final String fragment = IOUtil.getFragment(link);
                    getEpubWebView().navigateToPosition(chapter, fragment);
                }

            } else {
                final Uri uri = Uri.parse(url);
                // Relative URLs that are not chapter links are dropped. True is still returned, so
                // the web view never loads them.
                if(!uri.isRelative()) {
                    final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No installed app can open this link; leave it unopened.
                    }
                }
            }

            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        final EpubWebViewToRead webView = getEpubWebView();
        // canNavigate is checked again inside the posted runnable because it may change before the
        // post runs.
        if (webView.canNavigate())
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (webView.canNavigate())
                        webView.getEpubReaderAreaMgr().getControls().onChapterChanged();
                }
            });
    }

    @Override
    public void onScaleChanged(final WebView view, final float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }
}
