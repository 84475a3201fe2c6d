package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.IOUtil;

import java.util.LinkedList;

public class EpubPublication extends Publication {

    protected String ncxHref;
    protected TocTree tocTree = new TocTree(this);

    public void setNcxHref(String href) {
        this.ncxHref = href;
    }

    /**
     * The NCX's path inside the book, or null when the manifest declares none.
     */
    public String getNcxHref() {
        return ncxHref == null ? null : getBasePath() + ncxHref;
    }

    public TocTree getTocTree() {
        return tocTree;
    }

    @Override
    public TocTree getTableOfContents() {
        return tocTree;
    }

    /**
     * The chapter that a link (e.g. "Text/ch1.xhtml#part2") from a file in the folder baseUrl
     * points at, or null.
     */
    public Chapter findChapter(String baseUrl, String src) {
        String target = normalize(baseUrl + IOUtil.stripFragment(src));
        for (Chapter chapter : chapters) {
            if (normalize(chapter.getHref()).equals(target)) {
                return chapter;
            }
        }
        return null;
    }

    /**
     * Resolves "." and ".." segments: "OEBPS/Text/../ch1.xhtml" gives "OEBPS/ch1.xhtml".
     */
    private static String normalize(String path) {
        LinkedList<String> segments = new LinkedList<String>();
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                if (!segments.isEmpty()) segments.removeLast();
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.add(segment);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            sb.append(sb.length() == 0 ? "" : "/").append(segment);
        }
        return sb.toString();
    }
}
