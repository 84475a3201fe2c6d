package com.beldaza.reader.b;

import android.net.Uri;

/**
 * The address of the version check of one app in one language: {baseUrl}/avc/{appKey}?language={language}.
 */
public class UrlBuilder {

    public static String build(String baseUrl, String appKey, String language) {
        return baseUrl + "/avc/" + Uri.encode(appKey) + "?language=" + Uri.encode(language);
    }
}
