package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

import java.util.ArrayList;

/**
 * Async task to load and display the main {@link Category} list.
 *
 */
public class BookListTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	private BookListListener listener;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public BookListTask(Context c, BookListListener listener) {
		this.context = c;
		this.listener = listener;
	}

	/**
	 * Fetches the category list from the server.
	 */
	protected ArrayList<Category> loadBookList(String... params) {

		ArrayList<Category> categories = null;
		try {
			NetworkUtil.checkConnected(this.context);
			// params[0] is passed straight to getGenres. Every caught failure becomes null.
			categories = ShopService.getGenres(this.context, params[0]);
		} catch (ConnectionException | HttpException e) {
			categories = null;
		} catch (AppException e) {
			categories = null;
		}
		return categories;
	}
	
	/**
	 * Null goes to onEmpty, so to the listener a network failure looks the same as having no
	 * categories. An empty list still goes to onLoaded.
	 */
	protected void deliverBookList(ArrayList<Category> categories) {
		super.onPostExecute(categories);
		if (this.listener != null) {
			if (categories != null) {
				this.listener.onLoaded(categories);
			} else {
				this.listener.onEmpty();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #loadBookList(String...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return loadBookList((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object categories) {
		// doInBackground only ever returns loadBookList's list or null.
		deliverBookList((ArrayList<Category>)categories);
	}
	
	public interface BookListListener {
		public void onLoaded(ArrayList<Category> categories);
		public void onEmpty();
	}
	
}
