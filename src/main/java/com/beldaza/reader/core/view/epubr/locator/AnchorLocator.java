/*
 * Base for locators that point at a position through an anchor string plus an integer offset; each
 * subclass picks the type.
 */
package com.beldaza.reader.core.view.epubr.locator;

public abstract class AnchorLocator extends Locator {
    protected String anchor = null;
    protected int offset = -1;

    public AnchorLocator(String anchor, int offset) {
        this.anchor = anchor;
        this.offset = offset;
    }

    public String getAnchor() {
        return anchor;
    }

    public int getOffset() {
        return offset;
    }


}
