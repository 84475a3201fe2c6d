/*
 * Walks a chapter page by page, searching each page's DOM and reporting to a listener. For a page
 * that is not cached, the HTML is loaded into a hidden web view with a script that sends the DOM
 * back through JsParserBridge, which calls parseDocument; a cached page is searched on a new
 * thread instead. Results are posted to the UI thread, where handleResults caches matched
 * documents, notifies the listener and loads the next page. The last page ends the run with
 * onPageDone. cancelled is volatile because it is set and read on several threads.
 */
package com.beldaza.reader.core.startup.search;

import android.content.Context;
import android.view.View;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.model.BookPage;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.dom.DocumentNode;
import com.beldaza.reader.core.util.dom.Node;
import com.beldaza.reader.core.view.epubr.PageTextLoader;
import com.beldaza.reader.core.view.shared.BQWebView;

import java.util.ArrayList;

/*
* Parses the pages one after another and delivers the search results of each one
* */
public abstract class SearchParser {
    private ParseListener listener;
    // Context
    protected Context context;
    protected EpubReaderActivity activity;
    // Processing
    protected BQWebView webView;
    protected BookChapter book;
    protected NodeStore nodeStore;
    protected BookPage currentPage;
    // Optimization
    protected String searchScript;
    // Control
    protected volatile boolean cancelled = false;

    public SearchParser(Context context, BookChapter book, EpubReaderActivity activity, NodeStore nodeStore) {
        this.book = book;
        this.activity = activity;
        this.context = context;
        this.nodeStore = nodeStore;
        // The web view only parses: JavaScript is on, it is never shown, and the bridge is exposed
        // to page script as Android.
        this.webView = new BQWebView(context);
        // Setup web view control
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setVisibility(View.GONE);
        // Add interface bridge
        this.webView.addJavascriptInterface(new JsParserBridge(this.context, this), "Android");
    }

    public BookChapter getBook() {
        return book;
    }

    /**
     * The flag is set before the web view is destroyed, so checks on other threads stop
     * delivering; the destroy is posted to the UI thread.
     */
    public void cancel() {
        cancelled = true;
        destroyWebView();
    }

    private void destroyWebView() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                webView.destroy();
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Uses the page's stored HTML, or else loads the text through PageTextLoader.
     */
    private String getPageHtml(BookPage page) {
        String html = page.getHtml();
        if(html == null) {
            html = PageTextLoader.load(page, activity).getText();
        }
        return html;
    }

    /**
     * Starts the chain at page 0. Each later page is loaded only from handleResults, so a run
     * handles pages strictly in order.
     */
    public void parseFirstPage() {
        loadPage(getBook().getPage(0));
    }

    /**
     * Runs on the bridge thread or a cache thread. Cancellation is checked before and after the
     * search, so a run cancelled mid-search posts nothing.
     */
    public void parseDocument(DocumentNode document) {
        if (!isCancelled()) {
            // Search matches in the document
            final SearchResult result = searchDocument(document);
            // Test if it's cancelled after in the UIThread
            if (!isCancelled()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Deliver search result to listeners
                        handleResults(result);
                    }
                });
            }
        }
    }

    /**
     * Null results come from skipped cached pages, and they are still passed to the listener.
     */
    private void handleResults(SearchResult results) {
        // Test if it's cancelled
        if (!isCancelled()) {
            // Deliver in case of matches
            if (results != null && !results.getMatches().isEmpty()) {
                // Store node in the node store
                BookPage page = results.getPage();
                // Only documents with at least one match are cached, so a page without matches is
                // parsed again by a later search.
                this.nodeStore.setNode(page.getIndex(), results.getDocument());
            }
            // Deliver in any case, results or not
            if (listener != null) {
                listener.onResultsFound(results);
            }
            // Execute the parser for the next page
            BookPage nextPage;
            ArrayList<BookPage> pages = getBook().getPages();
            // Example: on page index 4 of 5 pages, nextIdx is 5, which is not below 5, so the run
            // ends.
            int nextIdx = currentPage.getIndex() + 1;
            if (nextIdx < pages.size()) {
                nextPage = pages.get(nextIdx);
            } else {
                nextPage = null;
            }
            // Continue parsing if the book continues
            if (nextPage != null) {
                loadPage(nextPage);
            } else {
                if (listener != null) {
                    listener.onPageDone();
                }
                // The web view is destroyed after the last page, so a parser instance can run only
                // once.
                destroyWebView();
            }
        }
    }

    private void loadPage(BookPage page) {
        this.currentPage = page;
        // Try using cache
        final DocumentNode cached = nodeStore.getNode(page.getIndex());
        // A cached document skips the web view. A skipping parser reports null at once; otherwise
        // a new thread keeps the search off the thread that called loadPage.
        if (cached != null) {
            // If it's skipped, we pass null
            if(isSkipped() == true) {
                // Force finish
                handleResults(null);
            } else {
                // Search text in other thread
                new Thread() {
                    public void run() {
                        parseDocument(cached);
                    }
                }.start();
            }
        } else {
            // Parse the page HTML in the web view
            String html = getPageHtml(page);
            StringBuilder sb = new StringBuilder();
            // The page covers start to end of the full HTML. With start 100 and end 900, the
            // output is html[0,100), the hiding script, html[100,900), the parser script, then
            // html[900,...), so the parser script runs after the page content is in the DOM.
            sb.append(html.substring(0, page.getStart()));
            sb.append("<script id='bq_reader_aux_display_none'>");
            sb.append(" document.documentElement.style.display = 'none'; ");
            sb.append("</script>");
            sb.append(html.substring(page.getStart(), page.getEnd()));
            sb.append("<script id='bq_reader_aux_script_parser'>");
            if(this.searchScript == null) {
                // Read from a raw resource once per parser, then reused for later pages.
                this.searchScript = IOUtil.readText(this.context.getResources().openRawResource(AppResources.raw.epubreader_search_content));
            }
            sb.append(this.searchScript);
            sb.append(" new EpubReaderParseHTMLDoc().parse(); ");
            sb.append("</script>");
            sb.append(html.substring(page.getEnd()));
            // Loads the built HTML as UTF-8 data under a fixed base URL; the script's finishParse
            // call then reaches parseDocument.
            this.webView.loadDataWithBaseURL("http://falsehostsearchinsidebook", sb.toString(), "text/html", "UTF-8", null);
        }
    }

    private SearchResult searchDocument(DocumentNode document) {
        // currentPage is the page loadPage set last; handleResults reads it back to find the next
        // page.
        SearchResult searchResult = new SearchResult(this, currentPage, document);
        // Search matches of text node
        searchNode(document.getRoot(), searchResult);
        return searchResult;
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses add matches to out as they walk the tree from the root.
     */
    protected abstract void searchNode(Node node, SearchResult out);

    /**
     * True makes cached pages report null results instead of being searched.
     */
    public abstract boolean isSkipped();

    public interface ParseListener {

        void onResultsFound(SearchResult results);

        void onPageDone();
    }
}
