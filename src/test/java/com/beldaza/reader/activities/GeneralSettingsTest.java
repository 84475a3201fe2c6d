/*
 * Drives the general settings screen reached from the main screen's drawer and checks what each
 * entry does. The entries covered are language, feedback mail, help, removing books, unlinking the
 * device, unsubscribing, and the account and app information screens. Each test logs a user into
 * the test server, opens the main screen and taps drawer item 5, then opens the settings from the
 * intent the main screen started. That intent is kept so the settings' result can be handed back
 * to the main screen. Preferences are tapped by title, and dialogs are answered through
 * Robolectric's latest alert dialog.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.ApiClient;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ServerErrorException;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The general settings, reached from the main screen's drawer, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    /**
     * Main screen of the current test; the settings' results are delivered back to it by hand.
     */
    private MainAppActivity main;
    /**
     * Intent that started the settings; receiveResult needs it to match the result to that
     * request.
     */
    private Intent settingsIntent;

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    private GeneralSettingsActivity openSettings(String email) throws Exception {
        return openSettings(email, false);
    }

    private GeneralSettingsActivity openSettings(String email, boolean subscribed) throws Exception {
        main = AppTestSupport.startMainScreen(email, subscribed);
        return openSettings();
    }

    /** The settings, from the main screen's drawer. */
    private GeneralSettingsActivity openSettings() throws Exception {
        // Drawer position 5 is the settings entry, which starts an activity instead of showing a
        // fragment, so its intent is read from the main screen.
        AppTestSupport.select(main, 5);
        settingsIntent = shadowOf(main).getNextStartedActivity();
        return AppTestSupport.open(GeneralSettingsActivity.class, settingsIntent).get();
    }

    /** Taps the preference with that title; false when the screen does not show it. */
    private static boolean tap(PreferenceActivity screen, int title) {
        ListView list = screen.getListView();
        // Walks the adapter's items rather than the visible rows, so an entry below the visible
        // area is found too; titles are compared with the string resolved in the app's current
        // locale.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (screen.getString(title).equals(String.valueOf(preference.getTitle()))) {
                list.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    private static String summary(PreferenceActivity screen, int key) {
        // Summary of the preference found by its key string; a missing key makes getSummary throw
        // rather than an assertion fail.
        return String.valueOf(screen.findPreference(screen.getString(key)).getSummary());
    }

    private static Uri uri(String uri) {
        return Uri.parse(uri);
    }

    private static void confirm(int button) {
        // Clicks a button of the dialog shown last, then runs the main looper so that the click's
        // handler and anything it posts finish before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewLanguageIsKeptAndTheAppAsksToRestart() throws Exception {
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL);

        assertTrue(tap(settings, R.string.setting_laguage_title));
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("System language", languages.getListView().getAdapter().getItem(0).toString());
        // Item 2 of the language list is the one the assertions below show as Spanish; item 0 is
        // the system language.
        shadowOf(languages).clickOnItem(2);
        // The list closes itself through its window's view queue, which has no window here.
        languages.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Language changed", shadowOf(restart).getTitle().toString());
        assertEquals("The app restarts to change the language.", shadowOf(restart).getMessage().toString());
        assertEquals("Restart now", restart.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("es", User.getInstance().getLanguage());
        // Declining the restart closes the dialog but keeps the new language, which the preference
        // then shows as its summary.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(restart.isShowing());
        assertEquals("Español", String.valueOf(settings.findPreference(settings.getString(R.string.pref_key_language_string)).getSummary()));
    }

    @Test
    public void feedbackOpensTheMailAppWithTheDeviceDetails() throws Exception {
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL);

        assertTrue(tap(settings, R.string.send_feedback));

        // The feedback mail goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Reader feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists device details line by line; storage is only checked as present, since
        // its amount varies.
        assertTrue(body, body.contains("App: Reader\n") && body.contains("App version: 1.0\n") && body.contains("Available storage: "));
    }

    @Test
    public void helpListsItsSectionsAndOpensASectionsPage() throws Exception {
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL);
        assertTrue(tap(settings, R.string.help_activity_title));
        HelpActivity help = AppTestSupport.startNext(settings, HelpActivity.class);
        ListView sections = help.findViewById(R.id.help_activity_list_view);
        // The list's texts include its header line before the sections, each followed by a newline
        // as texts writes them.
        assertEquals("Choose a topic.\nHelp online\nReading\nLibrary\nShop\n", AppTestSupport.texts(sections));

        // Position 1 is the online help, opened as a view of the shop's help page; position 2
        // opens a section inside the help screen itself.
        sections.performItemClick(null, 1, 1);
        assertEquals(uri("http://localhost:8080/shop/help"), shadowOf(help).getNextStartedActivity().getData());

        sections.performItemClick(null, 2, 2);
        help.getSupportFragmentManager().executePendingTransactions();
        // The section page is a fragment whose view is the web view, placed in the activity's
        // content frame.
        WebView page = (WebView) help.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals("http://localhost:8080/shop/help/reading", shadowOf(page).getLastLoadedUrl());
        assertEquals("Reading", help.getTitle().toString());
        // Going back pops the section and restores the help screen's own title.
        help.onBackPressed();
        assertEquals("Help", help.getTitle().toString());
    }

    @Test
    public void removingAllBooksEmptiesTheDeviceAndTheLibraryKeepsThem() throws Exception {
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL);
        // The login's sync puts the user's two books in the session; the test waits for them
        // before removing anything.
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 2);

        assertTrue(tap(settings, R.string.remove_all_books));
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        // The settings' result is handed to the main screen by hand, with the intent that started
        // them, so that the main screen acts on the removal.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        assertEquals(0, ReaderSettings.getInstance().getSession().size());
        // The drawer's sync brings the books back from the server, which kept them in the user's
        // library.
        main.findViewById(R.id.fragment_navigation_drawer_sync_layout).performClick();
        waitFor(() -> ReaderSettings.getInstance().getSession().size() == 2);
    }

    /** Unlinking while the main screen shows the library. */
    @Test
    public void unlinkingSendsThePushLogoutEventLogsOutAndReturnsToLogin() throws Exception {
        main = AppTestSupport.startMainScreen(TestShop.EMAIL);
        // The device registers with the push server in the background after start; exactly one
        // registered device is expected.
        waitFor(() -> ShopServer.push().devices().size() == 1);
        Fragment library = AppTestSupport.select(main, 1);
        // Waits until the library shows a list with at least one book, so the unlink happens while
        // the library is populated.
        waitFor(() -> AppTestSupport.shownList(library.getView()) != null && AppTestSupport.shownList(library.getView()).getCount() > 0);
        GeneralSettingsActivity settings = openSettings();

        assertTrue(tap(settings, R.string.unlink_device));
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertTrue(settings.isFinishing());
        // The settings report the unlink through the settingsResult extra; the main screen acts on
        // it once it receives the result below.
        assertEquals("settingsActionUnlink", shadowOf(settings).getResultIntent().getStringExtra("settingsResult"));
        // The logout event reaches the push server in the background, so the test polls the
        // recorded events until it appears.
        waitFor(() -> logoutEvent() != null);
        JSONObject logout = logoutEvent();
        assertEquals(TestShop.EMAIL, logout.getString("Email"));
        // The event carries the user's email, the user's id under CODIGO_USUARIO in its Data, and
        // the id of the one registered device.
        assertEquals(User.getInstance().getId(), logout.getJSONObject("Data").getString("CODIGO_USUARIO"));
        assertEquals(ShopServer.push().devices().keySet().iterator().next(), logout.getString("DeviceID"));

        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        waitFor(() -> !User.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // After unlinking, the server no longer links this device to a user, so a sync must fail
        // with UserNotFound.
        try {
            ApiClient.syncUser(main);
            fail("the server still links the device");
        } catch (ServerErrorException e) {
            assertEquals("UserNotFound", e.getDetail());
        }
    }

    private static JSONObject logoutEvent() throws Exception {
        // Returns the first recorded push event whose Action is UserLogout, or null while none has
        // arrived, which keeps waitFor polling.
        for (String event : ShopServer.push().events()) {
            if (new JSONObject(event).getString("Action").equals("UserLogout")) {
                return new JSONObject(event);
            }
        }
        return null;
    }

    @Test
    public void aSubscriberHasTheUnsubscribeLinkToTheShopsPage() throws Exception {
        // subscribed makes the server mark the user as a subscriber before login, so the settings
        // offer the unsubscribe entry.
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL, true);

        assertTrue(tap(settings, R.string.unsubscribe));

        assertEquals(uri("http://localhost:8080/shop/user/unsubscribe"), shadowOf(settings).getNextStartedActivity().getData());
    }

    @Test
    public void theAccountAndAppInformationScreensShowTheirValues() throws Exception {
        GeneralSettingsActivity settings = openSettings(TestShop.EMAIL);

        // Both information screens are started from the same settings screen, which stays open
        // after the first one starts.
        assertTrue(tap(settings, R.string.user_settings));
        UserSettingsActivity account = AppTestSupport.startNext(settings, UserSettingsActivity.class);
        assertEquals("Ana Lector", summary(account, R.string.pref_key_user_category_name_string));
        assertEquals(TestShop.EMAIL, summary(account, R.string.pref_key_user_category_email_string));
        // The password's summary is a mask, not the password.
        assertEquals("******", summary(account, R.string.pref_key_user_category_password_string));
        // A user without a subscription sees the invitation to subscribe as the subscription
        // status.
        assertEquals("Subscribe to read all the Premium books and magazines.",
                summary(account, R.string.pref_key_user_category_subscription_status_string));

        assertTrue(tap(settings, R.string.app_info));
        AppInfoSettingsActivity info = AppTestSupport.startNext(settings, AppInfoSettingsActivity.class);
        assertEquals("Reader", summary(info, R.string.pref_key_app_info_category_app_name_string));
        assertEquals(InstallationKeys.getInstallationId(), summary(info, R.string.pref_key_app_info_category_account_id_string));
        assertEquals("1.0", summary(info, R.string.pref_key_app_info_category_version_string));
        // Storage is matched only by its form, a number followed by a byte unit, because the
        // amount depends on the free space the test environment reports.
        assertTrue(summary(info, R.string.pref_key_app_info_category_storage_string).matches("[\\d.,]+ (B|kB|KB)"));
    }
}
