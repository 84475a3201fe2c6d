/*
 * Anchor locator that uses only the anchor and node offset, reported as BY_NODE_OFFSET_ONLY.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class AnchorOffsetLocator extends AnchorLocator {
    public AnchorOffsetLocator(String anchor, int nodeOffset) {
        super(anchor, nodeOffset);
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_NODE_OFFSET_ONLY;
    }
}
