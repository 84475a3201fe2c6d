/*
 * Manages an error overlay around a WebView. updateState shows an error text and a retry button
 * when the network is unavailable; otherwise it hides them and runs the retry action. bind must
 * run first, since every other method uses the views it stores. Progress is shown and hidden
 * separately through showProgress and hideProgress.
 */
package com.beldaza.reader.core.view.shared;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.reader.core.util.NetworkUtil;

public class LoadingOverlay {

    protected Context context;
    protected View contentView;
    protected TextView errorTextView;
    protected Button retryButton;
    protected ProgressBar progressBar;
    protected WebView webView;
    protected Runnable retryAction;
    protected View.OnTouchListener touchListener;

    public void bind(Context pContext, View pView, TextView pErrorTextView, Button pButton, ProgressBar pProgressBar, WebView pWebView, Runnable pRetryAction, View.OnTouchListener pTouchListener) {

        this.context = pContext;
        this.contentView = pView;
        this.errorTextView = pErrorTextView;
        this.retryButton = pButton;
        this.progressBar = pProgressBar;
        this.webView = pWebView;
        this.retryAction = pRetryAction;
        this.touchListener = pTouchListener;

        // A retry tap with network available runs showContent; without network, the progress bar
        // flashes for one second and the error stays visible.
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    showContent();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                }
            }
        });

        // The touch listener is optional and, when given, is set only on the retry button.
        if (pTouchListener!=null) {
            pButton.setOnTouchListener(pTouchListener);
        }
    }

    public void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    public void updateState() {
        this.progressBar.setVisibility(View.INVISIBLE);
        if (! NetworkUtil.isNetworkAvailable(this.context)) {
            showError();
        }
        else {
            showContent();
        }
    }

    /**
     * Hides the overlay views and the WebView itself, then runs the retry action; the WebView is
     * not made visible here.
     */
    private void showContent() {
        this.contentView.setVisibility(View.INVISIBLE);
        this.errorTextView.setVisibility(View.INVISIBLE);
        this.retryButton.setVisibility(View.INVISIBLE);
        this.webView.setVisibility(View.INVISIBLE);
        this.retryAction.run();
    }

    /**
     * Shows the container, error text and retry button; unlike showContent, it does not run
     * retryAction.
     */
    private void showError() {
        this.contentView.setVisibility(View.VISIBLE);
        this.errorTextView.setVisibility(View.VISIBLE);
        this.retryButton.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.INVISIBLE);
    }
}
