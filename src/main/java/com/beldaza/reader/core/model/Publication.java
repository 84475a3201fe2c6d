package com.beldaza.reader.core.model;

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
    public boolean getLayout() {
        return fixedLayout;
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
    public Chapter getChapter(String path) {
        for (Chapter chapter : chapters) {
            if (chapter.getPath().equals(path)) {
                return chapter;
            }
        }
        return null;
    }
}
