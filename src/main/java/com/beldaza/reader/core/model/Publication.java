package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.IOUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The parsed package of a book: its chapters in manifest order while parsing, then, after finish,
 * in spine order with their indexes set.
 */
public class Publication {

    protected String path;
    protected boolean fixedLayout;
    protected ArrayList<Chapter> chapters = new ArrayList<Chapter>();
    protected ArrayList<String> spine = new ArrayList<String>();

    /**
     * The path of the package document inside the book.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getBasePath() {
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash == -1 ? "" : path.substring(0, slash + 1);
    }

    public void addChapter(Chapter chapter) {
        chapters.add(chapter);
    }

    public void addSpineItem(String idref) {
        spine.add(idref);
    }

    public void setFixedLayout(boolean fixedLayout) {
        this.fixedLayout = fixedLayout;
    }

    /**
     * True for a fixed-layout book.
     */
    public boolean isFixedLayout() {
        return fixedLayout;
    }

    /**
     * True for books laid out as pages (fixed layout), which are turned by tapping their sides.
     */
    public boolean isLandscape() {
        return fixedLayout;
    }

    /**
     * The table of contents; a publication of this base kind has none.
     */
    public TocTree getTableOfContents() {
        return new TocTree(this);
    }

    /**
     * Puts the chapters in spine order and numbers them; manifest documents that the spine does
     * not list are dropped.
     */
    public void finish() {
        HashMap<String, Chapter> byId = new HashMap<String, Chapter>();
        for (Chapter chapter : chapters) {
            byId.put(chapter.id, chapter);
        }
        chapters = new ArrayList<Chapter>();
        for (String idref : spine) {
            Chapter chapter = byId.get(idref);
            if (chapter != null) {
                chapter.index = chapters.size();
                chapters.add(chapter);
            }
        }
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    /**
     * The chapter whose path (Chapter.getPath) is the given one, or null.
     */
    public Chapter findChapter(String link) {
        return getChapter(IOUtil.stripFragment(link));
    }

    public Chapter getChapter(String path) {
        for (Chapter chapter : chapters) {
            if (chapter.getPath().equals(path)) {
                return chapter;
            }
        }
        return null;
    }
}
