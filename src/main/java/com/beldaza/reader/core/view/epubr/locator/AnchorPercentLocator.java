/*
 * Anchor locator that also carries an overall percent, reported as BY_NODE_OFFSET_PERCENT;
 * Locator.fromHeaderSegment builds it from a reading session's progress.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class AnchorPercentLocator extends AnchorLocator {
    protected float percent;

    public AnchorPercentLocator(String anchor, int nodeOffset, float totalPercent) {
        super(anchor, nodeOffset);
        this.percent = totalPercent;
    }

    public float getPercent() {
        return percent;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_NODE_OFFSET_PERCENT;
    }

}
