/*
 * Represents one node of a table of contents. It holds its tree, its parent (null at the top
 * level), its target chapter, title, href and expanded state, and its position in the tree's flat
 * entry list.
 */
package com.beldaza.reader.core.model;

import java.util.LinkedList;

public class TocEntry {

    protected TocTree tree;
    protected Chapter destination;
    protected TocEntry parent;
    protected LinkedList<TocEntry> children;
    protected int index;
    protected String title;
    protected String href;
    protected boolean expanded = false;

    public TocEntry(int index, TocTree tree, TocEntry parent, Chapter destination, String title, String href, boolean expanded) {
        this.index = index;
        this.tree = tree;
        this.parent = parent;
        this.destination = destination;
        this.title = title;
        this.href = href;
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * An entry that leads to no chapter of the book is not shown.
     */
    public boolean isHidden() {
        return destination == null;
    }

    public Chapter getDestination() {
        return destination;
    }

    public String getHref() {
        return href;
    }

    /**
     * Creates the child list on first access so it is never null; TocTree appends new children to
     * this list.
     */
    public LinkedList<TocEntry> getChildren() {
        if (children == null) {
            children = new LinkedList<TocEntry>();
        }
        return children;
    }

    public String getTitle() {
        return title;
    }

}
