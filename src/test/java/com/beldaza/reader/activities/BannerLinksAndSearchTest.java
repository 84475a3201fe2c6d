/*
 * Tests what reaches the main screen from outside: the shop's banner shown after start, app links
 * that pick a drawer section, and search intents sent while the shop or the library is shown. Each
 * test logs in the shared test user and resolves the start intent through the manifest. It then
 * opens the main screen from whatever intent that first activity started next. Later links and
 * searches reach the same running activity through its controller as new intents.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.fragments.HomeFragment;
import com.beldaza.reader.fragments.LibraryBooksFragment;
import com.beldaza.reader.fragments.LibraryFragment;
import com.beldaza.reader.fragments.SearchResultsFragment;
import com.beldaza.reader.fragments.StoreFragment;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What reaches the main screen from outside: the shop's banner, links that open the app, and searches. */
@RunWith(RobolectricTestRunner.class)
public class BannerLinksAndSearchTest {

    /**
     * Controller of the main screen opened by start; open and the searches send new intents
     * through it, so start must run first in every test.
     */
    private ActivityController<MainAppActivity> controller;

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** The app started as Android starts it for the intent, the user logged in, on to the main screen. */
    private MainAppActivity start(Intent intent) throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn(TestShop.EMAIL);
        // The manifest's activity for the intent runs first, and the main screen is built from the
        // intent it launched next, not from the start intent itself.
        controller = AppTestSupport.open(MainAppActivity.class, shadowOf(AppTestSupport.startFor(intent)).getNextStartedActivity());
        return controller.get();
    }

    private Fragment shown() {
        // Fragment changes made in response to a new intent may still be pending; running them
        // here makes the container hold the fragment just chosen.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return AppTestSupport.shown(controller.get());
    }

    private Fragment open(String link) {
        // A link reaches the running screen the way an already started activity receives one: it
        // is paused, handed the intent, then resumed.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
        return shown();
    }

    @Test
    public void theShopsBannerShowsItsMessageOpensItsLinkAndCloses() throws Exception {
        MainAppActivity main = start(AppTestSupport.launcher());
        View banner = main.findViewById(AppResources.IdRes.view_banner);

        // The banner only becomes visible once it has been fetched after start, hence the wait.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        assertEquals("New this month: Winter Orchard", ((TextView) main.findViewById(AppResources.IdRes.text_banner)).getText().toString());
        banner.performClick();
        // Tapping the banner starts an activity to view its link, which is the shop page on the
        // test server.
        assertEquals(ShopServer.baseUrl() + "/shop", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(AppResources.IdRes.button_close_banner).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void linksOpenTheLibraryMagazinesHighlightsAndHome() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("beldaza://open/biblioteca")));

        assertTrue(shown() instanceof LibraryFragment);
        Fragment magazines = open("beldaza://open/revistas");
        // Magazines and highlights both open the shop fragment and are told apart only by its
        // is_magazine and is_premium arguments.
        assertTrue(magazines instanceof StoreFragment && magazines.getArguments().getBoolean("is_magazine"));
        Fragment highlights = open("beldaza://open/destacados");
        assertTrue(highlights instanceof StoreFragment && highlights.getArguments().getBoolean("is_premium")
                && !highlights.getArguments().getBoolean("is_magazine"));
        assertTrue(open("beldaza://open/masleidos") instanceof HomeFragment);
    }

    @Test
    public void aSearchShowsItsResultsInTheShopAndInTheLibrary() throws Exception {
        MainAppActivity main = start(AppTestSupport.launcher());
        ListView drawer = main.findViewById(R.id.navigation_drawer_list);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "orchard");

        // Drawer position 4 opens the shop and position 1 opens the library, as the waits after
        // each tap check.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        waitFor(() -> shown() instanceof StoreFragment);
        // The same search intent goes to both sections: the shop puts a results fragment in its
        // own child container.
        controller.newIntent(search);
        Fragment results = shown().getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_store_main_container);
        assertTrue(results instanceof SearchResultsFragment);
        assertTrue(results.getArguments().toString(), results.getArguments().toString().contains("orchard"));

        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor(() -> shown() instanceof LibraryFragment);
        controller.newIntent(search);
        Fragment library = shown();
        // The library commits its books list on its child fragment manager, so those pending
        // transactions must run before the lookup can find it.
        library.getChildFragmentManager().executePendingTransactions();
        Fragment found = library.getChildFragmentManager().findFragmentById(AppResources.IdRes.fragment_library_main_container);
        assertTrue(found instanceof LibraryBooksFragment);
        assertTrue(found.getArguments().toString(), found.getArguments().toString().contains("orchard"));
    }
}
