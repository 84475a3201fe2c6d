package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.Rating;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

/**
 * Async task to load the user rating.
 *
 */
public class RecordTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	private RecordListener listener;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public RecordTask(Context c, RecordListener listener) {
		this.context = c;
		this.listener = listener;
	}

	/**
	 * Fetches the user rating of a book from the server.
	 */
	protected Rating loadRecord(String... params) {

		Rating rating = null;
		// params[0] is read outside the try, so a missing argument throws instead of ending in
		// onFailure.
		String bookID = params[0];
		try {
			NetworkUtil.checkConnected(this.context);				
			rating = ShopService.getUserRating(this.context, bookID);
		} catch (ConnectionException | HttpException e) {
			rating = null;
		}
		return rating;
	}
	
	/**
	 * Null means the rating could not be loaded and goes to onFailure.
	 */
	protected void deliverRecord(Rating rating) {
		super.onPostExecute(rating);
		if (this.listener != null) {
			if (rating != null) {
				this.listener.onLoaded(rating);
			} else {
				this.listener.onFailure();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #loadRecord(String...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return loadRecord((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object rating) {
		deliverRecord((Rating)rating);
	}
	
	public interface RecordListener {
		public void onLoaded(Rating rating);
		public void onFailure();
	}
	
}
