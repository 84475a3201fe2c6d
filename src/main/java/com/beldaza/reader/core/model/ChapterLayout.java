package com.beldaza.reader.core.model;

import java.util.ArrayList;

/**
 * The pagination of a book in one orientation, one LaidOutChapter per chapter in reading order:
 * ChapterModels for a reflowable book, ChapterGroups for a fixed-layout one.
 */
public class ChapterLayout {

    protected BookChapter document;
    protected ArrayList<LaidOutChapter> chapters = new ArrayList<LaidOutChapter>();
    protected int totalPages;

    public ChapterLayout(BookChapter document, Publication publication) {
        this.document = document;
        for (Chapter chapter : publication.getChapters()) {
            chapters.add(publication.isFixedLayout() ? new ChapterGroup(this, chapter) : new ChapterModel(this, chapter));
        }
    }

    public ArrayList<LaidOutChapter> getChapters() {
        return chapters;
    }

    public BookChapter getDocument() {
        return document;
    }

    /**
     * Pages of the book, 0 while they are not counted.
     */
    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Pages on one screen, from the reading settings (two columns only in landscape).
     */
    public int getPagesPerStep() {
        return document.getSettings().getColumns();
    }

    /**
     * The index of the chapter holding a book page (from 1); relativePage[0] receives the page's
     * number inside that chapter (from 1). Before the book is counted: chapter 0, page 1.
     */
    public int findChapterIndex(String isbn, int page, int[] relativePage) {
        relativePage[0] = 1;
        for (int i = chapters.size() - 1; i >= 0; i--) {
            LaidOutChapter chapter = chapters.get(i);
            if (chapter.getStartPage() > 0 && chapter.getStartPage() <= page) {
                relativePage[0] = page - chapter.getStartPage() + 1;
                return i;
            }
        }
        return 0;
    }
}
