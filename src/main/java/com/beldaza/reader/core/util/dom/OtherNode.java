package com.beldaza.reader.core.util.dom;

/**
 * Any other DOM node (comment, processing instruction…), with its DOM node type code.
 */
public class OtherNode extends Node {

    protected int nodeType;
    protected String value;

    public OtherNode(int nodeType, String value) {
        this.nodeType = nodeType;
        this.value = value;
    }
}
