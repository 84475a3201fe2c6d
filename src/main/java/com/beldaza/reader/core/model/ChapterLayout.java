package com.beldaza.reader.core.model;

import java.util.ArrayList;

/**
 * The pagination of a book in one orientation, one Chapter2 per chapter in reading order.
 */
public class ChapterLayout {

    protected ArrayList<Chapter2> chapters = new ArrayList<Chapter2>();
    protected int totalPages;

    public ChapterLayout(Publication publication) {
        for (Chapter chapter : publication.getChapters()) {
            chapters.add(new Chapter2(chapter));
        }
    }

    public ArrayList<Chapter2> getChapters() {
        return chapters;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
