package com.beldaza.reader.core.view.epubr.read;

import com.beldaza.reader.core.events.selection.HighlightEvent;

/**
 * What the reader asks of its activity: to buy the book, when its end is read past, and to
 * highlight a piece of text.
 */
public interface ReaderListener {
    void onBuyRequested();

    void onHighlightRequested(HighlightEvent event);
}
