/*
 * WebView subclass that applies zoom, scrollbar, file-access and transparent-background settings
 * in init, and shows a single image by wrapping its link in a generated HTML page.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Specialized {@link android.webkit.WebView} for Melvarel needs.
 */
class SMWebView extends WebView {

    public SMWebView(Context context) {
        super(context);
    }

    public SMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SMWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds a page whose only content is the image inside a div that fills the viewport, so the
     * image is scaled down to fit and centred. The link is HTML-escaped before going into src, and
     * String.valueOf turns a null link into the text null.
     */
    String buildImageHtml(String imageLink) {
        StringBuilder buffer = new StringBuilder("<!DOCTYPE html>\n");
        buffer.append("<html>\n").append("<head>\n")
                .append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n")
                .append("<style>\n")
                .append("*{padding:0px;margin:0px}\n ")
                .append("html,body{width:100%;height:100%}\n ");
        // Before Lollipop the image is centred with an inline-block pseudo-element and
        // vertical-align. From Lollipop on it uses absolute positioning at 50% plus a translate
        // transform.
        if (DeviceManager.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) { // before Android 5.0
            buffer.append("div{width: 100%;height: 100%;text-align:center}\n ")
                    .append("div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n ")
                    .append("img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
        } else {
            buffer.append("div{width: 100%;height: 100%; position:relative;}\n ")
                    .append("img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
        }
        buffer.append("</style>\n").append("</head>\n").append("<body>\n")
                .append("<div>\n").append("<img src='").append(TextUtils.htmlEncode(String.valueOf(imageLink))).append("'/>\n").append("</div>\n")
                .append("</body>\n").append("</html>");
        return buffer.toString();
    }

    /**
     * Custom implementation of the necessary steps to use a WebView.
     */
    public void init() {
        WebSettings settings = this.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);

        // Turns off file-system access from this view.
        settings.setAllowFileAccess(false);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(true);

        // A transparent background lets the activity background show around a centred image.
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Load an image into the WebView, applying the necessary math to have the image centered both horizontally and vertically.
     * @param imageLink The absolute URL to the image.
     */
    public void loadImage(String imageLink) {
        // Loads the generated page as data; the page itself fetches the image from the link.
        super.loadData(buildImageHtml(imageLink), "text/html; charset=UTF-8", "UTF-8");
    }

}
