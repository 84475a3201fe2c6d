/*
 * Receives calls from the chapter page's JavaScript and routes them to the matching chapter state.
 * Most calls carry a layout id, which findCurrentChapter resolves; a call whose id no longer
 * resolves to a chapter is ignored. Bridge methods run on a background thread, so most of them
 * post their work to the web view and do the lookup there, inside the web view's UI/JS monitor.
 * onChapterLayoutToRead instead lays out the chapter synchronously and returns the first step to
 * the script, posting only the completion to the UI thread.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.os.Build;
import android.webkit.JavascriptInterface;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.startup.BookTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.view.epubr.ChapterRenderer;
import com.beldaza.reader.core.view.epubr.EpubJsBridge;
import com.beldaza.reader.core.view.epubr.read.annotation.StepReadChapter;

public class EpubJavascriptInterface extends EpubJsBridge {



    public EpubJavascriptInterface(EpubWebViewToRead webView) {
        super(webView);
    }

    protected EpubWebViewToRead getEpubWebView()
    {
        return (EpubWebViewToRead)this.webView;
    }

    /**
     * True when the web view can navigate and the given id resolves to a current chapter.
     */
    public boolean isReadingWithThisWebView(int hashcode) {

        return getEpubWebView().canNavigate() && this.findCurrentChapter(hashcode) != null;

    }

    /**
     * Returns -1 when layoutId matches no current chapter, the chapter is already rendered, or the
     * layout fails. Otherwise it returns the step to show first. A chapterId that does not match throws.
     */
    @JavascriptInterface
    public int onChapterLayoutToRead(final int layoutId, final int chapterId, final int width, final int height,
                                     final int locatorType, final int step, final float percent, final int relativePage,
                                     final int nodeOffset, final float stepWidth) {

        // The lookup, the rendered check and the layout all run under the UI/JS monitor. Code that
        // takes the same lock therefore sees either all of them or none.
        synchronized (webView.getMonitorUIJSThreads()) {

            final ChapterRenderer epubChapterRenderer = findCurrentChapter(layoutId);
            if (epubChapterRenderer == null)
                return -1;

            // If the layout id resolves to a different chapter than the one the script reported,
            // this is treated as an internal error.
            if (epubChapterRenderer.getChapter().getId() != chapterId)
                throw new AppException("INTERNAL ERROR");

            final EpubChapterReadState chapterReadView = (EpubChapterReadState) epubChapterRenderer;

            if (chapterReadView.isRendered())
                return -1;

            // Runs on the bridge thread. The subclass computes the first step from the viewport
            // size, locator type, step, percent, relative page and node offset.
            int initialStep = chapterReadView.layoutChapterContent(stepWidth, width, height, locatorType, step,
                    percent, relativePage, nodeOffset, layoutId
            );

            if (initialStep < 0)
                return -1;

            // Completion is posted to the UI thread and the chapter is looked up again there. If
            // the layout id now resolves to another chapter or to none, onChapterLaidOut is
            // skipped.
            webView.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (webView.getMonitorUIJSThreads()) {
                        if (findCurrentChapter(layoutId) == chapterReadView)
                            chapterReadView.onChapterLaidOut(initialStep, stepWidth, width, height, locatorType, percent, nodeOffset);
                    }
                }
            });

            // postInvalidate can request a redraw from this non-UI thread.
            webView.postInvalidate();
            return initialStep;
        }


    }



    @JavascriptInterface
    public void gotoStepByNodeLocation(final int layoutId, final int domOffset, final float h) {

        getEpubWebView().post(new Runnable() {

           @Override
           public void run() {

               synchronized (webView.getMonitorUIJSThreads()) {

                   // The cast assumes the chapter for this layout id is a StepReadChapter. A null
                   // lookup means no chapter matches any more, and the request is dropped.
                   final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                   if (epubChapterRenderer != null)
                       epubChapterRenderer.gotoPosition(domOffset, h);
               }

           }
       });
    }

    @JavascriptInterface
    public void gotoStepByNodeId(final int layoutId, final int domOffset) {


        ((EpubWebViewToRead)webView).post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    // The same lookup-and-drop rule applies; this call moves the chapter to a DOM
                    // offset.
                    final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                    if (epubChapterRenderer != null)
                        epubChapterRenderer.gotoOffset(domOffset);
                }

            }
        });

    }

    @JavascriptInterface
    public void gotoStepByHash(final int layoutId, final String hash) {


        ((EpubWebViewToRead)webView).post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    // The hash is passed unchanged to the chapter's anchor navigation.
                    final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                    if (epubChapterRenderer != null)
                        epubChapterRenderer.gotoAnchor(hash);
                }

            }
        });

    }

    @JavascriptInterface
    public void setCurrentStepNodeLocation(final int layoutId, final int step, final String path, final int offset) {


        ((EpubWebViewToRead)webView).post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    // Stores the step together with the node path and offset that the script
                    // reported.
                    final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                    if (epubChapterRenderer != null)
                        epubChapterRenderer.setNodeLocation(step, path, offset);
                }

            }
        });

    }

    @JavascriptInterface
    public void addBookEpubNote(final int layoutId, final int x, final int y, final int height, final String startNodeId,
                                final int startOffset, final String endNodeId, final int endOffset, final int uniqueKey,
                                final String noteText, final boolean realNote) {

        ((EpubWebViewToRead)webView).post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    // The annotation is added only if the layout id still resolves to a chapter
                    // when the posted runnable runs.
                    final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                    if (epubChapterRenderer != null)
                        epubChapterRenderer.addAnnotation(x, y, height,
                                startNodeId, startOffset, endNodeId, endOffset, uniqueKey, noteText, realNote);


                }

            }
        });

    }

    @JavascriptInterface
    public void initBookEpubBookmarksAndNotes(final int layoutId, final String bookmarks, final String highlights) {

        ((EpubWebViewToRead)webView).post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    final StepReadChapter epubChapterRenderer = (StepReadChapter) findCurrentChapter(layoutId);
                    // Both strings go to the chapter as the script sent them, with no parsing
                    // here.
                    if (epubChapterRenderer != null)

                        epubChapterRenderer.gotoLocation(bookmarks, highlights);


                }

            }
        });


    }

    @JavascriptInterface
    public void wrongTextSelectionNotContiguous()
    {
            // Shows the non-contiguous-selection error message in the reader activity.
            ViewUtil.showMessage(webView.getEpubReaderActivity(), webView.getResources().getString(AppResources.StringIds.error_selected_text_not_contiguous));
    }


    @JavascriptInterface
    public void editEpubNote(final int tagNumber) {

        final EpubWebViewToRead epubWebView = getEpubWebView();
        epubWebView.post(new Runnable() {

            @Override
            public void run() {

                synchronized (webView.getMonitorUIJSThreads()) {

                    // Unlike the other calls, this one uses the web view's current chapter instead
                    // of a layout id; if there is no current chapter, nothing happens.
                    final StepReadChapter chapterState = (StepReadChapter) epubWebView.getCurrentEpubChapterInWebViewReadState();
                    if (chapterState == null)
                        return;
                    Highlight highlight = null;

                    // Picks the first search result whose order equals tagNumber. If none matches,
                    // no dialog is set.
                    for(Highlight annotation : chapterState.getSearchResults())
                        if(annotation.getOrder()==tagNumber) {
                            highlight = annotation;
                            break;
                        }

                    if(highlight!=null)
                    {
                        final EpubReaderActivity activity = epubWebView.getEpubReaderActivity();
                        // The pending dialog's deliver callback adds the delivered text as a note
                        // on the task's item, and execute removes that item's note.
                        activity.setPendingDialog(new BookTask(highlight, true) {
                            @Override
                            public void deliver(String s) {
                                chapterState.addNote(s, item);
                            }

                            @Override
                            public void execute() {
                                chapterState.removeNote(item);
                            }
                        });
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void onClickOnReader(final int x, final int y) {

        final EpubWebViewToRead epubWebView = this.getEpubWebView();
        final EpubTouchHandler touchListener = epubWebView.touchListener;

        // These checks run on the bridge thread. A tap is ignored when the area is locked, the web
        // view cannot navigate, or it has no chapter content.
        if (touchListener.isAreaLocked())
            return;

        if (!epubWebView.canNavigate() || !epubWebView.hasChapterContent())
            return;


        final EpubReaderActivity activity = epubWebView.getEpubReaderActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // Except on KitKat, a tap while scrolling is locked only releases the lock. On
                // KitKat the tap always turns the page for the zone under x, y.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    if (!touchListener.isScrollLocked())
                        touchListener.turnPage(touchListener.zoneOf(x, y));
                    else
                        touchListener.setScrollLocked(false);
                } else
                    touchListener.turnPage(touchListener.zoneOf(x, y));
            }
        });


    }

}
