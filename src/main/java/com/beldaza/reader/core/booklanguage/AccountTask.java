/*
 * Loads the user's stored card from ShopService on a background thread and passes it to an
 * AccountListener. Any exception from the call is returned as the result value instead of being
 * thrown, so onPostExecute has to skip Exception results. Error reporting goes through
 * reportError, which also sends the listener a generic error code.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.CreditCard;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.ErrorReportingTask;

public class AccountTask extends ErrorReportingTask<String, Void, Object> {

	private Context context;
	private AccountListener listener;

	public AccountTask(Context context, AccountListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * The params are ignored, since the card lookup needs only the context.
	 */
	protected Object fetchAccount(String... params) {

		Object data = null;
		try {
			data = ShopService.getCard(this.context);
		} catch (Exception e) {
			data = e;
		}
		return data;
	}

	@Override
	protected Object doInBackground(String... params) {
		return fetchAccount(params);
	}

	/**
	 * Delivers the account information to the listener.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// An Exception result gets no onAccount call. A non-null result of any other type that is
		// not a CreditCard is delivered as null, the same as a null result.
		if ((this.listener != null) && !(result instanceof Exception)) {
			if ((result != null) && (result instanceof CreditCard)) {
				this.listener.onAccount((CreditCard) result);
			} else {
				this.listener.onAccount(null);
			}
		}
	}

	@Override
	protected void reportError(Exception exception) {
		super.reportError(exception);
		// The listener always gets the fixed code "ERROR_GENERIC", whatever the exception type.
		this.listener.onError("ERROR_GENERIC");
	}

	public interface AccountListener {
		public void onAccount(CreditCard account);
		public void onError(String errorCode);
	}

}
