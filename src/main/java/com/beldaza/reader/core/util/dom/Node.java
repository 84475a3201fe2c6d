package com.beldaza.reader.core.util.dom;

import java.util.LinkedList;

/**
 * A node of a page's DOM as the search script reports it.
 */
public abstract class Node {

    protected Node parent;
    protected LinkedList<Node> children;

    public void addChild(Node child) {
        if (children == null) {
            children = new LinkedList<Node>();
        }
        children.add(child);
        child.parent = this;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Null for a node without children.
     */
    public LinkedList<Node> getChildren() {
        return children;
    }
}
