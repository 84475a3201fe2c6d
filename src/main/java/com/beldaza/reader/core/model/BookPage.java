package com.beldaza.reader.core.model;

/**
 * One document of the book's page map (a chapter), read from the book's content store.
 */
public class BookPage {

    protected int index;
    protected Chapter chapter;
    protected ContentStore store;
    protected float startPercent;
    protected float percent;

    public BookPage(int index, Chapter chapter, ContentStore store) {
        this.index = index;
        this.chapter = chapter;
        this.store = store;
    }

    public int getIndex() {
        return index;
    }

    public Chapter getChapter() {
        return chapter;
    }

    /**
     * The chapter's index, the same in both orientations.
     */
    public int getPageNumber(boolean landscape) {
        return index;
    }

    /**
     * Size in bytes of the chapter's file, or 0 when unknown.
     */
    public long getSize() {
        return Math.max(0, store.sizeOf(chapter.getHref()));
    }

    long getWeight() {
        return Math.max(1, getSize());
    }

    void setPercents(float startPercent, float percent) {
        this.startPercent = startPercent;
        this.percent = percent;
    }

    /**
     * Book percent where this document starts.
     */
    public float getStartPercent() {
        return startPercent;
    }

    /**
     * This document's share of the book, in percent.
     */
    public float getPercent() {
        return percent;
    }

    /**
     * Percent of this document (0 to 100) at a book percent.
     */
    public float percentWithin(float bookPercent) {
        float within = percent > 0 ? 100f * (bookPercent - startPercent) / percent : 0f;
        return Math.max(0f, Math.min(100f, within));
    }

    /**
     * The chapter's HTML, or null when the book does not hold it.
     */
    public String getHtml() {
        return store.readText(chapter.getHref());
    }

    /**
     * Where the body's content starts in the HTML: just after the body start tag, or 0.
     */
    public int getStart() {
        String html = getHtml();
        if (html == null) {
            return 0;
        }
        int body = html.indexOf("<body");
        return body == -1 ? 0 : html.indexOf('>', body) + 1;
    }

    /**
     * Where the body's content ends in the HTML: at the body end tag, or the end of the HTML.
     */
    public int getEnd() {
        String html = getHtml();
        if (html == null) {
            return 0;
        }
        int end = html.lastIndexOf("</body");
        return end == -1 ? html.length() : end;
    }
}
