/*
 * Asks the user to rate the app. Each of three buttons logs an analytics event and closes the
 * screen. Rating and "never ask again" both set the never-ask-again setting, and rating also opens
 * the market page. launchIfEligible starts the screen only when a network is available.
 */
package com.beldaza.reader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.NetworkUtil;

public class RatingsActivity extends Activity {
    private TextView likeItTextView;
    private Button skipButton;
    private Button rateAppButton;
    private Button neverAskAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_ratings);

        likeItTextView = (TextView) findViewById(AppResources.IdRes.like_it_textView);
        // The app name is put into the prompt's format string, so a single string resource works
        // for every shop.
        String likeItText = String.format(getResources().getString(AppResources.StringRes.ratings_like_it_textView), getResources().getString(AppResources.StringRes.app_name));
        likeItTextView.setText(likeItText);

        skipButton = (Button) findViewById(AppResources.IdRes.skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same string resource is passed as both the action and the label of the
                // event.
                AnalyticsTracker.trackEvent(RatingsActivity.this, ShopConfig.getInstance(RatingsActivity.this),
                        AppResources.StringRes.analytics_event_rating_app,
                        AppResources.StringRes.analytics_event_rating_app_skip,
                        AppResources.StringRes.analytics_event_rating_app_skip);

                finish();
            }
        });

        rateAppButton = (Button) findViewById(AppResources.IdRes.rate_app_button);
        rateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The never-ask-again flag is set before the market page opens, so it stays set
                // even if the user leaves the store without rating.
                ReadingSettings.setNeverAskAgain(getApplicationContext());
                MainAppActivity.openMarketPage(getApplicationContext());

                AnalyticsTracker.trackEvent(RatingsActivity.this, ShopConfig.getInstance(RatingsActivity.this),
                        AppResources.StringRes.analytics_event_rating_app,
                        AppResources.StringRes.analytics_event_rating_app_rate,
                        AppResources.StringRes.analytics_event_rating_app_rate);

                finish();
            }
        });

        neverAskAgainButton = (Button) findViewById(AppResources.IdRes.never_ask_again);
        neverAskAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadingSettings.setNeverAskAgain(getApplicationContext());

                AnalyticsTracker.trackEvent(RatingsActivity.this, ShopConfig.getInstance(RatingsActivity.this),
                        AppResources.StringRes.analytics_event_rating_app,
                        AppResources.StringRes.analytics_event_rating_app_never_ask_me_again,
                        AppResources.StringRes.analytics_event_rating_app_never_ask_me_again);
                finish();
            }
        });


        // The screen view is logged once for each creation of the activity.
        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), AppResources.StringRes.analytics_screen_rating_app);
    }

    public static void launchIfEligible(Context ctx) {
        // Without a network the prompt is not shown at all, so the user is never sent to a market
        // page that cannot load.
        if (NetworkUtil.isNetworkAvailable(ctx)) {
            ctx.startActivity(new Intent(ctx, RatingsActivity.class));
        }
    }
}
