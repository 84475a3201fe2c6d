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
        long total = 0;
        for (Chapter chapter : publication.getChapters()) {
            BookPage page = new BookPage(pages.size(), chapter, store);
            pages.add(page);
            total += page.getWeight();
        }
        // Each document's share of the book is its share of the book's bytes
        float start = 0;
        for (BookPage page : pages) {
            float percent = 100f * page.getWeight() / total;
            page.setPercents(start, percent);
            start += percent;
        }
        reset(false);
    }

    /**
     * Forgets the pagination of both orientations; dirty tells whether it is to be saved again.
     */
    public void reset(boolean dirty) {
        landscapeLayout = new ChapterLayout(this, publication);
        portraitLayout = new ChapterLayout(this, publication);
        this.dirty = dirty;
    }

    /**
     * Forgets the page counts of both orientations in place, so they are counted again and saved.
     */
    public void invalidate() {
        for (ChapterLayout layout : new ChapterLayout[] { landscapeLayout, portraitLayout }) {
            for (LaidOutChapter chapter : layout.getChapters()) {
                chapter.clearPageCount();
            }
            layout.setTotalPages(0);
        }
        dirty = true;
    }

    public boolean hasChanges() {
        return dirty;
    }

    public ChapterLayout getLayout(boolean landscape) {
        return landscape ? landscapeLayout : portraitLayout;
    }

    public ReadingSettings getSettings() {
        return settings;
    }

    public Publication getSpine() {
        return publication;
    }

    /**
     * The document holding a book percent (0 to 100).
     */
    public BookPage getPageAt(float percent) {
        for (BookPage page : pages) {
            if (percent < page.getStartPercent() + page.getPercent()) {
                return page;
            }
        }
        return pages.get(pages.size() - 1);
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
    public LaidOutChapter getItem(int index) {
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
