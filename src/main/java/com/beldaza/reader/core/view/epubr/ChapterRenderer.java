package com.beldaza.reader.core.view.epubr;

import android.os.Build;

import com.beldaza.reader.core.act.epubr.ChapterTemplates;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;
import com.beldaza.reader.core.view.epubr.read.annotation.BookmarkManager;
import com.beldaza.reader.core.view.epubr.read.annotation.NoteManager;

import java.util.LinkedList;

/**
 * One chapter loaded into one of the reader's web views, for one layout request (its id is what
 * the page's script sends back). load puts the chapter's HTML into the view after the chapter
 * template, and lays it out once the page has loaded. This base lays it out only to count its
 * pages; the reading states (EpubChapterReadState) lay it out to read it.
 */
public abstract class ChapterRenderer {

    protected EpubWebView view;
    protected EpubWebView host;
    protected EpubWebView webView;
    protected LaidOutChapter chapter;
    protected String key;
    protected int layoutRequestId;
    protected final Pages pages = new Pages();
    protected final StepCount stepCount = new StepCount();
    private boolean pageLoaded;
    private LinkedList<Runnable> pageActions = new LinkedList<Runnable>();

    public ChapterRenderer(EpubWebView view, LaidOutChapter chapter, String key, int layoutRequestId) {
        this.view = this.host = this.webView = view;
        this.chapter = chapter;
        this.key = key;
        this.layoutRequestId = layoutRequestId;
        // A renderer made for a chapter state that is already in the view finds its page loaded
        ChapterRenderer previous = view.getCurrentEpubChapterInWebView();
        this.pageLoaded = previous != null && previous.pageLoaded;
    }

    /**
     * Book page numbers of the chapter's steps, known once the book's pages are counted.
     */
    public class Pages {
        public boolean isReady() {
            return chapter.getStartPage() > 0;
        }

        public int getPageNumber(int step) {
            return chapter.getStartPage() + step * chapter.getColumnCount();
        }
    }

    /**
     * The chapter's number of steps, known once its pages are counted.
     */
    public class StepCount {
        public boolean isKnown() {
            return chapter.isLaidOut();
        }

        public int get() {
            return chapter.getNumOfSteps();
        }
    }

    public LaidOutChapter getChapter() {
        return chapter;
    }

    public LaidOutChapter getChapterData() {
        return chapter;
    }

    public LaidOutChapter getModel() {
        return chapter;
    }

    /**
     * The chapter's address, against which its links resolve.
     */
    public String getHref() {
        return chapter.getChapter().getPath();
    }

    public String getKey() {
        return key;
    }

    public int getLayoutRequestId() {
        return layoutRequestId;
    }

    /**
     * The id the page's script is given and sends back with its calls.
     */
    public int getChapterId() {
        return layoutRequestId;
    }

    public int getChapterNumber() {
        return layoutRequestId;
    }

    public EpubReaderActivity getActivity() {
        return webView.getEpubReaderActivity();
    }

    public EpubReaderActivity getHost() {
        return getActivity();
    }

    public EpubWebViewToRead getWebView() {
        return (EpubWebViewToRead) webView;
    }

    public EpubWebViewToRead getPager() {
        return getWebView();
    }

    public ReaderAreaManager getBookSession() {
        return webView.getEpubReaderAreaMgr();
    }

    public LinkedList<Bookmark> getBookmarks() {
        return getActivity().getBookStats().getBookmarksAt(chapter.getId());
    }

    /**
     * True while this renderer is still the one in its web view.
     */
    public boolean isChapterAttached() {
        return webView.getCurrentEpubChapterInWebView() == this;
    }

    protected boolean canSwipePages() {
        return false;
    }

    protected boolean isPagingEnabled() {
        return true;
    }

    /**
     * Loads the chapter into the web view; a reflowable chapter is laid out at the locator once
     * the page has loaded, a fixed-layout page lays itself out. A chapter loaded to be read is
     * first given its bookmarks and notes, whose places the page tells after each layout.
     */
    public void load(final Locator locator) {
        pageLoaded = false;
        webView.loadDataWithBaseURL(getHref(), buildHtml(), "text/html", "UTF-8", null);
        runOnPage(new Runnable() {
            @Override
            public void run() {
                if (chapter instanceof ChapterModel) {
                    if (isPagingEnabled()) {
                        runScript("zenneNix.main.initBookEpubBookmarks(" + BookmarkManager.bookmarksToJson(getBookmarks()) + ",false);"
                                + "zenneNix.main.initBookEpubNotes(" + NoteManager.notesToJson(getActivity().getBookStats().getHighlightsAt(chapter.getId())) + ",false);");
                    }
                    attachView(locator, false);
                }
            }
        });
    }

    /**
     * The chapter template, the ids the page's script needs, then the chapter's own head and body.
     */
    protected String buildHtml() {
        ChapterTemplates templates = ChapterTemplates.getInstance(webView.getContext());
        String template = !(chapter instanceof ChapterModel) ? templates.getChapterToReadPrepaged()
                : isPagingEnabled() ? templates.getChapterToReadReflowable() : templates.getReflowableTemplate();
        String html = PageTextLoader.load(chapter.getProgressData(), getActivity()).getText();
        String head = "";
        int headStart = html.indexOf("<head");
        int headEnd = html.indexOf("</head>");
        if (headStart != -1 && headEnd > headStart) {
            head = html.substring(html.indexOf('>', headStart) + 1, headEnd);
        }
        int bodyStart = html.indexOf("<body");
        String body = bodyStart != -1 ? html.substring(bodyStart) : "<body>" + html + "</body></html>";
        return template + "<script>zenneNix.layoutId=" + layoutRequestId + ";zenneNix.chapterId=" + chapter.getIndex()
                + ";</script>" + head + "</head>" + body;
    }

    /**
     * Lays the loaded chapter out in the view's columns to count its pages.
     */
    public void attachView(Locator locator, boolean force) {
        int[] padding = ReaderStyles.getPadding(this);
        runScript("zenneNix.main.replaceStyleElement(\"bq_reader_aux_style_current_orient\",\"" + ReaderStyles.getOrientationCss(this) + "\");"
                + "zenneNix.main.doRelayout(" + getChapterId() + "," + chapter.getIndex() + "," + Build.VERSION.SDK_INT + "," + chapter.getPagesPerStep()
                + "," + webView.getWidth() + "," + webView.getHeight() + "," + padding[0] + "," + padding[1] + "," + padding[2] + ",null,null,null," + force + ");");
    }

    protected void runScript(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("javascript:" + script, null);
        else
            webView.loadUrl("javascript:" + script);
    }

    /**
     * Runs an action on the chapter's page: now if it has loaded, else once it has.
     */
    public void runOnPage(Runnable action) {
        if (pageLoaded) {
            action.run();
        } else {
            pageActions.add(action);
        }
    }

    /**
     * The web view finished loading this chapter's page.
     */
    public void onPageFinished() {
        pageLoaded = true;
        while (!pageActions.isEmpty()) {
            pageActions.removeFirst().run();
        }
    }

    /**
     * The view no longer shows this chapter: actions waiting for its page are dropped.
     */
    public void onRecycle(Locator position) {
        pageLoaded = false;
        pageActions.clear();
    }
}
