package com.melvarel.sdk;

import android.os.AsyncTask;

/**
 * Class used to call the web service in async mode.<br/>
 * It is an asynchronous wrapper for the {@link WebServiceSyncCaller}.
 */
class WebServiceCaller extends AsyncTask {
    private String endPoint;
    private SMCallback callback;

    private WebServiceSyncCaller webServiceSyncCaller;

    /**
     * Built lazily and reused, so callService and handleResult work on the same instance with the
     * same end point and callback.
     */
    WebServiceSyncCaller getSyncCaller() {
        if(webServiceSyncCaller == null) {
            webServiceSyncCaller = new WebServiceSyncCaller(endPoint, callback);
        }
        return webServiceSyncCaller;
    }

    /**
     * The web service caller is linked to an end point and a callback, both handed to the synchronous caller.
     * @param endPoint The URL and the extension to the service to call.
     * @param callback The callback to call at the end of the process.
     */
    WebServiceCaller(String endPoint, SMCallback callback) {
        this.endPoint = endPoint;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return callService(params);
    }

    protected CallReturn callService(Object... params) {
        return getSyncCaller().execute(params);
    }

    /**
     * onPostExecute runs on the main thread, so the result is handled there, not on the worker
     * thread.
     */
    @Override
    protected void onPostExecute(Object o) {
        handleResult((CallReturn)o);
    }

    /**
     * After calling the service, the result is handed to the synchronous caller.
     * @param result The result of the service call.
     */
    protected void handleResult(CallReturn result) {
        getSyncCaller().handleResult(result);
    }

}
