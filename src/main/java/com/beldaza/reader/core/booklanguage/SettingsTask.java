/*
 * Loads the stored PIN credentials from ShopService.getPin on a background thread and gives them
 * to a SettingsListener. Exceptions are returned as the result, onPostExecute skips them, and
 * reportError sends the listener "ERROR_GENERIC" after base reporting.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.Credentials;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.ErrorReportingTask;

public class SettingsTask extends ErrorReportingTask<String, Void, Object> {

	private Context context;
	private SettingsListener listener;

	public SettingsTask(Context context, SettingsListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	protected Object fetchSettings(String... params) {

		Object data = null;
		try {
			// Execute parameters are ignored, and only the context is used.
			data = ShopService.getPin(this.context);
		} catch (Exception e) {
			data = e;
		}
		return data;
	}

	@Override
	protected Object doInBackground(String... params) {
		return fetchSettings(params);
	}

	/**
	 * Delivers the setting information to the listener.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A null result, or a non-null result that is not Credentials, is delivered as null.
		// Exception results get no onSettings call.
		if ((this.listener != null) && !(result instanceof Exception)) {
			if ((result != null) && (result instanceof Credentials)) {
				this.listener.onSettings((Credentials) result);
			} else {
				this.listener.onSettings(null);
			}
		}
	}

	@Override
	protected void reportError(Exception exception) {
		super.reportError(exception);
		this.listener.onError("ERROR_GENERIC");
	}

	public interface SettingsListener {
		public void onSettings(Credentials settings);
		public void onError(String errorCode);
	}

}
