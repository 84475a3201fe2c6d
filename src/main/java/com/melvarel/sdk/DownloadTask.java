/*
 * Downloads and decodes one image over HTTP, taking the URL from the first vararg.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper to separate the code executed asynchronously and the code executed synchronously.
 */
 class DownloadTask {
     private final int ImageURL = 0;

    HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        return (HttpURLConnection) url.openConnection();
    }

    @SuppressWarnings("UnnecessaryInitCause")
     Bitmap downloadBitmap(String... params) {
        HttpURLConnection urlConnection = null;
        Bitmap bitmap = null;
        try {
            // A call with no arguments throws here and is caught like any other failure.
            urlConnection = openConnection(params[ImageURL]);
            // Only a 200 response is decoded; other codes, an undecodable stream or any exception
            // leave the result null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(urlConnection.getInputStream());
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error downloading the image", e);
        } finally {
            // Once openConnection has returned, the connection is closed in every case, including
            // after an exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return bitmap;
    }
}
