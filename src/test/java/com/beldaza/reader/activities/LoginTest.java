/*
 * Drives the whole login flow under Robolectric. The launcher's web view loads a form, and the
 * test fetches that form over HTTP itself. It then posts the form's hidden fields with an email,
 * as the page would, and follows the app link on the signed-in page through the web view client.
 * The shadow web view renders nothing, so the test reports each page load to the client by hand
 * with onPageFinished. AppTestSupport.start must run before the launcher opens, and finish runs
 * after each test.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Logging in on the login page, as the web view would carry it out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }


    @Test
    public void theLoginPageLinksTheDeviceStoresTheUserSyncsAndOpensTheMainScreen() throws Exception {
        AppTestSupport.start();
        Activity login = AppTestSupport.startLauncher();
        WebView web = login.findViewById(AppResources.IdRes.login_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The form's URL is only known once the web view has been told to load something; until
        // then getLastLoadedUrl stays null.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String formUrl = shadowOf(web).getLastLoadedUrl();
        String form = AppTestSupport.get(formUrl);
        // No real page load happens, so the client is told the form finished loading; the test
        // then waits for the client to make the web view visible.
        client.onPageFinished(web, formUrl);
        waitFor(() -> web.getVisibility() == View.VISIBLE);

        // The user fills in the email and submits the form.
        StringBuilder fields = new StringBuilder("email=reader%40example.com&name=&surname=");
        // The pattern needs this exact attribute order and spacing. Values come HTML-escaped, so
        // "&amp;" is turned back into "&" before URL-encoding; for example, "a&amp;b" is sent as
        // "a%26b".
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(form);
        while (hidden.find()) {
            fields.append('&').append(hidden.group(1)).append('=')
                    .append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        // The form posts to its own URL without the query string. The URL must contain '?', since
        // indexOf returns -1 without one and substring(0, -1) throws.
        String signedInUrl = formUrl.substring(0, formUrl.indexOf('?'));
        String signedIn = AppTestSupport.post(signedInUrl, fields.toString());
        client.onPageFinished(web, signedInUrl);
        // Login only happens once the client reacts to the signed-in page, so the test waits on
        // User rather than on the web view.
        waitFor(() -> User.getInstance().isLoggedIn());

        // The user taps the page's link to the app.
        Matcher link = Pattern.compile("href=\"(beldaza://[^\"]*)\"").matcher(signedIn);
        assertTrue(signedIn, link.find());
        // A true result means the client handled the app-scheme link itself instead of letting the
        // web view load it; the link's "&amp;" is unescaped first, as a browser would.
        assertTrue(client.shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));

        assertTrue(login.isFinishing());
        MainAppActivity main = AppTestSupport.startNext(login, MainAppActivity.class);
        // The first sync counts as done when the session holds two books, the number the test shop
        // account starts with.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 2);
        assertEquals("reader@example.com", User.getInstance().getEmail());
        assertTrue(User.getInstance().getUserFile(main).exists());
        assertTrue(main.findViewById(AppResources.IdRes.activity_mainapp_drawerlayout).isShown());
    }
}
