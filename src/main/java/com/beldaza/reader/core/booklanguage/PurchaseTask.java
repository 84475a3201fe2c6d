/*
 * Buys or subscribes to a book through ShopService on a background thread and reports either the
 * JSON response or an error code to a PurchaseListener. The subscribe flag is fixed at
 * construction and is passed both to buyBook and back to onPurchased. Failures come back as
 * exception results. reportError turns known server detail codes into onPurchaseError with that
 * code, and turns everything else into GENERIC_ERROR after base reporting. The detail code fields
 * are public and are also read by JsonFetchTask.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.ErrorReportingTask;
import com.beldaza.reader.core.util.ServerErrorException;

import org.json.JSONObject;

public class PurchaseTask extends ErrorReportingTask<String, Void, Object> {

	private Context context;
	private PurchaseListener listener;
	private final boolean subscribe;

	public PurchaseTask(Context context, boolean subscribe, PurchaseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.subscribe = subscribe;
	}

	protected Object requestPurchase(String... params) {

		Object offer = null;
		try {
			// params must be pin, book ID and price, in that order. A price that
			// Double.parseDouble cannot read, such as "abc", becomes a NumberFormatException
			// result and so a generic error.
			String pin = params[0];
			String bookID = params[1];
			String price = params[2];

			offer = ShopService.buyBook(this.context, this.subscribe, pin, bookID, Double.parseDouble(price));
		} catch (Exception e) {
			offer = e;
		}
		return offer;
	}

	@Override
	protected Object doInBackground(String... params) {
		return requestPurchase(params);
	}

	@Override
	protected void reportError(Exception exception) {
		if (this.listener != null) {
			if (exception instanceof ServerErrorException) {
				String detail = ((ServerErrorException)exception).getDetail();
				// Each recognized detail is forwarded to the listener unchanged and skips the base
				// class's reporting.
				if (detail.equals(WRONG_PIN) ||
					detail.equals(BOOK_ALREADY_PURCHASED) ||
					detail.equals(PAYMENT_REFUSED) ||
					detail.equals(SUBSCRIPTION_NOT_ALLOWED) ||
					detail.equals(IP_ADDRESS_NOT_ALLOWED) ||
					detail.equals(MAX_SUBSCRIPTION_BOOKS_REACHED)) {
					this.listener.onPurchaseError(detail);				
				} else {
					// Unknown details are reported by the base class and the listener still gets
					// GENERIC_ERROR, so a non-null listener hears exactly one error code.
					super.reportError(exception);
					this.listener.onPurchaseError(GENERIC_ERROR);
				}
			} else {
				super.reportError(exception);
				this.listener.onPurchaseError(GENERIC_ERROR);
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Only a JSONObject result counts as a purchase. Exception results get no onPurchased
		// call.
		if ((result != null) && (result instanceof JSONObject) && (this.listener != null)) {
			JSONObject json = (JSONObject) result;
			this.listener.onPurchased(subscribe, json);
		}
	}

	public interface PurchaseListener {
		public void onPurchased(boolean subscribed, JSONObject result);
		public void onPurchaseError(String errorCode);
	}

	/**
	 * These are the detail strings compared against ServerErrorException.getDetail() in
	 * reportError.
	 */
	public static String WRONG_PIN = "WrongPin";
	public static String BOOK_ALREADY_PURCHASED = "BookAlreadyPurchased";
	public static String PAYMENT_REFUSED = "PaymentRefused";
	public static String SUBSCRIPTION_NOT_ALLOWED = "SubscriptionOperationNotAllowed";
	public static String IP_ADDRESS_NOT_ALLOWED = "IpAddressNotAllowed";
	public static String MAX_SUBSCRIPTION_BOOKS_REACHED = "MaximumSubscriptionBooksCountReached";
	public static String GENERIC_ERROR = "genericError";

}
