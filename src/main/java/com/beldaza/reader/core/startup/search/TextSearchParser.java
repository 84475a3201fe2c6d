/*
 * Searches a page's DOM depth-first for a query and records at most one match per text node: the
 * first occurrence in the node's normalized text. Text inside script or style elements is ignored,
 * and cancellation stops the walk at the next node.
 */
package com.beldaza.reader.core.startup.search;

import android.content.Context;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.util.TextHighlighter;
import com.beldaza.reader.core.util.dom.ElementNode;
import com.beldaza.reader.core.util.dom.Node;
import com.beldaza.reader.core.util.dom.TextNode;

import java.util.LinkedList;

/*
* Searches the query in the text nodes of a document
* */
public class TextSearchParser extends SearchParser {
    // Data
    protected String query;

    public TextSearchParser(Context context, BookChapter book, EpubReaderActivity activity, String query, NodeStore nodeStore) {
        super(context, book, activity, nodeStore);
        // The query is not normalized here; it is compared as passed against the normalized text.
        this.query = query;
    }

    @Override
    public boolean isSkipped() {
        return false;
    }

    @Override
    protected void searchNode(Node node,SearchResult out) {
        if(!isCancelled()) {
            // Give a tiny chance to other code to get part on the time-slice.
            Thread.yield();
            if(node instanceof TextNode) {
                Node parent = node.getParent();
                // Only text whose parent is an element is searched, so text directly under any
                // other kind of node is skipped.
                if (parent instanceof ElementNode) {
                    String elementName  = ((ElementNode) parent).getTagName();
                    if (!"script".equals(elementName) && !"style".equals(elementName)) { // Avoid scripts and style
                        TextNode textNode = (TextNode) node;
                        String fullText = textNode.getText();
                        // Offsets come from the normalized text, while fullText keeps the
                        // original. For the query "cat" found at 7, the match spans 7 to 10.
                        int begin = TextHighlighter.normalize(fullText).indexOf(query);
                        if (begin != -1) {
                            int end = begin + query.length();
                            out.addMatch(textNode,begin , end, fullText);
                        }
                    }
                }
            } else {
                // Non-text nodes recurse into their children; a null child list ends the branch.
                LinkedList<Node> list = node.getChildren();
                if(list != null) {
                    for(Node n : list) {
                        if(!isCancelled()) {
                            searchNode(n,out);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }
}
