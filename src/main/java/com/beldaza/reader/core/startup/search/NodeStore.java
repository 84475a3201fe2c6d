/*
 * Caches parsed page documents by page index so they can be reused across searches. The array is
 * sized once from the book's page count, so an index must lie between 0 and that count minus one,
 * or the array access throws.
 */
package com.beldaza.reader.core.startup.search;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.dom.DocumentNode;

/*
* Holds a search operation array of nodes
*/
public class NodeStore {
    // Context
    protected Context context;
    protected DocumentNode[] nodes;

    public NodeStore(Context context, Book book) {
        this.context = context;
        this.nodes = new DocumentNode[book.getEpubSession().getPageCount()];
    }

    public DocumentNode getNode(int index) {
        return nodes[index];
    }

    public void setNode(int index, DocumentNode node) {
        this.nodes[index] = node;
    }
}
