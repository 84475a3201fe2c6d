/*
 * Wraps a WebView's text-selection ActionMode callback so that the reader's own highlight and note
 * menu replaces the selection menu, and passes the chosen action to page JavaScript. The static
 * create factory returns a wrapper only for a StepReadChapter whose pager passes
 * canStartTextSelection; otherwise it returns null. While the mode is open, the wrapper registers
 * itself on the chapter's web view, records the horizontal scroll and masks the view with a short
 * alpha fade. A menu click builds a script call and then finishes the mode, which triggers
 * onDestroyActionMode to unregister the wrapper and fade again.
 */
package com.beldaza.reader.core.view.epubr.read.annotation;

import android.content.res.Resources;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.pagecalc.PageCalculator;
import com.beldaza.reader.core.view.epubr.pagecalc.WebViewPageCalculator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubReadPager;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import org.json.JSONObject;

public class TextSelectionCallbackWrapper implements ActionMode.Callback {

    /**
     * Only onDestroyActionMode forwards to this callback; creation, preparation and item clicks
     * are handled here without it.
     */
    protected ActionMode.Callback wrappedCallback;

    protected ActionMode prepareActionMode;

    /**
     * Set in onCreateActionMode and reset to null in onDestroyActionMode, so a non-null value
     * means the selection mode is still open.
     */
    private ActionMode createActionMode;

    /**
     * True from the moment onCreateActionMode starts its fade until the fade runnable restores
     * full opacity; onDestroyActionMode reads it to choose the alpha to restore.
     */
    private boolean createFadeRunning;

    protected StepReadChapter chapter;

    /**
     * Captured in onCreateActionMode before the view is scrolled to the bottom.
     */
    protected int savedScrollX;

    protected TextSelectionCallbackWrapper(StepReadChapter chapter, ActionMode.Callback wrappedCallback) {
        this.chapter = chapter;
        this.wrappedCallback = wrappedCallback;
    }

    /**
     * A view with no chapter state counts as selectable, so an empty neighbour slot does not block
     * selection.
     */
    private static boolean isChapterSelectable(EpubWebViewToRead webViewMgr) {
        EpubChapterReadState chapterState =  webViewMgr.getCurrentEpubChapterInWebViewReadState();
        if (chapterState == null) {
            return true;
        }
        return chapterState.isSelectionEnabled();
    }

    /**
     * Runs its checks in order. A WebViewPageCalculator reporting a loaded chapter refuses with a
     * message, and so does a store-sourced book with a pending download task. After that, the
     * previous, current and next views must all allow selection, and any one that does not refuses
     * without a message.
     */
    public static boolean canStartTextSelection(EpubReadPager epubRead) {
        EpubReaderActivity pAct = epubRead.getActivity();
        ReaderAreaManager pView = epubRead.getReaderAreaMgr();
        Resources pRes = pView.getReaderContext().getResources();

        PageCalculator pageCalc = pView.getPageCalculator();
        if (pageCalc instanceof WebViewPageCalculator && ((WebViewPageCalculator)pageCalc).hasLoadedChapter()) {
            StringBuilder msg = new StringBuilder(pRes.getString(AppResources.StringIds.cant_start_text_selection_page_calculation));
            ViewUtil.showMessage(pAct, msg.toString());
            return false;
        }

        // Metadata is being synchronized
        if (pAct.getBook().isStoreSource() && pAct.getBook().getDownloadTask() != null) {
            StringBuilder msg = new StringBuilder(pRes.getString(AppResources.StringIds.cant_start_text_selection_sync_metadata));
            ViewUtil.showMessage(pAct, msg.toString());
            return false;
        }

        if (! isChapterSelectable(epubRead.getPrevView())) {
            return false;
        }

        if (!isChapterSelectable(epubRead.getCurrView())) {
            return false;
        }

        if (!isChapterSelectable(epubRead.getNextView())) {
            return false;
        }

        return true;
    }

    public static TextSelectionCallbackWrapper create(EpubChapterReadState chapter, ActionMode.Callback wrappedCallback) {

        // Any other chapter type, or a pager that refuses selection, yields null, so callers must
        // handle a missing wrapper.
        if (chapter != null && (chapter instanceof StepReadChapter)){
            if (canStartTextSelection(chapter.getWebView().getEpubWebViewMgrToRead())) {
                return new TextSelectionCallbackWrapper((StepReadChapter)chapter, wrappedCallback);
            } 
        }

        return null;
    }

    public EpubWebViewToRead getWebView() {
        return chapter.getWebView();
    }

    public int getSavedScrollX() {
        return savedScrollX;
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {

        createActionMode = mode;

        final EpubWebViewToRead webView = getWebView();
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(AppResources.MenuIds.epubr_menu_text_selection, menu);

        webView.setSelectActionModeCallbackWrapper(this);

        savedScrollX = webView.getScrollX();

        // The fade only starts from a fully opaque view; if the view is already dimmed, it is only
        // scrolled.
        if (webView.getAlpha() == 1.0f)  {
            final long startTime = System.currentTimeMillis();
            createFadeRunning = true;
            // First runs about 5 ms later and then every 50 ms, scrolling to the bottom each time;
            // the first run more than 300 ms after the start restores alpha 1.0, e.g. with runs
            // near 5, 55, …, 305 ms, the fade ends on the run near 305.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    long now = System.currentTimeMillis();
                    webView.scrollToBottom();

                    if (now - startTime > 300) {
                        createFadeRunning = false;
                        webView.setAlpha(1.0f);
                    }
                    else {
                        webView.postDelayed(this, 50);
                    }
                }
            }, 5);
            webView.setAlpha(0.1f);
        }

        webView.scrollToBottom();

        return true;
    }

    /**
     * We intercept this just to get a handle on the action mode
     */
    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        this.prepareActionMode = mode;
        // Returning false reports that the menu was not changed here.
        return false;
    }

    public ActionMode getPrepareActionMode() {
        return prepareActionMode;
    }

    /**
     * The wrapped callback is told first. Then the wrapper is unregistered, and the view is dimmed
     * and brought back to the alpha it had here (or to full opacity if the create fade is still
     * running) once more than 200 ms have passed.
     */
    @Override
    public void onDestroyActionMode(final ActionMode mode) {

        wrappedCallback.onDestroyActionMode(mode);

        final EpubWebViewToRead webView = getWebView();
        webView.setSelectActionModeCallbackWrapper(null);

        // During the create fade the view sits at 0.1, so reading getAlpha would restore the
        // dimmed value; 1.0 is used instead.
        final float alpha = createFadeRunning ? 1.0f : webView.getAlpha();
        final long startTime = System.currentTimeMillis();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {

                long now = System.currentTimeMillis();
                if (now - startTime > 200) {
                    webView.setAlpha(alpha);
                }
                else {
                    webView.postDelayed(this, 50);
                }
            }
        }, 5);
        webView.setAlpha(0.1f);

        this.createActionMode = null;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

        boolean itemHandled = true;
        int pItemID = item.getItemId();
        if (pItemID ==  AppResources.ViewIds.epubr_menu_text_selection_highlight) {
            highlightSelection(mode);
        }
        else if (pItemID == AppResources.ViewIds.epubr_menu_text_selection_create_note) {
            createNote(mode);
        }
        else {
            itemHandled = false;
        }

        return itemHandled;
    }

    protected void highlightSelection(ActionMode mode) {
        addNote(false);
        finishMode(mode);
    }

    protected void createNote(ActionMode mode) {
        addNote(true);
        finishMode(mode);
    }

    protected void addNote(boolean showInput) {

        EpubWebViewToRead webView = getWebView();
        EpubReaderActivity pAct = webView.getEpubReaderActivity();

        int bookStatsId = pAct.getBookStats().nextId();

        // Add annotation
        int pChapterNumber = chapter.getChapterNumber();
        // Before Jelly Bean, TextSelectionInfo supplies the selection's rectangle, scrollY and
        // text to the script. From Jelly Bean on, only the chapter number, the current scrollY,
        // the id and the flag are sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            TextSelectionInfo info = new TextSelectionInfo(chapter);
            // When update() returns false, the user sees an error message and no script is run.
            if (info.update()) {
                // JSONObject.quote turns the text into a double-quoted, escaped string literal, so
                // quotes or newlines in the selection cannot break the script.
                String textJsQuoted = JSONObject.quote(info.getSelectedText());

                StringBuilder addNoteScript = new StringBuilder();
                addNoteScript.append("javascript:zenneNix.main.addBookEpubNotePre19(");
                addNoteScript.append(pChapterNumber)
                    .append(',')
                    .append(info.getLeft())
                    .append(',')
                    .append(info.getTop())
                    .append(',')
                    .append(info.getRight())
                    .append(',')
                    .append(info.getBottom())
                    .append(',')
                    .append(info.getScrollY())
                    .append(',')
                    .append(bookStatsId)
                    .append(',')
                    .append(textJsQuoted)
                    .append(',')
                    .append(showInput)
                    .append(')');

                addNoteScript.append(';');

                webView.loadUrl(addNoteScript.toString());
            } else {
                // Selection is no longer on the page
                String errorMsg = webView.getResources().getString(AppResources.StringIds.error_selected_text_hidden);
                ViewUtil.showMessage(pAct, errorMsg);
            }
        }
        else {

            StringBuilder addNoteScript = new StringBuilder();

            addNoteScript.append("javascript:zenneNix.main.addBookEpubNoteFrom19(");
            // Example: chapter 3, scrollY 1200, id 17 and showInput true give
            // "javascript:zenneNix.main.addBookEpubNoteFrom19(3,1200,17,true);".
            addNoteScript.append(pChapterNumber)
                .append(',')
                .append(webView.getScrollY())
                .append(',')
                .append(bookStatsId)
                .append(',')
                .append(showInput)
                .append(')');

            addNoteScript.append(';');

            // KitKat and later run the script with evaluateJavascript and ignore its result; older
            // levels use loadUrl with no extra headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(addNoteScript.toString(),null);
            } else {
                webView.loadUrl(addNoteScript.toString(),null);
            }
        }
    }

    private void finishMode(ActionMode mode) {
        // Finishing the mode makes the framework call onDestroyActionMode, which unregisters the
        // wrapper and runs the closing fade.
        mode.finish();
    }

    public ActionMode getCreateActionMode() {
        return createActionMode;
    }
}
