package com.melvarel.sdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows URL web content.
 *<br>This class provides methods to build a <code>SMInAppContentUrlFragment</code> instance.
 *<br>Once created, the <code>SMInAppContentUrlFragment</code>
 * can be shown in full screen or as a child view.<br><br>
 * The class handles and shows the content provided by a URL link such as an HTML web page.
 * @see SMInAppContentFragment
 * @see SMInAppContentHtmlFragment
 * @see SMInAppContentImageFragment
 */
public class SMInAppContentUrlFragment extends SMInAppContentFragment {

    /**@ignore 
    *
    */
    WebChromeClient createChromeClient(){
            return new WebChromeClient();
        }

    /**
     * Instantiates a new <code>SMInAppContentUrlFragment</code> instance.
     * @param category the category of the content
     * @return a new <code>SMInAppContentUrlFragment</code> instance
     */
    public static SMInAppContentUrlFragment newInstance(String category) {
        SMInAppContentUrlFragment fragment = null;
        try{
            if (category != null) {
                fragment = new SMInAppContentUrlFragment();
                // URL fragments always request exactly one content.
                SMInAppContentFragment.initFragment(fragment, SMContentType.Url, category, 1);
            } else {
                SMLog.d("SM_SDK", "Argument 'category' cannot be null");
            }
        } catch (Exception e){
            SMLog.e("SM_SDK", "An error occurred while initializing the fragment", e);
        }

        return fragment;
    }

    /**@ignore 
     *
     */
    @Override
    View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_sm_inappcontent_web_view, container, false);

        if(hasContent()) {
            SMInAppContent content = contents.get(0);

            SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);
            // The chrome client and JavaScript are set before loadUrl so they apply to the first
            // page loaded.
            webView.setWebChromeClient(createChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // The body's text is used as the URL.
            webView.loadUrl(content.content.toString());

            trackContentOpened(content);
        }

        return view;
    }

    /**@ignore 
     *
     */
    @Override
    void bindContentView(View view) {
        SMWebView webView = view.findViewById(R.id.sm_inappcontent_web_view);

        if(hasContent()) {
            SMInAppContent content = contents.get(0);
            // The chrome client and JavaScript are set before loadUrl so they apply to the page
            // loaded here.
            webView.setWebChromeClient(createChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(content.content.toString());
            trackContentOpened(content);
        }
    }
}
