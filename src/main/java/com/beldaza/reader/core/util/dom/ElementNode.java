/*
 * An element of the reported DOM, holding its tag name and its attributes as one string.
 */
package com.beldaza.reader.core.util.dom;

public class ElementNode extends Node {

    protected String tagName;
    protected String attributes;

    public ElementNode(String tagName, String attributes) {
        this.tagName = tagName;
        this.attributes = attributes;
    }

    public String getTagName() {
        return tagName;
    }
}
