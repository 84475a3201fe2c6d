package com.beldaza.reader.core.events.selection;

import android.content.Context;

import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

/**
 * Watches the text selections of a reader on behalf of its activity.
 */
public class TextSelectionEventObserver {

    protected Context context;
    protected ReaderAreaManager controller;

    public TextSelectionEventObserver(Context context, ReaderAreaManager controller) {
        this.context = context;
        this.controller = controller;
    }
}
