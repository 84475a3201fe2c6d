/*
 * Checks two side effects of starting the main screen. First, reading spans stored in a
 * PdfEntryStore before the start are taken from the store by the sync. Second, screen views and
 * drawer choices appear in the Robolectric log under the GoogleAnalytics, FirebaseAnalytics and
 * Crashlytics tags. Each test logs in before starting the main screen, and the log is searched by
 * substring through logged.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.viewers.pdfviewer.tracking.PdfEntryStore;
import com.beldaza.tracking.PageEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** The main screen hands on the reading time that waits on the device, and reports what the user does to analytics. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTimeAndAnalyticsTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void readingSpansLeftOnTheDeviceAreHandedOnWhenTheMainScreenSyncs() throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn(TestShop.EMAIL);
        // The store is written through the application context, the same context the app runs on,
        // so the main screen can find this entry.
        PdfEntryStore waiting = new PdfEntryStore(RuntimeEnvironment.getApplication());
        PageEntry span = new PageEntry();
        // One span with a start time, 30 active seconds and a second position value gives the
        // store one entry for TestShop.PDF.
        span.recordEntry(1700000000000L, 0.1);
        span.addActiveSeconds(30);
        span.updateKey(0.2);
        waiting.putEntries(TestShop.PDF, Collections.singletonList(span));

        AppTestSupport.startMainScreen();

        // The store stops reporting entries once they have been handed on; polling covers the
        // delay before the sync reaches them.
        waitFor(() -> !waiting.isAvailable());
    }

    /**
     * Returns true as soon as any message logged under the tag contains the text, and false when
     * nothing matches or nothing was logged.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screensAndChoicesReachTheAnalyticsStandIns() throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn(TestShop.EMAIL);
        MainAppActivity main = AppTestSupport.startMainScreen();
        ListView drawer = main.findViewById(R.id.navigation_drawer_list);

        // Position 1 of the drawer list is the library.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        // The library screen view is logged last, so once it appears the earlier home screen view
        // and the choice events can be asserted without waiting.
        waitFor(() -> logged("GoogleAnalytics", "&t=screenview, &cd=Library main grid"));

        assertTrue(logged("GoogleAnalytics", "&t=screenview, &cd=Home"));
        assertTrue(logged("FirebaseAnalytics", "event select_content Bundle[{item_list=Library category selector, item_name=Library"));
        assertTrue(logged("Crashlytics", "eventLabel: Library"));
    }
}
