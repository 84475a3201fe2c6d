/*
 * Hooks the reader's web view: when a page finishes, the chapter renderer attached to the
 * EpubWebView runs the actions queued for its page, and requests under the local prefix are
 * answered from the open book's content store.
 */
package com.beldaza.reader.core.view.epubr;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.ContentStore;

import java.io.ByteArrayInputStream;

/**
 * Client of the reader's web views: serves the open book's files (style sheets, images) under
 * Chapter.LOCAL_PREFIX, and tells the chapter in the view when its page has loaded.
 */
public class BaseWebViewClient extends WebViewClient {

    protected EpubWebView webView;

    public BaseWebViewClient(EpubWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ChapterRenderer chapter = webView.getCurrentEpubChapterInWebView();
        if (chapter != null) {
            chapter.onPageFinished();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        ChapterRenderer chapter = webView.getCurrentEpubChapterInWebView();
        // Without an attached chapter there is no book to read from, so such requests take the
        // default path too.
        if (chapter == null || !url.startsWith(Chapter.LOCAL_PREFIX)) {
            return super.shouldInterceptRequest(view, url);
        }
        // The book path is the URL's path without its leading slash: a path /OEBPS/img/cover.jpg
        // gives OEBPS/img/cover.jpg.
        String path = Uri.decode(Uri.parse(url).getPath()).substring(1);
        ContentStore store = chapter.getActivity().getBook().getFileFormat();
        byte[] bytes = store.readBytes(path, chapter.getChapter().getChapter());
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The MIME type comes from the URL's extension; a file the store lacks still gets a
        // response, with no data stream.
        return new WebResourceResponse(mimeType, null, bytes != null ? new ByteArrayInputStream(bytes) : null);
    }
}
