/*
 * Network helpers built on HttpURLConnection and ConnectivityManager. Each request goes through
 * openConnectionWithParams, which first throws ConnectionException when no connected network is
 * active, then applies fixed timeouts, optional headers and an optional form POST body before
 * connecting. openStreamWithLength and checkUrl accept only status 200 and turn any other code
 * into HttpException, while I/O failures become AppException. fetchBytes chains openStream into
 * IOUtil.readAll to load a whole response into memory.
 */
package com.beldaza.reader.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldaza.reader.core.api.QueryParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NetworkUtil {

    /**
     * Captured once at class load, so later changes to the HttpsURLConnection default do not
     * affect DEFAULT_HOSTNAME_VERIFIER, which just delegates to it.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session);
        }
    };

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * This needs the ACCESS_NETWORK_STATE permission
     * @param ctx
     * @return
     */
    public static boolean isWifiConnected(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * Fails fast with ConnectionException, which describeError maps to the no-network message.
     */
    public static void checkConnected(Context ctx) {
        if(! isNetworkAvailable(ctx)) {
            throw new ConnectionException("No network connectivity");
        }
    }

    /**
     * Issues a plain GET only to test the status; the connection is disconnected whether the check
     * passes or throws.
     */
    public static void checkUrl(Context context, String url) {
        HttpURLConnection conn = openConnectionWithParams(context, url, false, null, null);
        try {
            int responseCode = conn.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpException(responseCode, conn.getResponseMessage());
            }
        }
        catch (IOException ioe) {
            throw new AppException(ioe);
        }
        finally {
            conn.disconnect();
        }
    }

    // WARNING: Call only in worker thread
    public static byte[] fetchBytes(Context ctx, String url) {
        return IOUtil.readAll(openStream(ctx, url));
    }

    public static InputStream openStream(Context ctx, String url) {
        return openStreamWithLength(ctx, url, null);
    }

    /**
     * On 200, writes Content-Length (-1 when unknown) into httpContentLength[0] if an array is
     * given and returns the body stream, which the caller must close; the connection is not
     * disconnected on success. Non-200 codes disconnect and throw HttpException with the URL
     * appended to the message.
     */
    public static InputStream openStreamWithLength(Context ctx, String url, int[] httpContentLength) {
        HttpURLConnection conn = openConnection(ctx, url);
        try {
            int responseCode = conn.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new HttpException(responseCode, conn.getResponseMessage() + " URL: " + url);
            }
            if(httpContentLength != null) {
                httpContentLength[0] = conn.getContentLength();
            }
            return conn.getInputStream();
        }
        catch (IOException ioe) {
            conn.disconnect();
            throw new AppException(ioe);
        }
    }

    public static HttpURLConnection openConnection(Context ctx, String url) {
        return openConnectionWithParams(ctx, url, false, null, null);
    }

    public static HttpURLConnection openConnectionWithParams(Context ctx, String url, boolean post, String body, LinkedList<QueryParam> parms) {
        checkConnected(ctx);
        HttpURLConnection conn = null;
        try {

            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // 12 s to connect and 30 s per read; a timeout surfaces as an IOException wrapped in
            // AppException.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);

            // custom headers
            if (parms != null) {
                for (QueryParam param : parms) {
                    conn.setRequestProperty(param.getName(), param.getValue());
                }
            }

            if (post) {
                conn.setRequestMethod("POST");
                // The form content type is set on every POST, even one with no body.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (body != null) {
                    // getOutputStream already opens the connection and sends the body as UTF-8, so
                    // the connect() call below has no further effect for a POST with a body.
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body.getBytes("UTF-8"));
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }
            conn.connect();
            return conn;
        }
        catch (IOException ioe) {
            // conn is null only if the URL failed to parse or open, so only a created connection
            // is disconnected.
            if (conn != null) {
                conn.disconnect();
            }
            throw new AppException(ioe);
        }
    }
}
