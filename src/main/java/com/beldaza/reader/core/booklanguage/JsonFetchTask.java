/*
 * Adds a sample of a book, given its ISBN as params[0], through ShopService on a background thread
 * and reports the outcome to a JsonFetchListener. Exceptions are returned as the result rather
 * than thrown. A JSONObject result leads to onSuccess. reportError sorts exceptions into
 * onFailure, onServerError or the base class's reporting.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.ErrorReportingTask;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.ServerErrorException;

import org.json.JSONObject;

public class JsonFetchTask extends ErrorReportingTask<String, Void, Object> {

	private Context context;
	private JsonFetchListener listener;

	public JsonFetchTask(Context context, JsonFetchListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	protected Object fetchJson(String... params) {

		Object data = null;
		try {
			String bookISBN = params[0];
			NetworkUtil.checkConnected(this.context);
			data = ShopService.addSample(context, bookISBN);
		} catch (Exception e) {
			data = e;
		}
		return data;
	}

	@Override
	protected Object doInBackground(String... params) {
		return fetchJson(params);
	}

	@Override
	protected void reportError(Exception exception) {
		if (this.listener != null) {
			// The checks run in order, so a ServerErrorException is matched before the
			// HttpException branch is reached.
			if (exception instanceof ConnectionException) {
				this.listener.onFailure();
			} else if (exception instanceof ServerErrorException) {
				String detail = ((ServerErrorException)exception).getDetail();
				// Only these two detail codes, taken from PurchaseTask, reach the listener. Any
				// other detail goes to the base reporting instead.
				if (detail.equals(PurchaseTask.BOOK_ALREADY_PURCHASED) ||
					detail.equals(PurchaseTask.IP_ADDRESS_NOT_ALLOWED)) {
					this.listener.onServerError(detail);				
				} else {
					super.reportError(exception);
				}
			} else if (exception instanceof HttpException) {
				this.listener.onFailure();
			} else {
				// A null listener skips all reporting, including the base class's.
				super.reportError(exception);
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Exception results and any other non-JSON result produce no callback here.
		if ((result != null) && (result instanceof JSONObject) && (this.listener != null)) {
			this.listener.onSuccess();
		}
	}

	public interface JsonFetchListener {
		public void onServerError(String detail);
		public void onFailure();
		public void onSuccess();
	}

}
