package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

/**
 * Async task to save the user rating.
 *
 */
public class VerifyTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	private VerifyListener listener;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public VerifyTask(Context c, VerifyListener listener) {
		this.context = c;
		this.listener = listener;
	}

	/**
	 * Sends the user rating of a book to the server.
	 */
	protected Boolean verify(String... params) {

		// Stays null only on a connection or HTTP failure. A false answer from the server is a
		// real result and goes to onVerified.
		Boolean verified = null;
		String bookID = params[0];
		// params are book ID, then rating. The rating must parse as an int, because a
		// NumberFormatException is not caught here and a missing argument throws before the try.
		String strRating = params[1];
		try {
			NetworkUtil.checkConnected(this.context);				
			verified = ShopService.postUserRating(this.context, bookID, Integer.parseInt(strRating));
		} catch (ConnectionException | HttpException e) {
			verified = null;
		}
		return verified;
	}
	
	/**
	 * Null goes to onFailure.
	 */
	protected void deliverVerification(Boolean verified) {
		super.onPostExecute(verified);
		if (this.listener != null) {
			if (verified != null) {
				this.listener.onVerified(verified.booleanValue());
			} else {
				this.listener.onFailure();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #verify(String...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return verify((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object verified) {
		deliverVerification((Boolean)verified);
	}
	
	public interface VerifyListener {
		public void onVerified(boolean verified);
		public void onFailure();
	}
	
}
