/*
 * Hosts the main screen: a navigation drawer swaps home, library and store fragments into one
 * container, and the activity syncs user data, opens books in a reader and handles what the
 * reader, login, settings, subscription and version-check screens return. On creation it restores
 * saved flags and then runs either the post-login sync for a new user or a full data load. It also
 * starts an update check and a banner fetch, and updates the day counters behind the rating
 * prompt. Fragments and tasks call back through the listener interfaces it implements, and most of
 * these end in onNavigationItemSelected, which decides whether the current fragment is replaced.
 * Shared flags such as syncInProgress, initialDataFetched and logoutInProgress coordinate the
 * sync, upload and toolbar steps across these callbacks.
 */
package com.beldaza.reader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.ZenneNixApplication;
import com.beldaza.reader.b.UpdateChecker;
import com.beldaza.reader.b.UpdateInfo;
import com.beldaza.reader.b.UpdateListener;
import com.beldaza.reader.b.UrlBuilder;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.prov.SearchSuggestionsProvider;
import com.beldaza.reader.core.startup.SubscriptionWatcher;
import com.beldaza.reader.core.task.AccountTask;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.download.BookDownloadTask;
import com.beldaza.reader.core.booklanguage.BookListsTask;
import com.beldaza.reader.core.booklanguage.BookLoadTask;
import com.beldaza.reader.core.booklanguage.CoverBitmapTask;
import com.beldaza.reader.core.booklanguage.HomeRecommendedTask;
import com.beldaza.reader.core.sync.update.BookListPostTask;
import com.beldaza.reader.core.sync.update.BooksSyncTask;
import com.beldaza.reader.core.sync.update.CoverLoadTask;
import com.beldaza.reader.core.sync.update.UserBooksSyncTask;
import com.beldaza.reader.core.sync.update.UserBooksTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.core.util.FragmentNavigator;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.util.network.NetworkConnectivityChecker;
import com.beldaza.reader.fragments.BackPressHandler;
import com.beldaza.reader.fragments.HomeFragment;
import com.beldaza.reader.fragments.LibraryFragment;
import com.beldaza.reader.fragments.NavigationDrawerFragment;
import com.beldaza.reader.fragments.StoreFragment;
import com.beldaza.reader.intents.BookIntentFactory;
import com.beldaza.reader.viewers.pdfviewer.tracking.PdfEntryStore;
import com.beldaza.reader.viewers.pdfviewer.tracking.PdfSyncListener;
import com.beldaza.tracking.EntryStore;
import com.beldaza.tracking.PageEntry;
import com.beldaza.tracking.SyncListener;
import com.zennenix.reader.builder.BuildConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melvarel.sdk.SMBaseActivity;
import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMEventUserLogin;
import com.melvarel.sdk.SMEventUserLogout;
import com.melvarel.sdk.SMForegroundGcmBroadcastReceiver;
import com.melvarel.sdk.SMManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The main activity that shows the book library, store and general settings
 *
 */

@SuppressWarnings("unchecked")
public class MainAppActivity extends SMBaseActivity implements
        BookDownloadTask.DownloadListener,
        HomeRecommendedTask.HomeRecommendedListener,
        BookListsTask.BookListsListener,
        AccountTask.AccountCallback,
        Book.BookCallback,
        NetworkConnectivityChecker.NetworkStateListener,
        NavigationDrawerFragment.NavigationDrawerInteractionListener,
        HomeFragment.HomeFragmentListener,
        LibraryFragment.OnAllBooksPlusIconListener,
        StoreFragment.StoreFragmentListener {
    /**
     * Registered in onResume under the two "wait-progressbar" actions on the local broadcast
     * manager, and unregistered in onDestroy.
     */
    private BroadcastReceiver progressBarReceiver;
    /**
     * Set by restoreSession. onResume only tries a second restore when this is non-null, and
     * releaseSession cancels it and sets it to null.
     */
    protected SubscriptionWatcher sessionController;
    /**
     * Created on the first onRestart and registered on each restart after that. It stays null
     * until the activity has been stopped and restarted once.
     */
    private SMForegroundGcmBroadcastReceiver gcmReceiver;


    /**
     * Looked up after setContentView in onCreate. Before that it is null, which is why both
     * helpers check it.
     */
    private ProgressBar progressBar;
    private void showProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void hideProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // Request codes for the activities started for a result
    public enum RequestCode {LOGIN, SHOP, FILEIMPORT, BOOK_READER, APP_VERSION_CHECKER}
    /**
     * ISBN of a book that crashed the reader, taken from the launch intent or from the reader's
     * result. showCrashMessage shows it once and then sets it back to null.
     */
    private String errorIsbn = null;

    /**
     * True while a device unlink or a removal of all books is running. It is passed to
     * setToolbarVisible, where true only hides the progress bar and false sets up the action bar.
     */
    private boolean logoutInProgress = false;
    /**
     * True while the download check and page-entry upload started after the reader returns are
     * running. While it is true, loadAppData's follow-up skips its own book list post and entry
     * upload, so the two paths do not post the same data together.
     */
    private boolean syncInProgress = false;
    /**
     * userHandled and initialDataFetched are saved in onSaveInstanceState and read back in
     * onCreate. When the activity is recreated, for example after a configuration change, they
     * keep the post-login action and the first data load from running again.
     */
    private boolean userHandled = false;
    /**
     * Set by initializeUserData. Once it is true, refreshContent no longer repeats the drawer
     * date, cover download and error flush step.
     */
    private boolean initialDataFetched = false;
    /**
     * Cover tasks for highlighted books, keyed by a sequence number given when they start. An entry is
     * removed when its cover loads. Switching the store fragment cancels and clears all entries.
     */
    private HashMap<Long, CoverBitmapTask> pendingCoverTasks = new HashMap<Long, CoverBitmapTask>();
    /**
     * Next key for pendingCoverTasks. It is incremented once for each cover task started, so keys
     * never repeat while the activity lives.
     */
    private long coverTaskSequence = 0;
    /**
     * Read from the "newUser" launch extra. When true, it makes refreshBookFragment also refresh
     * the home recommendations.
     */
    private boolean isNewUser = false;
    private FragmentNavigator fragmentTransactor = FragmentNavigator.getInstance();

    /**
     * Checked by onNavigationItemSelected before a store fragment of the matching kind is shown,
     * and cancelled if still running. isTaskRunning treats a null task as not running.
     */
    private BookListsTask standardBooksTask;
    private BookListsTask standardMagazinesTask;
    private BookListsTask premiumBooksTask;
    private BookListsTask premiumBothTask;
    private BookListsTask premiumMagazinesTask;
    /**
     * Looked up by id in onCreate. The sync animation, the last sync date, item visibility and the
     * drawer indicator are all driven through it.
     */
    private NavigationDrawerFragment drawerFragment;
    /**
     * Starts the subscription purchase screen with SHOP's ordinal as its request code, so the
     * result reaches handleSubscriptionResult. It is handed to the subscription watcher in
     * restoreSession and to the prompt built in showSubscriptionPrompt.
     */
    private Runnable openSubscriptionRunnable = new Runnable() {
		@Override
		public void run() {
				Intent shopIntent = new Intent(MainAppActivity.this, BuyPremiumSubscriptionActivity.class);
		        startActivityForResult(shopIntent, RequestCode.SHOP.ordinal());
		}
	};

    /**
     * PDF page entries not yet sent. pageEntrySync uploads them after syncs and after the
     * reader returns.
     */
    private EntryStore pageEntryStore;
    /**
     * Receives the map returned by pageEntryStore.getAllEntries() through onEntriesReady. In
     * onDestroy it is sent onNetworkChanged(true).
     */
    private SyncListener pageEntrySync;

    /**
     * Steps run in this order: session restore, portrait lock, layout, drawer set-up, page-entry
     * objects, saved flags, first data load, crash ISBN, progress receiver, version check when
     * online, rating counters and banner. The layout must exist before any findViewById, and the
     * drawer must be set up before the load's callback writes its date.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Receives the saved bundle, so a subscription watcher saved before recreation can come
        // back. On a fresh start the bundle is null.
        restoreSession(savedInstanceState);

        ShopConfig.lockPortrait(this);

        setContentView(AppResources.LayoutRes.activity_main_app);

        progressBar = (ProgressBar)this.findViewById(AppResources.IdRes.activity_mainapp_indeterminate_progressbar);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
        // Set up the drawer.
        drawerFragment.setUp(AppResources.IdRes.activity_mainapp_navigationdrawer, (DrawerLayout) findViewById(AppResources.IdRes.activity_mainapp_drawerlayout));

        pageEntryStore = new PdfEntryStore(this);
        pageEntrySync = new PdfSyncListener(this);

        // These restored flags choose the branch below. A fresh start leaves both false.
        if (savedInstanceState != null) {
            userHandled = savedInstanceState.getBoolean("user_handled");
            initialDataFetched = savedInstanceState.getBoolean("initial_data_fetched");
        }

        isNewUser = intent.getBooleanExtra("newUser", false);
        String action = intent.getStringExtra("action");
        // A new user whose post-login sync has not run yet gets runPostLoginAction with the
        // intent's "action" extra. userHandled is set at once, so a recreated activity skips it.
        // Otherwise the full sync runs, unless an earlier instance already fetched the initial
        // data.
        if (!userHandled && isNewUser) {
            runPostLoginAction(action);
            userHandled = true;
        } else if (!initialDataFetched) {
            // Once the sync finishes, the drawer shows the user's last sync date.
            loadAppData(new Runnable() {
                @Override
                public void run() {
                    updateDrawerDate();
                }
            });
        }

        // If faulty book crash in last session
        errorIsbn = intent.getStringExtra("error_isbn");
        // The bar starts hidden. setToolbarVisible(false) and the "wait-progressbar-on" broadcast
        // show it later.
        hideProgressBar();

        // Only created here. onResume registers it.
        progressBarReceiver = new ProgressBarReceiver();

        // The update check runs only when a network is available. An offline start skips it
        // without reporting anything.
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The application id must contain "com.beldaza.reader."; the text after it is the app
            // name sent to the checker. For example, "com.beldaza.reader.foo" gives "foo". The
            // build's id is BuildConfig's: the package name is the resources' one.
            final String appName = BuildConfig.APPLICATION_ID.split("com.beldaza.reader.")[1];
            final String avcUrl = ApiUrls.getBaseUrl(this);
            // The user's chosen language code. The value "system_default" is replaced by the
            // device locale's language, for example "es" on a Spanish device.
            String lang = User.getInstance().getLanguage();
            if (lang.equals("system_default")) {
                lang = Locale.getDefault().getLanguage();
            }

            final String language = lang;
            // Each checker outcome maps to a view code for AppVersionCheckerMainActivity: 1
            // incompatible OS, 2 forced update, 3 unsupported, 4 optional update. An error opens
            // no screen and is only reported.
            final UpdateListener listener = new UpdateListener() {

                @Override
                public void onUpdateIncompatibleOs(UpdateInfo info) {
                    showVersionDialog(1, info);
                }

                @Override
                public void onForcedUpdate(UpdateInfo info) {
                    showVersionDialog(2, info);
                }

                @Override
                public void onUnsupported(UpdateInfo info) {
                    showVersionDialog(3, info);
                }

                @Override
                public void onOptionalUpdate(UpdateInfo info) {
                    showVersionDialog(4, info);
                }

                @Override
                public void onError(String message) {
                    HashMap<String, String> info = new HashMap<String, String>();
                    // Built from the same base URL, app name and language given to UpdateChecker,
                    // so the report records which address was involved.
                    String url = UrlBuilder.build(avcUrl, appName, language);
                    info.put("AVCURL", url);
                    ErrorReporter.report(info, new AppException("App Version Checker error: "+message));
                }
            };
            UpdateChecker updateChecker = new UpdateChecker(avcUrl, listener, appName, lang, this);
            updateChecker.checkForUpdate();
        }

        // The counters are updated on every creation, before the banner fetch starts.
        checkRatingPrompt();
        loadBanner();

    }

    /**
     * Runs only when a network is available. The task fills the banner views itself when it
     * finishes.
     */
    private void loadBanner () {

        if (NetworkUtil.isNetworkAvailable(this)) {

            BannerFetchTask bannerFetchTask = new BannerFetchTask();
            bannerFetchTask.execute();
        }
    }

    /**
     * Sends the view code and the update's version, message and release notes to
     * AppVersionCheckerMainActivity. It is started for a result, so handleVersionCheckerResult
     * learns which button was pressed. Nothing opens when needsVersionUpdate returns false.
     */
    private void showVersionDialog(int viewToShow, UpdateInfo updateInfo) {
        if (needsVersionUpdate(updateInfo)) {
            Intent updateIntent = new Intent(this, AppVersionCheckerMainActivity.class);
            updateIntent.putExtra("viewToShow", viewToShow);
            updateIntent.putExtra("incomingVersion", updateInfo.getVersion());
            updateIntent.putExtra("message", updateInfo.getMessage());
            updateIntent.putExtra("releaseNotes", updateInfo.getReleaseNotes());
            startActivityForResult(updateIntent, RequestCode.APP_VERSION_CHECKER.ordinal());
        }
    }


    /**
     * Matches a VIEW link by substring, in the order shown, so a link containing both "revistas"
     * and "biblioteca" opens the magazine store. A link with none of the four words changes
     * nothing. onResume calls this with the current intent, so the same link selects its screen
     * again on every resume.
     */
    private void handleDeepLink(Intent intent) {
        if (null != intent && intent.getData() != null) {
            String action = intent.getAction();
            String dataString = intent.getDataString();

            if (Intent.ACTION_VIEW.equals(action) && null != dataString) {
                Log.d("MainAppActivity", "Deeplink: " + dataString);
                if (dataString.contains("revistas")) {
                    onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES);
                } else if (dataString.contains("destacados")) {
                    onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS);
                } else if (dataString.contains("biblioteca")) {
                    onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_LIBRARY);
                } else if (dataString.contains("masleidos")) {
                    onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_HOME);
                }
            }
        }
    }


    /**
     * Checks whether the app needs an update.
     * @return true if the app version is not the same or they need to see the optional view once
     */
    private boolean needsVersionUpdate(UpdateInfo updateInfo) {
        // Example: the stored incoming version is "3.2", the status is 1, and the checker reports
        // "3.2", so both tests are false and no dialog opens. A report of "3.3", or any stored
        // status other than 1, opens it again.
        boolean differentVersions = !updateInfo.getVersion().equals(AvcPreferences.getAvcIncomingVersion(getApplicationContext()));
        boolean firstClicked = AvcPreferences.getAvcStatus(getApplicationContext()) != 1;
        return (differentVersions || firstClicked);
    }

    /**
     * Restores the subscription session if one existed, checks Google Play services, registers the
     * navigator, receivers and connectivity listener, and refreshes the drawer items. It also
     * shows a pending crash message and handles a deep link in the current intent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //The subscription session is only restored if one existed before
        if(sessionController != null) {
            // Passes the current watcher to restoreSession. A null result is read as no session,
            // and the content is then refreshed.
            restoreSession(null);

            if(sessionController == null) {

                //No session could be restored; refresh the content
                refreshContent();
            }
        }

        // When Google Play services is missing or needs action, the library's own error dialog is
        // shown with request code 0.
        int googlePlayAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainAppActivity.this);
        if (googlePlayAvailable != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(googlePlayAvailable, MainAppActivity.this, 0).show();
        }


        FragmentNavigator transactor = FragmentNavigator.getInstance();
        // Marks the navigator as not paused for this activity and registers the activity with it.
        // onPause sets paused back to true.
        transactor.setPaused(this, false);
        transactor.register(this);

        // One receiver is registered under two filters, so both the on and the off action reach
        // ProgressBarReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressBarReceiver, new IntentFilter("wait-progressbar-on"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressBarReceiver, new IntentFilter("wait-progressbar-off"));

        // The drawer items are recomputed from the resource flags on every resume.
        configureDrawerItems();

        // logoutInProgress is normally false here, which sets up the action bar, shows the
        // progress bar and paints the window white.
        setToolbarVisible(logoutInProgress);

        // Shows, once, a crash ISBN taken in onCreate or from the reader's result.
        showCrashMessage ();

        ShopConfig.enableDebug();

        // Paired with removeListener in onPause, so onConnectionStateChanged is only called while
        // the activity is resumed.
        NetworkConnectivityChecker.NetworkBroadcastReceiver.addListener(this, getApplicationContext());

        handleDeepLink(getIntent());

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Created lazily on the first restart and kept for later restarts.
        if (gcmReceiver == null) {
            gcmReceiver = new SMForegroundGcmBroadcastReceiver(this);
        }
        registerReceiver(gcmReceiver, gcmReceiver.getIntentFilter());

        // Hands the current intent to SMManager together with this activity.
        SMManager.getInstance().checkAndDisplayMessage(this.getIntent(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null until the first onRestart, so a stop before any restart has nothing to unregister.
        if(gcmReceiver != null)
            unregisterReceiver(gcmReceiver);
    }

    @Override
    protected void onPause() {
        // Undoes onResume's navigator state, debug setting and connectivity listener before
        // calling super.
        FragmentNavigator transactor = FragmentNavigator.getInstance();
        transactor.setPaused(this, true);
        ShopConfig.disableDebug();
        ZenneNixApplication.setDebugFlag(true);

        NetworkConnectivityChecker.NetworkBroadcastReceiver.removeListener(this);

        super.onPause();
    }

    /**
     * Stores the new intent first, so getIntent, and with it onResume's deep-link check, see the
     * new intent. A search action is then handled.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * Only ACTION_SEARCH intents are handled. The query comes from the SearchManager.QUERY extra,
     * or from the data string when that extra is absent. passSearchQuery gives it to a current
     * StoreFragment, and the check below gives it to a current LibraryFragment. Both compare the
     * exact class, so a subclass of either receives nothing.
     */
    protected void handleSearchIntent(final Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query == null) {
                query = intent.getDataString();
                intent.getExtras().getString(SearchManager.EXTRA_DATA_KEY);
            }

            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(AppResources.IdRes.activity_mainapp_container);
            passSearchQuery(query);

            if (currentFragment != null
                    && currentFragment.getClass().equals(LibraryFragment.class)) {

                //Pass the search query to the current fragment
                ((LibraryFragment) currentFragment).showSearchResults(query);
            }
        }
    }

    /**
     * The library and store search items open suggestions scoped to "library" or "store". Home
     * acts as back only while the drawer indicator is disabled; otherwise it falls through to
     * super, which may open the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int i = item.getItemId();
        if (i == AppResources.IdRes.fragment_library_menu_action_search) {
            SearchSuggestionsProvider.openSearch("library");
        } else if (i == AppResources.IdRes.fragment_store_menu_action_search) {
            SearchSuggestionsProvider.openSearch("store");
        } else if (i == android.R.id.home && !drawerFragment.isDrawerIndicatorEnabled()) {
            //When drawer indicator is disabled:
            // back instead of opening drawer
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Walks the top-level fragments in order and stops at the first that consumes the press. A
     * visible BackPressHandler that returns true, the first visible child handler that returns
     * true, or a child back stack with entries (which is popped) each count. A visible fragment
     * with none of these lets the loop go on to the next. If nothing consumes it, the default back
     * runs.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean backPressConsumed = false;
        for (Fragment item : fragments) {
            if (item != null && item.isVisible()) {
                if ((item instanceof BackPressHandler)
                        && ((BackPressHandler) item).onBackPressed()) {
                    // Returns without calling super, so the activity stays.
                    return;
                }
                FragmentManager child = item.getChildFragmentManager();
                if (child == null) {
                    continue;
                }
                if (child.getFragments() != null) {
                    // Only the first visible child handler is asked
                    for (Fragment childFragment : child.getFragments()) {
                        if (childFragment != null
                                && childFragment.isVisible()
                                && (childFragment instanceof BackPressHandler)) {
                            if (((BackPressHandler) childFragment).onBackPressed()) {
                                return;
                            }
                            // A first visible child handler that declines ends the child scan. The
                            // child back stack below is still checked.
                            break;
                        }
                    }
                }
                int backStackCount = child.getBackStackEntryCount();

                // Example: a fragment whose child manager holds two entries pops one and ends the
                // loop. With zero entries the next top-level fragment is tried.
                if (backStackCount > 0) {
                    child.popBackStack();
                    backPressConsumed = true;
                    break;
                }
            }

        }
        if (!backPressConsumed) {
            super.onBackPressed();
        }

    }

    /**
     * The reader is started for BOOK_READER's result. Offline mode in ReaderSettings is set just
     * before it starts and cleared first thing in handleBookReaderResult. If BookIntentFactory
     * throws AppException, the empty-zip message with the ISBN is shown and the error is reported.
     * A null intent starts nothing.
     */
    public void openBook(Book book) {
        Intent intent = null;
        try {
            intent = BookIntentFactory.createOpenBookIntent(this, book);
            //The reader is only started when an intent could be built
            if(intent != null) {
                ReaderSettings.getInstance().setOffline(true);
                startActivityForResult(intent, MainAppActivity.RequestCode.BOOK_READER.ordinal());
            }
        } catch (AppException e1) {
            ViewUtil.showMessage(this, getResources().getString(AppResources.StringRes.error_book_zip_empty, book.getIsbn()));
            ErrorReporter.report(book, e1, true, false);
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flags are written before super, so they go into the same bundle onCreate reads. The
        // watcher adds its own state afterwards.
        outState.putBoolean("user_handled", userHandled);
        outState.putBoolean("initial_data_fetched", initialDataFetched);
        super.onSaveInstanceState(outState);
        if(sessionController != null) {
            sessionController.saveState(outState);
        }
    }

    /**
     * For a logged-in user, initializeUserData runs once, and then the current fragment is
     * refreshed if it is exactly a LibraryFragment or HomeFragment. Without a logged-in user, the
     * no-network message is shown with finishActivity as its action.
     */
    public void refreshContent() {
        if (User.getInstance().isLoggedIn()) {
            if (!initialDataFetched) {
                initializeUserData();
            }
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(AppResources.IdRes.activity_mainapp_container);

            if (null != currentFragment) {
                if (currentFragment.getClass().equals(LibraryFragment.class)) {
                    ((LibraryFragment) currentFragment).refresh();
                } else if (currentFragment.getClass().equals(HomeFragment.class)) {
                    ((HomeFragment) currentFragment).refresh();
                }
            }
        } else {
            Runnable finishActivity = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            ViewUtil.showTwoButtonMessage(this, AppResources.StringRes.error_no_network, AppResources.StringRes.ok, finishActivity);
        }
    }


    /**
     * Attemps to update / refresh the book fragment (home)
     * within the main app context.
     */
    private void refreshBookFragment() {
        // Only acts when the container holds exactly a HomeFragment. Any other screen is left
        // alone.
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_container);

        if (null != currentFragment && currentFragment.getClass().equals(HomeFragment.class)) {
            ((HomeFragment) currentFragment).loadContent();
            if(isNewUser) {
                ((HomeFragment) currentFragment).refreshRecommendations();
            }
        }
    }

    /**
     * Dispatches by request code. LOGIN and BOOK_READER are enum ordinals 0 and 3, and 1000 is the
     * code used when the drawer opens GeneralSettingsActivity. 1000 is outside the ordinal range 0
     * to 4, so it cannot clash with an enum code. A reader result returning true stops the
     * dispatch.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RequestCode.LOGIN.ordinal()) {
            handleLoginResult(requestCode, resultCode, data);
        } else if (requestCode == RequestCode.BOOK_READER.ordinal()) {
            if(handleBookReaderResult(resultCode, data)) {
                return;
            }
        }
        if (requestCode == 1000) {
            handleSettingsResult(resultCode, data);
        }
        if (requestCode == RequestCode.SHOP.ordinal()) {
            handleSubscriptionResult(resultCode, data);
        }
        if (requestCode == RequestCode.APP_VERSION_CHECKER.ordinal()) {
            handleVersionCheckerResult(resultCode, data);
        }
    }

    private void handleLoginResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK, the login screen's "action" extra is passed to the post-login sync.
        if (resultCode == Activity.RESULT_OK) {
            String action = data.getStringExtra("action");
            runPostLoginAction(action);
        } else if (requestCode == 0) {
            super.onBackPressed();
            finish();
        } else {
            unlinkDevice();
        }
    }

    /**
     * Returns true only when no current book can be read from ReaderSettings, and onActivityResult
     * then returns. Every other path returns false. The reading percentage is read before
     * refreshContent, so the rating check uses the value the reader left. Result extras choose one
     * path: buy the book, show the downloaded book in the library, or the default store check with
     * the page-entry upload.
     */
    private boolean handleBookReaderResult(int resultCode, Intent data) {
        boolean closeBookAndRefresh = true;
        ReaderSettings.getInstance().setOffline(false);

        Book book;
        try {
            book = ReaderSettings.getInstance().getCurrentBook();
        }
        catch(NullPointerException e) {
            return closeBookAndRefresh;
        }
        if (book == null) {
            return closeBookAndRefresh;
        }

        final float readingPercent = book.getReadingPercent();
        refreshContent();
        //Reset crash book if needed
        if(data != null && data.hasExtra("error_isbn")) {
            errorIsbn = data.getStringExtra("error_isbn");
            showCrashMessage();
        }

        // exitBuyBookISBN opens the book in the store with no callbacks. It then loads the book by
        // ISBN, so the store fragment can offer it.
        if (data != null && data.getBooleanExtra("exitBuyBookISBN", false)) {
            book.openInStore(null, null, this);
            openBookByIsbn(book, book.getIsbn());
        } else if (data != null && data.getBooleanExtra("exitBookDownloadedGoToLibrary", false)) {

            // The downloaded book arrives as a Parcelable extra. If the extra is missing,
            // onBookAcquired receives null and just opens the library.
            Book bookDownloaded = data.getParcelableExtra("exitBookDownloadedGoToLibraryBook");
            onBookAcquired(bookDownloaded);

        } else {
            if (data != null && data.getBooleanExtra("exitBookNotLongerInLibrary", false)) {
                ViewUtil.showMessage(MainAppActivity.this,
                        AppResources.StringRes.error_book_not_in_library);
            }
            //Check if book was not downloaded
            Runnable afterDownload = new Runnable() {
                @Override
                public void run() {
                    // If the user is logged in and a current book exists, or there is no network,
                    // only the content is refreshed. Otherwise a full loadAppData runs.
                    // syncInProgress is cleared on every path.
                    if (User.getInstance().isLoggedIn()) {
                        if (null != ReaderSettings.getInstance().getCurrentBook()) {
                            syncInProgress = false;
                            refreshContent();
                            return;
                        }
                        if (!NetworkUtil.isNetworkAvailable(MainAppActivity.this)) {
                            syncInProgress = false;
                            refreshContent();
                            return;
                        }
                        loadAppData(null);
                    }
                    syncInProgress = false;
                }
            };
            // Set before openInStore, so a loadAppData follow-up running in the meantime does not
            // post the book list. afterDownload clears it on every path.
            syncInProgress = true;
            book.openInStore(null, afterDownload, this);

            //Send pending logs, if any
            if(pageEntryStore != null && pageEntrySync != null) {
                Map<String, List<PageEntry>> entries = pageEntryStore.getAllEntries();
                if(entries != null && !entries.isEmpty()) {
                    // Set again for the upload and cleared in the adapter's onStart.
                    syncInProgress = true;
                    pageEntrySync.onEntriesReady(entries, new SyncListener.ListenerAdapter() {
                        @Override
                        public void onStart() {
                            pageEntryStore.isAvailable();
                            syncInProgress = false;
                        }
                    });
                }
            }
        }

        // Example: a book left at 96%, with the rating flag set and never-ask-again off, launches
        // RatingsActivity. The flag is then cleared, so the next return does not ask again. At 94%
        // nothing happens.
        if((readingPercent >= 95) &&
                ReadingSettings.shouldShowRatingActivity(MainAppActivity.this) &&
                !ReadingSettings.isNeverAskAgain(MainAppActivity.this)) {
            RatingsActivity.launchIfEligible(MainAppActivity.this);
            ReadingSettings.setShouldShowRatingActivity(false, MainAppActivity.this);
        }
        return false;
    }

    /**
     * Clearing errorIsbn after the message keeps later calls from onResume from repeating it.
     */
    private void showCrashMessage() {
        if (errorIsbn != null) {
            ViewUtil.showMessage(this, getString(AppResources.StringRes.error_book_crash, errorIsbn));
            errorIsbn = null;
        }
    }

    /**
     * Only RESULT_OK results act. The "settingsResult" extra is compared against both known values
     * independently.
     */
    private void handleSettingsResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String actionSelected = data.getStringExtra("settingsResult");
            if (actionSelected.equals("settingsActionUnlink")) {
                unlinkDevice();
            }
            if (actionSelected.equals("settingsActionRemoveAllBooks")) {
                // The flag is true only while the synchronous removeBooks runs. The toolbar setup
                // is then restored.
                logoutInProgress = true;

                ReaderSettings.getInstance().getSession().removeBooks(ReaderSettings.getInstance().getSession().getBooksCopy(), MainAppActivity.this);

                logoutInProgress = false;
                setToolbarVisible(logoutInProgress);

                AnalyticsTracker.trackEvent(MainAppActivity.this, ShopConfig.getInstance(MainAppActivity.this), AppResources.StringRes.analytics_event_general_settings, AppResources.StringRes.analytics_event_general_settings_delete_books, getString(AppResources.StringRes.analytics_event_general_settings_delete_books_label));

                refreshContent();
            }
        }
    }

    /**
     * Handles the return to the Main Activity coming from the Manage Subscription screen
     */
    private void handleSubscriptionResult(int resultCode, Intent data) {
        // A finished subscription triggers onSyncRequested, which runs the full sync or, when
        // offline, resets the drawer.
        if (resultCode == Activity.RESULT_OK && data != null){
            if(data.getBooleanExtra("subscription_complete", false)){
                onSyncRequested();
            }
        }
    }

    /**
     * Button 1 sets status 0 and button 3 sets status 1. With status 1 and an unchanged version,
     * needsVersionUpdate returns false, so button 3 keeps the dialog away until a new version
     * arrives. Button 2 opens the store page and finishes only when the dialog was view 2, the
     * forced update. Button 5 finishes. Other values and non-OK results change nothing.
     */
    private void handleVersionCheckerResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            int buttonClicked = data.getIntExtra("buttonClicked", 0);
            switch (buttonClicked) {
                case 1:
                    AvcPreferences.setAvcStatus(0, this);
                    break;
                case 2:
                    openMarketPage(this);
                    if (data.hasExtra("viewToShow")) {
                        if (data.getIntExtra("viewToShow", 0) == 2) {
                            finish();
                        }
                    }
                    break;
                case 3:
                    AvcPreferences.setAvcStatus(1, this);
                    break;
                case 5:
                    finish();
                    break;
            }
        }
    }

    /**
     * Logged in and online: a UserBooksTask is queued, and reading preferences, version-check
     * preferences and the cover cache are cleared at once, without waiting for the task. Logged in
     * and offline: only a no-network message is shown, and the flag and toolbar are restored. Not
     * logged in: local data is cleared and login opens directly.
     */
    public void unlinkDevice() {
        logoutInProgress = true;

        if (User.getInstance().isLoggedIn()) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                UserBooksTask deleteTask = new UserBooksTask(MainAppActivity.this,
                        new UserBooksTask.UserBooksListener() {
                            // Shared by the failure message, whose action logs out and opens login
                            // just as a success does.
                            Runnable logoutRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    logoutAndGoToLogin();
                                }
                            };

                            @Override
                            public void onSuccess() {
                                logoutAndGoToLogin();
                            }

                            @Override
                            public void onUserNotFound() {
                                handleUserNotFound();
                            }

                            @Override
                            public void onFailure() {
                                ViewUtil.showMessageWithAction(MainAppActivity.this,
                                        AppResources.StringRes.device_unlinked_locally, logoutRunnable);
                            }

                        }, this);
                deleteTask.executeOnQueue();
                AnalyticsTracker.trackEvent(MainAppActivity.this, ShopConfig.getInstance(MainAppActivity.this), AppResources.StringRes.analytics_event_general_settings, AppResources.StringRes.analytics_event_general_settings_unlink_device, this.getString(AppResources.StringRes.analytics_event_general_settings_unlink_device_label));
                ReadingSettings.clearPreferences(this);
                AvcPreferences.clearAvcPreferences(this);
                BookCoverCache.getInstance().clear();
            } else {
                ViewUtil.showTwoButtonMessage(this, AppResources.StringRes.error_no_network,
                        AppResources.StringRes.ok);
                logoutInProgress = false;
                setToolbarVisible(logoutInProgress);
            }
        } else {
            ReadingSettings.clearPreferences(this);
            AvcPreferences.clearAvcPreferences(this);
            BookCoverCache.getInstance().clear();
            goToLogin();
        }
    }

    /**
     * logoutInProgress is cleared before finish, and finishing removes this activity, so back from
     * the login screen does not return here.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        logoutInProgress = false;
        finish();
    }

    /**
     * Sets initialDataFetched first, so the refreshContent calls that follow skip this method. It
     * then shows the sync date, queues covers missing from the cache, reloads a current
     * HomeFragment and flushes pending error reports.
     */
    private void initializeUserData() {

        //Mark that initial sync happened,
        //no need to do it more times
        initialDataFetched = true;

        //Update drawer last sync date
        updateDrawerDate();

        //Download missing book covers
        downloadMissingBooks();
        refreshBookFragment();

        //report any pending event
        ErrorReporter.flush();
    }

    /**
     * The premium check runs after the isIBiblio block and decides FRAGMENT_STORE_BOOKS again, so
     * an isIBiblio shop with a premium catalog shows that item. The catalog item needs a non-empty
     * ibiblio_catalogue_url. Example: isIBiblio true, an empty URL and no premium catalog hide
     * home, the store item and both premium items.
     */
    private void configureDrawerItems() {
        //When app is IBiblio, items 0 and 2 are hidden and the catalog
        //item is only shown when its URL is set
        if (getResources().getBoolean(AppResources.BoolRes.isIBiblio)) {
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_HOME, false);
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS, false);

            boolean ibiblioCatalogueAvailable = getResources().getString(AppResources.StringRes.ibiblio_catalogue_url) != null && !getResources().getString(AppResources.StringRes.ibiblio_catalogue_url).equals("");
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE, ibiblioCatalogueAvailable);
        }

        //Premium items are only shown when the shop has a premium catalog
        if (getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS, true);
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES, true);
        } else {
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS, false);
            drawerFragment.setElementShown(NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES, false);
        }

    }

    /**
     * When false, sets up the action bar, shows the progress bar
     * and paints a white background; otherwise hides the progress bar.
     */
    private void setToolbarVisible(boolean bool) {
        if (!bool) {
            ViewUtil.setupActionBar(getSupportActionBar());
            showProgressBar();
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.white));
        } else {
            hideProgressBar();
        }
    }

    /**
     * Starts a CoverLoadTask with no listener for each session book that has no cached cover, and
     * skips books already cached. Nothing happens for a logged-out user or an empty session list.
     */
    private void downloadMissingBooks() {
        User user = User.getInstance();
        if (user != null && user.isLoggedIn()) {
            LinkedList<Book> booklist = ReaderSettings.getInstance().getSession();
            if (booklist != null && booklist.size() > 0) {
                for (Book book : booklist) {
                    if (BookCoverCache.getInstance().getCover(book.getIsbn()) == null) {
                        new CoverLoadTask(MainAppActivity.this, null, book).execute();
                    }
                }
            }
        }
    }

    /**
     * Loads the book by requestedBook's ISBN with the progress bar shown, and hides the bar on
     * either outcome. In a shop with a premium catalog, a book whose isFiledFlag is true goes to
     * the premium store for subscribers, and other users get a three-way dialog. Every other book
     * goes to the standard store's buy flow.
     */
    protected void openBookByIsbn(final Book requestedBook, final String bookIsbn) {
        showProgressBar();
        new BookLoadTask(MainAppActivity.this, new BookLoadTask.BookLoadListener() {
            @Override
            public void onLoaded(final Book book) {
                hideProgressBar();
                if(book.isFiledFlag() && getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
                    if(User.getInstance().isSubscribed()) {
                        showPremiumBook(true, book);
                    } else {
                        Runnable becomeSubscriptionRunnable = new Runnable() {
                            @Override
                            public void run() {
                                showBook(true, book);
                            }
                        };
                        Runnable openStoreRunnable = new Runnable() {
                            @Override
                            public void run() {
                                requestedBook.download(MainAppActivity.this, MainAppActivity.this, MainAppActivity.this);
                            }
                        };
                        Runnable buyBookRunnable = new Runnable() {
                            @Override
                            public void run() {
                                showBook(false, book);
                            }
                        };
                        // The runnables follow the order of the three button labels: become a
                        // subscriber, cancel, buy the book. openStoreRunnable, which starts
                        // requestedBook's download, is passed again as the last runnable.
                        ViewUtil.showDialog(MainAppActivity.this,
                                getString(AppResources.StringRes.book_available_on_suscription_title),
                                getString(AppResources.StringRes.book_available_on_suscription_description),
                                getString(AppResources.StringRes.book_available_on_suscription_become_suscription_option),
                                getString(AppResources.StringRes.cancel),
                                getString(AppResources.StringRes.book_available_on_suscription_buy_book_option),
                                becomeSubscriptionRunnable, openStoreRunnable, buyBookRunnable, openStoreRunnable,
                                true);
                    }

                } else {
                    showBook(false, book);
                }
            }

            @Override
            public void onFailure() {
                hideProgressBar();
            }

        }).executeOnQueue(new String[]{requestedBook.getIsbn()});
    }

    /**
     * After switching to the chosen store tab, a current StoreFragment receives the book through
     * fetchPaymentCard. If the container holds no StoreFragment, nothing further happens.
     */
    private void showPremiumBook(boolean openPremium, final Book book) {

    	//Select shop tab according to shop setting
    	showShopTab(openPremium);

        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_container);
        if (currentFragment != null
                && currentFragment instanceof StoreFragment) {

            //Pass the book to the current fragment
            ((StoreFragment) currentFragment).fetchPaymentCard(book);
        }
    }

    /**
     * Same tab switch as showPremiumBook, but the book goes to onBuyRequested.
     */
    private void showBook(boolean openPremium, final Book book) {

    	//Select shop tab according to shop setting
    	showShopTab(openPremium);

        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_container);
        if (currentFragment != null
                && currentFragment instanceof StoreFragment) {

            //Pass the book to the current fragment
            ((StoreFragment) currentFragment).onBuyRequested(book);
        }
    }

    /**
     * executePendingTransactions commits the replacement right away, so callers that look up the
     * container afterwards find the new store fragment instead of the old one.
     */
    private void showShopTab(boolean premium) {
    	if( premium ) {
        	onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS);
        } else {
        	onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE);
        }
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Online: the drawer's sync animation runs while loadAppData syncs, and afterwards the date
     * updates, the animation stops and r runs if it is given. If checkConnected throws
     * ConnectionException, fallback runs and the subscription prompt is still offered. Each caller
     * in this class passes resetDrawerState as the fallback.
     */
    private void runWithFallback(final Runnable r, final Runnable fallback) {
        try {
            NetworkUtil.checkConnected(this);

            drawerFragment.startSyncAnimation();

            loadAppData(new Runnable() {
                @Override
                public void run() {
                    updateDrawerDate();

                    drawerFragment.stopSyncAnimation();

                    if (r != null) {
                        r.run();
                    }
                }
            });
        } catch (ConnectionException e) {
            fallback.run();

            showSubscriptionPrompt();
        }
    }

    /**
     * Clears the drawer's sync time and then goes through onNothingFound, which leaves the
     * progress bar hidden.
     */
    private void resetDrawerState() {
        drawerFragment.setLastSyncTime(null);
        drawerFragment.stopSyncAnimation();
        onNothingFound();
    }

    /**
     * A logged-out user leaves the drawer's date unchanged.
     */
    private void updateDrawerDate() {
        User user = User.getInstance();
        if (user.isLoggedIn()) {
            Date lastUpdate = user.getLastSyncDate();
            drawerFragment.setLastSyncTime(lastUpdate);
        }
    }

    /**
     * Only a container holding exactly a StoreFragment receives the query.
     */
    private void passSearchQuery(String query) {
        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_container);
        if (currentFragment != null
                && currentFragment.getClass().equals(StoreFragment.class)) {

            //Pass the search query to the current fragment
            ((StoreFragment) currentFragment).showSearchResults(query);
        }
    }
    
    /**
     * Passes the activity, the saved bundle or null, the current watcher and the runnable that
     * opens the subscription screen. The result replaces the field, and onResume reads null as no
     * session.
     */
    public void restoreSession(Bundle state) {
        sessionController = SubscriptionWatcher.obtain(this, state, sessionController, openSubscriptionRunnable);
    }

	/**
	 * sendLogoutEvent runs right away, while the user's id and email are still readable, before
	 * the message's action calls User.logout.
	 */
	public void handleUserNotFound() {
        Runnable logoutRunnable = new Runnable() {
            @Override
            public void run() {
                logoutAndGoToLogin();
            }
        };
        ViewUtil.showMessageWithAction(this, AppResources.StringRes.error_user_not_found, logoutRunnable);
        sendLogoutEvent();
	}

	public void logoutAndGoToLogin() {
		User.getInstance().logout(this);
		goToLogin();
	}

	/**
     * Syncs the user data and then runs the given action.
     */
	public void loadAppData(final Runnable afterLoad) {
		// Runs afterLoad first. Then, unless syncInProgress is held by the post-reader path, it
		// posts the session book list when BookListPostTask.create returns a task, and uploads any
		// pending page entries.
		Runnable afterSync = new Runnable() {
			@Override
			public void run() {
				if (afterLoad != null) {
					afterLoad.run();
				}
	            if (!syncInProgress) {
                    LinkedList<Book> booklist = ReaderSettings.getInstance().getSession();
                    BookListPostTask syncTask = BookListPostTask.create(MainAppActivity.this, booklist);
                    if (syncTask != null) {
                        syncTask.executeOnQueue();
                    }
	                //Send pending logs, if any
	                if(pageEntryStore != null && pageEntrySync != null) {
	                    Map<String, List<PageEntry>> entries = pageEntryStore.getAllEntries();
	                    if(entries != null && !entries.isEmpty()) {
	                        pageEntrySync.onEntriesReady(entries, new SyncListener.ListenerAdapter() {
	                            @Override
	                            public void onStart() {
	                                pageEntryStore.isAvailable();
	                            }
	                        });
	                    }
	                }
				}
			}
		};
		//Sync user data
        new BooksSyncTask(this, afterSync, new BooksSyncTask.SyncDoneListener() {
            @Override
            public void onDone() {
                refreshContent();
                restoreSession(null);
                showSubscriptionPrompt();
                sendLoginEvent();
            }
        }, new AccountTask.AccountCallback() {
            @Override
            public void onFailure() {
            	MainAppActivity.this.onFailure();
            	showSubscriptionPrompt();
            }
            
            @Override
            public void onUserNotFound() {
            	handleUserNotFound();
            	showSubscriptionPrompt();
            }
        }).executeOnQueue();
	}

    /**
     * Shown only for a shop with a premium catalog, a logged-in user and a drawer fragment still
     * attached. A detached fragment returns null from getActivity, so the prompt is skipped.
     */
    private void showSubscriptionPrompt() {
        if(getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog) &&
                User.getInstance().isLoggedIn() && drawerFragment.getActivity() != null) {
            ViewUtil.createSubscriptionController(drawerFragment.getActivity(),
                    ViewUtil.createSubscriptionListener(drawerFragment.getActivity(),
                            openSubscriptionRunnable));
        }
    }
	
	/**
	 * Executes pending actions from login screen
	 */
	public void runPostLoginAction(final String action) {
		// When the user book sync finishes, content refreshes, the session is restored and the
		// login event is sent. The action "shop_subscribe" also opens the subscription screen. Any
		// other action, or null, adds nothing.
		UserBooksSyncTask task = new UserBooksSyncTask(this, new UserBooksSyncTask.SyncListener() {
			@Override
			public void onDone() {
				refreshContent();
				restoreSession(null);
				if(action != null) {
					if("shop_subscribe".equals(action)) {
						openSubscriptionScreen();
					}
				}
	            sendLoginEvent();
			}
            
        }, this);
		task.executeOnQueue();
	}
	
	/**
	 * Opens subscription screen
	 */
	public void openSubscriptionScreen() {
		startActivityForResult(new Intent(this, BuyPremiumSubscriptionActivity.class), RequestCode.SHOP.ordinal());
	}

    /**
     * The field is set to null after cancel, so a later onResume does not try to restore it.
     */
    private void releaseSession() {
        if(sessionController != null) {
            sessionController.cancel();
            sessionController = null;
        }
    }
    
    /**
     * Releases the session, unregisters the progress receiver and notifies pageEntrySync before
     * super.
     */
    @Override
    public void onDestroy() {
        releaseSession();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressBarReceiver);

        if (null != pageEntrySync) {
            pageEntrySync.onNetworkChanged(true);
        }

        super.onDestroy();
    }

    /**
     * A shop with a premium catalog opens premium books; any other shop opens the standard store.
     */
    private void openShopTab() {
        int navPosition = getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog) ? NavigationDrawerFragment.FRAGMENT_STORE_BOOKS : NavigationDrawerFragment.FRAGMENT_STORE;
        onNavigationItemSelected(navPosition);
    }

    /**
     * The store item follows network availability. The premium items are only changed when a
     * premium catalog exists; otherwise they keep the hidden state set in configureDrawerItems.
     */
    @Override
    public void onConnectionStateChanged(final boolean networkAvailable, final NetworkConnectivityChecker.ConnectionType connectionType) {
        drawerFragment.setItemEnabled(NavigationDrawerFragment.FRAGMENT_STORE, networkAvailable);
        if (getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
            drawerFragment.setItemEnabled(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS, networkAvailable);
            drawerFragment.setItemEnabled(NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES, networkAvailable);
        }
    }

    /**
     * Builds the fragment for the position. The isIBiblio store opens the catalog URL and
     * configuration starts settings for result 1000; neither makes a fragment, so nothing is
     * tracked or replaced. A fragment replaces the current one only when none exists, the classes
     * differ, or both are store fragments whose is_premium or is_magazine arguments differ.
     */
    @Override
    public void onNavigationItemSelected(int position) {
        Fragment fragment = null;
        String screenName = "";
        switch (position) {

            case NavigationDrawerFragment.FRAGMENT_HOME:
                fragment = HomeFragment.newInstance();
                screenName = getString(AppResources.StringRes.analytics_screen_home);
                break;
            case NavigationDrawerFragment.FRAGMENT_LIBRARY:
                fragment = LibraryFragment.newInstance();
                screenName = getString(AppResources.StringRes.analytics_screen_library);
                break;
            case NavigationDrawerFragment.FRAGMENT_STORE_BOOKS:
                fragment = StoreFragment.newInstance(true, false);
                screenName = getString(AppResources.StringRes.analytics_screen_books_premium);
                break;
            case NavigationDrawerFragment.FRAGMENT_STORE_MAGAZINES:
                fragment = StoreFragment.newInstance(true, true);
                screenName = getString(AppResources.StringRes.analytics_screen_magazine_premium);
                break;
            case NavigationDrawerFragment.FRAGMENT_STORE:
                //Open iBiblio Catalog if available
                if (getResources().getBoolean(AppResources.BoolRes.isIBiblio)) {
                    openUrl(getResources().getString(AppResources.StringRes.ibiblio_catalogue_url));
                } else {
                    fragment = StoreFragment.newInstance(false, false);
                }
                screenName = getString(AppResources.StringRes.analytics_screen_shop);
                break;
            case NavigationDrawerFragment.FRAGMENT_CONFIGURATION:
                Intent settingsIntent = new Intent(MainAppActivity.this, GeneralSettingsActivity.class);
                startActivityForResult(settingsIntent, 1000);
                screenName = getString(AppResources.StringRes.analytics_screen_settings);
                break;
        }
        if (fragment != null) {
            // The first two arguments are fixed strings; only screenName changes with the
            // position.
            AnalyticsTracker.trackEvent(getString(AppResources.StringRes.analytics_screen_home), getString(AppResources.StringRes.analytics_event_library_category_selector), screenName);

            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(AppResources.IdRes.activity_mainapp_container);

            // Example: premium books are showing and premium magazines is chosen, so is_magazine
            // differs and the fragment is replaced. Choosing premium books again matches on both
            // arguments and does nothing.
            if (null == currentFragment
                    || !currentFragment.getClass().equals(fragment.getClass())
                    || (currentFragment instanceof StoreFragment
                    && ((currentFragment.getArguments().getBoolean("is_premium",
                    false) != (fragment.getArguments().getBoolean("is_premium",
                    false)) ||
                    currentFragment.getArguments().getBoolean("is_magazine",
                            false) != (fragment.getArguments().getBoolean("is_magazine", false)))))) {

                // Before a store fragment is shown, running list tasks of the matching kind are
                // cancelled. Every pending highlight cover task is also cancelled and removed
                // through the iterator, which allows removal during the loop.
                if(fragment != null && fragment.getClass().equals(StoreFragment.class)) {
                    boolean premium = fragment.getArguments().getBoolean("is_premium", false);
                    boolean magazine = fragment.getArguments().getBoolean("is_magazine", false);

                    // Premium magazines cancel premiumBothTask; premium books cancel both premium
                    // list tasks; the standard store cancels both standard tasks.
                    if(premium && magazine) {
                        if(isTaskRunning(premiumBothTask)) {
                            premiumBothTask.cancelTask();
                        }
                    }else if(premium) {
                        if(isTaskRunning(premiumBooksTask)) {
                            premiumBooksTask.cancelTask();
                        }
                        if(isTaskRunning(premiumMagazinesTask)) {
                            premiumMagazinesTask.cancelTask();
                        }
                    } else {
                        if(isTaskRunning(standardBooksTask)) {
                            standardBooksTask.cancelTask();
                        }
                        if(isTaskRunning(standardMagazinesTask)) {
                            standardMagazinesTask.cancelTask();
                        }
                    }

                    Iterator<Map.Entry<Long, CoverBitmapTask>> it = pendingCoverTasks.entrySet().iterator();
                    while(it.hasNext()) {
                        CoverBitmapTask task = it.next().getValue();
                        task.cancelTask();
                        it.remove();
                    }
                }
                // When a fragment already exists, true and the position as text are passed; for
                // the very first fragment, false and null are passed.
                FragmentNavigator.getInstance().replaceFragment(this,
                        0,
                        AppResources.IdRes.activity_mainapp_container,
                        fragment,
		                null != currentFragment,
		                (null != currentFragment ? String.valueOf(position) : null));
                // Turns the drawer indicator back on after any replacement, so home opens the
                // drawer again instead of acting as back.
                if(drawerFragment != null){
                    drawerFragment.setDrawerIndicatorEnabled(true);
                }
            }
        }
    }
    
    /**
     * Starts an ACTION_VIEW intent for the URL, leaving the choice of app to the system.
     */
    private void openUrl(String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * A sync with no follow-up action. When offline, it falls back to resetDrawerState.
     */
    @Override
    public void onSyncRequested() {
        runWithFallback(null, new Runnable() {
            @Override
            public void run() {
                resetDrawerState();
            }
        });
    }

    @Override
    public void onShopSelected() {
        openShopTab();
    }

    /**
     * Same as onSyncRequested: sync online, reset the drawer offline.
     */
    @Override
    public void onRetryRequested() {
        runWithFallback(null, new Runnable() {
            @Override
            public void run() {
                resetDrawerState();
            }
        });
    }

    /**
     * setToolbarVisible(false) sets up the action bar and shows the progress bar, and
     * hideProgressBar then hides it, so the bar ends hidden. Exceptions are printed, not rethrown.
     */
    @Override
    public void onNothingFound() {
        try{
            setToolbarVisible(false);
            drawerFragment.stopSyncAnimation();
            hideProgressBar();
        } catch (Exception e) {
            e.printStackTrace();
		}
    }

	/**
	 * Every list is cached. Only the category "device.shop.highlight" also prefetches covers, for
	 * at most the first four books of each category.
	 */
	@Override
	public void onLists(boolean allBooks, final String category, ArrayList<Category> lists) {
		//Caching results
        BookCoverCache.getInstance().storeLists(allBooks, category, lists);

    	//Download book covers for the highlighted books
    	if(category.equals("device.shop.highlight")) {
    		for(Category categoryContent : lists) {
    			ArrayList<Book> books = categoryContent.getBooks();

    			// Example: categories of 2 and 7 books start 2 and 4 cover tasks, with keys n to
    			// n+5 taken from coverTaskSequence.
    			int counter = (books.size() < 4 ? books.size() : 4);
    			for(int i = 0; i < counter; i++) {
    				Book book = books.get(i);

    				final long taskKey = coverTaskSequence++;
    				CoverBitmapTask task = new CoverBitmapTask(MainAppActivity.this, book,
    						false, true, new CoverBitmapTask.CoverListener() {
						@Override
						public void onLoaded(Bitmap bitmap) {
							// A loaded cover removes its own entry. A failure leaves the entry in
							// place until the next store switch clears it.
							pendingCoverTasks.remove(taskKey);
						}

						@Override
						public void onFailure() {

						}
    					
    				});

    				// Stored before executeOnQueue, so onLoaded's remove finds the entry.
    				pendingCoverTasks.put(taskKey, task);
    				task.executeOnQueue();
    			}
    		}
    	}
    }

    /**
     * A logged-in subscriber goes to premium books and everyone else to the standard store.
     * Pending transactions are run, so the new store fragment receives the click.
     */
    @Override
    public void onBookClicked(Book book, ArrayList<Book> books, int bookPosition) {
        if (User.getInstance().isLoggedIn() && User.getInstance().isSubscribed()) {
            onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE_BOOKS);
        } else {
			onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_STORE);
        }
        getSupportFragmentManager().executePendingTransactions();

        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(AppResources.IdRes.activity_mainapp_container);
        if (currentFragment != null
                && currentFragment instanceof StoreFragment) {

            //Pass the clicked book to the current fragment
            ((StoreFragment) currentFragment).onBookClicked(book, books, bookPosition);
        }
    }

    @Override
    public void onExploreClicked() {
        openShopTab();
    }

    /**
     * Caches the recommended category and sets up the action bar, which also shows the progress
     * bar.
     */
    @Override
    public void onRecommended(boolean allBooks, Category recommended) {
        BookCoverCache.cacheRecommended(recommended);
        setToolbarVisible(false);
    }

    /**
     * If the library is already showing, it selects the book. Otherwise a library fragment for
     * that book replaces the current screen, using the library position as its tag. A null book
     * simply opens the library.
     */
    @Override
    public void onBookAcquired(Book book) {
        if(book != null) {
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(AppResources.IdRes.activity_mainapp_container);
            if(currentFragment instanceof LibraryFragment) {
                ((LibraryFragment) currentFragment).selectBook(book);
            } else {
                LibraryFragment selectedLibrary = LibraryFragment.newInstanceForBook(book);
                FragmentNavigator.getInstance().replaceFragment(this,
                        0,
                        AppResources.IdRes.activity_mainapp_container,
                        selectedLibrary,
                        null != currentFragment,
                        (null != currentFragment ? String.valueOf(NavigationDrawerFragment.FRAGMENT_LIBRARY) : null));
            }

            if(drawerFragment != null){
                drawerFragment.setDrawerIndicatorEnabled(true);
            }
        } else {
            onNavigationItemSelected(NavigationDrawerFragment.FRAGMENT_LIBRARY);
        }
    }

    /**
     * draw runs only after a sync on the online path. When offline, the drawer is reset and draw
     * never runs.
     */
    @Override
    public void runWhenSynced(final Runnable draw) {
        runWithFallback(draw, new Runnable() {
            @Override
            public void run() {
                resetDrawerState();
            }
        });
    }

    /**
     * A shop with a premium catalog opens premium books, and any other shop opens the standard
     * store. A null term only switches the tab.
     */
    @Override
    public void onSearchTabOpened(String searchTerm) {
        // Open the premium shop tab when the shop has a premium catalog

        showShopTab(getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog));
        if (searchTerm != null) {
            passSearchQuery(searchTerm);
        }
    }

    /**
     * The category id is passed to the standard store as a search query.
     */
    @Override
    public void onCategorySelected(String categoryId) {
        showShopTab(false);
        if (categoryId != null) {
            passSearchQuery(categoryId);
        }
    }

    /**
     * Always opens the premium tab and asks the store fragment for the payment card.
     */
    @Override
    public void onBookOpened(Book book) {
        showPremiumBook(true, book);
    }

    /**
     * A null, cancelled, pending or finished task counts as not running. Only a task in RUNNING
     * status that is not cancelled counts.
     */
    private boolean isTaskRunning(BaseTask task) {
        return task != null && !task.isCancelled()
                && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Also called from loadAppData's failure callback, so a failed account sync still refreshes
     * the current screen.
     */
    @Override
    public void onFailure() {
        refreshContent();
    }

    /**
     * An account lookup that finds no user unlinks the device.
     */
    @Override
    public void onUserNotFound() {
        unlinkDevice();
    }

    /**
     * Opens the reader only for a logged-in user. Otherwise it shows the user-not-found message
     * and unlinks.
     */
    @Override
    public void onBookReady(Book book) {
        if (User.getInstance().isLoggedIn()) {
            openBook(book);
        } else {
            ViewUtil.showMessage(this, getString(AppResources.StringRes.error_user_not_found));
            unlinkDevice();
        }
    }

    @Override
    public void onDownloadUserNotFound() {
        handleUserNotFound();
    }

    /**
     * The message includes the ISBN of the book whose zip download failed.
     */
    @Override
    public void onBookFailed(String isbn) {
        ViewUtil.showMessage(this, getResources().getString(AppResources.StringRes.error_book_zip_download, isbn));
    }

    public static void openMarketPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Compares the broadcast action with the two names used when registering in onResume. Any
     * other action is ignored.
     */
    public class ProgressBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("wait-progressbar-on")) {
                showProgressBar();
            } else if (intent.getAction().equals("wait-progressbar-off")) {
                hideProgressBar();
            }
        }
    }

    /**
     * Sent only when the user id is not empty. The event carries the email and a field map holding
     * the id under CODIGO_USUARIO. The callback only logs the outcome.
     */
    private void sendLoginEvent () {
        String userId = User.getInstance().getId();
        String userEmail = User.getInstance().getEmail();

        if (!TextUtils.isEmpty(userId)) {
	        Hashtable<String, String> optFields = new Hashtable<>();
	        optFields.put("CODIGO_USUARIO", userId);

	        SMCallback callback = new SMCallback() {
		        public void onSuccess(String s) {
			        Log.d("Melvarel", "Login OK: " + s);
		        }

		        public void onError(int i, Exception e) {
			        Log.d("Melvarel", "Error on login", e);
		        }
	        };
	        SMEventUserLogin event = new SMEventUserLogin(userEmail, optFields, callback);

	        SMManager.getInstance().sendSMEvent(event);
        }
    }

    /**
     * Same shape as sendLoginEvent but sends a logout event. It is called from handleUserNotFound
     * while the user's data is still readable.
     */
    private void sendLogoutEvent() {
	    String userId = User.getInstance().getId();
	    String userEmail = User.getInstance().getEmail();

	    if (!TextUtils.isEmpty(userId)) {
		    Hashtable<String, String> optFields = new Hashtable<>();
		    optFields.put("CODIGO_USUARIO", userId);

		    SMCallback callback = new SMCallback() {
			    public void onSuccess(String s) {
				    Log.d("Melvarel", "Success Logout " + s);
			    }

			    public void onError(int i, Exception e) {
				    Log.d("Melvarel", "Error on logout", e);
			    }
		    };

		    SMEventUserLogout logoutEvent = new SMEventUserLogout(userEmail, optFields, callback);
		    SMManager.getInstance().sendSMEvent(logoutEvent);
        }
    }

    /**
     * On a new day, a day right after the stored one increments both counters. Any other new day
     * resets the consecutive counter to 1 and increments the non-consecutive one. recordRatingDay
     * stores today either way, so a second launch on the same day changes nothing.
     */
    private void checkRatingPrompt () {

        if(isNewRatingDay()) {
            if(recordRatingDay()) {
                incrementRatingCounter("ratings_consecutive_days");
                incrementRatingCounter("ratings_non_consecutive_days");
            } else {
                resetRatingCounter("ratings_consecutive_days");
                incrementRatingCounter("ratings_non_consecutive_days");
            }
        }
    }

    /**
     * The consecutive test must run before the new timestamp is stored, or it would compare today
     * with itself.
     */
    private boolean recordRatingDay() {

        long newTimestamp = (new Date()).getTime();
        // Whether the new day follows the stored one; the new day is stored either way.
        boolean recordedNewDay = isConsecutiveDay();
        ReadingSettings.setLastAccessedDate(newTimestamp, this);
        return recordedNewDay;
    }

    /**
     * True only when the months match and the day of the month is one higher. Example: a stored
     * March 5 and today March 6 gives true. A stored March 31 and today April 1 gives false,
     * because the months differ.
     */
    private boolean isConsecutiveDay() {

        boolean isConsecutiveDay = false;
        Date newDate = new Date();
        Date lastDate = new Date(ReadingSettings.getLastAccessedDate(this));

        int monthSubstraction = getMonth(lastDate) - getMonth(newDate);
        int daySubtraction = getDayOfMonth(newDate) - getDayOfMonth(lastDate);

        if(monthSubstraction == 0 && daySubtraction == 1) {
            isConsecutiveDay = true;
        }
        return isConsecutiveDay;

    }

    /**
     * False only when both the month and the day of the month match the stored date. Example: a
     * stored March 5 and today April 5 counts as a new day because the months differ.
     */
    private boolean isNewRatingDay() {

        boolean isNewDay = false;

        Date newDate = new Date();
        Date lastDate = new Date(ReadingSettings.getLastAccessedDate(this));

        int monthSubstraction = getMonth(lastDate) - getMonth(newDate);
        int daySubtraction = getDayOfMonth(newDate) - getDayOfMonth(lastDate);

        if(monthSubstraction == 0 && daySubtraction == 0) {
            isNewDay = false;
        } else {
            isNewDay = true;
        }

        return isNewDay;
    }

    /**
     * A missing key reads as 1, so the first increment stores 2. After saving, the prompt check
     * runs unless the user chose never to be asked again.
     */
    private void incrementRatingCounter(String key) {

        int dayCount = getSharedPreferences("force_update_rating_preferences",
                Context.MODE_PRIVATE)
                .getInt(key, 1);

        dayCount++;
        saveRatingCount(key, dayCount);

        if(!ReadingSettings.isNeverAskAgain(this))
            maybeShowRating(dayCount, key);
    }

    private void saveRatingCount(String key, int counter) {

        getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE)
                .edit()
                .putInt(key, counter)
                .apply();
    }

    /**
     * Stores 1, the same value a missing key reads as, so the next increment gives 2.
     */
    private void resetRatingCounter(String key) {

        saveRatingCount(key, 1);
    }

    /**
     * A consecutive counter above 4 launches the rating screen on every new consecutive day. A
     * non-consecutive counter above 9 is lowered by 2 before launching. Example: 10 is saved as 8,
     * the next new day gives 9, and the day after gives 10 and launches again.
     */
    private void maybeShowRating(int days, String type) {

        if(days > 4 && type.equals("ratings_consecutive_days")) {
            RatingsActivity.launchIfEligible(this);
        }
        if(days > 9 && type.equals("ratings_non_consecutive_days")) {
            days -= 2;
            saveRatingCount(type, days);
            RatingsActivity.launchIfEligible(this);
        }
    }

    /**
     * Calendar uses the default time zone, so the day depends on the device setting.
     */
    private int getDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.MONTH counts from 0, which does not matter here because only differences between
     * months are used.
     */
    private int getMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH);
    }

    //FETCH JSON BANNER

    final private class BannerFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * Builds the popup URL from ApiUrls.getWebservicesUrl(), sets up a GET with a 10-second
         * read and 15-second connect timeout, and reads the body line by line. Each failure along
         * the way is printed and the next step is tried. The result is an empty string when no
         * stream opens.
         */
        @Override
        protected String doInBackground(Void... params) {

            Log.d("async"," 2 " );

            URL url = null;
            try {
                url = new URL(ApiUrls.getWebservicesUrl() + "/catalog/user/popup");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                urlConnection.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoOutput(true);
            try {
                urlConnection.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedReader reader = null;

            try {
                // The body is read from a second stream opened by url.openStream(), not from
                // urlConnection, so the timeouts set above do not apply to this read.
                reader = new BufferedReader(new InputStreamReader(url.openStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty result makes the JSON parse in onPostExecute throw, so the banner keeps its
            // layout state.
            if (reader == null) {
                return "";
            }

            StringBuilder buffer = new StringBuilder();
            String line = "";

            while(true) {
                try {
                    line = reader.readLine();
                    if (line == null) break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                // Each line gets a trailing newline, so a non-empty result ends with "\n".
                buffer.append(line + "\n");
            }

            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String jsonData = buffer.toString();

            System.out.println("JSON: " + jsonData);

            return jsonData;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
            Log.d("async"," 1 " );


        }

        /**
         * Expects the keys "show", "message" (HTML), "canClose" and "url". A missing key or bad
         * JSON throws JSONException before any visibility change, so the banner stays as laid out.
         * Example: show true and canClose false make the banner visible with the close button
         * gone, and tapping the banner opens the url.
         */
        @Override
        protected void onPostExecute(String jsonData) {
            super.onPostExecute(jsonData);

            final Button closeButton = (Button) findViewById(AppResources.IdRes.button_close_banner);
            final LinearLayout bannerView = (LinearLayout) findViewById(AppResources.IdRes.view_banner);
            TextView bannerTextView = (TextView) findViewById(AppResources.IdRes.text_banner);
            Spanned bannerText;
            int show, canClose;
            final String url;

            Log.d("async"," 4 " );

            try {
                JSONObject bannerJSON = new JSONObject(jsonData);

                // The booleans are turned into 1 or 0 and then compared with 1 below.
                show = bannerJSON.getBoolean("show") ? 1 : 0;

                // Html.fromHtml turns the message's markup into styled text for the banner's
                // TextView.
                bannerText = Html.fromHtml(bannerJSON.getString("message"));

                canClose = bannerJSON.getBoolean("canClose") ? 1 : 0;

                url = bannerJSON.getString("url");

                // The close button hides the whole banner, not only the button. The listener is
                // set even when the button ends up GONE.
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        bannerView.setVisibility(View.GONE);
                    }
                });

                if(show == 1){
                    bannerView.setVisibility(View.VISIBLE);
                    bannerTextView.setText(bannerText);
                    if(canClose==1){
                        closeButton.setVisibility(View.VISIBLE);
                    } else closeButton.setVisibility(View.GONE);
                    // The URL is read before this listener is made, so tapping the banner opens
                    // that exact address through ACTION_VIEW.
                    bannerView.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           Intent i = new Intent(Intent.ACTION_VIEW);
                           i.setData(Uri.parse(url));
                           startActivity(i);
                       }
                    });
                } else bannerView.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }


}
