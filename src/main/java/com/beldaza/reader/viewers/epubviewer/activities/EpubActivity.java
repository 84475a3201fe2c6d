/*
 * Hosts a full-screen EPUB reader that switches between an immersive mode and a mode where the
 * action bar, bottom controls and reader overlays are visible. Menu items, the index, the metadata
 * screens and search open fragments in one container over the reader; back closes them and
 * restores the reader's UI. The toolbarsLocked flag gates every hide, and the 5-minute hideTimer
 * lets the screen sleep again after it was kept on. Quick-settings callbacks and results from the
 * settings activity restyle or reload the book. Reading time is sent to analytics per orientation
 * between resume, configuration change and pause.
 */
package com.beldaza.reader.viewers.epubviewer.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import beldaza.reader.viewers.epubviewer.R;

import com.beldaza.reader.viewers.baseviewer.BookDownloadedBroadcastReceiver;
import com.beldaza.reader.viewers.baseviewer.activities.ViewerSettingsActivity;
import com.beldaza.reader.viewers.baseviewer.components.QuickSettingsActionProvider;
import com.beldaza.reader.viewers.baseviewer.fragments.ChapterIndexFragment;
import com.beldaza.reader.viewers.baseviewer.fragments.SearchFragment;
import com.beldaza.reader.viewers.baseviewer.fragments.ViewerDataFragment;
import com.beldaza.reader.viewers.baseviewer.fragments.ViewerMetadataFragment;
import com.beldaza.reader.viewers.epubviewer.note.NoteDialog;

import com.beldaza.bqviewercontrols.ExpandableTagView;
import com.beldaza.reader.core.ActivityHelper;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.components.PurchaseDialog;
import com.beldaza.reader.core.events.selection.HighlightEvent;
import com.beldaza.reader.core.events.selection.TextSelectionEventObserver;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.utils.DialogUtils;
import com.beldaza.reader.core.utils.ObserverRegistry;
import com.beldaza.reader.core.utils.ProgressDialogUtils;
import com.beldaza.reader.core.utils.SearchViewUtils;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.utils.color.ColorUtils;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.TocEntry;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.search.SearchResult;
import com.beldaza.reader.core.util.dom.Node;
import com.beldaza.reader.core.view.epubr.EpubReaderView;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.locator.IdLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.locator.PercentLocator;
import com.beldaza.reader.core.view.epubr.read.ReaderListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Full-screen EPUB reader activity that shows and hides the action bar and the
 * system UI (i.e. status bar and navigation/system bar) with user interaction.
 */
public class EpubActivity extends EpubReaderActivity
        implements BookDownloadedBroadcastReceiver.BookDownloadedListener,
        ChapterIndexFragment.ChapterSelectionListener, ViewerMetadataFragment.MetadataSelectionListener,
        SearchFragment.SearchListener,
        QuickSettingsActionProvider.Listener, ReaderListener {

    /**
     * Created in onCreateOptionsMenu, so it stays null until the menu exists; every use checks for
     * null first.
     */
    private QuickSettingsActionProvider quickSettingsProvider;

////////////////////////////////////////////////////////////////////////////////////////////////////
//    BASE VIEWER VARS
////////////////////////////////////////////////////////////////////////////////////////////////////

    private static Bundle settingsBundle;
    /**
     * Platform short animation duration in milliseconds, read once in onCreate and used by
     * toggleControls.
     */
    private int shortAnimTime;
    /**
     * Only made visible and given a tap listener when the book is a sample; elsewhere it is
     * expanded or collapsed together with the toolbars.
     */
    private ExpandableTagView sampleTagView;
    /**
     * Shown while the toolbars are hidden and hidden while they are shown, the opposite of the
     * fullscreen controls.
     */
    ProgressBar bottomProgressBar;
    private View fullscreenControls;
    /**
     * Cached height of the fullscreen controls, read lazily because the view may not be laid out
     * yet; 0 means not read yet.
     */
    int controlsHeight = 0;

    /**
     * Both flags are copied from the book in onCreate; fixedLayout picks the settings
     * capabilities, the background colour and the analytics screen label.
     */
    private boolean fixedLayout = false;
    private boolean isSample = false;

    /**
     * Lets onSettingsChanged skip collapsing the sample tag the first time it runs and collapse it
     * on every later call.
     */
    private boolean sampleTagShown = false;
    /**
     * Null until the options menu is built; collapseActionView tolerates that.
     */
    private MenuItem searchMenuItem = null;

    /**
     * Request code for ViewerSettingsActivity; onActivityResult only acts on results carrying this
     * code.
     */
    private int settingsRequestCode = 666;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * events while the activity is in the foreground.
     */
    private BroadcastReceiver bookDownloadedReceiver;

    // Timer that lets the screen turn off again after a period without interaction
    private final long hideDelayMillis = 300000L; //5 min
    /**
     * Duration and tick interval are equal, so onTick does nothing of use and only onFinish
     * matters. keepScreenOn and both toolbar methods call start(), which pushes the deadline back
     * to 5 minutes from that moment.
     */
    private CountDownTimer hideTimer = new CountDownTimer(hideDelayMillis, hideDelayMillis)
    {
        @Override
        public void onFinish()
        {
            // Clears the keep-screen-on flag so the system timeout can turn the screen off.
            allowScreenOff();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    };

////////////////////////////////////////////////////////////////////////////////////////////////////
//    EPUBREADER VARS
////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean homePressed = false;
    /**
     * Page index from the last chapter selection, passed to ViewerDataFragment when the metadata
     * screen opens.
     */
    private int selectedPage = 0;

    // Whether the toolbars are kept from being hidden
    private boolean toolbarsLocked = false;
    /**
     * Start of the current analytics timing interval. It is reset in onResume, onPause and
     * onConfigurationChanged, so each tracked span covers one stretch of time.
     */
    private long lastTimeMillis = 0;

////////////////////////////////////////////////////////////////////////////////////////////////////
//    BASE VIEWER METHODS
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onNewIntent (Intent intent) {
        // Stores the new intent so later getIntent calls see it, then runs a search if it is one.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    protected void handleSearchIntent (Intent intent) {
        final String intentAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(intentAction)) {
            // The query is taken from the SEARCH extra, or from the data string when the extra is
            // missing; performSearch ignores null or blank results.
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query == null) {
                query = intent.getDataString();
            }
            performSearch(query);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may already have finished the activity; in that case none of the views,
        // fields or receivers below are set up.
        if (!isFinishing()) {
            // True when a fragment filled the overlay container at save time; it then decides
            // whether the action bar shows the book title.
            boolean restoringOverlapFragment = savedInstanceState != null ? savedInstanceState.getBoolean("fragment_over_activity_visible") : false;

            shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // Lets the layout extend behind the navigation bar, so showing or hiding the bars
                // does not resize the reader.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }

            setContentView(R.layout.activity_epub);

            readerView = (EpubReaderView) findViewById(R.id.epubr_viewer);
            fullscreenControls = findViewById(R.id.fullscreen_content_controls);
            sampleTagView = (ExpandableTagView) findViewById(
                    R.id.activity_epub_sample_tag_relativelayout
            );

            bottomProgressBar = (ProgressBar) findViewById(
                    R.id.activity_epup_bottom_progress_bar
            );

            // The reader is initialized before its saved state is restored; restored and
            // savedInstanceState are applied to an initialized view.
            readerView.initializeReader();

            readerView.restoreReaderState(restored, savedInstanceState);

            // setup sample tag objects
            isSample = book.isSample();
            if (isSample) {
                sampleTagView.setVisibility(View.VISIBLE);
                sampleTagView.setOnExpandedTagTappedListener(new ExpandableTagView.OnExpandedTagTappedListener() {
                    @Override
                    public void onTagTapped(ExpandableTagView view) {
                        showBuySampleDialog();
                    }
                });
            }

            fixedLayout = book.isFixedLayout();

            setupSettingsBundle();

            setActionBarTitle(restoringOverlapFragment);

            // Registers the text-selection observer through registerObserver, which does nothing
            // when the activity is restored.
            registerObserver(this);

            // Fixed-layout books always get a white background; reflowable ones take the colour of
            // the user's reading mode, which onReadingModeChanged later updates.
            if (fixedLayout) {
                readerView.setBackgroundColor(getResources().getColor(android.R.color.white));
            } else {
                ReadingMode mode = User.getInstance().getSettings().getReadingMode();
                readerView.setBackgroundColor(getResources().getColor(mode.getColorResource()));
            }

            bookDownloadedReceiver = new BookDownloadedBroadcastReceiver(this);

            ReaderAreaManager areaMgr = getReaderView().getEpubReaderAreaMgr();
            // Makes this activity the page renderer's ReaderListener, so onBeforeReady and
            // onAfterReady show and hide the toolbars.
            areaMgr.getPageRenderer().setListener(this);
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // The toolbars appear and the screen is kept on every time the reader comes back to the
        // foreground.
        showToolbars();
        keepScreenOn();

        int screenLabel = fixedLayout ?
                R.string.analytics_screen_reader_fixedlayout_main
                : R.string.analytics_screen_reader_epub_main;

        // Tracking
        AnalyticsTracker.trackScreen(this, ActivityHelper.getTracker(this), screenLabel);

        // Starts a new timing interval; onPause reports the time from here until the pause.
        lastTimeMillis = Calendar.getInstance().getTimeInMillis();

        ProgressDialogUtils manager = ProgressDialogUtils.getInstance();
        // Clears the paused mark first so the dialogs shown next are displayed now rather than
        // held.
        manager.setActivityPaused(this, false);
        manager.showPendingDialogs(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(bookDownloadedReceiver,
                new IntentFilter("book-downloaded-event"));

        // With a fragment still on the back stack, the layout is kept stable instead of extending
        // under the navigation bar.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        // Any fragment in the overlay container counts as visible, whatever its type.
        boolean visible = false;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container);
        if (currentFragment != null) {
            visible = true;
        }
        outState.putBoolean("fragment_over_activity_visible", visible);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause () {
        // Unregisters the receiver registered in onResume, keeping the two calls paired.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookDownloadedReceiver);
        ProgressDialogUtils.getInstance().setActivityPaused(this, true);

        super.onPause();

        // The last-use date and the reading progress are saved on every pause.
        book.setLastUseDate(new Date());

        saveProgress();

        allowScreenOff();

        // Tracking
        String orientation;
        // Unlike onConfigurationChanged, the label here is the orientation in effect at pause
        // time. For example, a resume at 10:00 and a pause at 10:20 in portrait report 20 minutes
        // under the portrait label.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
             orientation = getString(R.string.analytics_user_timing_app_orientation_portrait);
        } else {
            orientation = getString(R.string.analytics_user_timing_app_orientation_landscape);
        }

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        AnalyticsTracker.trackTiming(this, ActivityHelper.getTracker(this), orientation, lastTimeMillis, currentTimeMillis);
        lastTimeMillis = currentTimeMillis;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == settingsRequestCode) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // Request column mode update
                boolean updateColumnMode = false;
                // All three flags default to false, so a result with no data changes nothing.
                boolean updateText = false;
                boolean updateTransition = false;
                if (data != null) {
                    updateText = data.getBooleanExtra(
                            ViewerSettingsActivity.categoryTextChangedKey,
                            false);

                    updateTransition = data.getBooleanExtra(
                            ViewerSettingsActivity.transitionChangedKey,
                            false);

                    updateColumnMode = data.getBooleanExtra(
                            ViewerSettingsActivity.columnModeChangedKey,
                            false);
                }

                // Column mode is applied here only on screens that are not small, in landscape, the
                // only case with two columns. In any other case this result triggers no reload.
                if (updateColumnMode && !ShopConfig.isSmallScreen(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // A column-mode change has a visible effect only with two columns, so it
                    // reloads only in landscape on a screen that is not small. For example, a
                    // small phone in landscape skips this reload.
                    finalizeReading(null);
                }

                // Each true flag triggers its own call, independent of the column-mode check
                // above.
                if (updateText) {
                    finalizeReading(null);
                }

                if (updateTransition) {
                    applyPageTransition();
                }
            }
        }
    }

    /**
     * Rebuilds the static settingsBundle on every onCreate. Each key set to true marks a setting
     * the quick-settings popup and ViewerSettingsActivity may show. Fixed-layout books get a
     * shorter list without font, reading mode, margin, spacing or alignment keys.
     */
    private void setupSettingsBundle () {
        settingsBundle = new Bundle();
        if (fixedLayout) {
            settingsBundle.putBoolean(getString(R.string.pref_key_brightness_float), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_screen_category_page_transition_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_screen_category_orientation_blocked_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_text_category_column_mode_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_screen_category_page_transition_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_book_title_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_percentage_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_pages_until_end_chapter_boolean), true);
        } else {
            settingsBundle.putBoolean(getString(R.string.pref_key_font_type_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_font_size_int), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_brightness_float), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_mode_day_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_mode_night_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_mode_beige_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_screen_category_orientation_blocked_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_see_more_settings), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_text_category_margins_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_text_category_line_spacing_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_text_category_alignment_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_text_category_column_mode_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_screen_category_page_transition_string), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_book_title_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_percentage_boolean), true);
            settingsBundle.putBoolean(getString(R.string.pref_key_reading_info_category_pages_until_end_chapter_boolean), true);
        }
    }

    /**
     * show is a boxed Boolean and is unboxed here, so it must not be null. When true, the book
     * title is shown if the book exists; when false, the title is blanked so the reader shows an
     * untitled bar.
     */
    private void setActionBarTitle(Boolean show) {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        if (show) {
            if (book != null) {
                ab.setTitle(book.getTitle());
            }
        } else {
            ab.setTitle("");
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//    EPUBREADER METHODS
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_base_viewer_menu, menu);

        // The provider gets this activity as its listener and the current capabilities bundle.
        // Since onConfigurationChanged invalidates the menu, this runs again after each
        // configuration change.
        quickSettingsProvider = (QuickSettingsActionProvider) MenuItemCompat.getActionProvider(menu.findItem(
                R.id.activity_baseviewer_menu_book_settings
        ));

        quickSettingsProvider.setEpubSettingsActionProviderListener(this);
        quickSettingsProvider.setCapacities(settingsBundle);

        // Set up search
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(
                R.id.activity_baseviewer_menu_book_search
        );
        final SearchView searchView =
                (SearchView) searchMenuItem.getActionView();

        // Tapping the search icon closes any open options menu, collapses the sample tag and locks
        // the toolbars so they stay up while the query is typed.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close options if any being shown
                closeOptionsMenu();
                updateSampleTag(false, true);
                lockToolbars();
            }
        });

        // To listen for collapse/expand events of the SearchView
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // With no fragment in the container, the lock is set and the field opens over the
            // reader. Otherwise the toolbars are hidden and unlocked.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // With a fragment shown, hideToolbars does nothing while the lock is set;
                // unlockToolbars then clears the lock and hides the bars.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container);
                if (currentFragment == null) {
                    toolbarsLocked = true;
                } else {
                    closeOptionsMenu();
                    hideToolbars();
                    unlockToolbars();
                }

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Only clears the flag; the bars are not hidden here.
                toolbarsLocked = false;
                return true;
            }
        });

        // Configure the search info and add any event listeners...
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        SearchViewUtils.setupTextStyle(searchView);

        SearchViewUtils.setupIcons(searchView);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any menu selection lets the screen sleep again; keepScreenOn is restored by onBackPressed
     * when an overlay closes, or by onResume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = true;
        allowScreenOff();

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Marks that the up arrow, not the hardware back key, started the back action;
            // onBackPressed reports the two to analytics under different events.
            homePressed = true;
            onBackPressed();
        } else {
            if (id == R.id.activity_baseviewer_menu_book_metadata) {
                getReaderView().hideOverlays();
                updateSampleTag(false, true);
                // The metadata screen opens at the page saved by the last chapter selection, 0 if
                // none was made.
                ViewerDataFragment bookSummaryFragment = ViewerDataFragment.newInstance(selectedPage);
                ProgressDialogUtils.getInstance().showFragment(
                        this,
                        0,
                        R.id.activity_epub_reader_fragments_container,
                        bookSummaryFragment,
                        true,
                        null
                );
                // Runs the pending fragment transaction now, so the fragment is already in the
                // container when the UI is changed below.
                getSupportFragmentManager().executePendingTransactions();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }

                ActionBar ab = getSupportActionBar();
                ab.show();

                // The title and progress are saved while the reader is covered by the metadata
                // screen.
                setActionBarTitle(true);
                saveProgress();
            } else if (id == R.id.activity_baseviewer_menu_book_settings) {
            } else if (id == R.id.activity_baseviewer_menu_book_search ) {
                getReaderView().hideOverlays();
            }

            // Every item except home, including the empty settings branch, is still passed to the
            // superclass.
            onOptionsItemSelected = super.onOptionsItemSelected(item);
        }

        return onOptionsItemSelected;
    }

    @Override
    public void onBackPressed() {
        // A back stack entry means a fragment is covering the reader, so back closes it instead of
        // leaving the reader.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            keepScreenOn();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }

            // Only when the last overlay closes is the sample tag expanded again.
            if (backStackEntryCount == 1) {
                sampleTagView.setExpanded(true);
            }
        } else {
            // With no overlay open, back leaves the reader, and analytics records whether the up
            // arrow or the hardware key did it.
            int backButtonEventStringId = homePressed ?
                R.string.analytics_event_reader_back_button
                : R.string.analytics_event_reader_back_button_android;

            AnalyticsTracker.trackEvent(this, ActivityHelper.getTracker(this),
                    R.string.analytics_event_reader, backButtonEventStringId, "");
        }

        // In both cases the title is cleared and the reader's overlays are shown before the
        // superclass pops the fragment or finishes.
        setActionBarTitle(false);
        getReaderView().showOverlays();
        super.onBackPressed();
    }

    /**
     * The reader's centre tap and auto-hide show and hide the toolbars through these.
     */
    @Override
    public void onBeforeReady() {
        showToolbars();
    }

    /**
     * Hides the toolbars once the renderer reports it is ready; lockToolbars can block this.
     */
    @Override
    public void onAfterReady() {
        hideToolbars();
    }

    /**
     * Does nothing when the action bar is already showing, so repeated calls neither restart the
     * timer nor send another analytics event.
     */
    public void showToolbars() {
        ActionBar ab = getSupportActionBar();
        if (!ab.isShowing()) {
            ab.show();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }

            toggleControls(true);
            if (isSample) {
                sampleTagView.setExpanded(true);
            }

            hideTimer.start();

            // While locked, the action bar comes back but the reader's overlays stay hidden.
            if (!toolbarsLocked) {
                getReaderView().showOverlays();
            }

            // Tracking
            AnalyticsTracker.trackEvent(this, ActivityHelper.getTracker(this),
                    R.string.analytics_event_reader, R.string.analytics_event_reader_show_toolbars, ""
            );

        }
    }

    /**
     * A no-op while the toolbars are locked. Otherwise it hides the action bar, collapses any open
     * search field and enters immersive mode.
     */
    public void hideToolbars() {
        ActionBar ab = getSupportActionBar();
        if (!toolbarsLocked) {
            ab.hide();
            collapseActionView(searchMenuItem);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }

            toggleControls(false);
            if (isSample) {
                sampleTagView.setExpanded(false);
            }

            // The provider does not exist until the options menu is built.
            if (quickSettingsProvider != null) {
                quickSettingsProvider.closePopup();
            }

            hideTimer.start();

            getReaderView().hideOverlays();
        }
    }

    /**
     * The flag is set first so any hideToolbars call made while locked does nothing. The action
     * bar stays visible, while the overlays, controls and sample tag are hidden.
     */
    @Override
    public void lockToolbars() {
        toolbarsLocked = true;
        getReaderView().hideOverlays();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        toggleControls(false);
        if (isSample) {
            sampleTagView.setExpanded(false);
        }
        super.lockToolbars();
    }

    /**
     * The flag must be cleared before hideToolbars, or that call would return without hiding
     * anything.
     */
    @Override
    public void unlockToolbars() {
        toolbarsLocked = false;
        hideToolbars();
        super.unlockToolbars();
    }

    /**
     * Stores the page for the metadata screen, opens the chosen chapter, then closes the index
     * fragment with onBackPressed.
     */
    @Override
    public void onChapterSelected(int chapterIndex, int pageIndex) {
        selectedPage = pageIndex;

        // chapterIndex must be a valid index into the table of contents entries, or get throws.
        TocEntry entry = book.getFormatInfo().getTableOfContents().getEntries().get(chapterIndex);
        Chapter chapter = entry.getDestination();

        String anchor = IOUtil.getFragment(entry.getHref());
        // Jumps to the href anchor when there is one. Otherwise it opens the chapter's start.
        Locator locator = (anchor != null) ? new IdLocator(anchor)
                : PercentLocator.START;

        openChapter(chapter.getIndex(), locator, true);
        onBackPressed();
    }

    /**
     * Builds a locator from the record, passes the record's id as openChapter's first argument,
     * then closes the metadata screen.
     */
    @Override
    public void onMetadataItemSelected(BaseRecord bookmark) {
        Locator highlightFragment = Locator.fromModelPosition(bookmark);
        openChapter(bookmark.getId(), highlightFragment, true);
        onBackPressed();
    }

    /**
     * Goes to a search result and marks it: its place is the path from the body down to its text
     * node, as the chapter's page reads locations, with the match's offsets in that text.
     */
    @Override
    public void onResultSelected(SearchResult.Match match) {
        // The walk climbs from the matched node toward the document root, adding each node's child
        // index on the left.
        Node root = match.result.getDocument().getRoot();
        String path = "";
        // Example: if the match is the third child of the second child of root, the first step
        // gives "/2", the next "/1/2", and the loop stops at root. It also stops at a node with no
        // parent.
        for (Node node = match.node; node != root && node.getParent() != null; node = node.getParent()) {
            path = "/" + node.getParent().getChildren().indexOf(node) + path;
        }
        PageLocation location = new PageLocation();
        // For the example above the stored path is "/0/1/2", together with the result page's
        // index, the current date, the match's start and end offsets, and its text.
        location.setSimpleValues(match.result.getPage().getIndex(), new Date(), "/0" + path, match.start, match.end, match.text);
        navigate(location);
        onBackPressed();
    }

    public void onSettingsChanged (boolean[] settingsWereUpdated) {
        hideTimer.start();

        finalizeReading(null);

        // For samples, the first call only records that the tag was shown; every later call
        // collapses it.
        if (isSample) {
            if (sampleTagShown) {
                sampleTagView.setExpanded(false);
            } else {
                sampleTagShown = true;
            }
        }
    }

    @Override
    public void onPopupShown () {
        getReaderView().hideOverlays();
    }

    @Override
    public void onFontTypeChanged() {
        finalizeReading(null);
    }

    @Override
    public void onBrightnessChanged(float value) {
        setBrightness(value);
    }

    @Override
    public void onFontSizeChanged() {
        finalizeReading(null);
    }

    @Override
    public void onPageTransitionChanged() {
        applyPageTransition();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Applies the orientation stored in the user's settings, then requests the orientation
        // passed by the provider.
        setOrientation(User.getInstance().getSettings().getOrientation());
        setRequestedOrientation(orientation);
    }

    @Override
    public void onReadingModeChanged (ReadingMode mode) {
        ReaderAreaManager areaMgr = getReaderView().getEpubReaderAreaMgr();
        // The cached pages were rendered in the old mode, so the cache is invalidated after the
        // renderer gets the new one.
        areaMgr.getPageRenderer().setReadingMode(mode);
        areaMgr.getPageCache().invalidate();

        // The view background is changed to match, as onCreate does for reflowable books.
        readerView.setBackgroundColor(getResources().getColor(mode.getColorResource()));
    }

    @Override
    public void onSeeMoreClicked() {
        if (quickSettingsProvider != null) {
            quickSettingsProvider.closePopup();
        }

        // The action bar is shown before ViewerSettingsActivity starts; its result returns to
        // onActivityResult with settingsRequestCode.
        getSupportActionBar().show();

        Intent settingsIntent = new Intent(this, ViewerSettingsActivity.class);
        settingsIntent.putExtras(settingsBundle);
        startActivityForResult(settingsIntent, settingsRequestCode);
    }

    @Override
    public void onPopupDismissed() {
        getReaderView().showOverlays();
    }

    /**
     * The quick-settings popup is closed before the configuration is applied. The menu is then
     * invalidated, so onCreateOptionsMenu builds it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (quickSettingsProvider != null) {
            quickSettingsProvider.closePopup();
        }

        super.onConfigurationChanged(newConfig);

        // The elapsed time is tracked for the orientation that was active before this change
        String orientation = "";
        // Example: turning a device from portrait to landscape at 10:15, after a resume at 10:00,
        // reports 15 minutes under the portrait label. Any other orientation value leaves the
        // label empty.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = getString(R.string.analytics_user_timing_app_orientation_portrait);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = getString(R.string.analytics_user_timing_app_orientation_landscape);
        }

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        AnalyticsTracker.trackTiming(this, ActivityHelper.getTracker(this), orientation, lastTimeMillis, currentTimeMillis);
        lastTimeMillis = currentTimeMillis;

        invalidateOptionsMenu();
    }

    /**
     * DIALOG_ID comes from the superclass. The NoteDialog is created by the managed-dialog
     * mechanism, and onPrepareDialog binds the note each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        if (id == DIALOG_ID) {
            return new NoteDialog(this);
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_ID) {
            ((NoteDialog) dialog).bindNote();
        }
    }

    /**
     * Toggles the visibility of the reader's controls (fullscreen controls, progress bar)
     * @param show Show / Hide the controls
     */
    private void toggleControls(Boolean show) {
        // The progress bar does the opposite of the show flag, so it is visible only in immersive
        // mode.
        bottomProgressBar.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The height is read only until a non-zero value is cached; if the view has not been
            // laid out yet, the next call tries again.
            if (controlsHeight == 0) {
                controlsHeight = fullscreenControls.getHeight();
            }

            // Animate controls
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and later the controls fade: showing takes twice the short animation
                // time, and hiding happens at once.
                fullscreenControls.animate().alpha(show ? 1 : 0).setDuration(
                        show ? shortAnimTime * 2 : 0
                );
            } else {
                // Between Honeycomb MR2 and KitKat the controls slide down by their own height to
                // hide and back to 0 to show.
                fullscreenControls.animate().translationY(
                        show ? 0 : controlsHeight
                ).setDuration(shortAnimTime);
            }
        } else {
            // On the oldest versions visibility is switched directly, and GONE also frees the
            // controls' space.
            fullscreenControls.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both parameters are boxed Booleans and must not be null; callers pass false and true to
     * collapse the tag to its large form.
     */
    private void updateSampleTag(Boolean show, Boolean large) {
        sampleTagView.applyExpanded(show, large);
    }

    /**
     * Keeps the screen awake and starts the 5-minute timer whose end calls allowScreenOff.
     */
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideTimer.start();
    }

    /**
     * Allows device screen to sleep
     */
    private void allowScreenOff() {
        // Clearing the flag and cancelling the timer together stops a pending onFinish from
        // running later.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideTimer.cancel();
    }

    /**
     * The search item is null until the options menu is built, so callers can invoke this at any
     * time.
     */
    private void collapseActionView(MenuItem menuItem) {
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
        }
    }

    /**
     * Null, empty or whitespace-only queries are ignored.
     */
    private void performSearch (String query) {
        if (query != null && !query.trim().equals("")) {
            //hide search view if needed
            collapseActionView(searchMenuItem);

            getReaderView().hideOverlays();

            // Check if there is a fragment being shown.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_epub_reader_fragments_container);
            // An open SearchFragment is reused with the new query; any other fragment, or none,
            // leads to a new SearchFragment on the back stack, so back closes it.
            if (currentFragment != null && currentFragment instanceof SearchFragment) {
                ((SearchFragment) currentFragment).performSearch(query, false);
            } else {
                updateSampleTag(false, true);
                Fragment searchResultsFragment = SearchFragment.newInstance(query);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_epub_reader_fragments_container, searchResultsFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    // UTILS
    private void registerObserver (Context context) {
        // Skipped when the activity state was restored, so the observer is registered only in a
        // non-restored onCreate.
        if (!restored) {
            ObserverRegistry.register(new TextSelectionEventObserver(context, getReaderView().getEpubReaderAreaMgr().getReadController()));
        }
    }

    /**
     * Collapses search and closes the top overlay, then stores a new highlight in the book stats
     * with the next free id and keeps the screen on.
     */
    @Override
    public void onHighlightRequested(HighlightEvent event) {
        collapseActionView(searchMenuItem);
        onBackPressed();

        // create highlight
        Highlight highlight = new Highlight(getBookStats().nextId());
        int chapterIndex = event.range.getChapter().getIndex();
        // start and end must lie within event.text with start not above end, or substring throws.
        // The end index is exclusive, so offsets 4 and 9 take five characters.
        String text = event.text.substring(event.start, event.end);
        String hexColor = ColorUtils.getColor(event.colorId,
                event.range.getStyle());
        // The highlight gets the chapter index, the current date, and the selection's offsets and
        // text; the other slots are passed as null.
        highlight.setValues(chapterIndex, new Date(), null,
                event.start, null,
                event.end,
                text, null
        );

        getBookStats().updateHighlight(highlight);

        keepScreenOn();
    }

    /**
     * Samples first get a confirmation that leads to the purchase dialog; full books open it
     * directly, and only when purchase is enabled in the resources.
     */
    @Override
    public void onBuyRequested() {
        if (book.isSample()) {
            showBuySampleDialog();
        } else if (ActivityHelper.isPurchaseEnabled(getResources())) {
            showPurchaseDialog();
        }
    }

    /**
     * Only confirming the dialog opens the purchase dialog; cancelling does nothing further.
     */
    private void showBuySampleDialog() {
        DialogUtils.showConfirmDialog(
                this,
                R.string.dialog_buy_sample_title,
                R.string.dialog_buy_sample_description,
                R.string.dialog_buy_sample_ok,
                R.string.dialog_buy_sample_cancel,
                new DialogUtils.DialogCallback() {
                    @Override
                    public void confirm() {
                        showPurchaseDialog();
                    }
                }
        );
    }

    /**
     * The dialog is built from the book's ISBN and shown through the support fragment manager
     * without a tag.
     */
    private void showPurchaseDialog() {
        PurchaseDialog dialog = PurchaseDialog.newInstance(book.getIsbn());
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The book parameter hides the inherited field of the same name, so the dialog text and
     * finishAfterDownload both use the downloaded book.
     */
    @Override
    public void onBookDownloaded(final Book book) {
        String downloadedTitle = getString(R.string.dialog_book_downloaded_title);
        // The description is the resource text followed by a space and the downloaded book's
        // title.
        CharSequence downloadedDescription = getText(
                R.string.dialog_book_downloaded_description)
                + " " + book.getTitle();

        DialogUtils.showDialog(
            this,
            downloadedTitle,
            downloadedDescription,
            getString(R.string.dialog_book_downloaded_ok),
            getString(R.string.dialog_book_downloaded_cancel),
            null,
            new DialogUtils.DialogCallback() {
                @Override
                public void confirm() {
                    finishAfterDownload(book);
                }
            },
            null,
            null,
            null
        );
    }
}
