/*
 * Lists the current user's name, email, masked password and, in premium-catalog shops,
 * subscription status as preference summaries. onCreate locks portrait, sets up the action bar,
 * stores the activity in a static context and logs the screen. onPostCreate then removes the
 * list's side padding and builds the preferences. onDestroy clears the static context only when it
 * still points at the instance being destroyed.
 */
package com.beldaza.reader.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.AppCompatPreferenceActivity;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ViewUtil;

/**
 * Presents the account settings of the current user in a single list.
 */
public class UserSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Determines whether to always show the simplified settings UI, where
     * settings are presented in a single list. Always true.
     */
    private static boolean isSinglePane(Context ctx) {
        return true;
    }

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context ctx) {
        // Masks out the screen-size bits and compares them with XLARGE; for example, a LARGE
        // screen fails the test and an XLARGE one passes.
        return ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Read when the subscription summary is built. It is cleared only by the instance it refers
     * to, so a newer instance keeps its reference when an older one is destroyed.
     */
    private static Context activityContext;

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary(newValue.toString());
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShopConfig.lockPortrait(this);

        setupActionBar();

        activityContext = this;

        // log in analytics
        AnalyticsTracker.trackScreen(this,
                ShopConfig.getInstance(this), AppResources.StringRes.analytics_screen_settings_user_info);
    }


    private void setupActionBar() {
        ViewUtil.setupActionBar(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button closes the screen, and the event is still passed on to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        View list = findViewById(android.R.id.list);

        // The padding step is skipped when no view has the list id.
        if (list != null) {
            // Left and right padding of the list and its parent are set to zero, and top and
            // bottom are kept, so the rows reach the screen edges.
            list.setPadding(0, list.getPaddingTop(), 0, list.getPaddingBottom());
            ViewGroup parent = (ViewGroup) list.getParent();
            parent.setPadding(0, parent.getPaddingTop(), 0, parent.getPaddingBottom());
        }

        loadUserPreferences();
    }

    @Override
    public void finish() {
        super.finish();
        // A transition with zero animations makes every close instant, including the one from the
        // home button.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (activityContext == this) {
            activityContext = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the user settings preferences and, when the shop has a premium
     * catalog, the subscription status
     */
    private void loadUserPreferences() {
        if (isSinglePane(this)) {
            addPreferencesFromResource(AppResources.XmlRes.pref_user_configuration);

            PreferenceScreen screen = getPreferenceScreen();

            // load and setup name summary
            Preference namePreference = findPreference(getString(AppResources.StringRes.pref_key_user_category_name_string));

            // load and setup email summary
            Preference emailPreference = findPreference(getString(AppResources.StringRes.pref_key_user_category_email_string));

            // and password
            Preference passwordPreference = findPreference(getString(AppResources.StringRes.pref_key_user_category_password_string));

            if (User.getInstance().isLoggedIn()) {
                // Name and surname are joined with a space, and the password summary is a fixed
                // mask rather than the stored password.
                namePreference.setSummary((User.getInstance().getName() + " " + User.getInstance().getSurname()));
                emailPreference.setSummary(User.getInstance().getEmail());
                passwordPreference.setSummary("******");
            } else {
                // For a logged-out user the entries stay in the list but are disabled and keep
                // their default summaries.
                namePreference.setEnabled(false);
                emailPreference.setEnabled(false);
                passwordPreference.setEnabled(false);
            }

            //load and setup subscription summary
            Preference subscriptionPreference = findPreference(getString(AppResources.StringRes.pref_key_user_category_subscription_status_string));
            // Without a premium catalog the subscription entry is removed from the screen rather
            // than disabled.
            if (getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
                subscriptionPreference.setSummary(ViewUtil.createSubscriptionController(activityContext, null).getStatusMessage(activityContext));
            } else {
                screen.removePreference(subscriptionPreference);
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // isSinglePane returns true, so this always returns false and the settings never show as a
        // multi-pane layout.
        return isLargeScreen(this) && !isSinglePane(this);
    }
}
