/*
 * Tests the check for a newer version when the main screen starts, using the version answer
 * ShopServer is given, and the AppVersionCheckerMainActivity dialog that check starts.
 * startWithVersion sets the answer, logs in, starts the main screen and keeps the dialog's intent.
 * That intent is used both to open fresh dialogs and as the request when a dialog's result is
 * handed back through tap. UpdateChecker keeps its answer in static fields, so those are reset
 * before and after each test. The last test calls UpdateDispatcher directly and records which
 * listener method each answer reaches.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.b.UpdateChecker;
import com.beldaza.reader.b.UpdateDispatcher;
import com.beldaza.reader.b.UpdateInfo;
import com.beldaza.reader.b.UpdateListener;
import com.beldaza.reader.core.TestShop;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The check for a newer version when the main screen starts, on the stand-in's version answer, and its dialog. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * This intent is set by startWithVersion and reset when a test reopens the main screen;
     * dialog() and tap() both rely on it.
     */
    private Intent dialogIntent;

    /**
     * Runs both before and after each test, so neither the first nor the next test can inherit the
     * static cache, whatever order the tests run in.
     */
    @Before
    @After
    public void forgetTheAnswer() {
        // The answer is kept for as long as the app runs, which here spans the tests.
        ReflectionHelpers.setStaticField(UpdateChecker.class, "cachedInfo", null);
        ReflectionHelpers.setStaticField(UpdateChecker.class, "useCache", false);
        AppTestSupport.finish();
    }

    /** The main screen on a stand-in that answers this version; waits for the dialog it starts. */
    private MainAppActivity startWithVersion(String newest, String oldestAllowed, int lowestOs) throws Exception {
        AppTestSupport.start();
        // The version must be set before the main screen starts, because the check runs as the
        // main screen starts.
        ShopServer.setVersion(newest, oldestAllowed, lowestOs);
        AppTestSupport.logIn(TestShop.EMAIL);
        MainAppActivity main = AppTestSupport.startMainScreen();
        dialogIntent = AppTestSupport.awaitStarted(AppVersionCheckerMainActivity.class);
        return main;
    }

    private AppVersionCheckerMainActivity dialog() {
        // Each call opens a new dialog from the kept intent, so one test can try several buttons,
        // each on a fresh instance.
        return AppTestSupport.open(AppVersionCheckerMainActivity.class, dialogIntent).get();
    }

    /** Taps the button, and hands the dialog's result to the main screen. */
    private void tap(MainAppActivity main, AppVersionCheckerMainActivity dialog, int button) {
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result intent is delivered to the main screen as the result for its
        // request, as the system would deliver it after the dialog finishes.
        shadowOf(main).receiveResult(dialogIntent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
    }

    private static String shown(Activity activity) {
        StringBuilder shown = new StringBuilder();
        // Visible views are listed by resource entry name, in this fixed order and separated by
        // spaces, so each expected string names exactly the buttons and text shown.
        for (int id : new int[]{R.id.avc_close_button, R.id.avc_skip_button, R.id.avc_update_button, R.id.avc_never_ask_again, R.id.avc_no_valid_os_textview}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return shown.toString().trim();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewerOptionalVersionCanBeSkippedUpdatedOrNeverAskedForAgain() throws Exception {
        MainAppActivity main = startWithVersion("2.0", "1.0", 16);

        AppVersionCheckerMainActivity dialog = dialog();
        // An optional update shows skip, update and never-ask-again, but no close button.
        assertEquals("avc_skip_button avc_update_button avc_never_ask_again", shown(dialog));
        assertEquals("A new version of Reader is available. See what is new", text(dialog, R.id.avc_message_textview));
        assertEquals("What is new\n\n- Store, library and reader.\n", text(dialog, R.id.avc_see_details_textview));
        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.avc_message_textview)).getText();
        // The first clickable span in the message, "See what is new", opens the release notes
        // activity.
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(dialog.findViewById(R.id.avc_message_textview));
        AppVersionCheckerReleaseNotesActivity notes = AppTestSupport.startNext(dialog, AppVersionCheckerReleaseNotesActivity.class);
        assertEquals("- Store, library and reader.\n", text(notes, R.id.avc_message_seedetails_textview));

        // Updating from an optional dialog opens the store page but leaves the main screen
        // running.
        tap(main, dialog, R.id.avc_update_button);
        assertEquals("market://details?id=com.beldaza.reader", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());
        tap(main, dialog(), R.id.avc_skip_button);
        // Skip stores status 0. Never-ask-again stores status 1 together with the offered version,
        // "2.0".
        assertEquals(0, AvcPreferences.getAvcStatus(main));
        tap(main, dialog(), R.id.avc_never_ask_again);
        assertEquals(1, AvcPreferences.getAvcStatus(main));
        assertEquals("2.0", AvcPreferences.getAvcIncomingVersion(main));
    }

    @Test
    public void aForcedVersionClosesTheAppOrUpdatesItAndComesBackFromTheAnswerKept() throws Exception {
        // An oldest-allowed version equal to the newest makes the update forced.
        MainAppActivity main = startWithVersion("2.0", "2.0", 16);

        AppVersionCheckerMainActivity dialog = dialog();
        assertEquals("avc_close_button avc_update_button", shown(dialog));
        assertEquals("A new version of Reader is needed to go on. See what is new", text(dialog, R.id.avc_message_textview));
        tap(main, dialog, R.id.avc_close_button);
        // Closing a forced dialog finishes the main screen.
        assertTrue(main.isFinishing());

        // Opened again while the app runs, the main screen asks with the answer it has, not the server's new one.
        ShopServer.setVersion("1.0", "1.0", 16);
        MainAppActivity again = AppTestSupport.open(MainAppActivity.class, null).get();
        dialogIntent = AppTestSupport.awaitStarted(AppVersionCheckerMainActivity.class);
        tap(again, dialog(), R.id.avc_update_button);
        assertEquals("market://details?id=com.beldaza.reader", shadowOf(again).getNextStartedActivity().getDataString());
        // Updating from a forced dialog opens the store and also finishes the main screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void theServersMessageIsShownAsItIsWritten() throws Exception {
        startWithVersion("2.0", "1.0", 16);
        // The message extra replaces the text before the dialog opens; its percent sign must come
        // out unchanged.
        dialogIntent.putExtra("message", "Now 50% lighter.");

        assertEquals("Now 50% lighter. See what is new", text(dialog(), R.id.avc_message_textview));
    }

    @Test
    public void anOsTooOldForTheNewVersionIsToldWithoutAnUpdate() throws Exception {
        // A lowest OS level of 99 is above the level the test runs on, so the dialog offers no
        // update and shows the OS text instead.
        startWithVersion("2.0", "1.0", 99);

        AppVersionCheckerMainActivity dialog = dialog();
        assertEquals("avc_skip_button avc_never_ask_again avc_no_valid_os_textview", shown(dialog));
        assertEquals("This version of Android can no longer run Reader.", text(dialog, R.id.avc_no_valid_os_textview));
    }

    @Test
    public void theAnswerIsJudgedByVersionNumbersAndOsLevel() throws Exception {
        StringBuilder calls = new StringBuilder();
        UpdateListener listener = new UpdateListener() {
            public void onForcedUpdate(UpdateInfo info) { calls.append("forced "); }
            public void onOptionalUpdate(UpdateInfo info) { calls.append("optional "); }
            public void onUpdateIncompatibleOs(UpdateInfo info) { calls.append("incompatible-os "); }
            public void onUnsupported(UpdateInfo info) { calls.append("unsupported "); }
            public void onError(String errorDescription) { calls.append("error "); }
        };

        // Versions are compared as strings in these cases: "1.10" against "1.9", and "2.0" against
        // "2", cover multi-digit components and a trailing zero. The last call passes no answer at
        // all and ends in onError. Seven answers give five calls, so two of them reach no listener
        // method.
        UpdateDispatcher.dispatch("1.9", 21, listener, info("1.10", "1.9", 16));
        UpdateDispatcher.dispatch("1.9", 21, listener, info("1.10", "1.9.1", 16));
        UpdateDispatcher.dispatch("1.9", 15, listener, info("1.10", "1.10", 16));
        UpdateDispatcher.dispatch("1.9", 15, listener, info("1.10", "1", 16));
        UpdateDispatcher.dispatch("1.10", 21, listener, info("1.9", "1.9", 16));
        UpdateDispatcher.dispatch("2.0", 21, listener, info("2", "2", 16));
        UpdateDispatcher.dispatch("1.0", 21, listener, null);

        assertEquals("optional forced incompatible-os unsupported error ", calls.toString());
    }

    private static UpdateInfo info(String newest, String oldestAllowed, int lowestOs) {
        // Release notes and the list passed in are empty, since the dispatcher tests only look at
        // versions and OS level.
        return new UpdateInfo(newest, oldestAllowed, lowestOs, "", new JSONArray());
    }
}
