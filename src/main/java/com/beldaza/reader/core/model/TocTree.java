/*
 * Keeps every table-of-contents entry, at any depth, in one flat list in the order added, and
 * links each child into its parent's children.
 */
package com.beldaza.reader.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TocTree {

    protected ArrayList<TocEntry> entries = new ArrayList<TocEntry>(15);
    protected Publication document;

    public TocTree(Publication document) {
        this.document = document;
    }

    public List<TocEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public TocEntry addEntry(Chapter destination, String title, String href, boolean expanded) {
        return addChildEntry(null, destination, title, href, expanded);
    }

    public TocEntry addChildEntry(TocEntry parent, Chapter destination, String title, String href, boolean expanded) {
        // The index is the list size before adding, so entries are numbered 0, 1, 2 in creation
        // order regardless of nesting.
        TocEntry entry = new TocEntry(entries.size(), this, parent, destination, title, href, expanded);
        entries.add(entry);
        if (parent != null) {
            parent.getChildren().add(entry);
        }
        return entry;
    }

}
