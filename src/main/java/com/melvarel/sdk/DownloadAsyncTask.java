/*
 * Runs an image download off the main thread through DownloadTask and hands the resulting bitmap,
 * null on failure, to the AfterDownload delegate on the main thread when the task finishes.
 */
package com.melvarel.sdk;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Class used to download an image in background
 */
class DownloadAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private AfterDownload delegate;
    DownloadTask downloadTask;
    private final int ImageURL = 0;

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    DownloadAsyncTask(AfterDownload delegate) {
        this.delegate = delegate;
    }

    DownloadTask getDownloadTask() {
        // Created lazily, so an instance already placed in the package-visible field is kept.
        if (downloadTask == null) {
            downloadTask = new DownloadTask();
        }
        return downloadTask;
    }

    protected Bitmap downloadBitmap(String... params) {
        return getDownloadTask().downloadBitmap(params);
    }

    protected void deliverBitmap(Bitmap bitmap) {
        delegate.onAfterDownload(bitmap);
    }
}
