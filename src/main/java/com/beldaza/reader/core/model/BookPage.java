package com.beldaza.reader.core.model;

/**
 * One document of the book's page map (a chapter), read from the book's content store.
 */
public class BookPage {

    protected int index;
    protected Chapter chapter;
    protected ContentStore store;

    public BookPage(int index, Chapter chapter, ContentStore store) {
        this.index = index;
        this.chapter = chapter;
        this.store = store;
    }

    public int getIndex() {
        return index;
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
        int body = html.indexOf("<body");
        return body == -1 ? 0 : html.indexOf('>', body) + 1;
    }

    /**
     * Where the body's content ends in the HTML: at the body end tag, or the end of the HTML.
     */
    public int getEnd() {
        String html = getHtml();
        int end = html.lastIndexOf("</body");
        return end == -1 ? html.length() : end;
    }
}
