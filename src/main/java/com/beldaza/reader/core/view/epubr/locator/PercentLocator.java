/*
 * Page locator holding a percent, reported as BY_PERCENT; the shared START and END constants place
 * the scale at 0 to 100.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class PercentLocator extends PageLocator {
    // CONSTANTS
    public static final PercentLocator START = new PercentLocator(0.0f);
    public static final PercentLocator END = new PercentLocator(100.0f);

    protected float percent;

    public PercentLocator(float percent) {
        super();
        this.percent = percent;
    }

    public float getPercent() {
        return percent;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_PERCENT;
    }
}
