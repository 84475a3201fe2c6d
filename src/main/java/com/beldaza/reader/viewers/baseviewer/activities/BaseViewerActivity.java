/*
 * Shared base for the reader screens. It wires the action bar, the bottom seek bar and the
 * reading-info views, fetches the session's book on resume, and hands the book-specific work to
 * subclasses through abstract hooks such as initReader, onBookLoaded, applyTextLayout,
 * setColumnMode and onMiddleTap. A HideToolbarTask posted on a Handler hides the toolbars a few
 * seconds after they appear, and touches, seeks and popups cancel, pause or reschedule it. A
 * CountDownTimer clears the keep-screen-on flag five minutes after the last toolbar show or hide.
 * The static viewerSettings bundle decides which preferences are applied and which reading-info
 * views may appear.
 */
package com.beldaza.reader.viewers.baseviewer.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldaza.bqviewercontrols.BottomBarView;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.viewers.baseviewer.BookDownloadedBroadcastReceiver;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.crash.ViewerExceptionHandler;
import com.beldaza.reader.viewers.baseviewer.components.QuickSettingsActionProvider;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Place to put all common behaviour for all viewer activities
 */
public abstract class BaseViewerActivity extends AppCompatActivity implements BottomBarView.BottomBarListener, BookDownloadedBroadcastReceiver.BookDownloadedListener, QuickSettingsActionProvider.Listener {

    /**
     * Static, so every viewer instance shares it. Each entry is a boolean capability flag keyed by
     * a preference-key string, and each lookup here defaults to false when the key is absent. The
     * bundle is also handed to the quick-settings provider and passed as extras to the settings
     * screen.
     */
    protected static Bundle viewerSettings;
    /**
     * Assigned from the reader session in onResume and cleared in onStop, so it is only set
     * between those two callbacks.
     */
    protected Book book;
    protected MenuItem searchMenuItem;
    protected MenuItem bookMetadataMenuItem;
    protected MenuItem bookSettingsMenuItem;
    /**
     * Restored from the saved state, where it records whether a fragment filled the fragment
     * container. It decides whether updateActionBar shows the book title.
     */
    private boolean fragmentOverActivity;
    private BottomBarView bottomBar;
    private QuickSettingsActionProvider quickSettingsProvider;
    private int shortAnimTime;
    /**
     * 5 * 60 * 1000 = 300000 ms. This is both the duration and the tick interval of screenTimeout.
     */
    private final long timeoutMillis = 5 * 60 * 1000; //5 mins;
    private TextView titleView;

    private TextView percentageView;

    private TextView remainingPagesView;

    private ProgressBar progressBar;
    /**
     * Runnable that hides the toolbars
     */
    protected HideToolbarTask hideToolbarTask = new HideToolbarTask();
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, which
     * is the UI thread where the toolbar views may be touched.
     */
    protected Handler handler = new Handler();
    private BookDownloadedBroadcastReceiver downloadReceiver;
    /**
     * The tick interval equals the whole duration, so onTick does no work and only onFinish
     * matters. Each call to start() resets the end time, so every toolbar show or hide pushes the
     * screen-off moment five minutes further out.
     */
    private CountDownTimer screenTimeout = new CountDownTimer(timeoutMillis, timeoutMillis) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    /**
     * Set only when the home/up item is selected. It makes the later back press also send the
     * back-button analytics event.
     */
    private boolean upNavigation = false;

    /**
     * Collects the progress values of one user drag on the seek bar. onSeekStopped clears it.
     */
    private ArrayList<Integer> seekPositions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a first launch there is no saved state, so the flag keeps its default of false.
        if (savedInstanceState != null) {
            fragmentOverActivity = savedInstanceState
                    .getBoolean("fragment_over_activity_visible");
        }

        // Starts with the system bars visible, to match the toolbars, which are shown on resume.
        ViewUtil.exitImmersiveMode(getWindow());

        setContentView(ViewerResources.Layout.activity_base_viewer);

        bottomBar = (BottomBarView) findViewById(ViewerResources.Id.activity_viewer_bottom_bar);
        bottomBar.setBottomBarInteractionListener(this);

        titleView = (TextView) findViewById(ViewerResources.Id.activity_viewer_reading_info_title);
        percentageView = (TextView) findViewById(ViewerResources.Id.activity_viewer_reading_info_text_percentage_read);
        remainingPagesView = (TextView) findViewById(ViewerResources.Id.activity_viewer_reading_info_text_remaining_pages);
        progressBar = (ProgressBar) findViewById(ViewerResources.Id.activity_viewer_reading_info_progress_bar);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Created once here. It is registered in onResume and unregistered in onPause, so
        // downloads are only announced while the screen is in the foreground.
        downloadReceiver = new BookDownloadedBroadcastReceiver(this);
        initReader();
        // Runs after initReader. The book is normally only assigned in onResume, so unless
        // initReader sets it, the title is blank at this point.
        updateActionBar(fragmentOverActivity);
    }

    protected abstract void initReader();

    @Override
    protected void onResume() {
        super.onResume();

        try {
            //grab current session to make sure its not closed so we can adquire the book
            this.book = ReaderSettings.getInstance().getSession().getBookOnReader();
            //install default universal exception handler for reader
            ViewerExceptionHandler.install(book, this);
        } catch (NullPointerException e) {
            //cancel opening book if there is no session
            this.finish();
            return;
        }
        // The book is opened asynchronously through openInStore, and the subclass is told through
        // onBookLoaded once that completes. Reading prefs are applied right after, without waiting
        // for the load.
        loadBook();

        applyReadingPrefs();

        // This queues a hide even when the toolbars are already visible. In that case showToolbars
        // below does nothing, since it only acts on a hidden bar.
        scheduleHideDefault();

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("book-downloaded-event"));
        showToolbars();
        keepScreenOn();
        // Marks the start of the time span that onPause or onConfigurationChanged reports to
        // analytics.
        lastTimeMillis = Calendar.getInstance().getTimeInMillis();
    }

    private void loadBook() {
        // Does nothing when no book is set, for example after onStop has cleared it.
        if (this.book != null)
            this.book.openInStore(new Runnable() {
                @Override
                public void run() {
                    onBookLoaded();
                }
            }, null, this);
    }


    protected abstract void onBookLoaded();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(ViewerResources.Menu2.activity_base_viewer_menu, menu);
        bookMetadataMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_metadata);
        bookSettingsMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_settings);
        // The settings item's action provider carries the quick-settings popup. It gets this
        // activity as its listener and the shared capability bundle.
        quickSettingsProvider = (QuickSettingsActionProvider) MenuItemCompat.getActionProvider(bookSettingsMenuItem);
        quickSettingsProvider.setEpubSettingsActionProviderListener(this);
        quickSettingsProvider.setCapacities(viewerSettings);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(ViewerResources.Id.activity_baseviewer_menu_book_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setMaxWidth(4000);

        // Opening the search field hides the metadata and settings items so the field has the
        // room. The collapse listener below brings them back.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu != null) {
                    bookMetadataMenuItem.setVisible(false);
                    bookSettingsMenuItem.setVisible(false);
                }
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the collapse go ahead. It also restarts the four-second hide
                // timer, since the search had been keeping the toolbars up.
                if (menu != null) {
                    bookMetadataMenuItem.setVisible(true);
                    bookSettingsMenuItem.setVisible(true);
                    scheduleHideDefault();
                    return true;
                } else {
                    return false;
                }
            }
        });


        // Binds the field to this activity's searchable configuration, so submitted queries are
        // delivered according to it.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Paired with the registration in onResume. The screen-on flag is dropped at once rather
        // than waiting for the timer.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        allowScreenOff();

        // Any orientation other than portrait, including undefined, is reported with the landscape
        // label.
        int currentOrientation = getResources().getConfiguration().orientation;
        String orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = getString(ViewerResources.StringIds.analytics_user_timing_app_orientation_portrait);
        } else {
            orientation = getString(ViewerResources.StringIds.analytics_user_timing_app_orientation_landscape);
        }
        long newTimeMillis = Calendar.getInstance().getTimeInMillis();
        AnalyticsTracker.trackTiming(this, ShopConfig.getInstance(this), orientation, lastTimeMillis, newTimeMillis);
        // Resetting the start point means the next report only covers time after this pause.
        lastTimeMillis = newTimeMillis;
    }

    /**
     * Zero until the first onResume sets it.
     */
    private long lastTimeMillis = 0;

    @Override
    protected void onStop() {
        super.onStop();
        //release book
        loadBook();
        this.book = null;
        ViewerExceptionHandler.uninstall();
    }

    @Override
    public void onBackPressed() {
        // The super call finishes the screen first. The analytics event is sent only when the back
        // press came from the up button.
        super.onBackPressed();
        //[GA]
        if (upNavigation) {
            AnalyticsTracker.trackEvent(
                    this,
                    ShopConfig.getInstance(this),
                    ViewerResources.StringIds.analytics_event_reader,
                    ViewerResources.StringIds.analytics_event_reader_back_button,
                    null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection drops the keep-screen-on flag and cancels the pending hide, so the
        // toolbars stay up until something reschedules it.
        allowScreenOff();
        cancelHide();

        int itemId = item.getItemId();
        boolean rc = false;
        // Only the home item is consumed here (rc true). Every other item falls through to the
        // superclass handler below.
        if (itemId == android.R.id.home) {
            //navigation up
            upNavigation = true;
            onBackPressed();
            rc = true;
        } else if (itemId == ViewerResources.Id.activity_baseviewer_menu_book_metadata) {
            //[GA] BooksInfo
        } else if (itemId == ViewerResources.Id.activity_baseviewer_menu_book_settings) {
            //[GA] QuickSettings
        } else if (itemId == ViewerResources.Id.activity_baseviewer_menu_book_search) {
            //[GA] Search
        } else {//[GA] OTHERS
        }

        if (!rc) rc = super.onOptionsItemSelected(item);

        return rc;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records whether a fragment currently fills the container. onCreate reads this back into
        // fragmentOverActivity.
        outState.putBoolean("fragment_over_activity_visible",
                getSupportFragmentManager().findFragmentById(
                        ViewerResources.Id.activity_epub_reader_fragments_container) != null);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 666 is the request code used by onSeeMoreClicked. Changes are applied in order: column
        // mode, text layout, page transition, then reading info.
        if (requestCode == 666
                && resultCode == RESULT_OK) {
            // All three default to false, so a result without data only refreshes the reading-info
            // visibility.
            boolean changeTextLayout = false;
            boolean columnModeChanged = false;
            boolean transitionChanged = false;

            if (data != null) {
                changeTextLayout = data.getBooleanExtra(ViewerSettingsActivity.categoryTextChangedKey, false);
                transitionChanged = data.getBooleanExtra(ViewerSettingsActivity.transitionChangedKey, false);
                columnModeChanged = data.getBooleanExtra(ViewerSettingsActivity.columnModeChangedKey, false);
            }
            // Column mode is only applied in landscape on screens that are not small. For example,
            // a stored column count of 2 turns it on, and 1 turns it off.
            if (columnModeChanged && !ShopConfig.isSmallScreen(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setColumnMode(User.getInstance().getSettings().getColumns() == 2);
            }

            if (changeTextLayout) {
                applyTextLayout();
            }

            if (transitionChanged) {
                onPageTransitionChanged();
            }

            //update reading info visibility
            updateInfoVisibility();
        }
    }

    protected abstract void applyTextLayout();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The popup is closed and the menu invalidated. invalidateOptionsMenu makes
        // onCreateOptionsMenu run again and rebind quickSettingsProvider to the new menu.
        if (quickSettingsProvider != null) {
            quickSettingsProvider.closePopup();
        }

        invalidateOptionsMenu();

        // Stays empty when the new orientation is neither landscape nor portrait.
        String orientation = "";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = getString(ViewerResources.StringIds.analytics_user_timing_app_orientation_portrait);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = getString(ViewerResources.StringIds.analytics_user_timing_app_orientation_landscape);
        }

        loadBook();

        long newTimeMillis = Calendar.getInstance().getTimeInMillis();
        AnalyticsTracker.trackTiming(this, ShopConfig.getInstance(this), orientation, lastTimeMillis, newTimeMillis);
        lastTimeMillis = newTimeMillis;
    }

    ////////////////////// TOOLBARS AUTO-HIDING METHODS //////////////////////

    private boolean isToolbarHidden() {
        // True only when an action bar exists and is not showing. Without an action bar this is
        // false, so toggleToolbars always takes the hide branch.
        return getSupportActionBar() != null && !getSupportActionBar().isShowing();
    }

    private void toggleToolbars() {
        if (isToolbarHidden()) {
            showToolbars();
        } else {
            hideToolbars();
        }
    }

    private void scheduleHideDefault() {
        // 4000 ms is the default delay before the toolbars hide.
        scheduleHide(4000);
    }

    /**
     * Method that schedule the hide of the toolbar for int millis
     *
     * @param millis delay in milliseconds before hiding the action bar
     */
    public void scheduleHide(long millis) {
        // Removing the task before posting it leaves at most one pending hide. Clearing
        // keepVisible makes the next run hide, not defer.
        handler.removeCallbacks(hideToolbarTask); //remove existing runnable
        hideToolbarTask.keepVisible = false;
        handler.postDelayed(hideToolbarTask, millis);
    }

    /**
     * Method for cancel the current task if existing
     */
    public void cancelHide() {
        // Leaves keepVisible untouched. Only the pending run is dropped.
        handler.removeCallbacks(hideToolbarTask);
    }

    /**
     * Keeps the Toolbar visible
     */
    public void pauseHide() {
        // Does not cancel the pending task. When it fires, it defers the hide by another default
        // delay instead of hiding.
        hideToolbarTask.keepVisible = true;
    }

    /**
     * Method for show the action bar
     */
    public void showToolbars() {
        ActionBar actionBar = getSupportActionBar();
        // Acts only on a hidden bar. Repeated calls while visible therefore neither restart the
        // timers nor send duplicate show events.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(ViewerResources.Drawable2.ic_launcher);
            actionBar.show();
            ViewUtil.exitImmersiveMode(getWindow());
            animateToolbars(true);
            screenTimeout.start();
            scheduleHideDefault(); //schedule new hideToolbarTask
            AnalyticsTracker.trackEvent(
                    this,
                    ShopConfig.getInstance(this),
                    ViewerResources.StringIds.analytics_event_reader,
                    ViewerResources.StringIds.analytics_event_reader_show_toolbars,
                    null);
        }
    }

    /**
     * Method for hiding the action bar and the bottom bar
     */
    public void hideToolbars() {

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
        // Collapsing the search also triggers its collapse listener, which restores the menu
        // items.
        collapseSearch(searchMenuItem); //collapse search
        ViewUtil.enterImmersiveMode(this.getWindow());
        this.animateToolbars(false);
        if (quickSettingsProvider != null) {
            quickSettingsProvider.closePopup();
        }

        // Hiding also restarts the five-minute screen timer. Unlike showToolbars, this runs even
        // if the bars are already hidden.
        screenTimeout.start();
        // Drops any hide still pending, including a repeat posted while this call was in progress.
        cancelHide();
    }

    private void animateToolbars(final boolean show) {
        //hide progress bar
        progressBar.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        // Read before the visibility change. It is used as the slide distance on older platforms.
        final int barsHeight = bottomBar.getHeight();
        if (show) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        AnimationSet fadeAnimation = new AnimationSet(false);
        // From KitKat on, the bar fades. Showing takes 2 × shortAnimTime (400 ms if that is 200),
        // and hiding has duration 0, so it vanishes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fadeAnimation.addAnimation(show ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f));
            fadeAnimation.setDuration(show ? 2 * shortAnimTime : 0);
        } else {
            // Before KitKat, the bar slides. Showing moves it from barsHeight below its place up
            // to 0, and hiding moves it from 0 down to barsHeight.
            fadeAnimation.addAnimation(new TranslateAnimation(0, 0, show ? barsHeight : 0, show ? 0 : barsHeight));
            fadeAnimation.setDuration(shortAnimTime);
        }

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only after the hide animation ends, so the animation can still be
                // seen. Showing sets VISIBLE before the animation starts.
                if (!show) {
                    bottomBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bottomBar.startAnimation(fadeAnimation);
    }

    /**
     * Method for collapsing any openned search action
     */
    private void collapseSearch(MenuItem itemMenu) {
        // The item is only collapsed while it is visible. The null check covers calls made before
        // the menu is created.
        if (itemMenu != null && itemMenu.isVisible()) {
            MenuItemCompat.collapseActionView(itemMenu);
        }
    }

    public void setSearchVisible(boolean enable) {
        setItemVisible(searchMenuItem, enable);
    }

    public void setMetadataVisible(boolean enable) {
        setItemVisible(bookMetadataMenuItem, enable);
    }

    private void setItemVisible(MenuItem item, boolean enable) {
        // The menu items are null until onCreateOptionsMenu has run, so calls made earlier are
        // ignored.
        if (item != null) {
            item.setVisible(enable);
        }
    }

    //////////////////// TOUCHING INTERACTION METHODS ///////////////////////

    protected abstract void onMiddleTap(float x, float y);

    protected void onCenterTap(float x, float y) {
        // Each outer third turns a page, and the middle third toggles the toolbars. On a
        // 1080-px-wide screen, x ≤ 360 goes back, x ≥ 720 goes forward, and anything between
        // toggles.
        if (!handleEdgeTap(x, y, 0.33333334f)) {
            toggleToolbars();
        }
    }

    protected void onReaderTouch(float x, float y) {
        // Uses narrower 20% edges. On a 1080-px screen, x ≤ 216 goes back, x ≥ 864 goes forward,
        // and the rest goes to the subclass's onMiddleTap.
        if (!handleEdgeTap(x, y, 0.2f)) {
            onMiddleTap(x, y);
        }
    }

    /**
     * Returns true when the tap was used as a page turn. The left edge is tested first, so it wins
     * if the two ranges ever overlap. Only the x coordinate matters, and it is measured against
     * the full display width.
     */
    private boolean handleEdgeTap(float x, float y, float size) {
        boolean rc = true;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (x <= displayMetrics.widthPixels * size) {
            onPreviousPage();
        } else if (x >= displayMetrics.widthPixels * (1f - size)) {
            onNextPage();
        } else {
            rc = false;
        }
        return rc;
    }

    //////////////////////// TOOLBAR INTERACTION /////////////////////////

    @Override
    public void onInteraction() {
        // Any interaction with the bottom bar stops the auto-hide. It is restarted when a seek
        // stops.
        cancelHide();
    }

    @Override
    public void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. Programmatic progress updates neither pause the hide nor get
        // recorded.
        if (fromUser) {
            pauseHide();
            seekPositions.add(progress);
            //TODO check specific implementations for what to do when seek change
        }
    }

    @Override
    public void onSeekStarted() {
        //TODO check specific implementations for what to do when seek starts
    }

    @Override
    public void onSeekStopped() {
        // After a drag ends, the toolbars hide again after the default delay, and the recorded
        // positions are discarded.
        scheduleHideDefault();

        seekPositions.clear();
    }

    protected void onPageChanged(int currentPage, boolean lastPage) {

        bottomBar.setCurrentPage(currentPage, lastPage);

        int numPages = bottomBar.getNumberOfPages();
        // Integer division truncates. For page 45 of 300, 45 * 100 / 300 = 15. For page 1 of 300,
        // the result is 0.
        int progress = currentPage * 100 / numPages;

        // The text is blank only when the progress is negative, that is, for a negative current
        // page.
        String readPercentage = progress >= 0 ? String.valueOf(progress) + "% "
                + getResources().getString(ViewerResources.StringIds.read) : "";
        percentageView.setText(readPercentage);

        // The remaining count is numPages - currentPage. For page 45 of 300, the format string
        // gets 255.
        String remainingPages =
                String.format(
                        getResources().
                                getString(ViewerResources.StringIds.pages_finish_book_medium),
                        numPages - currentPage);

        remainingPagesView.setText(remainingPages);

        progressBar.setProgress(progress);
    }

    /**
     * Method for setup action bar state, title and avatar
     *
     * @param showTitle Boolean value to setup action bar as home or not
     */
    private void updateActionBar(boolean showTitle) {
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The up arrow is always enabled. The title is the book's only when it was asked for
            // and a book is set, and it is blank otherwise.
            bar.setDisplayHomeAsUpEnabled(true);
            if (showTitle && book != null) {
                bar.setTitle(book.getTitle());
            } else {
                bar.setTitle("");
            }
        }
    }


    /**
     * Sets current screen brightness
     *
     * @param brightness float brightness to the desired level to set the window on
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A requested 0 becomes 0.01. Every other value, including a negative one, is passed to
        // the window unchanged.
        lp.screenBrightness = brightness == 0f ? 0.01f : brightness;
        getWindow().setAttributes(lp);
    }

    /**
     * Set the preferred orientation mode for the screen
     *
     * @param mode int mode to be setup for requested orientation
     *             0: auto, 1: landscape, 2: portrait
     */
    public void setOrientationMode(int mode) {
        // Only 0, 1 and 2 are handled. Any other value leaves the requested orientation as it was.
        if (mode == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //let the system choose
        } else if (mode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (mode == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Method that keep the screen on for at least the set minutes.
     */
    private void keepScreenOn() {
        // The flag stays set until the timer's onFinish or allowScreenOff clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenTimeout.start();
    }

    /**
     * Method that allows the screen to shutdown.
     */
    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling the timer keeps a later onFinish from firing. The flag is already cleared at
        // this point anyway.
        screenTimeout.cancel();
    }

    @Override
    public void onBookDownloaded(final Book book) {
        //show dialog that book was downloaded
        String dialogTitle = getString(ViewerResources.StringIds.dialog_book_downloaded_title);
        String dialogMessage = getText(ViewerResources.StringIds.dialog_book_downloaded_description) + " " + book.getTitle();
        String positiveText = getString(ViewerResources.StringIds.dialog_book_downloaded_ok);
        String negativeText = getString(ViewerResources.StringIds.dialog_book_downloaded_cancel);

        // The only Runnable passed here sends the user to the library with the downloaded book.
        // The final true is handed to ViewUtil.showDialog as given.
        ViewUtil.showDialog(this, dialogTitle, dialogMessage, positiveText, negativeText, null, new Runnable() {
            @Override
            public void run() {
                collapseToLibrary(book);
            }
        }, null, null, null, true);
    }

    /**
     * Brings user to the library
     */
    private void collapseToLibrary(Book book) {
        // The caller reads the result through these two extras. Putting the Book into an Intent
        // requires it to be Parcelable or Serializable.
        Intent result = new Intent();
        result.putExtra("exitBookDownloadedGoToLibrary", true);
        result.putExtra("exitBookDownloadedGoToLibraryBook", book);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        event.getAction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onToolbarTouched() {
        // Touching the toolbar cancels the pending hide.
        cancelHide();
    }


    @Override
    public void onOrientationChanged(int newOrientation) {
        //update orientation mode setting
        setOrientationMode(User.getInstance().getSettings().getOrientation());
        //update orientation setting
        setRequestedOrientation(newOrientation);
    }

    protected abstract void setColumnMode(boolean isOn);

    /**
     * Re-applies only the categories whose capability flag is true, in a fixed order: transition,
     * columns, brightness (if any day, night or beige reading mode is supported), text layout,
     * font type, then font size. Unlike onActivityResult, the column mode here is applied in any
     * orientation and on any screen size. Nothing happens when viewerSettings is null.
     */
    protected void applyAllPreferences() {
        if (viewerSettings != null) {
            ReadingSettings settings = User.getInstance().getSettings();
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string),
                    false)) {
                onPageTransitionChanged();
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_text_category_column_mode_boolean),
                    false)) {
                setColumnMode(settings.getColumns() == 2);
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_reading_mode_day_string), false)
                    || viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_reading_mode_night_string), false)
                    || viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_reading_mode_beige_string), false)) {
                onBrightnessChanged(settings.getBrightness());
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_text_category_margins_string), false)
                    || viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string), false)
                    || viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_text_category_alignment_string), false)) {
                applyTextLayout();
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_font_type_string), false)) {
                onFontTypeChanged();
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_font_size_int), false)) {
                onFontSizeChanged();
            }
        }
    }

    @Override
    public void onBrightnessChanged(float newBrightness) {
        // Reading modes and the quick-settings slider both end up here. A subclass can override it
        // to also restyle the page.
        setScreenBrightness(newBrightness);
    }

    /**
     * An empty default. Subclasses that can change fonts override this and the method below.
     */
    @Override
    public void onFontTypeChanged() {

    }

    @Override
    public void onFontSizeChanged() {

    }

    /**
     * The reader shows again once the quick settings close.
     */
    @Override
    public void onPopupDismissed() {
        // Closing the popup lets the toolbars hide again. The analytics screen is chosen with pdf
        // first, then fixed layout, and epub for everything else.
        scheduleHideDefault();

        int screen;
        if (book.getFormat().equals("pdf")) {
            screen = ViewerResources.StringIds.analytics_screen_reader_pdf_main;
        } else if (book.isFixedLayout()) {
            screen = ViewerResources.StringIds.analytics_screen_reader_fixedlayout_main;
        } else {
            screen = ViewerResources.StringIds.analytics_screen_reader_epub_main;
        }
        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), screen);
    }

    /**
     * The toolbars stay while the quick settings are open, since hiding them closes the popup.
     */
    @Override
    public void onPopupShown() {
        cancelHide();
    }

    @Override
    public void onSeeMoreClicked() {
        // Closes the popup and keeps the action bar visible before opening the full settings
        // screen. The result comes back to onActivityResult under request code 666.
        if (quickSettingsProvider != null) {
            quickSettingsProvider.closePopup();
        }

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.show();
        }

        Intent startSettingsIntent = new Intent(this, ViewerSettingsActivity.class);
        startSettingsIntent.putExtras(viewerSettings);
        startActivityForResult(startSettingsIntent, 666);
    }

    private void applyReadingPrefs() {
        // Applies brightness and orientation only when their capability flags are true, then
        // refreshes the reading-info views. Nothing happens when viewerSettings is null.
        if (viewerSettings != null) {
            //apply screen settings
            ReadingSettings settings = User.getInstance().getSettings();
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_brightness_float),
                    false)) {
                onBrightnessChanged(settings.getBrightness());
            }
            if (viewerSettings.getBoolean(
                    getString(ViewerResources.StringIds.pref_key_screen_category_orientation_blocked_boolean),
                    false)) {
                // The stored setting uses 0 for auto, 1 for landscape and 2 for portrait.
                // Subtracting one gives the ActivityInfo constants: 0 becomes −1 (unspecified), 1
                // becomes 0 (landscape) and 2 becomes 1 (portrait).
                onOrientationChanged(settings.getOrientation() - 1);
            }

            updateInfoVisibility();
        }
    }

    /**
     * Each view needs both the capability flag in viewerSettings and the user's setting. A hidden
     * title is GONE, while the percentage and remaining-pages views become INVISIBLE and keep
     * their layout space.
     */
    private void updateInfoVisibility() {
        ReadingSettings settings;
        settings = User.getInstance().getSettings();

        //Reading info
        titleView.setVisibility(viewerSettings.getBoolean(
                getString(ViewerResources.StringIds.pref_key_reading_info_category_book_title_boolean), false)
                && settings.isShowTitle() ? View.VISIBLE : View.GONE);
        percentageView.setVisibility(viewerSettings.getBoolean(
                getString(ViewerResources.StringIds.pref_key_reading_info_category_percentage_boolean), false)
                && settings.isShowPercentage() ? View.VISIBLE : View.INVISIBLE);
        remainingPagesView.setVisibility(viewerSettings.getBoolean(
                getString(ViewerResources.StringIds.pref_key_reading_info_category_pages_until_end_chapter_boolean), false)
                && settings.isPagesUntilEndChapter() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * No-op defaults. Subclasses override these to turn pages when an edge is tapped.
     */
    protected void onNextPage() {
    }

    protected void onPreviousPage() {
    }

    /**
     * Posted by scheduleHide. keepVisible is set by pauseHide while the user drags the seek bar.
     */
    protected class HideToolbarTask implements Runnable {
        public boolean keepVisible = false;

        @Override
        public void run() {
            // When the hide was paused, the task reposts itself for another default delay instead
            // of hiding. scheduleHideDefault already clears the flag.
            if (keepVisible) {//if it has been touched keep visible
                scheduleHideDefault();
                keepVisible = false;
            } else { //otherwise, hide bar
                hideToolbars();
            }
        }
    }
}
