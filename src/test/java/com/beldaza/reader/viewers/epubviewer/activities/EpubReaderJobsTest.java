/*
 * Robolectric tests of the EPUB reader activity, each on a book that ReaderFixture puts in the
 * library before the test and closes after it. A test drives the reader through its widgets, menus
 * and dialogs, or plays the page's script by calling the JavaScript bridge directly. It then
 * checks what the reader sent back: the last javascript: URL loaded into the page, the page label,
 * the chapter shown, and the highlights, bookmarks and reading time stored for the book.
 * ReaderFixture.idle or TestShop.finishTasks runs between steps so posted work lands before an
 * assertion. Dialogs go through the ManagedDialogs shadow named in the Config annotation.
 */
package com.beldaza.reader.viewers.epubviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.app.SearchableInfo;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.R;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.startup.search.JsParserBridge;
import com.beldaza.reader.core.view.shared.BQWebView;
import com.beldaza.reader.viewers.baseviewer.activities.ViewerSettingsActivity;
import com.beldaza.reader.viewers.baseviewer.components.QuickSettingsActionProvider;
import com.beldaza.reader.viewers.baseviewer.fragments.SearchFragment;
import com.beldaza.shopserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The EPUB reader's jobs, each from the reader opened on a book of the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class EpubReaderJobsTest {

    /**
     * A new fixture per test, made in putBookInLibrary and closed in stopServer, so no reader
     * state crosses tests.
     */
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
        String html = ReaderFixture.html(reader.current());
        assertTrue(html.contains("zenneNix.layoutId=") && html.contains("z.main.doRelayout = function"));
        assertTrue(html.contains("<p>It was a bright cold day in April.</p>"));
        assertEquals(0, reader.chapterShown());
        assertTrue(ReaderFixture.script(reader.current()).contains("zenneNix.main.doRelayout("));
    }

    @Test
    public void turnsPagesAndChapters() {
        reader.openAndLayOut();
        assertEquals("1 / 5", reader.pageLabel());
        reader.tap(300);
        assertTrue(ReaderFixture.script(reader.current()).contains("gotoStepByStep(1)"));
        assertEquals("2 / 5", reader.pageLabel());
        reader.tap(300);
        reader.tap(300);
        assertEquals(1, reader.chapterShown());
        assertEquals("4 / 5", reader.pageLabel());
        reader.tap(20);
        assertEquals(0, reader.chapterShown());
    }

    @Test
    public void centreTapHidesAndShowsTheBars() {
        reader.openAndLayOut();
        assertTrue(reader.activity.getSupportActionBar().isShowing());
        reader.tap(160);
        assertFalse(reader.activity.getSupportActionBar().isShowing());
        reader.tap(160);
        assertTrue(reader.activity.getSupportActionBar().isShowing());
    }

    @Test
    public void linksGoToTheirChapterOrOutside() {
        reader.openAndLayOut();
        WebViewClient client = shadowOf(reader.current()).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(reader.current(), "ch2.xhtml"));
        ReaderFixture.idle();
        assertEquals(1, reader.chapterShown());
        assertTrue(client.shouldOverrideUrlLoading(reader.current(), "http://example.org/page"));
        Intent viewer = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://example.org/page", viewer.getDataString());
    }

    @Test
    public void seekBarGoesThereAndUndoComesBack() {
        reader.openAndLayOut();
        SeekBar seek = reader.activity.findViewById(R.id.epubr_viewer_bottombar_seek_page);
        // The seek bar's listener is read from its private field so the test can wrap setProgress
        // in start and stop tracking, as a finger drag does.
        SeekBar.OnSeekBarChangeListener touch = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
        touch.onStartTrackingTouch(seek);
        // Progress is zero-based: 3 is the fourth page, 4 / 5, which lies in chapter 1.
        seek.setProgress(3);
        touch.onStopTrackingTouch(seek);
        ReaderFixture.idle();
        assertEquals(1, reader.chapterShown());
        assertEquals("4 / 5", reader.pageLabel());
        View undo = reader.activity.findViewById(R.id.epubr_viewer_previous_position_button);
        assertTrue(undo.isEnabled());

        // Undo goes back to chapter 0 and asks the page for the earlier node location, with the
        // path's slashes escaped as JSON. The bridge call plays the page's answer, after which the
        // label is 1 / 5 and undo is disabled again.
        undo.performClick();
        ReaderFixture.idle();
        assertEquals(0, reader.chapterShown());
        String script = ReaderFixture.script(reader.current());
        assertTrue(script, script.contains("gotoStepByNodeLocation(2,\"\\/0\\/1\\/0\",0,0.0)"));
        ReaderFixture.bridge(reader.current()).gotoStepByNodeLocation(2, 0, 0f);
        ReaderFixture.idle();
        assertEquals("1 / 5", reader.pageLabel());
        assertFalse(undo.isEnabled());
    }

    @Test
    public void chapterIndexOpensAChapter() {
        reader.openAndLayOut();
        shadowOf(reader.activity).clickMenuItem(R.id.activity_baseviewer_menu_book_metadata);
        ReaderFixture.idle();
        ListView toc = reader.activity.findViewById(R.id.fragment_viewer_chapter_index_listview);
        assertEquals(3, toc.getCount());
        toc.performItemClick(null, 2, 2);
        ReaderFixture.idle();
        assertNull(reader.activity.getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container));
        assertEquals(1, reader.chapterShown());
        assertEquals("4 / 5", reader.pageLabel());
    }

    @Test
    public void bookmarkToggledListedAndReopenedAfterRestart() {
        reader.openAndLayOut();
        reader.tap(300);
        ReaderFixture.bridge(reader.current()).setCurrentStepNodeLocation(2, 1, "/0/2/0", 5);
        ReaderFixture.idle();
        View mark = reader.activity.findViewById(R.id.epubr_viewer_step_info_over_webview_bookmark);
        mark.performClick();
        ReaderFixture.idle();
        assertTrue(mark.isSelected());
        shadowOf(reader.activity).clickMenuItem(R.id.activity_baseviewer_menu_book_metadata);
        ReaderFixture.idle();
        ListView marks = reader.activity.findViewById(R.id.fragment_viewer_metadata_list_view);
        assertEquals(2, marks.getCount());

        reader.controller.pause().stop().destroy();
        reader.open();
        assertEquals("/0/2/0", reader.book.getRenderer().getSession().getText());
        ReaderFixture.answerRelayout(reader.current(), 320, "/0/2/0");
        int bookmark = reader.book.getUserData().getBookmarksAt(0).getFirst().getPageNumber();
        // The page reports bookmark positions as JSON keyed by page number. Answering the stored
        // bookmark's number at left 320 puts it on page 2, so the label shows 2 / 5 and the
        // bookmark icon is selected again.
        ReaderFixture.bridge(reader.current()).initBookEpubBookmarksAndNotes(2, "{\"" + bookmark + "\":{\"left\":320}}", null);
        ReaderFixture.idle();
        assertEquals("2 / 5", reader.pageLabel());
        assertTrue(reader.activity.findViewById(R.id.epubr_viewer_step_info_over_webview_bookmark).isSelected());
    }

    @Test
    public void highlightAndNoteCreatedEditedDeleted() {
        reader.openAndLayOut();
        selectionAction(R.id.epubr_menu_text_selection_highlight);
        assertEquals("javascript:zenneNix.main.addBookEpubNoteFrom19(2,0,1,false);", ReaderFixture.script(reader.current()));
        ReaderFixture.bridge(reader.current()).addBookEpubNote(2, 30, 40, 20, "/0/1/0", 0, "/0/1/0", 10, 1, "It was a b", false);
        ReaderFixture.idle();
        ViewGroup overlay = reader.current().getEpubReaderAreaMgr().getOverlay();
        View noteIcon = overlay.getChildAt(overlay.getChildCount() - 1);
        // The highlight's icon ends at its lower edge (40 + 20), and the spinner has a size too.
        assertTrue(noteIcon.getWidth() > 0 && noteIcon.getBottom() == 60);
        assertTrue(reader.activity.findViewById(R.id.epubr_viewer_step_info_over_webview_wait_chapter_load).getWidth() > 0);
        selectionAction(R.id.epubr_menu_text_selection_create_note);
        ReaderFixture.bridge(reader.current()).addBookEpubNote(2, 30, 80, 20, "/0/2/0", 0, "/0/2/0", 12, 2, "The song was", true);
        ReaderFixture.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The song was", ((TextView) dialog.findViewById(R.id.note_dialog_text_in_range_text_view)).getText().toString());
        ((EditText) dialog.findViewById(R.id.note_dialog_content_edit_text)).setText("my note");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderFixture.idle();
        assertEquals("javascript:zenneNix.main.updateBookEpubNote(2,false);", ReaderFixture.script(reader.current()));
        List<Highlight> highlights = reader.book.getUserData().getHighlightsAt(0);
        assertEquals(2, highlights.size());
        assertNull(highlights.get(0).getNote());
        assertEquals("my note", highlights.get(1).getNote());

        ReaderFixture.bridge(reader.current()).editEpubNote(2);
        ReaderFixture.idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("my note", ((EditText) dialog.findViewById(R.id.note_dialog_content_edit_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ReaderFixture.idle();
        assertEquals("javascript:zenneNix.main.deleteHighlightNodeRange(2);", ReaderFixture.script(reader.current()).trim());
        assertEquals(1, reader.book.getUserData().getHighlightsAt(0).size());
    }

    /** Selects text in the page and picks an item of the selection's menu. */
    private void selectionAction(int itemId) {
        // The callback adds no items, so the item picked below must come from the reader's own
        // handling of the floating selection mode.
        ActionMode mode = reader.current().startActionMode(new ActionMode.Callback2() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        }, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(itemId, 0);
        ReaderFixture.idle();
    }

    @Test
    public void searchListsMatchesAndGoesThere() {
        reader.openAndLayOut();
        reader.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "song"));
        TestShop.finishTasks();
        SearchFragment results = (SearchFragment) reader.activity.getSupportFragmentManager()
                .findFragmentById(R.id.activity_epub_reader_fragments_container);
        // The parser web view sits in private fields of the fragment's searcher, so it is reached
        // by reflection.
        BQWebView parser = ReflectionHelpers.getField(ReflectionHelpers.getField(results, "searcher"), "webView");
        assertTrue(shadowOf(parser).getLastLoadDataWithBaseURL().data.contains("new EpubReaderParseHTMLDoc().parse();"));
        JsParserBridge page = (JsParserBridge) shadowOf(parser).getJavascriptInterface("Android");
        parsed(page, "Chapter One", "It was a bright cold day in April.", "The song was called Canción fría.");
        parsed(page, "Chapter Two", "The clocks were striking thirteen.");
        ListView list = reader.activity.findViewById(R.id.fragment_viewer_search_results_list);
        assertEquals(2, list.getCount());

        list.performItemClick(null, 1, 1);
        ReaderFixture.idle();
        // song starts at offset 4 of "The song was called Canción fría." and ends before 8. That
        // paragraph is the third p of the body, counting the title paragraph, hence node path
        // /0/2/0.
        assertEquals("javascript:zenneNix.main.showResultTextSearch(1,0,\"\\/0\\/2\\/0\",4,\"\\/0\\/2\\/0\",8);",
                ReaderFixture.script(reader.current()));
        // Picking a result closes the search fragment.
        assertNull(reader.activity.getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container));
    }

    /** The bar's Search opens its field over the reader, and the word submitted there is searched in the book. */
    @Test
    public void searchFromTheBarOpensItsFieldOverTheReader() throws Exception {
        reader.openAndLayOut();
        // The reader's action bar is an appcompat Toolbar found by the library's action_bar id.
        // Performing its search item must expand the field, not finish the activity.
        Toolbar bar = reader.activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.activity_baseviewer_menu_book_search, 0);
        ReaderFixture.idle();
        assertFalse(reader.activity.isFinishing());
        MenuItem item = bar.getMenu().findItem(R.id.activity_baseviewer_menu_book_search);
        assertTrue(item.isActionViewExpanded());

        // The system's SearchManager answers the manifest's searchable info; Robolectric's answers none.
        SearchView field = (SearchView) item.getActionView();
        ActivityInfo info = reader.activity.getPackageManager().getActivityInfo(reader.activity.getComponentName(), PackageManager.GET_META_DATA);
        field.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, reader.activity), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0)));
        // Submitting makes the SearchView start a search intent, which the test hands back to the
        // reader as a new intent.
        field.setQuery("song", true);
        reader.controller.newIntent(shadowOf(reader.activity).getNextStartedActivity());
        TestShop.finishTasks();
        assertTrue(reader.activity.getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container) instanceof SearchFragment);
    }

    /** What the search script sends for a page of paragraphs. */
    private static void parsed(JsParserBridge page, String... paragraphs) {
        // Each paragraph is opened as a p and given its text node. Two gotoParent calls then climb
        // out of the text and the p, so the next paragraph is a sibling under the body.
        page.addDocumentAndBody("");
        for (String paragraph : paragraphs) {
            page.addElement("p", "");
            page.addTextNode(paragraph);
            page.gotoParent();
            page.gotoParent();
        }
        page.finishParse();
        ReaderFixture.idle();
    }

    @Test
    public void quickSettingsChangeTheReader() {
        reader.openAndLayOut();
        // The quick settings provider and its popup are private, so both are read by reflection.
        QuickSettingsActionProvider provider = ReflectionHelpers.getField(reader.activity, "quickSettingsProvider");
        provider.onCreateActionView().performClick();
        ReaderFixture.idle();
        PopupWindow popup = ReflectionHelpers.getField(provider, "popup");
        View settings = popup.getContentView();
        SeekBar size = settings.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar);
        SeekBar.OnSeekBarChangeListener touch = ReflectionHelpers.getField(size, "mOnSeekBarChangeListener");
        touch.onStartTrackingTouch(size);
        // Font size step 3 sends a body font size of 30 px, and the reader's total page count
        // reads 0 afterwards.
        size.setProgress(3);
        touch.onStopTrackingTouch(size);
        ReaderFixture.idle();
        assertTrue(ReaderFixture.script(reader.current()).contains("body{font-size:30.0px;"));
        assertEquals(0, reader.activity.getReaderSettings().getTotalPages());

        settings.findViewById(R.id.viewer_settings_action_provider_reading_mode_night_button).performClick();
        ReaderFixture.idle();
        assertEquals("javascript:zenneNix.main.updateBackgroundColor(\"black\");", ReaderFixture.script(reader.current()));
        ((SeekBar) settings.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar)).setProgress(30);
        // Brightness progress 30 sets the window's screenBrightness to 0.3.
        assertEquals(0.3f, reader.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        ((CheckBox) settings.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox)).setChecked(true);
        // Checking the orientation box locks the reader to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.activity.getRequestedOrientation());
    }

    @Test
    public void settingsScreenChangesTheReader() {
        reader.openAndLayOut();
        reader.activity.onSeeMoreClicked();
        Intent started = shadowOf(reader.activity).getNextStartedActivity();
        ViewerSettingsActivity screen = Robolectric.buildActivity(ViewerSettingsActivity.class, started).setup().get();
        ListPreference margins = (ListPreference) screen.findPreference(screen.getString(R.string.pref_key_text_category_margins_string));
        assertEquals("Medium", margins.getSummary());
        // The listener is asked first and the value is set only if it accepts, as a preference
        // does when the user picks an entry.
        if (margins.getOnPreferenceChangeListener().onPreferenceChange(margins, "2")) {
            margins.setValue("2");
        }
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(reader.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        TestShop.finishTasks();
        ReaderFixture.lastRelayoutCall(reader.current());
        assertTrue(ReaderFixture.script(reader.current()).contains(",320,470,57,64,57,"));
    }

    /** On a tablet the settings screen shows a category beside its headers, and comes back with it after Android killed the app. */
    @Test
    public void tabletSettingsComeBackAfterTheProcessWasKilled() {
        reader.open();
        reader.activity.onSeeMoreClicked();
        Intent started = shadowOf(reader.activity).getNextStartedActivity();
        // The xlarge qualifier gives the tablet layout, where a category shows beside the headers.
        RuntimeEnvironment.setQualifiers("xlarge");
        Bundle saved = new Bundle();
        Robolectric.buildActivity(ViewerSettingsActivity.class, started).setup().saveInstanceState(saved);
        // Clearing the static extras field plays the killed process, so the second screen can come
        // back only from the saved bundle.
        ReflectionHelpers.setStaticField(ViewerSettingsActivity.class, "extras", null);

        ViewerSettingsActivity screen = Robolectric.buildActivity(ViewerSettingsActivity.class, started).setup(saved).get();
        PreferenceFragment shown = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        assertEquals("Medium", shown.findPreference(screen.getString(R.string.pref_key_text_category_margins_string)).getSummary());
    }

    @Test
    public void progressSavedOnPauseAndRestored() {
        reader.openAndLayOut();
        reader.tap(300);
        reader.tap(300);
        reader.tap(300);
        assertEquals("4 / 5", reader.pageLabel());
        reader.controller.pause().stop().destroy();
        TestShop.finishTasks();

        reader.open();
        assertEquals(1, reader.chapterShown());
        ReaderFixture.answerRelayout(reader.current(), -1, "/0/1/0");
        assertEquals("4 / 5", reader.pageLabel());
    }

    private void readThreePagesAndGoBack() throws InterruptedException {
        // A book read in a second: 200 ms a page over its five pages.
        ReflectionHelpers.setField(reader.book, "totalReadingTime", 1f);
        reader.openAndLayOut();
        for (int turn = 0; turn < 3; turn++) {
            // Each wait of 250 ms is longer than the 200 ms a page that the reading time above
            // gives, so each turn follows a full page's time.
            Thread.sleep(250);
            reader.tap(300);
        }
        reader.activity.onBackPressed();
        reader.controller.pause().stop().destroy();
    }

    /** Pages read with time passing leave spans of reading on the device, which the main screen's next sync hands to the server. */
    @Test
    public void readingTimeReachesTheServerAtTheNextSync() throws Exception {
        AppTestSupport.logIn(TestShop.EMAIL);
        readThreePagesAndGoBack();
        // Three waits give at least 750 ms of wall time; the session must have counted at least
        // 500 ms of it.
        assertTrue(reader.book.getRenderer().getSession().getElapsedMillis() >= 500);

        AppTestSupport.startMainScreen();
        // The sync runs in the background, so the server is polled until it holds reading spans
        // for the book.
        TestShop.waitFor(() -> !ShopServer.readingRanges(TestShop.EMAIL, ReaderFixture.ISBN).isEmpty());
        AppTestSupport.finish();
    }

    /** Back offline from the reader that it opened, the main screen's next sync online still hands the reading on. */
    @Test
    public void theMainScreenSyncsTheReadingAfterTheReaderReturns() throws Exception {
        AppTestSupport.logIn(TestShop.EMAIL);
        MainAppActivity main = AppTestSupport.startMainScreen();
        main.openBook(reader.book);
        // The main screen opens the reader for a result; that intent is kept so the result can be
        // handed back later.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        readThreePagesAndGoBack();
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the result comes back offline, and the server must still hold no
        // spans afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        TestShop.finishTasks();
        assertTrue(ShopServer.readingRanges(TestShop.EMAIL, ReaderFixture.ISBN).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network and loading the app data again must hand the stored spans on.
        main.loadAppData(null);
        TestShop.waitFor(() -> !ShopServer.readingRanges(TestShop.EMAIL, ReaderFixture.ISBN).isEmpty());
        AppTestSupport.finish();
    }

    /** Buying a sample from the reader: the confirm dialog, the PIN, then the shop's answer (billing refuses). */
    @Test
    public void aSampleIsBoughtWithThePin() {
        // The book is made a sample with a price and currency, set by reflection, so the reader
        // offers to buy it.
        ShopServer.addToLibrary(TestShop.EMAIL, ReaderFixture.ISBN, "sample");
        reader.book.setOwnership("sample");
        ReflectionHelpers.setField(reader.book, "storePrice", "2.99");
        ReflectionHelpers.setField(reader.book, "currency", "EUR");
        reader.open();

        // Buying asks for confirmation, then shows a PIN dialog whose view is an EditText.
        // Submitting runs the purchase, and the test shop's billing refuses it, which the last
        // dialog's message shows.
        reader.activity.onBuyRequested();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderFixture.idle();
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(purchase).getView()).setText("1234");
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestShop.finishTasks();

        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("PaymentRefused"));
    }
}
