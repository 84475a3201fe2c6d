package com.beldaza.reader.core.util;

import android.content.Context;

import com.beldaza.reader.core.AppResources;

/**
 * Addresses of the shop's server. The base is the string resource api_base_url, read on first use;
 * tests point it elsewhere with setBaseUrl.
 */
public class ApiUrls {

    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl(Context context) {
        if (baseUrl == null) {
            baseUrl = context.getString(AppResources.StringIds.api_base_url);
        }
        return baseUrl;
    }

    /**
     * The base of the shop's API, once a call has read the base URL.
     */
    public static String getWebservicesUrl() {
        return baseUrl + "/api/v2";
    }

    public static String getLoginUrl(Context context) {
        return getBaseUrl(context) + "/login";
    }

    public static String getShopUrl(Context context) {
        return getBaseUrl(context) + "/shop";
    }

    public static String getLandingPageUrl(Context context) {
        return getShopUrl(context);
    }

    /**
     * Callers append the account page's action, e.g. "subscribe".
     */
    public static String getAccountUrl(Context context) {
        return getShopUrl(context) + "/account/";
    }

    /**
     * The only server the app is given is the stand-in on this machine.
     */
    public static boolean isProduction() {
        return false;
    }

    public static boolean isTestServer() {
        return !isProduction();
    }

    /**
     * The path of the switch that says whether users are moved to the new app.
     */
    public static String getConfigUrl() {
        return "/migration";
    }

    /**
     * The address of a path on the server, once a call has read the base URL.
     */
    public static String resolve(String path) {
        return baseUrl + path;
    }
}
