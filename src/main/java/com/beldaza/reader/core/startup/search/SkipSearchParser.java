package com.beldaza.reader.core.startup.search;

import android.content.Context;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.util.dom.Node;

/*
* Search parser that skips the pages and reports no matches
* */
public class SkipSearchParser extends SearchParser {
    public SkipSearchParser(Context context, BookChapter book, EpubReaderActivity activity, NodeStore nodeStore) {
        super(context, book, activity, nodeStore);
    }

    /**
     * Stored pages finish as null without a search. Other pages still load through the WebView but
     * get empty results, which keeps the chain going to onPageDone.
     */
    @Override
    public boolean isSkipped() {
        return true;
    }

    @Override
    protected void searchNode(Node node, SearchResult out) {
        // Nothing to search
    }
}
