package com.beldaza.reader.core.events.selection;

import android.content.Context;

import com.beldaza.reader.core.view.epubr.EpubReaderView2;

/**
 * Watches the text selections of a reader on behalf of its activity.
 */
public class TextSelectionEventObserver {

    protected Context context;
    protected EpubReaderView2 controller;

    public TextSelectionEventObserver(Context context, EpubReaderView2 controller) {
        this.context = context;
        this.controller = controller;
    }
}
