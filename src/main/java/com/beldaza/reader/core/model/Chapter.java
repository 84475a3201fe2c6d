package com.beldaza.reader.core.model;

/**
 * An XHTML document of a publication's manifest. Its index is its place in the spine (reading
 * order), -1 until the publication is finished or when the spine does not list it.
 */
public class Chapter {

    /**
     * The base under which the reader serves an opened book's files; a chapter's path is this
     * prefix plus the chapter's path inside the book.
     */
    public static final String LOCAL_PREFIX = "http://localbook/";

    protected Publication publication;
    protected String id;
    protected String href;
    protected String mediaType;
    protected String title;
    protected int index = -1;

    public Chapter(Publication publication, String id, String href, String mediaType) {
        this.publication = publication;
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The folder of the package document, "" or e.g. "OEBPS/"; manifest hrefs are relative to it.
     */
    public String getBasePath() {
        return publication.getBasePath();
    }

    /**
     * The chapter's path inside the book, e.g. "OEBPS/Text/ch1.xhtml".
     */
    public String getHref() {
        return getBasePath() + href;
    }

    public String getPath() {
        return LOCAL_PREFIX + getHref();
    }
}
