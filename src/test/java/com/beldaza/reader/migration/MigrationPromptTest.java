/*
 * Robolectric test of the prompt the launcher shows while the shop server's migration switch is
 * on. It waits for the prompt activity and checks its text, then tries both buttons. One asks the
 * market for the new app; the other finishes the prompt so the login screen loads the shop's login
 * page.
 */
package com.beldaza.reader.migration;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prompt to move to the new app, shown at the start while the shop's switch is on. */
@RunWith(RobolectricTestRunner.class)
public class MigrationPromptTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    @Test
    public void whileTheShopMovesUsersTheStartOffersTheNewAppOrTheLogin() throws Exception {
        AppTestSupport.start();
        // The switch is set before the launcher starts, because the start is where the prompt is
        // shown.
        ShopServer.setMigration(true);

        Activity login = AppTestSupport.startLauncher();

        NubicoMigrationActivity prompt = AppTestSupport.open(NubicoMigrationActivity.class,
                AppTestSupport.awaitStarted(NubicoMigrationActivity.class)).get();
        assertTrue(AppTestSupport.texts(prompt.getWindow().getDecorView()).startsWith("Our new app is here."));
        prompt.findViewById(AppResources.IdRes.nubico_migration_download_nubico2_button).performClick();
        // The download button starts a market URI naming the new app's package.
        assertEquals("market://details?id=com.beldaza.reader.next", shadowOf(prompt).getNextStartedActivity().getDataString());
        prompt.findViewById(AppResources.IdRes.nubico_migration_proceed_to_login_button).performClick();
        assertTrue(prompt.isFinishing());
        WebView page = login.findViewById(AppResources.IdRes.login_webview);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ShopServer.baseUrl() + "/login?"));
    }
}
