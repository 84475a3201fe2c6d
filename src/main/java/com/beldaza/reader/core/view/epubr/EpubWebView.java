/*
 * Base WebView for rendering EPUB chapters with JavaScript enabled and zoom turned off; subclasses
 * supply the chapter renderer and the area manager. A chapter load builds a renderer under a lock
 * shared with the JS thread. Its layout task runs at once when the current orientation already has
 * a size, or is parked until onSizeChanged gives that orientation its first size. The lock also
 * guards the current renderer and the counter that numbers each load.
 */
package com.beldaza.reader.core.view.epubr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.FontFamily;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.shared.BQWebView;

/**
 * Epub Web View manager
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class EpubWebView extends BQWebView {

    protected ChapterRenderer currentChapter;
    protected Runnable[] pendingLayoutActions = new Runnable[2];
    protected boolean[] orientationReady = new boolean[] { false, false };
    /**
     * Incremented under the lock on each load and passed to the new renderer as its id;
     * getLayoutRequestId reads it under the same lock.
     */
    protected int layoutRequestCount;
    /**
     * Set by skipNextLayout and consumed by the next reattach of an existing chapter state.
     */
    private boolean pendingReload = false;

    /**
     * Monitor object to synchronize the UI and JS threads.
     */
    protected final Object monitorLock = new Object();

    public EpubWebView(Context context, AttributeSet set) {
        super(context, set);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
        } else {
            webSettings.setUseWideViewPort(false);
        }

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        FontFamily userFont = FontFamily.getDefault();
        // The default font replaces the WebView's standard family unless it is ORIGINAL, which
        // keeps the WebView's own default.
        if (userFont != FontFamily.ORIGINAL)
            webSettings.setStandardFontFamily(userFont.getCssFamily());
    }

    //JAVASCRIPT
    public void addJavascriptBridge(EpubJsBridge epubJsBridge) {
        // Page scripts reach the bridge through the global name "Android".
        addJavascriptInterface(epubJsBridge, "Android");
    }

    public EpubReaderActivity getEpubReaderActivity() {
        return (EpubReaderActivity) getContext();
    }

    public Object getMonitorUIJSThreads() {
        return monitorLock;
    }

    private int getOrientationIndex() {
        return ShopConfig.isLandscape(getEpubReaderActivity()) ? 0 : 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int or = getOrientationIndex();
        // Only the first size change in each orientation marks it ready and runs its parked layout
        // task; later resizes do nothing here.
        if (orientationReady[or])
            return;
        
        orientationReady[or] = true;
        if (pendingLayoutActions[or] != null) {
            Runnable action = pendingLayoutActions[or];
            // The slot is emptied before running, so the task cannot run twice from it.
            pendingLayoutActions[or] = null;
            action.run();
        }
    }

    public int getLayoutRequestId() {
        synchronized (getMonitorUIJSThreads()) {
            return layoutRequestCount;
        }
    }

    public void loadChapter(LaidOutChapter chapter, Locator locator) {
        loadChapterInternal(chapter, locator, null);
    }

    protected void loadChapterInternal(LaidOutChapter chapter, Locator locator, EpubChapterReadState readState) {
        final boolean existingChapterState = (readState != null);

        synchronized (getMonitorUIJSThreads()) {

            // read state is null if a new chapter is loaded
            String key;
            if (readState == null) {
                // A fresh load gets a key from the book key, settings key, chapter index and
                // current time in milliseconds, so reloading the same chapter yields a new key.
                key = getEpubReaderAreaMgr().getBookKey() + "-" + getEpubReaderAreaMgr().getSettingsKey() + "-" + chapter.getIndex() + "-" + System.currentTimeMillis();
            } else {
                key = readState.getKey();
            }

            layoutRequestCount++;

            // The renderer becomes current right away, before its layout runs, so a parked load is
            // already visible to getCurrentEpubChapterInWebView.
            final ChapterRenderer renderer = currentChapter = createChapterRenderer(chapter, key, layoutRequestCount, existingChapterState);

            final Locator position = locator;
            final Thread uiThread = Thread.currentThread();
            Runnable layoutTask = new Runnable() {
                @Override
                public void run() {
                    // The task must run on the thread that requested the load; a parked task runs
                    // later from onSizeChanged.
                    if (Thread.currentThread() != uiThread) {
                        throw new AppException("INTERNAL ERROR");
                    }

                    synchronized (getMonitorUIJSThreads()) {

                        // Reusing a state casts the renderer to EpubChapterReadState and passes
                        // the reload flag from skipNextLayout once before clearing it; a fresh
                        // state just loads at the position.
                        if (existingChapterState) {
                            // existing state
                            ((EpubChapterReadState) renderer).attachView(position, pendingReload);
                            pendingReload = false;
                        } else {
                            // new state
                            renderer.load(position);
                        }
                    }
                }
            };

            int or = getOrientationIndex();
            // An unsized orientation parks the task, replacing any task parked earlier for that
            // slot, so only the newest load gets laid out.
            if (!orientationReady[or]) {
                pendingLayoutActions[or] = layoutTask;
            } else {
                layoutTask.run();
            }

        }
    }

    /**
     * Drops the parked task for the current orientation and makes the next reattach of an existing
     * state a reload.
     */
    public void skipNextLayout() {
        int or = getOrientationIndex();
        pendingLayoutActions[or] = null;
        pendingReload = true;
    }

    public ChapterRenderer getCurrentEpubChapterInWebView() {
        synchronized (getMonitorUIJSThreads()) {
            return this.currentChapter;
        }
    }

    public void clearCurrentChapter() {
        synchronized (getMonitorUIJSThreads()) {
            this.currentChapter = null;
        }
    }

    protected abstract ChapterRenderer createChapterRenderer(LaidOutChapter chapter, String key, int layoutRequestId, boolean existingChapterState);

    public abstract ReaderAreaManager getEpubReaderAreaMgr();

}
