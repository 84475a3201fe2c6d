/*
 * Handles page events for a WebView that reports to a LoadingOverlay: progress is shown when a
 * page starts and hidden 10 ms after it finishes. Certificate errors are put to the user in a
 * dialog. Links marked with a query parameter are sent to another activity instead of being
 * loaded.
 */
package com.beldaza.reader.core.view.shared;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldaza.reader.core.AppResources;

public class ReaderWebViewClient extends WebViewClient {

    protected Context context;
    protected LoadingOverlay loadingOverlay;

    public ReaderWebViewClient(Context pContext, LoadingOverlay pLoadListener) {
        this.context = pContext;
        this.loadingOverlay = pLoadListener;
    }

    /**
     * The positive button proceeds, while the negative button and cancelling the dialog both
     * cancel, so each way out of the dialog answers the handler.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        // The builder takes string resource ids directly for the message and the button labels.
        builder.setMessage(AppResources.StringIds.advice_ssl);
        builder.setPositiveButton(AppResources.StringIds.continue_ssl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(AppResources.StringIds.cancel_ssl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.loadingOverlay.showProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Hide the progress indicator shortly after the page has finished loading
        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadingOverlay.hideProgress();
                            }
                         },
                10
        );
    }

    // Links carrying the _new_window_ query parameter are opened by an external activity
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean stopLoading = false;
        Uri uri = Uri.parse(url);
        if ( uri.isHierarchical() && uri.getQueryParameter("_new_window_") != null ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            view.getContext().startActivity(intent);
            stopLoading = true;
        }
        // True tells the WebView not to load the URL itself; false lets it load normally.
        return stopLoading;
    }
}
