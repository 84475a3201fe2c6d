package com.beldaza.reader.core.events.selection;

import com.beldaza.reader.core.model.Chapter;

/**
 * A request to highlight part of a selected text: the range the text lies in, the text, where the
 * part starts and ends in it, and the colour asked for.
 */
public class HighlightEvent {

    /**
     * Where the text lies: its chapter, and the style it is shown with.
     */
    public interface Range {
        Chapter getChapter();

        int getStyle();
    }

    public Range range;
    public String text;
    public int start;
    public int end;
    public int colorId;
}
