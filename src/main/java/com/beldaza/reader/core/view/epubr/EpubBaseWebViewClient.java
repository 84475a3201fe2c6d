package com.beldaza.reader.core.view.epubr;

import android.net.Uri;

import com.beldaza.reader.core.model.Chapter;

import java.net.URI;

/**
 * Client of the reading views, with the helpers that tell links inside the book from others.
 */
public class EpubBaseWebViewClient extends BaseWebViewClient {

    public EpubBaseWebViewClient(EpubWebView webView) {
        super(webView);
    }

    /**
     * Links are left to the web view once the reader area is released.
     */
    protected boolean isOverrideDisabled() {
        return webView.getEpubReaderAreaMgr().isReleased();
    }

    /**
     * True when a link, resolved against the chapter's address, leads into the book.
     */
    protected boolean isSameChapterLink(String href, String url) {
        return resolveLink(href, url, false).startsWith(Chapter.LOCAL_PREFIX);
    }

    /**
     * The link resolved against the chapter's address, decoded when asked.
     */
    protected String resolveLink(String href, String url, boolean decode) {
        String link = URI.create(href.replace(" ", "%20")).resolve(url.replace(" ", "%20")).toString();
        return decode ? Uri.decode(link) : link;
    }
}
