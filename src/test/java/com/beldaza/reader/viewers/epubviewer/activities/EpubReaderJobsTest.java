package com.beldaza.reader.viewers.epubviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldaza.reader.R;
import com.beldaza.reader.core.view.epubr.EpubWebView;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EPUB reader's jobs, each from the reader opened on a book of the library. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderJobsTest {

    private ReaderFixture reader;

    @Before
    public void putBookInLibrary() throws Exception {
        reader = new ReaderFixture();
    }

    @After
    public void stopServer() throws Exception {
        reader.close();
    }

    @Test
    public void chapterHtmlReachesTheWebView() {
        reader.open();
        EpubWebViewToRead current = reader.current();
        String html = ReaderFixture.html(current);
        assertTrue(html.contains("zenneNix.layoutId=") && html.contains("z.main.doRelayout = function"));
        assertTrue(html.contains("<p>It was a bright cold day in April.</p>"));
        assertEquals(0, current.getCurrentEpubChapterInWebViewReadState().getChapter().getIndex());
        assertTrue(ReaderFixture.script(current).contains("zenneNix.main.doRelayout("));
    }

    @Test
    public void turnsPagesAndChapters() {
        reader.open();
        reader.countPages(3, 2);
        EpubWebViewToRead current = reader.current();
        assertEquals(0, ReaderFixture.laidOut(current, -1, "/0/1/0"));
        ReaderFixture.bridge(current).onClickOnReader(300, 200);
        ReaderFixture.idle();
        assertTrue(ReaderFixture.script(current), ReaderFixture.script(current).contains("gotoStepByStep(1)"));
        EpubWebViewToRead next = reader.activity.getReaderView().getEpubReaderAreaMgr().getReadPager().getNextView();
        System.out.println("NEXT " + ReaderFixture.script(next));
        ReaderFixture.laidOut(next, -1, "/0/1/0");
        ReaderFixture.bridge(current).onClickOnReader(300, 200);
        ReaderFixture.idle();
        ReaderFixture.bridge(current).onClickOnReader(300, 200);
        ReaderFixture.idle();
        System.out.println("CUR " + reader.current().getCurrentEpubChapterInWebViewReadState().getChapter().getIndex() + " " + ReaderFixture.script(reader.current()));
        System.out.println("BAR " + ((android.widget.TextView) reader.activity.findViewById(R.id.epubr_viewer_bottombar_page_value)).getText()
             + " | " + ((android.widget.TextView) reader.activity.findViewById(R.id.epubr_viewer_bottombar_page_percent)).getText());
    }
}
