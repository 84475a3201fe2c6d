/*
 * Opens the shop's premium subscription page in a WebView and returns whether the subscription
 * finished. It first obtains a token asynchronously through TokenTask, then builds the landing URL
 * from account, device and locale values and loads it. A WebViewClient watches navigation for the
 * completion address; when it appears, the client sets subscriptionComplete and finishes with
 * RESULT_OK. Back also finishes with RESULT_OK and carries the flag as it stands, which is false
 * unless the completion address was reached.
 */
package com.beldaza.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.beldaza.reader.R;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.booklanguage.TokenTask;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.IOUtil;

public class BuyPremiumSubscriptionActivity extends Activity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Becomes true only when shouldOverrideUrlLoading detects the completion URL.
     * completeSubscription returns it as the subscription_complete extra.
     */
    private boolean subscriptionComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_view_new);

        webView = (WebView) findViewById(R.id.shop_view_new_webview);
        progressBar = (ProgressBar) findViewById(R.id.shop_view_new_progressbar);
        progressBar.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The subscription flow ends when the shop redirects to its completion URL
                boolean result = false;
                // Returning true keeps the WebView from loading the completion page while the
                // activity finishes. Every other URL returns false and loads in place.
                if (url.contains("deviceType=android&shopMode=subscription")) {
                    result = true;
                    subscriptionComplete = true;
                    completeSubscription();
                }

                return result;
            }

        });

        loadSubscriptionPage();
    }

    private void loadSubscriptionPage() {
        // The page is loaded only when onTokenReceived is called back with the token; until then
        // the progress bar stays visible.
        TokenTask tokenTask = new TokenTask(this) {
            @Override
            public void onTokenReceived(String token) {
                loadLandingPage(token);
            }
        };
        tokenTask.executeOnQueue(new Void[0]);
    }

    private void loadLandingPage(final String token) {
        String url = buildLandingUrl(token);
        // The progress bar is hidden as soon as loading starts, not when the page has finished
        // loading.
        progressBar.setVisibility(View.GONE);
        webView.loadUrl(url);
    }

    private String buildLandingUrl(final String token) {
        ShopConfig config = ShopConfig.getInstance(this);

        String serialNumber = config.getAppKey();
        String deviceType = ShopConfig.getPlatform();
        String email = User.getInstance().getEmail();
        String language = config.getCurrentLocale().getLanguage();
        String deviceModelHash = config.getDeviceInfoHash();
        String appVersionHash = config.getVersionHash();
        String osVersionHash = config.getOsVersionHash();

        String landingPageUrl = ApiUrls.getShopUrl(this);

        // Only the token and the email are URL-encoded; the other values are appended exactly as
        // returned. The result is the shop URL followed by /user/landing-subscribe and the query
        // from token through osVersion.
        landingPageUrl += "/user/landing-subscribe?token=" + IOUtil.urlEncode(token)
                + "&serialNumber=" + serialNumber
                + "&deviceType=" + deviceType
                + "&email=" + IOUtil.urlEncode(email)
                + "&language=" + language
                + "&deviceModel=" + deviceModelHash
                + "&appVersion=" + appVersionHash
                + "&osVersion=" + osVersionHash;

        return landingPageUrl;
    }

    @Override
    public void onBackPressed() {
        // Back finishes at once and reports the current completion flag, instead of going back
        // within the WebView history.
        completeSubscription();
    }

    public void completeSubscription() {
        progressBar.setVisibility(View.GONE);
        Intent i = new Intent();
        i.putExtra("subscription_complete", subscriptionComplete);
        setResult(Activity.RESULT_OK, i);
        finish();
    }
}
