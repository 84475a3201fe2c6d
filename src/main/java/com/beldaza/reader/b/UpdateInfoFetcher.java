/*
 * Downloads update data in the background. The constructor fixes the URL and the versions.
 * doInBackground opens an HTTP connection, reads the body as UTF-8 text and builds UpdateInfo from
 * five JSON fields. Any I/O or JSON failure yields null, which the inherited result path reports
 * to the listener as an error.
 */
package com.beldaza.reader.b;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoFetcher extends UpdateTask {
    /**
     * Kept as a field so the finally block can close it whichever step fails.
     */
    InputStream stream = null;

    /**
     * The URL is built once here, and app version and SDK level are captured for the later version
     * checks.
     */
    public UpdateInfoFetcher(final UpdateListener listener, final String baseUrl,
                             final String appKey, final String language, final Context context) {
        appVersion = AppInfoProvider.getAppVersion(context);
        sdkVersion = AppInfoProvider.getSdkVersion();
        this.listener = listener;
        url = UrlBuilder.build(baseUrl, appKey, language);
    }

    @Override protected UpdateInfo doInBackground(Void... params) {
        return fetchInBackground(params);
    }

    /**
     * Runs off the main thread, as doInBackground does, so blocking network use is allowed here.
     */
    protected UpdateInfo fetchInBackground(Void... params) {
        return fetchReleaseInfo();
    }

    private UpdateInfo fetchReleaseInfo() {
        UpdateInfo updateInfo = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            stream = connection.getInputStream();
            String responseString = readStream(stream);
            JSONObject json = new JSONObject(responseString);

            // Every key is required. A missing key, a non-integer minOSVersion or a non-array
            // releaseNotes throws JSONException, and the method returns null.
            updateInfo = new UpdateInfo(
                    json.getString("newReleaseVersion"),
                    json.getString("minAppVersion"),
                    json.getInt("minOSVersion"),
                    json.getString("message"),
                    json.getJSONArray("releaseNotes")
            );
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return updateInfo;
    }

    private String readStream(InputStream stream) throws IOException{
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null)
        {
            // Each line ending becomes a single newline, which does not affect the JSON parse. An
            // empty body gives an empty string, which fails to parse.
            sb.append(line).append("\n");
        }
        stream.close();
        return sb.toString();
    }
}
