/*
 * Shows read-only application information in a preference list. After the view is created, the
 * list padding is cleared and the entries from the XML resource get summaries for app name,
 * installation id, version, the logged-in user's folder size and device storage. Debuggable builds
 * also get non-selectable rows with build and endpoint details, added to a group found by key.
 * isSinglePane returns true for every context, so the single-list layout is always used and
 * onIsMultiPane always reports false.
 */
package com.beldaza.reader.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.R;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.AppCompatPreferenceActivity;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.ViewUtil;

import java.util.ArrayList;

public class AppInfoSettingsActivity extends AppCompatPreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            preference.setSummary(value.toString());
            return true;
        }
    };

    /**
     * Set to this activity in onCreate. populatePreferences reads resources and package data
     * through it, so that method must not run before onCreate.
     */
    private Context activityContext;

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout and compares them with the extra-large
        // constant, so this is true only for extra-large screens or larger.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns true regardless of context, which fixes both populatePreferences and onIsMultiPane
     * to the one-pane layout.
     */
    private static boolean isSinglePane(Context context) {
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShopConfig.lockPortrait(this);

        setupActionBar();
        activityContext = this;
        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), R.string.analytics_screen_settings_information);
    }


    private void setupActionBar() {
        ViewUtil.setupActionBar(getSupportActionBar());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen, but the call still falls through to the superclass, and
        // its return value is passed on.
        if (id == android.R.id.home) {
            finish();
        }


        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // android.R.id.list is the list view of the preference layout. Only the left and right
        // padding of the list and its parent are zeroed; top and bottom values are kept.
        View listView = findViewById(android.R.id.list);
        if (listView != null) {
            listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
            ViewGroup parent = (ViewGroup) listView.getParent();
            parent.setPadding(0, parent.getPaddingTop(), 0, parent.getPaddingBottom());
        }
        // Called after the padding change on every onPostCreate, so a recreated activity adds the
        // preference resource and all summaries again.
        populatePreferences();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the window transition whenever the screen
        // closes, including through the home button.
        overridePendingTransition(0, 0);
    }

    private void populatePreferences() {
        if (isSinglePane(AppInfoSettingsActivity.this)) {
            addPreferencesFromResource(R.xml.pref_app_info_configuration);

            getPreferenceScreen();

            Resources resources = activityContext.getResources();
            // The app name is looked up by resource name in the running package, so whatever
            // string is named app_name in the installed package is shown.
            String appName = resources.getText(resources.getIdentifier("app_name", "string", activityContext.getPackageName())).toString();
            String accountId = InstallationKeys.getInstallationId();
            String version = getVersionName(activityContext);
            // Stays empty when no user is logged in, so the storage row then shows a blank
            // summary.
            String internalAppStorage = "";
            if (User.getInstance().isLoggedIn()) {
                // Measures the logged-in user's folder on disk, then turns the byte count into a
                // short readable size such as kilobytes or megabytes.
                long cacheSize = IOUtil.sizeOf(User.getInstance().getUserDir(activityContext));

                internalAppStorage = Formatter.formatFileSize(activityContext, cacheSize);
            }

            // Each lookup depends on the key string matching a key in pref_app_info_configuration,
            // because setSummary is called on the result directly.
            Preference appNamePreference = findPreference(getString(R.string.pref_key_app_info_category_app_name_string));
            appNamePreference.setSummary(appName);

            Preference accountIdPreference = findPreference(getString(R.string.pref_key_app_info_category_account_id_string));
            accountIdPreference.setSummary(accountId);

            Preference versionPreference = findPreference(getString(R.string.pref_key_app_info_category_version_string));
            versionPreference.setSummary(version);

            Preference storagePreference = findPreference(getString(R.string.pref_key_app_info_category_storage_string));
            storagePreference.setSummary(internalAppStorage);

            Preference deviceStoragePreference = findPreference(getString(R.string.pref_key_app_info_category_device_storage_string));
            // The first argument is passed through as given to formatSize.
            deviceStoragePreference.setSummary(User.getInstance().formatSize(2, activityContext));

            // The debug rows are collected first and then appended to the group in list order.
            // They therefore appear after the XML entries, in the order created here.
            if (ShopConfig.getInstance(this).isDebuggable()) {
                ArrayList<Preference> preferences = new ArrayList<>();
                PreferenceGroup parentPreference = (PreferenceGroup) findPreference(getString(R.string.pref_key_app_info_category_group));
                // The build time and commit identifier are fixed strings in the code, not values
                // read at runtime.
                preferences.add(createInfoPreference("build_time", "Mon Jul 26 20:54:03 CEST 2021"));
                preferences.add(createInfoPreference("git_sha", "7f6a9b2"));
                preferences.add(createInfoPreference("analytics_appName", getString(R.string.analytics_appName)));
                // Boolean resources are shown as the text true or false.
                preferences.add(createInfoPreference("isIBiblio", String.valueOf(getResources().getBoolean(R.bool.isIBiblio))));
                preferences.add(createInfoPreference("landingPageURL", ApiUrls.getLandingPageUrl(this)));
                preferences.add(createInfoPreference("webservicesURL", ApiUrls.getWebservicesUrl()));
                preferences.add(createInfoPreference("shopURL", ApiUrls.getShopUrl(this)));
                preferences.add(createInfoPreference("has_ratings_enabled", String.valueOf(getResources().getBoolean(R.bool.has_ratings_enabled))));
                preferences.add(createInfoPreference("shop", getString(R.string.shop)));
                preferences.add(createInfoPreference("shop_supported_locales", getString(R.string.shop_supported_locales)));
                preferences.add(createInfoPreference("shop_has_premium_catalog", String.valueOf(getResources().getBoolean(R.bool.shop_has_premium_catalog))));
                for (Preference pref : preferences) {
                    parentPreference.addPreference(pref);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Because isSinglePane always returns true, this is always false.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Reads versionName from the installed package info. If the package lookup fails, the stack
     * trace is printed and an empty string is returned.
     */
    private String getVersionName(Context context) {
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Builds a row with a fixed layout that cannot be selected, so tapping it does nothing. The
     * title is the raw key text given by the caller.
     */
    private Preference createInfoPreference(String title, String summary) {
        Preference pref = new Preference(this);
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setSelectable(false);
        pref.setLayoutResource(R.layout.pref_item_layout);
        return pref;
    }

}
