/*
 * Shows a landing screen that offers to install another app or to carry on in this one, with the
 * orientation locked to portrait at creation. The download button logs an analytics event and
 * opens the store page for a package name read from a string resource. The login button logs a
 * different event and only finishes this activity. Each resume logs a screen view, so returning
 * from the store counts again.
 */
package com.beldaza.reader.migration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.util.AnalyticsTracker;

public class NubicoMigrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_nubico_migration);

        // Locked right after the layout is set, before any listener is attached.
        ShopConfig.lockPortrait(this);

        findViewById(AppResources.IdRes.nubico_migration_download_nubico2_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both click handlers pass the same resource id in their last two
                        // arguments, with the category and screen ids shared.
                        AnalyticsTracker.trackEvent(NubicoMigrationActivity.this,
                                ShopConfig.getInstance(NubicoMigrationActivity.this),
                                AppResources.StringRes.analytics_event_landing_native,
                                AppResources.StringRes.analytics_event_landing_native_download_new_app,
                                AppResources.StringRes.analytics_event_landing_native_download_new_app);
                        openStore();
                    }
                });

        findViewById(AppResources.IdRes.nubico_migration_proceed_to_login_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsTracker.trackEvent(NubicoMigrationActivity.this,
                                ShopConfig.getInstance(NubicoMigrationActivity.this),
                                AppResources.StringRes.analytics_event_landing_native,
                                AppResources.StringRes.analytics_event_landing_native_go_to_landing,
                                AppResources.StringRes.analytics_event_landing_native_go_to_landing);
                        // Nothing is started here, and finish only removes this screen from the
                        // back stack.
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking in onResume rather than in onCreate logs a view each time the screen comes back
        // to the front, for example after the user leaves for the store and returns.
        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this),
                AppResources.StringRes.analytics_screen_landing_native);
    }

    private void openStore() {
        String nubico2PackageName = getString(AppResources.StringRes.nubico2_package_name);
        try {
            // The market scheme needs an installed app that handles it, and when none resolves,
            // the ActivityNotFoundException sends the same package id to the web store URL
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + nubico2PackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/" +
                            "apps/details?id=" + nubico2PackageName)));
        }
    }
}
