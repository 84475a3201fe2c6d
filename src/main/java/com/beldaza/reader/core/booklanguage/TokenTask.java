package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an authentication token from the server.
 *
 */
public abstract class TokenTask extends TrackedTask {

	/**
	 * Inits the async task.
	 * @param context the current context.
	 */
	public TokenTask(Context context) {
		super(context);
	}

	/**
	 * Requests the token from the server.
	 * @return a JSON object with the response, or the exception raised.
	 */
	protected Object requestToken(Void... params) {

		registerTask();

		Object data;
		try {
			ShopService service = new ShopService(this.context);
			data = service.getToken();
		} catch (Exception e) {
			// Any exception becomes the result instead of being thrown from the background thread.
			data = e;
		}

		return data;
	}

	@Override
	protected Object doInBackground(Void... params) {
		return requestToken(params);
	}

	/**
	 * Calls the {@link #onTokenReceived(String)} with the token fetched from the
	 * server response.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Only a JSONObject reaches onTokenReceived. An exception result ends here without a
		// callback.
		if (result instanceof JSONObject) {
			JSONObject json = (JSONObject)result;

			String token;
			try {
				token = JsonUtils.getString(json, "token");
			} catch (JSONException e) {
				return;
			}
			// A missing or unreadable "token" field ends here without a callback, like an
			// exception result.
			if (token != null) {
				onTokenReceived(token);
			}
		}
	}

	/**
	 * Provides the token to classes that extend this utility class. The classes should
	 * make use of this token to perform authenticated requests.
	 * @param token the token used to perform authenticated requests.
	 */
	public abstract void onTokenReceived(String token);

}
