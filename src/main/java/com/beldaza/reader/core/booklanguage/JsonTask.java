/*
 * Sends a PIN string, given as params[0], to ShopService.setPin on a background thread and hands a
 * JSONObject response to a JsonResultListener. Exceptions are returned as the result instead of
 * being thrown.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.ErrorReportingTask;

import org.json.JSONObject;

public class JsonTask extends ErrorReportingTask<String, Void, Object> {

	private Context context;
	private JsonResultListener listener;

	public JsonTask(Context context, JsonResultListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	protected Object loadJson(String... params) {

		Object jsonObj = null;
		try {
			String pinString = params[0];
			jsonObj = ShopService.setPin(this.context, pinString);
		} catch (Exception e) {
			jsonObj = e;
		}
		return jsonObj;
	}

	@Override
	protected Object doInBackground(String... params) {
		return loadJson(params);
	}

	/**
	 * Passes the json Object received from the server to the listener.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A null listener, or a result that is not a JSONObject (an exception included), produces
		// no callback at all.
		if ((result != null) && (result instanceof JSONObject) && (this.listener != null)) {
			JSONObject json = (JSONObject) result;
			this.listener.onResult(json);
		}
	}

	public interface JsonResultListener {
		public void onResult(JSONObject json);
	}

}
