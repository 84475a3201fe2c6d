package com.beldaza.reader.core.model;

/**
 * The page after a book's last chapter; the overlay tells the pages left in the book on it.
 */
public class FinalChapter extends LaidOutChapter {

    public FinalChapter(ChapterLayout layout, Chapter resource) {
        super(layout, resource);
    }
}
