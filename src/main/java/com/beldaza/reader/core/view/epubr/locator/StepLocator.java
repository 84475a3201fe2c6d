/*
 * Page locator holding a step number; Locator.fromModelPosition builds it from bookmark offsets of
 * 0 or more.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class StepLocator extends PageLocator {
    protected int step = -1;

    public StepLocator(int step) {
        super();
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_STEP;
    }
}
