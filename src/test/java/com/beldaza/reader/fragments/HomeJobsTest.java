/*
 * Starts the main screen through AppTestSupport.startMainScreen and checks three parts of the home
 * fragment: the keep-reading pager, the empty panel for an account with no books, and the
 * recommendations grid. Views are polled with TestShop.waitFor until syncing and image loading
 * have filled them, and AppTestSupport.finish runs after each test. The first test taps a book
 * twice: the first tap downloads it, the second starts the EPUB reader.
 */
package com.beldaza.reader.fragments;

import static com.beldaza.reader.AppTestSupport.shown;
import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.viewers.epubviewer.activities.EpubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen: the keep-reading pager, its empty panel and the shop's recommendations. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void theKeepReadingPagerShowsTheBooksLastReadAndATapOpensOne() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        // The library is awaited first, then both the adapter count and the pager's child views,
        // so getChildAt below has views to read.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 2);
        ViewPager pager = main.findViewById(AppResources.IdRes.fragment_home_viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
        // the sample came last into the library, so it is the last used
        assertEquals("Winter Orchard", title(pager.getChildAt(0)));
        View page = pager.getChildAt(1);
        assertEquals("The Lighthouse Keeper", title(page));
        ImageView cover = page.findViewById(AppResources.IdRes.fragment_home_item_cover_imageview);
        waitFor(() -> cover.getDrawable() != null);

        // This first tap is awaited until the book is downloaded. Only then does the page show the
        // read percentage.
        page.findViewById(AppResources.IdRes.fragment_home_item_relativelayout).performClick();

        Book book = TestShop.find(TestShop.FREE_EPUB);
        waitFor(() -> book.isDownloadedOrOpen());
        TextView percent = page.findViewById(AppResources.IdRes.fragment_home_item_percentage_textview);
        waitFor(() -> percent.getVisibility() == View.VISIBLE);
        assertEquals("50 % read", percent.getText().toString());
        // The second tap, on the now-downloaded book, is expected to start the reader activity.
        page.findViewById(AppResources.IdRes.fragment_home_item_relativelayout).performClick();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(EpubActivity.class.getName(), reader.getComponent().getClassName());
    }

    /**
     * Reads the title text of one pager page.
     */
    private static String title(View page) {
        return ((TextView) page.findViewById(AppResources.IdRes.fragment_home_item_title_textview)).getText().toString();
    }

    @Test
    public void withNoBooksTheEmptyPanelsExploreButtonOpensTheShop() throws Exception {
        // An email the shop holds no books for, so the keep-reading panel shows its empty state.
        MainAppActivity main = AppTestSupport.startMainScreen("new@example.com");
        View empty = main.findViewById(AppResources.IdRes.fragment_home_keepreading_empty_relativelayout);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        empty.findViewById(AppResources.IdRes.fragment_home_keepreading_empty_explore_button).performClick();
        // Called with an always-true condition between the click and the check of the shown
        // fragment. Only what waitFor does before testing the condition runs here.
        waitFor(() -> true);

        assertTrue(shown(main) instanceof StoreFragment);
    }

    @Test
    public void theServersRecommendationsShowAndATapOpensTheBooksStoreDetails() throws Exception {
        MainAppActivity main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        GridView grid = main.findViewById(AppResources.IdRes.fragment_home_store_recommendations_grid_view);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        TextView title = main.findViewById(AppResources.IdRes.fragment_home_store_recommendations_title);
        assertEquals("New releases", title.getText().toString());

        // Position and id 1 select the second recommendation.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        waitFor(() -> true);

        Fragment store = shown(main);
        assertTrue(store instanceof StoreFragment);
        Fragment details = store.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container);
        // The message shows which fragment was found if the check fails.
        assertTrue(String.valueOf(details), details instanceof StoreBookDetailsHostFragment);
    }
}
