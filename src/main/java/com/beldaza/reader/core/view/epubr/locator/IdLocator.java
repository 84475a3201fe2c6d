/*
 * Locator that points at a position by a node id string alone, reported as BY_NODE_ID.
 */
package com.beldaza.reader.core.view.epubr.locator;

public class IdLocator extends Locator {
    protected String id = null;

    public IdLocator(String id){
        super();
        this.id = id;
    }

    public String getId(){
        return this.id;
    }

    @Override
    public LocatorType getType() {
        return LocatorType.BY_NODE_ID;
    }

}
