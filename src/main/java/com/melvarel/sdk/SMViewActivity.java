/*
 * Shows a message's content in an SMWebView placed inside sm_view_container. The content is an
 * image wrapped in generated HTML, inline HTML, or a web page loaded from the message's URL.
 * setupWebView, reached through applyNotificationTitle, builds the web view once and attaches it
 * to the current container. A configuration change reloads the layout and reattaches the same
 * view, so the page is not reloaded. For URL messages, back and forward menu items follow the web
 * view's history.
 */
package com.melvarel.sdk;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Activity displaying the content of a message: an image, HTML or a web page.
 */
public class SMViewActivity extends MainActivity {

    /**
     * Reassigned on every setupWebView, since a configuration change inflates a new container.
     */
    RelativeLayout container;

    /**
     * Created once and then moved into each new container.
     */
    SMWebView webView;

    SMWebView createWebView() {
        return new SMWebView(this);
    }

    RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    WebChromeClient createChromeClient() {
        return new WebChromeClient();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.createLayout(savedInstanceState, R.layout.activity_view);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = superOnCreateOptionsMenu(menu);
        // Navigation items are shown only for URL messages.
        if (inAppMessage != null && inAppMessage.messageType == SMMessageType.Url) {
            menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
        }
        return ret;
    }

    public boolean superOnCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int itemId = item.getItemId();
        // Up closes the activity without sending any event.
        if (itemId == android.R.id.home) {
            finish();
        } else {
            if (itemId == R.id.sm_action_navigation_back) {
                goBack();
            } else if (itemId == R.id.sm_action_navigation_forward) {
                goForward();
            } else {
                onButtonSelected(itemId);
            }
            // Back and forward also pass through the base handler, whose result is returned.
            ret = onOptionsItemSelectedBase(item);
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(webView != null) {
            // The view is detached from the old container first, because addView in setupWebView
            // throws if the view still has a parent.
            container.removeView(webView);
        }
        onConfigurationChangedBase(newConfig);
        // applyNotificationTitle then reaches setupWebView, which attaches the existing web view
        // to the new container without loading it again.
        setContentView(R.layout.activity_view);
        applyNotificationTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        callSuperOnSaveInstanceState(outState);
        if (webView != null) {
            // Web history and page state are written into the same bundle as the activity state.
            webView.saveState(outState);
        }
    }

    void callSuperOnSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        callSuperOnRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    void callSuperOnRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    void applyNotificationTitle() {
        callSuperApplyNotificationTitle();
        setupWebView();
    }

    void callSuperApplyNotificationTitle() {
        super.applyNotificationTitle();
    }

    void setupWebView() {
        container = findViewById(R.id.sm_view_container);
        // Content is loaded only when the view is first created; later calls just attach it.
        if (webView == null) {
            RelativeLayout.LayoutParams params = createLayoutParams();
            webView = createWebView();
            webView.setLayoutParams(params);
            if (inAppMessage != null) {
                if (inAppMessage.messageType == SMMessageType.Image) {
                    webView.loadImage(inAppMessage.content.toString());
                } else if (inAppMessage.messageType == SMMessageType.Html) {
                    webView.loadData(inAppMessage.content.toString(), "text/html; charset=UTF-8", "UTF-8");
                } else {
                    // Only URL content gets JavaScript, a Chrome client, and a client that
                    // refreshes the navigation items on each resource load.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onLoadResource(WebView view, String url) {
                            updateNavigationButtons();
                        }
                    });
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebChromeClient(createChromeClient());
                    webView.loadUrl(inAppMessage.content.toString());
                }
            }
        }
        container.addView(webView);
    }

    void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    void goForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    void updateNavigationButtons() {
        if (webView != null) {
            setNavigationEnabled(R.id.sm_action_navigation_back, webView.canGoBack());
            setNavigationEnabled(R.id.sm_action_navigation_forward, webView.canGoForward());
        }
    }

    void setNavigationEnabled(int id, boolean enabled) {
        // Disabled items are tinted with disabledColor; when no menu has been inflated yet,
        // nothing changes.
        int color = enabled ? textColor : disabledColor;
        if (menu != null) {
            MenuItem menuItem = menu.findItem(id);
            menuItem.setEnabled(enabled);
            menuItem.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

}
