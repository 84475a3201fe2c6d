/*
 * Decides at start-up whether a logged-in user goes straight to the main app, and otherwise shows
 * a remote login and registration page in a web view. onCreate builds the page URL from shop and
 * device identifiers, adding the name, surname and email that a wizard intent may supply. The
 * action bound to the loading overlay runs onMigrationChecked. That method opens the main app,
 * starts a migration check whose callback loads the page, or loads the page directly. The web view
 * client catches custom-scheme URLs that finish registration, and after each load it runs a user
 * sync whose outcome picks the page or the error view. A 15-second timer and the timedOut and
 * registrationDone flags are shared by the timer, the client and the overlay action.
 */
package com.beldaza.reader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.sync.check.UserSyncTask;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.util.ServerErrorException;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.shared.BQWebView;
import com.beldaza.reader.core.view.shared.LoadingOverlay;
import com.beldaza.reader.core.view.shared.ReaderWebViewClient;
import com.beldaza.reader.migration.EnabledCheckTask;
import com.beldaza.reader.migration.NubicoMigrationActivity;

import java.util.Date;

public class LoginActivity extends Activity {

    /**
     * Full login URL with its query string, built once in onCreate and loaded again by every call
     * to loadLoginPage.
     */
    private String webUrl;

    //Wizard on boarding
    private String wizardName;
    private String wizardSurname;
    private String wizardEmail;

    /**
     * Sent to the main app as the "error_isbn" extra by both openMainApp and completeRegistration.
     */
    private String errorIsbn;

    /**
     * The same instance is handed to LoginWebViewClient and bound to the offline views in
     * onCreate.
     */
    protected LoadingOverlay loadingOverlay = new LoadingOverlay();

    // Wizard intent
    private final String wizardAction = "bq.intent.action.WIZARD";
    private final String wizardNameExtra = "paramWizardName";
    private final String wizardSurnameExtra = "paramWizardSurname";
    private final String wizardEmailExtra = "paramWizardEmail";

    BQWebView webView;
    /**
     * Set when the activity is about to close, after wizard registration or a wizard-launched
     * failure; onPageFinished clears it once and skips its sync.
     */
    private boolean registrationDone = false;
    // Flag identifying that the user reached this screen from the Wizard App
    private boolean launchedFromWizard = false;

    /**
     * A URL with this scheme and the "finish" authority closes the activity; any other authority
     * under this scheme completes registration from its name, email and action query parameters.
     */
    private final String scheme = "beldaza";
    private final String nameParam = "name";
    private final String emailParam = "email";
    private final String actionParam = "action";
    private final String authorityFinish = "finish";

    /**
     * Becomes true when the timer fires or a load error arrives, so onPageFinished shows the error
     * view instead of syncing; the overlay action clears it before trying again.
     */
    private boolean timedOut = false;
    private final long timeoutMillis = 15000;
    /**
     * The tick interval equals the total, so the timer fires once, after 15000 ms; loadLoginPage
     * starts it and onPageFinished cancels it.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(timeoutMillis, timeoutMillis) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            webView.stopLoading();
            timedOut = true;

            // A wizard-launched screen closes instead of showing the error page, and
            // registrationDone makes any later onPageFinished skip its work.
            if (launchedFromWizard) {
                registrationDone = true;
                finish();
            }
        }
    };

    View loginFalseWebPage;
    TextView noNetworkText;
    Button tryAgainButton;
    ProgressBar waitProgressBar;

    /**
     * The overlay action passes this task to onMigrationChecked.
     */
    private final EnabledCheckTask migrationTask = new EnabledCheckTask(new MigrationCallback());


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Small screens use the shop's portrait lock, and larger ones are pinned to whichever
        // orientation they have at creation.
        if(ShopConfig.isSmallScreen(this)){
            ShopConfig.lockPortrait(this);
        } else {
            if(ShopConfig.isLandscape(this)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            String action = startIntent.getAction();
            String type = startIntent.getType();

            // Only an intent with the wizard action and a text/plain type counts as a wizard
            // hand-over; any extra it lacks stays null.
            if (action != null && type != null && action.equals(wizardAction)
                    && type.equals("text/plain")) {
                wizardName = startIntent.getStringExtra(wizardNameExtra);
                wizardSurname = startIntent.getStringExtra(wizardSurnameExtra);
                wizardEmail = startIntent.getStringExtra(wizardEmailExtra);
                launchedFromWizard = true;
            }
        }

        // Same test as in onMigrationChecked: an epoch last-sync date means the user has never
        // synced, and such a user also needs a network. openMainApp finishes the activity, but the
        // rest of onCreate still runs.
        if (User.getInstance().isLoggedIn()
                && ((User.getInstance().getLastSyncDate().compareTo(new Date(0)) != 0)
                || (NetworkUtil.isNetworkAvailable(this)))) {
            openMainApp();
        }

        ShopConfig sc = ShopConfig.getInstance(this);

        String userAppKey = sc.getAppKey();
        String deviceType = ShopConfig.getPlatform();
        // The installation public key goes through NumberUtils.encode and is then URL-encoded,
        // because it is placed in the query string.
        String publicKey = IOUtil.urlEncode(NumberUtils.encode(InstallationKeys.getPublicKeyEncoded()));
        String language = sc.getCurrentLocale().getLanguage();
        String deviceModel = sc.getDeviceInfoHash();

        String appVersion = sc.getVersionHash();
        String osVersion = sc.getOsVersionHash();
        String serialNumber = android.os.Build.SERIAL;

        // values coming from another app are encoded so they cannot add query parameters
        String name = wizardName != null ? Uri.encode(wizardName) : "";
        String surname = wizardSurname != null ? Uri.encode(wizardSurname) : "";
        String email = wizardEmail != null ? Uri.encode(wizardEmail) : "";

        // Example: with no wizard extras the query carries "&name=&surname=&email=" with empty
        // values and ends with appLaunchedFromWizard=false.
        String params = "?serialNumber=" + userAppKey +
                "&deviceSerialNumber=" + serialNumber +
                "&deviceType=" + deviceType +
                "&publicKey=" + publicKey +
                "&name=" + name +
                "&surname=" + surname +
                "&email=" + email +
                "&language=" + language +
                "&deviceModel=" + deviceModel +
                "&appVersion=" + appVersion +
                "&osVersion=" + osVersion +
                "&appLaunchedFromWizard=" + launchedFromWizard;

        webUrl = ApiUrls.getLoginUrl(this) + params;

        setContentView(AppResources.LayoutRes.activity_login);

        loginFalseWebPage = findViewById(AppResources.IdRes.login_false_web_page);
        noNetworkText = (TextView) findViewById(AppResources.IdRes.login_false_web_page_no_network);
        tryAgainButton = (Button) findViewById(AppResources.IdRes.login_false_web_page_tryagain_button);
        waitProgressBar = (ProgressBar) findViewById(AppResources.IdRes.login_wait_progressbar);

        // In the wizard flow the offline page gets a black background and no logo.
        if (launchedFromWizard) {
            RelativeLayout root = (RelativeLayout) findViewById(AppResources.IdRes.login_view);
            root.setBackgroundColor(Color.BLACK);
            ImageView logo = (ImageView) findViewById(AppResources.IdRes.login_false_web_page_logo);
            logo.setVisibility(View.GONE);
        }

        webView = (BQWebView) findViewById(AppResources.IdRes.login_webview);
        // The client intercepts registration URLs and, after each load, decides between the page
        // and the error view.
        webView.setWebViewClient(new LoginWebViewClient(this, loadingOverlay));

        // From API 17, scripts in the login page reach JsBridge as the global object "Android".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JsBridge(this), "Android");
        }
        // JavaScript is enabled on every API level, while the bridge is added only from API 17.
        webView.getSettings().setJavaScriptEnabled(true);

        // The runnable clears timedOut before running the start-up decision again, so a new load
        // is judged by its own timer. The touch listener returns false, so the touch still reaches
        // the view after ViewUtil has handled it.
        loadingOverlay.bind(this, loginFalseWebPage, noNetworkText, tryAgainButton, waitProgressBar, webView, new Runnable() {
            public void run() {
                timedOut = false;
                onMigrationChecked(migrationTask);
            }
        }, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent motionEvent) {
                ViewUtil.handleTouchEvent(LoginActivity.this, motionEvent);
                return false;
            }
        });
        loadingOverlay.updateState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int resourceName;
        // The wizard flow reports its own analytics screen name.
        if (launchedFromWizard) {
            resourceName = AppResources.StringRes.analytics_screen_wizard_promotional_landing;
        } else {
            resourceName = AppResources.StringRes.analytics_screen_landing;
        }

        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), resourceName);
    }

    /**
     * A logged-in user goes to the main app when it has synced before or a network is available.
     * Otherwise nothing is loaded here.
     */
    void onMigrationChecked(EnabledCheckTask migrationTask) {
        if (User.getInstance().isLoggedIn()) {
            if ((User.getInstance().getLastSyncDate().compareTo(new Date(0)) != 0) ||
                    (NetworkUtil.isNetworkAvailable(this))) {
                openMainApp();
            }
        } else if (getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
            // A logged-out user in a premium-catalog shop first gets a new migration check, and
            // its MigrationCallback loads the login page when the check ends.
            EnabledCheckTask next = new EnabledCheckTask(new MigrationCallback());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
                // executor is chosen here.
                next.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                next.execute();
            }
        } else {
            loadLoginPage();
        }
    }

    void loadLoginPage() {
        webView.loadUrl(webUrl);
        // The timer starts with every load, so a page that never finishes is stopped and marked as
        // timed out after 15 seconds.
        timeoutTimer.start();
    }

    private void openNubicoMigration() {
        startActivity(new Intent(this, NubicoMigrationActivity.class));
    }

    private void openMainApp() {
        // The isFinishing check prevents a second launch when this is reached again after the
        // activity has already finished, for example from onCreate and then from
        // onMigrationChecked.
        if (!isFinishing()) {
            Intent intent = new Intent(this, MainAppActivity.class);
            // The launching intent's action, data and extras are copied so the main app can act on
            // whatever opened this screen; error_isbn is put last and so replaces any extra with
            // the same key.
            if (getIntent() != null) {
                if (getIntent().getData() != null) {
                    intent.setAction(getIntent().getAction());
                    intent.setData(getIntent().getData());

                }
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());

                }
            }

            intent.putExtra("error_isbn", errorIsbn);
            startActivity(intent);

            this.finish();

        }
    }

    /**
     * Completes the registration process. When launched from the Wizard app, stores the user data
     * and dispatches the registration event to Analytics; otherwise opens the main app as a new
     * user. The activity is finished in both cases.
     */
    private void completeRegistration(String paramEmail, String paramName, String paramAction) {
        if (launchedFromWizard) {

            // Stores the user with a null first argument, the page's email and name, the wizard
            // surname and an epoch sync date, which onCreate and onMigrationChecked read as never
            // synced.
            User.getInstance().setUserInfo(null, paramEmail, paramName, wizardSurname, new Date(0));
            User.getInstance().persist(this);

            AnalyticsTracker.trackEvent(this, ShopConfig.getInstance(this),
                    AppResources.StringRes.analytics_event_bq_nubico,
                    AppResources.StringRes.analytics_event_bq_nubico_wizard_promotional_user_registration,
                    null);

            // Clearing the wizard flag and setting registrationDone makes the next onPageFinished
            // skip its sync while finish() takes effect.
            launchedFromWizard = false;
            registrationDone = true;
        } else {

            Intent intent = new Intent(this, MainAppActivity.class);
            // newUser is put before the copied extras, so a copied extra with the same key would
            // replace it; action and error_isbn are put afterwards and take precedence.
            intent.putExtra("newUser", true);
            if (getIntent() != null) {
                if (getIntent().getData() != null) {
                    intent.setAction(getIntent().getAction());
                    intent.setData(getIntent().getData());
                }
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }

            }
            if (paramAction != null) {
                intent.putExtra("action", paramAction);
            }
            intent.putExtra("error_isbn", errorIsbn);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Hides the loginWebView and shows the offline page with its message and retry button
     */
    private void showErrorView() {
        webView.setVisibility(View.INVISIBLE);
        loginFalseWebPage.setVisibility(View.VISIBLE);
        noNetworkText.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(View.VISIBLE);
    }

    class MigrationCallback implements EnabledCheckTask.EnabledCallback {
        @Override
        public void onEnabledResult(boolean enabled) {
            // Both results load the login page; an enabled result first starts the migration
            // activity on top of this one.
            if (enabled) {
                openNubicoMigration();
            }
            loadLoginPage();
        }
    }

    private class LoginWebViewClient extends ReaderWebViewClient {
        public LoginWebViewClient(Context context, LoadingOverlay loadingOverlay) {
            super(context, loadingOverlay);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Anything the base client handles is never checked against the beldaza scheme.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            } else {
                Uri uri = Uri.parse(url);
                // Custom-scheme URLs return true so the web view does not try to load them; all
                // other URLs return false and load normally.
                if (uri.getScheme().equals(scheme)) {
                    if (uri.getAuthority().equals(authorityFinish)) {
                        finish();
                    } else {
                        // A missing query parameter arrives as null; completeRegistration drops
                        // only a null action.
                        String emailParam = uri.getQueryParameter(LoginActivity.this.emailParam);
                        String nameParam = uri.getQueryParameter(LoginActivity.this.nameParam);
                        String actionParam = uri.getQueryParameter(LoginActivity.this.actionParam);
                        completeRegistration(emailParam, nameParam, actionParam);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Any finished load stops the timeout.
            timeoutTimer.cancel();

            // The load that follows a registration or a wizard close is consumed here without a
            // sync.
            if (registrationDone) {
                registrationDone = false;
            } else {
                if (!timedOut) {
                    UserSyncTask syncTask = new UserSyncTask(LoginActivity.this, false) {
                        boolean requestRejected = false;

                        @Override
                        protected void handleError(Exception e) {
                            // Example: a ServerErrorException whose detail is "UserNotFound"
                            // leaves requestRejected false, so the page is revealed; any other
                            // HttpException shows the error view; an exception that is not an
                            // HttpException only reaches the base handler.
                            if (e instanceof HttpException && !(e instanceof ServerErrorException
                                    && "UserNotFound".equals(((ServerErrorException) e).getDetail()))) {
                                // The server rejected the request, so the error page is shown. A
                                // device that no user has linked yet is the login page's own case.
                                requestRejected = true;
                                showErrorView();
                            }

                            // The base handler runs for every error, after requestRejected has
                            // been set.
                            super.handleError(e);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            super.onPostExecute(result);

                            // Without a rejection the page is shown and the offline page hidden,
                            // even after errors that are not HTTP errors.
                            if (!requestRejected) {
                                webView.setVisibility(View.VISIBLE);
                                loginFalseWebPage.setVisibility(View.INVISIBLE);
                            }
                        }
                    };

                    syncTask.executeOnQueue();
                } else {
                    // A load that timed out or failed ends on the error view, and the overlay
                    // action clears timedOut before the next try.
                    showErrorView();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Marking the load as timed out makes the following onPageFinished show the error view
            // instead of syncing.
            timedOut = true;

            if (launchedFromWizard) {
                // onPageFinished skips its work, since the activity is closing
                registrationDone = true;
                finish();
            }
        }
    }

    @SuppressWarnings("JavaDoc")
    private class JsBridge {
        protected LoginActivity activity;

        public JsBridge(LoginActivity activity) {
            this.activity = activity;
        }

    }
}
