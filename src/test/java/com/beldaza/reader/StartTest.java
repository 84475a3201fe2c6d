/*
 * Runs the app's start under Robolectric with native graphics. Each test resets the shop's test
 * server and the push SDK through AppTestSupport.start, then starts the manifest's launcher and
 * checks which screen comes first for a new install and for a logged-in user. The first test also
 * renders the whole window to a PNG and prints the screen's texts and the login page it loads.
 * tearDown closes every activity started and logs out, so each test begins with no user.
 */
package com.beldaza.reader;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.beldaza.reader.activities.LoginActivity;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: the manifest's Application, then its launcher. The first test is the README's start command: it
 * writes the first screen to target/start.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }


    /**
     * PlainWebPage replaces the web view's drawing for this test only, so the login page's words
     * appear in the saved screenshot.
     */
    @Test
    @Config(shadows = PlainWebPage.class)
    public void aNewInstallShowsTheLoginPage() throws Exception {
        AppTestSupport.start();

        Activity first = AppTestSupport.startLauncher();

        assertTrue(first instanceof LoginActivity);
        // Waits until the push SDK's start has registered this device with the push server; the
        // restart in AppTestSupport.start makes that registration the device's first.
        waitFor(() -> !ShopServer.push().devices().isEmpty());
        final WebView web = first.findViewById(AppResources.IdRes.login_webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The login address carries the installation id as serialNumber, with more query
        // parameters after it, hence the trailing &.
        assertTrue(url, url.startsWith(ShopServer.baseUrl() + "/login?serialNumber=" + InstallationKeys.getInstallationId() + "&"));
        String page = AppTestSupport.get(url);
        // The screenshot is taken only once the web view shows and the progress bar is hidden, or
        // it would capture the waiting state.
        waitFor(() -> web.isShown() && !first.findViewById(AppResources.IdRes.login_wait_progressbar).isShown());
        assertTrue(page.contains("<form method=\"post\" action=\"/login\">"));

        View root = first.getWindow().getDecorView().getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The printed page drops script and title blocks, then every tag, then collapses runs of
        // blank lines, leaving the words a reader sees.
        System.out.println("First screen: " + first.getClass().getSimpleName() + " (target/start.png)\n"
                + AppTestSupport.texts(root) + "Its web view loads " + url + ", which shows:\n"
                + page.replaceAll("(?s)<(script|title).*?</\\1>", "").replaceAll("<[^>]*>", "").replaceAll("\n\\s*\n+", "\n").trim());
    }

    @Test
    public void aLoggedInUserGoesOnToTheMainScreen() throws Exception {
        AppTestSupport.start();
        AppTestSupport.logIn("reader@example.com");

        Activity first = AppTestSupport.startLauncher();

        // With a user already logged in, the launcher finishes itself after starting the main
        // screen, which startNext then opens from the intent it started last.
        assertTrue(first.isFinishing());
        MainAppActivity main = AppTestSupport.startNext(first, MainAppActivity.class);
        assertEquals("reader@example.com", com.beldaza.reader.core.model.User.getInstance().getEmail());
        assertTrue(main.findViewById(AppResources.IdRes.activity_mainapp_drawerlayout) != null);
    }
}
