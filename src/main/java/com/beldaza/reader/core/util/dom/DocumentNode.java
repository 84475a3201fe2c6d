package com.beldaza.reader.core.util.dom;

public class DocumentNode extends Node {

    /**
     * The first child, the body element.
     */
    public Node getRoot() {
        return children == null ? null : children.getFirst();
    }
}
