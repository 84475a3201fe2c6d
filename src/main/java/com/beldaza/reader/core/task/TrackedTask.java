/*
 * Provides an account task that can make itself wait in the shared queue behind the first queued
 * BookDownloadTask, or cancel the other queued tasks.
 */
package com.beldaza.reader.core.task;

import android.content.Context;

import com.beldaza.reader.core.download.BookDownloadTask;

/**
 * Account task that can wait on the queue for the first BookDownloadTask and cancel other queued tasks.
 */
public abstract class TrackedTask extends AccountTask {
	public TrackedTask(Context context, boolean showProgress,
				AccountTask.AccountCallback callback) {
		super(context, showProgress, callback);
	}
	
	public TrackedTask(Context context, AccountTask.AccountCallback callback) {
		super(context, true, callback);
	}
	  
    public TrackedTask(Context context, boolean showProgress) {
    	super(context, showProgress, null);
    }
    
    public TrackedTask(Context context) {
    	super(context, true, null);
    }

	
	/**
	 * Uses whichever queue getTaskQueue returns, so a subclass that overrides it changes the queue
	 * being waited on.
	 */
	protected void registerTask() {
		getTaskQueue().waitUntilFirst(this, BookDownloadTask.class);
	}
	
    /**
     * The task passed in, not this one, is the one kept.
     */
    protected void unregisterTask(BaseTask<?, ?, ?> task) {
        getTaskQueue().cancelOthers(task);
    }

}
