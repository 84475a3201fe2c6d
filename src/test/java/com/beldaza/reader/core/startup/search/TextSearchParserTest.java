/*
 * Runs a TextSearchParser over chapter one of the test EPUB for "cancion fria", written without
 * accents and in lower case. After parseFirstPage, the shadow web view holds the chapter page with
 * the parse script added. The test then calls the JsParserBridge registered as "Android" in the
 * order the script would, and runs the main looper. The single expected match means the search
 * ignores both accents and case.
 */
package com.beldaza.reader.core.startup.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Search inside a chapter: the page's HTML goes to the hidden web view with the search script, the
 * script's calls (made here as the script makes them) build its DOM, and the text is searched.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSearchParserTest {

    @Test
    public void findsQueryInChapterText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReaderSettings.getInstance().resetSession();
        Book book = TestBooks.storeBook("9780000000001", "epub");
        TestBooks.writeDownloadedEpub(book, context);
        book.onOpen(context);
        // The activity is only constructed, not taken through its lifecycle.
        EpubReaderActivity activity = Robolectric.buildActivity(EpubReaderActivity.class).get();
        TextSearchParser parser = new TextSearchParser(context, book.getEpubSession(), activity, "cancion fria", new NodeStore(context, book));
        final ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        parser.setListener(new SearchParser.ParseListener() {
            public void onResultsFound(SearchResult result) {
                results.add(result);
            }

            public void onPageDone() {
            }
        });

        parser.parseFirstPage();

        String page = shadowOf(parser.webView).getLastLoadDataWithBaseURL().data;
        // The page must begin with the chapter's own text up to the first heading, so the head is
        // passed through unchanged.
        assertTrue(page.startsWith(TestBooks.CHAPTER_ONE.substring(0, TestBooks.CHAPTER_ONE.indexOf("<h1>"))));
        assertTrue(page.contains("new EpubReaderParseHTMLDoc().parse();"));
        assertTrue(page.endsWith("</body></html>"));
        JsParserBridge script = (JsParserBridge) shadowOf(parser.webView).getJavascriptInterface("Android");
        // Each addElement and addTextNode goes one level down and each gotoParent one up. Two
        // climbs after each text node return to the body before the next element.
        script.addDocumentAndBody("");
        script.addElement("h1", "");
        script.addTextNode("Chapter One");
        script.gotoParent();
        script.gotoParent();
        script.addElement("p", "id=\"sec\"");
        script.addTextNode("The song was called Canción fría.");
        script.gotoParent();
        script.gotoParent();
        script.finishParse();
        // Results are read only after idling the main looper runs what finishParse left queued
        // there.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        SearchResult.Match match = results.get(0).getMatches().getFirst();
        assertEquals("The song was called Canción fría.", match.node.getText());
        // "The song was called " is 20 characters, so the match starts at 20. "Canción fría" is 12
        // characters, giving an exclusive end of 32.
        assertEquals(20, match.start);
        assertEquals(32, match.end);
    }
}
