/*
 * Checks how an opened EPUB chapter is cut into pages and reading steps, and how book pages and
 * percents map back to chapters. Before each test the shared session is reset and the column-mode
 * preference is turned on. The two-chapter test EPUB is then written to the book's content file
 * and opened, and each test reads chapters from the resulting BookChapter. Page and step counts
 * are asked for only after layout is given a width and height. Before layout, stepForPercent
 * answers 0 and updateWindowSize reports no change.
 */
package com.beldaza.reader.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.beldaza.reader.R;
import com.beldaza.reader.core.view.epubr.locator.RelativePageLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The pagination rules of an opened EPUB (TestBooks: two chapters): pages, steps, percents. */
@RunWith(RobolectricTestRunner.class)
public class ChapterModelTest {

    private BookChapter session;

    @Before
    public void openBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReaderSettings.getInstance().resetSession();
        // commit() writes synchronously, so the preference is stored before the book is opened
        // below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_text_category_column_mode_boolean), true).commit();
        Book book = TestBooks.storeBook("9780000000011", "epub");
        TestBooks.writeDownloadedEpub(book, context);
        book.onOpen(context);
        session = book.getEpubSession();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoColumnsMakeStepsOfTwoPages() {
        ChapterModel chapter = (ChapterModel) session.getLayout(true).getChapters().get(0);
        // With the large landscape qualifier and columns on, the chapter is expected to give 5
        // pages in steps of two. The steps are pages 1–2, 3–4 and 5, hence 3 steps.
        chapter.layout(2500, 500);
        assertEquals(5, chapter.getPageCount());
        assertEquals(3, chapter.getNumOfSteps());
        // One-element array used as an out-parameter, set when the located page is the second page
        // of its step.
        boolean[] second = new boolean[1];
        // Page 4 is the second half of step 1, so the flag comes back true.
        assertEquals(1, chapter.stepForLocator(new RelativePageLocator(4), second));
        assertTrue(second[0]);
        // Cleared so that the false expected next cannot be the leftover true from the previous
        // call.
        second[0] = false;
        // Page 5 stands alone in the last step, so the step is 2 and the flag stays false.
        assertEquals(2, chapter.stepForLocator(new RelativePageLocator(5), second));
        assertFalse(second[0]);
        assertEquals(5, chapter.pageCountForStep(2));
    }

    @Test
    public void percentOfAStepMapsBackToIt() {
        ChapterModel chapter = (ChapterModel) session.getLayout(false).getChapters().get(0);
        // Before any layout, a percent still yields step 0 instead of failing.
        assertEquals(0, chapter.stepForPercent(50));
        chapter.layout(960, 320);
        // For each of the 3 steps produced by a 960 by 320 layout, the step's percent must lead
        // back to the same step.
        for (int step = 0; step < 3; step++) {
            assertEquals(step, chapter.stepForPercent(chapter.percentForStep(step)));
        }
        // 100 percent maps to the last step, 2, not past the end.
        assertEquals(2, chapter.stepForPercent(100));
    }

    @Test
    public void newWindowSizeForgetsThePages() {
        ChapterModel chapter = (ChapterModel) session.getLayout(false).getChapters().get(0);
        // Before layout, a window size reports no change.
        assertFalse(chapter.updateWindowSize(320, 470));
        chapter.layout(960, 320);
        // After a 960 by 320 layout, (320, 470) counts as unchanged and keeps the pages, while the
        // same numbers in the order (470, 320) count as a change and drop them.
        assertFalse(chapter.updateWindowSize(320, 470));
        assertTrue(chapter.isPageCountCalculated());
        assertTrue(chapter.updateWindowSize(470, 320));
        assertFalse(chapter.isPageCountCalculated());
    }

    @Test
    public void bookPageFindsItsChapterAndPlace() {
        ChapterLayout layout = session.getLayout(false);
        int[] relativePage = new int[1];
        // Before first page numbers are set, book page 4 is expected in chapter 0 at relative page
        // 1.
        assertEquals(0, layout.findChapterIndex(null, 4, relativePage));
        assertEquals(1, relativePage[0]);
        ArrayList<LaidOutChapter> chapters = layout.getChapters();
        // Chapter 0 starts at book page 1 and chapter 1 at page 4. Relative pages are 1-based:
        // page 5 gives 5 − 4 + 1 = 2 in chapter 1, and page 3 gives 3 − 1 + 1 = 3 in chapter 0.
        chapters.get(0).setFirstPageNumber(1);
        chapters.get(1).setFirstPageNumber(4);
        assertEquals(1, layout.findChapterIndex(null, 5, relativePage));
        assertEquals(2, relativePage[0]);
        assertEquals(0, layout.findChapterIndex(null, 3, relativePage));
        assertEquals(3, relativePage[0]);
    }

    @Test
    public void bookPercentFindsItsDocument() {
        BookPage first = session.getPage(0);
        BookPage second = session.getPage(1);
        // The two documents cover adjacent percent ranges: the second starts where the first ends.
        float end = first.getStartPercent() + first.getPercent();
        assertEquals(end, second.getStartPercent(), 0.001f);
        assertSame(first, session.getPageAt(0));
        // A percent just under the boundary still belongs to the first document. The boundary
        // itself and 100 belong to the second, the last one.
        assertSame(first, session.getPageAt(end - 0.01f));
        assertSame(second, session.getPageAt(end));
        assertSame(second, session.getPageAt(100));
    }
}
