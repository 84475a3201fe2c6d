/*
 * Page locator holding a relative page number; Locator.fromModelPosition builds it only from
 * highlight positions of 1 or more.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class RelativePageLocator extends PageLocator {

    protected int relativePage = -1;

    public RelativePageLocator(int relativePage) {
        super();
        this.relativePage = relativePage;
    }

    public int getRelativePage() {
        return relativePage;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_RELATIVE_PAGE;
    }
}
