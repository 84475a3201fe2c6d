/*
 * Handles the text-selection action mode for a step-laid-out chapter and offers highlight and note
 * menu items. create returns null unless the state is a StepReadChapter and canStartTextSelection
 * passes. That check refuses while the web-view page calculator has a loaded chapter, while a
 * store book has a download task, or while the previous, current or next view holds a state that
 * is not loaded yet. Choosing an item sends the selection to the page script under a new id taken
 * from the book stats, then finishes the action mode, and onDestroyActionMode turns the select
 * action bar back off.
 */
package com.beldaza.reader.core.view.epubr.read.annotation;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.pagecalc.PageCalculator;
import com.beldaza.reader.core.view.epubr.pagecalc.WebViewPageCalculator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubReadPager;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import org.json.JSONObject;

/**
 * ActionMode.Callback2 exists only from API level 23.
 */
@TargetApi(Build.VERSION_CODES.M)
public class TextSelectionCallback extends ActionMode.Callback2 {
    protected StepReadChapter chapterState;

    protected ActionMode actionMode;

    protected TextSelectionCallback(StepReadChapter chapterState) {
        this.chapterState = chapterState;
    }

    private static boolean isChapterReadable(EpubWebViewToRead view) {
        EpubChapterReadState state = view.getCurrentEpubChapterInWebViewReadState();
        // A view with no chapter state counts as readable; only a present state that is not loaded
        // blocks selection.
        if (state != null && !state.isLoaded())
            return false;
        else
            return true;
    }

    public static boolean canStartTextSelection(EpubReadPager nv) {
        EpubReaderActivity epubReaderActivity = nv.getActivity();
        ReaderAreaManager readerView = nv.getReaderAreaMgr();
        Resources res = readerView.getHostContext().getResources();

        PageCalculator pageMgr = readerView.getPageCalculator();
        if (pageMgr instanceof WebViewPageCalculator) {
            WebViewPageCalculator webPageMgr = (WebViewPageCalculator) pageMgr;
            if (webPageMgr.hasLoadedChapter()) {
                // Refusing shows a message to the user before returning false.
                ViewUtil.showMessage(epubReaderActivity, res.getString(AppResources.StringIds.cant_start_text_selection_page_calculation));
                return false;
            }
        }

        if (epubReaderActivity.getBook().isStoreSource()) {
            if (epubReaderActivity.getBook().getDownloadTask() != null) {
                ViewUtil.showMessage(epubReaderActivity, res.getString(AppResources.StringIds.cant_start_text_selection_sync_metadata));
                return false;
            }
        }

        // All three neighbouring views must pass, not only the current one.
        return isChapterReadable(nv.getPrevView())
                && isChapterReadable(nv.getCurrView())
                && isChapterReadable(nv.getNextView());
    }

    public static TextSelectionCallback create(EpubChapterReadState chapterState) {
        if (chapterState == null)
            return null;
        if (!(chapterState instanceof StepReadChapter))
            return null;

        EpubWebViewToRead epubWebView = chapterState.getEpubWebView();
        if (!canStartTextSelection(epubWebView.getEpubWebViewMgrToRead()))
            return null;

        return new TextSelectionCallback ((StepReadChapter) chapterState);
    }

    public EpubWebViewToRead getWebView() {
        return chapterState.getEpubWebView();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getWebView().enableSelectActionBar();
        mode.getMenuInflater().inflate(AppResources.Menus.epubr_menu_text_selection, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        // Returning false reports that the menu was left unchanged.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        EpubWebViewToRead view = getWebView();
        view.disableSelectActionBar();
        view.clearFocus();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == AppResources.ViewIds.epubr_menu_text_selection_highlight) {
            addHighlight(mode);
        } else if (itemId == AppResources.ViewIds.epubr_menu_text_selection_create_note) {
            addNote(mode);
        } else
            return false;

        return true;
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        outRect.set(1000, 1000, 300, 300);
        super.onGetContentRect(mode, view, outRect);
    }

    protected void addHighlight(ActionMode mode) {
        // The highlight passes false and the note passes true; the flag is forwarded as the last
        // argument of the script call.
        addSelectionToNote(false);
        finishActionMode(mode);
    }

    protected void addNote(ActionMode mode) {
        addSelectionToNote(true);
        finishActionMode(mode);
    }

    protected void addSelectionToNote(final boolean visible) {
        EpubWebViewToRead readerView = getWebView();
        EpubReaderActivity act = readerView.getEpubReaderActivity();

        // Each added selection takes a new id from the book stats.
        int readerThemeIndex = act.getBookStats().nextId();
        int chapID = chapterState.getChapterId();

        String script;
        // Before Jelly Bean the selection box, scroll offset and text are read on the Java side
        // and sent in full. If update reports the selection as not visible, only an error message
        // is shown and no script runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            TextSelectionInfo selectionInfo = new TextSelectionInfo (chapterState);
            boolean isVisible = selectionInfo.update();

            if (isVisible) {
                String nodeText = selectionInfo.getSelectedText();
                final String nodeTextEscaped = JSONObject.quote (nodeText);
                script = "javascript:zenneNix.main.addBookEpubNotePre19(" + chapID +
                        "," + selectionInfo.getLeft() + "," + selectionInfo.getTop() + "," + selectionInfo.getRight() + "," + selectionInfo.getBottom() +
                        "," + selectionInfo.getScrollY() + "," + readerThemeIndex + "," + nodeTextEscaped + "," + visible + ");";
                readerView.loadUrl(script);
            } else {
                ViewUtil.showMessage(act, readerView.getResources().getString(AppResources.StringIds.error_selected_text_hidden));
            }
        } else {
            // From Jelly Bean on, only the chapter id, the vertical scroll offset, the new id and
            // the flag are sent.
            int scrollPercentage = readerView.getScrollY();
            script = "javascript:zenneNix.main.addBookEpubNoteFrom19(" + chapID + "," + scrollPercentage + "," + readerThemeIndex + "," + visible + ");";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                readerView.evaluateJavascript(script, null);
            else
                readerView.loadUrl(script, null);
        }
    }

    private void finishActionMode(ActionMode mode) {
        mode.finish();
    }
}
