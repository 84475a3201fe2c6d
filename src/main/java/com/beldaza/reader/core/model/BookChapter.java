package com.beldaza.reader.core.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * The reading session of an opened EPUB: its content, its page map and its pagination in each
 * orientation.
 */
public class BookChapter {

    protected ContentStore store;
    protected Publication publication;
    protected ReadingSettings settings;
    protected Context context;
    protected String isbn;
    protected ChapterLayout landscapeLayout;
    protected ChapterLayout portraitLayout;
    protected ArrayList<BookPage> pages = new ArrayList<BookPage>();
    protected boolean dirty;

    public BookChapter(ContentStore store, Publication publication, ReadingSettings settings, Context context, String isbn) {
        this.store = store;
        this.publication = publication;
        this.settings = settings;
        this.context = context;
        this.isbn = isbn;
        for (Chapter chapter : publication.getChapters()) {
            pages.add(new BookPage(pages.size(), chapter, store));
        }
        reset(false);
    }

    /**
     * Forgets the pagination of both orientations; dirty tells whether it is to be saved again.
     */
    public void reset(boolean dirty) {
        landscapeLayout = new ChapterLayout(publication);
        portraitLayout = new ChapterLayout(publication);
        this.dirty = dirty;
    }

    public ChapterLayout getLandscapeLayout() {
        return landscapeLayout;
    }

    public ChapterLayout getPortraitLayout() {
        return portraitLayout;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * The chapter at a reading-order index.
     */
    public Chapter2 getItem(int index) {
        return portraitLayout.getChapters().get(index);
    }

    public int getPageCount() {
        return pages.size();
    }

    public ArrayList<BookPage> getPages() {
        return pages;
    }

    public BookPage getPage(int index) {
        return pages.get(index);
    }
}
