/*
 * Collects the matches found in one page's document. It keeps the page, the document and the
 * owning parser so the listener and the node store can use them. Each match records the text node,
 * its start and end offsets and the node's full text.
 */
package com.beldaza.reader.core.startup.search;

import com.beldaza.reader.core.model.BookPage;
import com.beldaza.reader.core.util.dom.DocumentNode;
import com.beldaza.reader.core.util.dom.TextNode;

import java.util.LinkedList;

/*
* Holds a list of search matches
* */
public class SearchResult {
    // Data
    protected LinkedList<Match> matches = new LinkedList<>();
    // Owner
    protected SearchParser parser;
    // Page
    protected BookPage page;
    // Document
    protected DocumentNode document;

    public SearchResult(SearchParser parser, BookPage page, DocumentNode document) {
        this.parser = parser;
        this.page = page;
        this.document = document;
    }

    public BookPage getPage() {
        return page;
    }

    public DocumentNode getDocument() {
        return document;
    }

    /**
     * Matches are appended in the order the search finds them. start is inclusive and end
     * exclusive, because TextSearchParser sets end to start plus the query length.
     */
    public void addMatch(TextNode node, int start, int end, String fullText) {
        Match match = new Match();
        match.result = this;
        match.node = node;
        match.start = start;
        match.end = end;
        match.text = fullText;
        this.matches.add(match);
    }

    public LinkedList<Match> getMatches() {
        return this.matches;
    }

    /**
     * Returns the same document as getDocument.
     */
    public DocumentNode getDocumentNode() {
        return this.document;
    }

    public class Match {
        public SearchResult result;
        public TextNode node;
        public int start;
        public int end;
        public String text;
    }
}
