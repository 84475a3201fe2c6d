/*
 * Hosts a web page for setting up card payment and turns the page's redirects into numeric result
 * codes for the host. onCreateView posts the stored parameter string to the gateway add endpoint
 * under the API base URL. A WebViewClient checks each URL the page tries to load. A recognized
 * marker in the URL sends a code, with the book, to the listener, and unrecognized URLs load
 * normally. The parameters and the book come from the arguments bundle that newInstance sets.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.FragmentUtils;

public class StoreConfigurePaymentFragment extends Fragment {
    private AppCompatActivity mActivity;
    private OnStoreConfigurePaymentFragmentInteractionListener mListener;
    /**
     * Request body for the first POST. onCreateView calls getBytes on it, which uses the platform
     * default charset, so the fragment must be created with non-null parameters.
     */
    private String mPostParams;
    private Book mBook;
    private WebView mWebView;

    public StoreConfigurePaymentFragment() {
    }

    public interface OnStoreConfigurePaymentFragmentInteractionListener {
        public void onPaymentResult(int resultId, Book book);
    }

    public static StoreConfigurePaymentFragment newInstance(String postParams, Book book) {
        StoreConfigurePaymentFragment fragment = new StoreConfigurePaymentFragment();
        Bundle args = new Bundle();
        args.putString("postParams", postParams);
        args.putParcelable("book", book);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPostParams = getArguments().getString("postParams");
            mBook = getArguments().getParcelable("book");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the card configuration screen in analytics each time the fragment resumes.
        AnalyticsTracker.trackScreen(mActivity,
                           ShopConfig.getInstance(mActivity),
                           AppResources.StringRes.analytics_screen_credit_card_configuration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.LayoutRes.fragment_store_configure_payment,
                                     container,
                                     false);

        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("authResult=CANCELLED")) {
                    if(mListener != null) {
                        mListener.onPaymentResult(20, mBook);
                    }
                }
                else if(url.contains("authResult=TOKENSTORED") ||
                        url.contains("authResult=AUTHORISED")) {
                    if(mListener != null) {
                        mListener.onPaymentResult(10, mBook);
                    }
                    // Unlike the other matches, a stored or authorised result reports 10 and still
                    // lets the URL load in the WebView.
                    return false;
                }
                else if (url.contains("adyen-return")) {
                    // The return marker reports 30, an unknown user 40 and invalid parameters 50;
                    // these and the cancel case fall through to return true, which blocks the
                    // load.
                    if (mListener != null) {
                        mListener.onPaymentResult(30, mBook);
                    }
                } else if (url.contains("unknown-user")) {
                    if (mListener != null) {
                        mListener.onPaymentResult(40, mBook);
                    }
                } else if (url.contains("invalid-params")) {
                    if (mListener != null) {
                        mListener.onPaymentResult(50, mBook);
                    }
                } else {
                    // Any other URL loads normally without a callback.
                    return false;
                }
                return true;
            }
        };

        mWebView = (WebView)
                view.findViewById(AppResources.IdRes.fragment_store_configure_payment_web_view);
        mWebView.setWebViewClient(client);
        mWebView.getSettings().setJavaScriptEnabled (true);
        // The endpoint is built from the base URL that ApiUrls gives for this activity.
        String url = ApiUrls.getBaseUrl(mActivity) + "/adyen.gateway/add";
        // Sends the parameters as a POST body rather than as query parameters.
        mWebView.postUrl(url, mPostParams.getBytes());

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (AppCompatActivity) activity;
        mListener = FragmentUtils.getListener(this,
                                      OnStoreConfigurePaymentFragmentInteractionListener.class);
        // Unlike the other store fragments, this one does not log a missing listener; every result
        // code is then dropped, since each callback checks for null.
        if (mListener == null) {
            //Working without a listener is allowed here
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results arriving after detach are not sent to the previous host.
        mListener = null;
    }


}
