package com.beldaza.reader.core.view.epubr;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BookPage;

import java.nio.charset.StandardCharsets;

/**
 * Reads the HTML of a document of the open book. A document that the book does not hold under its
 * path is looked for under the package folder too, and a missing one reads as an empty page.
 */
public class PageTextLoader {

    protected String text;

    private PageTextLoader(String text) {
        this.text = text;
    }

    public static PageTextLoader load(BookPage page, EpubReaderActivity activity) {
        String html = page.getHtml();
        if (html == null) {
            byte[] bytes = activity.getBook().getFileFormat().readBytes(page.getChapter().getHref(), page.getChapter());
            html = bytes != null ? new String(bytes, StandardCharsets.UTF_8) : "<html><head></head><body></body></html>";
        }
        return new PageTextLoader(html);
    }

    public String getText() {
        return text;
    }
}
