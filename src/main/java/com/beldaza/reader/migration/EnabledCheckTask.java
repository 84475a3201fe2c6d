/*
 * Runs a network check off the main thread and reports, through an optional callback, whether the
 * remote configuration's "enabled" flag is true. doInBackground delegates to checkEnabled, which
 * calls isEnabled. isEnabled resolves the config URL, opens an HttpURLConnection, parses the whole
 * response through readJson and reads the boolean. onPostExecute hands the result to
 * deliverResult, which calls the listener on the UI thread. The URL, the parsing and the check
 * itself are protected methods that a subclass can replace.
 */
package com.beldaza.reader.migration;

import android.os.AsyncTask;

import com.beldaza.reader.core.util.ApiUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask in charge of checking if the migration is enabled (checks the "enabled" flag from the
 * ApiUrls.getConfigUrl() JSON).
 * See {@link com.beldaza.reader.core.util.ApiUrls}
 */
public class EnabledCheckTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * AsyncTask runs this on a worker thread, so the blocking network call in isEnabled is made
     * only from here and never from the UI thread.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkEnabled(voids);
    }

    @Override
    protected void onPostExecute(Boolean enabled) {
        deliverResult(enabled);
    }

    /**
     * Callback when the enabled check has been performed.
     */
    public interface EnabledCallback {
        public void onEnabledResult(boolean enabled);
    }

    /**
     * May be null, in which case deliverResult drops the result without reporting it.
     */
    protected EnabledCallback listener;

    public EnabledCheckTask(EnabledCallback listener) {
        this.listener = listener;
    }

    /**
     * Does the actual work.
     */
    protected Boolean checkEnabled(Void... voids) {
        return isEnabled();
    }

    /**
     * Callback with the result.
     */
    protected void deliverResult(Boolean enabled) {
        super.onPostExecute(enabled);
        if (this.listener != null) {
            this.listener.onEnabledResult(enabled);
        }
    }

    /**
     * The actual network check.
     */
    protected Boolean isEnabled() {
        // The string from getConfigUrl goes through ApiUrls.resolve before new URL parses it, so a
        // malformed result raises a MalformedURLException (an IOException) and the check yields
        // false.
        String url = ApiUrls.resolve(getConfigUrl());
        try {
            URL endpoint = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            JSONObject jsonResult = readJson(connection);
            // A missing "enabled" key makes getBoolean throw JSONException, which is caught below,
            // so the answer becomes false.
            return jsonResult.getBoolean("enabled");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any network or parse failure ends here, so the migration counts as disabled instead of
        // the exception reaching the caller.
        return false;
    }

    protected String getConfigUrl() {
        return ApiUrls.getConfigUrl();
    }

    /**
     * Parses a JSON from said connection.
     */
    protected JSONObject readJson(HttpURLConnection connection) throws IOException, JSONException {
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        // The finally block closes the stream and disconnects even when reading fails, and the
        // JSON is parsed only after both are released.
        try {
            is = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with newlines, and the 8-character buffer only sets the
                // read chunk size, so the parsed text is the same.
                sb.append(line).append("\n");
            }
        } finally {
            if (is != null) {
                is.close();
            }
            connection.disconnect();
        }
        return new JSONObject(sb.toString());
    }
}
