package com.beldaza.reader.core.task;

import android.content.Context;

import com.beldaza.reader.core.util.ServerErrorException;
import com.beldaza.reader.core.util.ViewUtil;

/**
 * Base task for account operations: optionally shows a wait progress and reports errors to its callback.
 */
public abstract class AccountTask extends BaseTask<Void, Runnable, Object> {
	public interface AccountCallback {
		public void onFailure();
		
		public void onUserNotFound();
	}
	
	protected Context context;
	protected AccountCallback callback;
	
	/**
	 * @param context the context the progress and error dialogs are shown on
	 * @param showProgress Whether or not the progress dialog should be showed
	 */
	public AccountTask(Context context, boolean showProgress, AccountCallback callback) {
		super();
		this.context = context;
		this.callback = callback;
		// The progress is shown from the constructor, before the task is executed.
		if (showProgress) {
			ViewUtil.showWaitProgress(context);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Hides the progress even when none was shown, and before error handling so the dialog is
		// not covered.
		ViewUtil.hideWaitProgress(context);
		if (result instanceof Exception) {
			handleError((Exception) result);
		}
	}

	@Override
	protected void onCancelled(Object result) {
		super.onCancelled(result);
		ViewUtil.hideWaitProgress(context);
	}
	
	/**
	 * A server "UserNotFound" detail only calls onUserNotFound, with no dialog; any other
	 * exception shows a dialog and then calls onFailure. The callback may be null.
	 */
	protected void handleError(Exception e) {
        	if (e instanceof ServerErrorException && "UserNotFound".equals(((ServerErrorException)e).getDetail())) {
	        	if (callback != null) {
	        		callback.onUserNotFound();
	        	}
		} else {
			ViewUtil.showErrorDialog(context, e, null);
			if(callback != null) {
				callback.onFailure();
			}
		}
	}
}
