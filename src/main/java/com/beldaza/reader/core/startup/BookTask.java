/*
 * Abstract base for a task tied to one highlight: it keeps the highlight, a title and a cancel
 * flag, and subclasses supply execute and deliver.
 */
package com.beldaza.reader.core.startup;

import com.beldaza.reader.core.model.Highlight;

/*
* Base of a task bound to a highlight item
* */
public abstract class BookTask {
    // Attributes
    protected Highlight item;
    protected String title;
    protected boolean cancelable = false;

    public BookTask(Highlight item, boolean cancelable) {
        this.item = item;
        this.cancelable = cancelable;
    }

    public abstract void execute();
    public abstract void deliver(String result);

    /**
     * Keys the task by the highlight's note, giving an empty string when the note is null, so
     * callers never get a null key.
     */
    public String getKey() {
        String note = item.getNote();
        return (note == null) ? "" : note;
    }

    public String getTitle() {
        return title;
    }

    public Highlight getItem() {
        return item;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
