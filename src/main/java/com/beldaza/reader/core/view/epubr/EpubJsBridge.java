/*
 * Exposes Android-side helpers to the JavaScript running in an EPUB web view: platform version
 * checks, toasts, logging, redraw requests and the highlight colour as a CSS string. Only the
 * methods marked @JavascriptInterface can be called from scripts. Subclasses reach the shared
 * EpubWebView through the protected field and use findCurrentChapter to check that a chapter still
 * matches a layout request before acting on it.
 */
package com.beldaza.reader.core.view.epubr;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.util.AppException;

import java.util.Locale;

public abstract class EpubJsBridge {
    protected EpubWebView webView;

    public EpubJsBridge(EpubWebView webView) {
        this.webView = webView;
    }

    // Returns the chapter shown in the web view only while it still belongs to the given layout request.
    protected ChapterRenderer findCurrentChapter(int requestId) {
        synchronized (this.webView.getMonitorUIJSThreads()) {
            ChapterRenderer chapterRenderer;
            // Yields null if any one of four things holds: the reader area manager is released,
            // the web view has moved to another layout request, no chapter is shown, or the shown
            // chapter belongs to another request.
            if (this.webView.getEpubReaderAreaMgr().isReleased() || this.webView.getLayoutRequestId() != requestId || (chapterRenderer = this.webView.getCurrentEpubChapterInWebView()) == null|| chapterRenderer.getLayoutRequestId() != requestId) {
                chapterRenderer = null;
            }
            return chapterRenderer;
        }
    }

    @JavascriptInterface
    public boolean isTargetDensityWorkaroundNeeded() {
        // The version checks compare against KitKat: this check, the next one and the
        // invisible-texts check are true from KitKat up, while the white-space check is true only
        // below it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @JavascriptInterface
    public boolean isTargetAndroidKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @JavascriptInterface
    public boolean isFixedLayoutWhiteSpaceWorkaroundNeeded() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    @JavascriptInterface
    public boolean isFixedLayoutInvisibleTextsWorkaroundNeeded() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @JavascriptInterface
    public void toast(String message) {
        Toast.makeText(this.webView.getEpubReaderActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void toastLong(String message) {
        Toast.makeText(this.webView.getEpubReaderActivity(), message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void logCat(String message) {
        Log.v("JavascriptInterface", message);
    }

    @JavascriptInterface
    public void throwException(String message) {
        Log.v("JavascriptInterface", "throwException:" + message);
        throw new AppException(message);
    }

    @JavascriptInterface
    public void invalidateWebView() {
        this.webView.postInvalidate();
        // Posts one redraw right away and a second one 100 ms later.
        this.webView.postInvalidateDelayed(100L);
    }

    @JavascriptInterface
    public String getHighlightColorForCss() {
        int color = this.webView.getContext().getResources().getColor(AppResources.color.main_color_opacity_35);
        float alpha = Color.alpha(color) / 255.0f;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Alpha is scaled from 0–255 to 0–1, and the US locale makes %f print a dot, so alpha 255
        // with RGB 10,20,30 gives rgba(10,20,30,1.000000).
        return String.format(Locale.US, "rgba(%d,%d,%d,%f)", red, green, blue, alpha);
    }
}
