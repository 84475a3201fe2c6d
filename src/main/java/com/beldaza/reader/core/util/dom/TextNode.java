/*
 * A text node of the reported DOM, holding its character data.
 */
package com.beldaza.reader.core.util.dom;

public class TextNode extends Node {

    protected String text;

    public TextNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
