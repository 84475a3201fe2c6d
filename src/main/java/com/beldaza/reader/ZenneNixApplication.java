/*
 * Sets up process-wide services once when the app process starts, before any activity runs.
 * Analytics comes first because error reporting is initialised with it. The push messaging SDK is
 * then configured and started, WebView inspection is enabled for debuggable builds, and the
 * installation keys, shop configuration and reader settings are loaded. Finally, a crash handler
 * is chained in front of the existing one. The shop locale is applied after the shop configuration
 * exists, and again on each configuration change, so the shop follows the user's chosen language.
 */
package com.beldaza.reader;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import com.beldaza.reader.activities.LoginActivity;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.core.util.IOUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMRemoteMessageDisplayType;
import com.melvarel.sdk.SMSettings;

public class ZenneNixApplication extends Application {
    /**
     * The Firebase analytics instance
     */
    private FirebaseAnalytics analytics;

    /**
     * The shop configuration manager
     */
    protected ShopConfig shopConfig;

    /**
     * The reader settings
     */
    protected ReaderSettings readerSettings;

    @Override
    public void onCreate() {
        // Obtained first because ErrorReporter.init below takes this instance.
        analytics = FirebaseAnalytics.getInstance(this);

        SMSettings smSettings = new SMSettings();
        smSettings.WebServiceUrl = getString(R.string.sm_web_service_url);
        smSettings.ClientId = "YOUR_CLIENT_ID";
        smSettings.PrivateKey = "YOUR_PRIVATE_KEY";
        smSettings.RemoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;

        SMManager.DEBUG = false;
        SMManager.getInstance().start(smSettings, this);

        // Tapping a push notification opens the login screen.
        SMManager.NOTIFICATION_ACTIVITY = LoginActivity.class;

        SMManager.getInstance().setNotificationSmallIcon(AppResources.DrawableRes.ic_cloud_push_notifications);
        SMManager.getInstance().setNotificationLargeIcon(AppResources.DrawableRes.ic_launcher);

        super.onCreate();

        ErrorReporter.init(this, analytics);
        debugFlag = false;

        // Enable WebView debugging for API version 19 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The FLAG_DEBUGGABLE bit is set only for builds marked debuggable, so release builds
            // never turn on WebView inspection.
            boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

            if (isDebuggable) {
                // Lets DevTools attach to every WebView in this process, which is why it stays
                // behind the debuggable check.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        InstallationKeys.init(getApplicationContext());
        shopConfig = ShopConfig.getInstance(this);
        readerSettings = ReaderSettings.loadSettings(getApplicationContext());
        // Must follow the two lines above: refreshSettings dereferences shopConfig, which is
        // null until ShopConfig.getInstance returns.
        refreshSettings();

        // Captured before it is replaced, so the new handler can pass each crash on to the
        // previous one.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The throwable is logged first and then handed to the previous handler, so the
                // platform's usual crash handling still runs; with no previous handler the crash
                // is only logged.
                IOUtil.logThrowable(throwable, ZenneNixApplication.this);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);

        // Reapplies the user's stored language to the shop configuration, so a rotation or system
        // locale change does not leave the shop on a different locale.
        refreshSettings();
    }

    /**
     * Refresh the shop settings
     */
    public void refreshSettings() {

        // refresh the shop configuration
        shopConfig.setLocale(User.getInstance().getLanguage());
    }

    /**
     * Change the global debug flag.
     *
     * @param debugFlag the new debug flag
     */
    public static void setDebugFlag(boolean debugFlag) {
        // Static, so the value is shared by the whole process and not tied to this instance.
        ZenneNixApplication.debugFlag = debugFlag;
    }

    /**
     * Global debug flag
     */
    private static boolean debugFlag;
}
